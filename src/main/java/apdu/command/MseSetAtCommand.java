/*
 * Collects optional DER-encoded data objects through its setters and joins them in getCommandData
 * in a fixed order: protocol OID, credential, certificate data, auxiliary data, authorization
 * template, key reference, key tag. The protocol given to the constructor picks P1, limits what
 * setCredential accepts and decides how setKeyTag nests its tag. setKeyReference,
 * setDomainParameter and setKeyData all write the same field, so the last call wins.
 */
package apdu.command;

import app.asn1.AuthorizationTemplate;
import app.asn1.DiscretionaryData;
import app.asn1.ObjectIdentifiers;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/* MSE:Set AT command for the protocols listed in AuthenticationProtocol. */
public class MseSetAtCommand extends ApduCommand {

	/**
	 * setCredential encodes the value as the integer inside the credential object, e.g. CAN
	 * becomes 2.
	 */
	public enum PasswordType {
		MRZ(1),
		CAN(2),
		PIN(3),
		PUK(4);

		int value;

		PasswordType(int value) {
			this.value = value;
		}
	}

	public enum CertificateRole {
		IS,
		AT,
		ST,
		NONE
	}

	public enum AuthenticationProtocol {
		PACE,
		ChipAuthentication,
		TerminalAuthentication,
		RestoringSessionContext,
		AuthKey
	}

	public enum DomainParameterSet {
		NIST_P256,
		brainpoolp256r1,
		brainpoolp320r1,
		NIST_P384,
		brainpoolp384r1,
		brainpoolp512r1,
		NIST_P521
	}


	/**
	 * Each field holds one complete DER-encoded object, or null when its setter was not called;
	 * null fields are left out of the body.
	 */
	private byte[] oid = null;
	private byte[] authData = null;
	private byte[] keyRef = null;
	private byte[] algorithmOid = null;
	private byte[] auxiliaryData = null;
	private byte[] keyTag = null;
	private byte[] terminalCert = null;
	/**
	 * Fixed at construction; it is read by P1 selection, setCredential, setKeyTag and checkStatus.
	 */
	private AuthenticationProtocol protocol;

	public MseSetAtCommand(AuthenticationProtocol protocol) {
		super(0x22, 0x00, (byte) 0xA4, "MSESetAT");
		this.protocol = protocol;
		// AuthKey shares PACE's P1 value.
		switch (protocol) {
		case AuthKey:
		case PACE:
			p1 = (byte) 0xc1;
			break;
		case ChipAuthentication:
			p1 = 0x41;
			break;
		case RestoringSessionContext:
			p1 = 0x01;
			break;
		case TerminalAuthentication:
			p1 = (byte) 0x81;
			break;
		}
	}

	@Override
	protected byte[] getCommandData() throws IOException {
		// The order is fixed here, not by the order of setter calls, so keyTag is always last even
		// if it was set first.
		ByteArrayOutputStream cmdData = new ByteArrayOutputStream();
		if (oid != null) {
			cmdData.write(oid);
		}
		if (authData != null) {
			cmdData.write(authData);
		}
		if (terminalCert != null) {
			cmdData.write(terminalCert);
		}
		if (auxiliaryData != null) {
			cmdData.write(auxiliaryData);
		}
		if (algorithmOid != null) {
			cmdData.write(algorithmOid);
		}
		if (keyRef != null) {
			cmdData.write(keyRef);
		}
		if (keyTag != null) {
			cmdData.write(keyTag);
		}
		return cmdData.toByteArray();
	}

	@Override
	protected void checkStatus() throws IOException {
		// 0x6A88 and 0x6A80 are matched on SW2 alone; other 6Axx words set no message and fall
		// through to the generic table.
		if ((statusWord & 0xFF00) == 0x6A00) {
			switch(statusDetail) {
			case 0x88:
				statusMessage = "Referenced data not found. The referenced data (i.e. password, private key, public key, domain parameter) is not available.";
				break;
			case 0x80:
				statusMessage = "Incorrect parameters in the command data field."
						+ "\n–Algorithm not supported or initialization failed."
						+ "\n–Terminal Type indicated by Certificate Holder Authorization Template is not authorized to use referenced password. (PACE)";
				break;
			}
		} else if ((statusWord & 0xFFF0) == 0x63c0 && protocol == AuthenticationProtocol.PACE) {
			statusMessage = "Warning. The password has been selected: ";
			switch (statusDetail) {
			case 0xc0:
				statusMessage += "\nThe password is blocked. The password MUST be unblocked";
				break;
			case 0xc1:
				statusMessage += "\nThe password is suspended. The password MUST be resumed";
				break;
			default:
				// More tries left: the password is still usable and PACE goes on.
				return;
			}
		} else if (statusWord == 0x6283 && protocol == AuthenticationProtocol.PACE) {
			statusMessage = "Warning. The password is deactivated.";
		}
		// Any match above is fatal, even where the text calls it a warning, but for 63Cx with more
		// tries left.
		if (statusMessage != null) {
			throw new IOException(statusMessage);
		}
	}

	/**
	 * Stores an implicit context tag 4 around an INTEGER, replacing any value from
	 * setDomainParameter or setKeyData.
	 */
	public void setKeyReference(int keyReference) throws IOException {
		DERTaggedObject keyRefTag = new DERTaggedObject(false, 4, new ASN1Integer(keyReference));
		keyRef = keyRefTag.getEncoded("DER");
	}

	/*
	 * Domain parameter references 0x0c to 0x12, in the order of DomainParameterSet.
	 */
	public void setDomainParameter(DomainParameterSet parameterSet)
			throws IOException {
		// Example: brainpoolp320r1 gives 0x0e, stored exactly as setKeyReference(0x0e) would store
		// it.
		int DOMAIN_REFERENCE = 0;
		switch (parameterSet) {
		case NIST_P256:
			DOMAIN_REFERENCE = 0x0c;
			break;
		case NIST_P384:
			DOMAIN_REFERENCE = 0x0f;
			break;
		case NIST_P521:
			DOMAIN_REFERENCE = 0x12;
			break;
		case brainpoolp256r1:
			DOMAIN_REFERENCE = 0x0d;
			break;
		case brainpoolp320r1:
			DOMAIN_REFERENCE = 0x0e;
			break;
		case brainpoolp384r1:
			DOMAIN_REFERENCE = 0x10;
			break;
		case brainpoolp512r1:
			DOMAIN_REFERENCE = 0x11;
			break;
		default:
			throw new IllegalArgumentException(
					"DOMAIN_REFERENCE " + " value '" +parameterSet+ "' invalid");
		}
		DERTaggedObject keyRefTag = new DERTaggedObject(false, 4, new ASN1Integer(DOMAIN_REFERENCE));
		keyRef = keyRefTag.getEncoded("DER");
	}

	public void setAlgorithm(CertificateRole role) throws IOException {
		ASN1ObjectIdentifier oid = null;
		byte[] algoId = null;
		switch (role) {
		case IS:
			oid = ObjectIdentifiers.ROLE_IS;
			algoId = new byte[]{0x00,0x02,-1,-1,-1};
			break;
		case AT:
			oid = ObjectIdentifiers.ROLE_AT;
			algoId = new byte[]{0x23};
			break;
		case ST:
			oid = ObjectIdentifiers.ROLE_ST;
			algoId = new byte[]{(byte) 0x02};
			break;
		}
		// The role OID and the bytes chosen above go into one authorization template object.
		algorithmOid = new AuthorizationTemplate(oid, new DiscretionaryData(algoId)).toASN1Primitive().getEncoded("DER");
	}

	/*
	 * PACE takes a PasswordType, Terminal Authentication and AuthKey take raw bytes.
	 */
	public void setCredential(Object plain) throws IOException {
		ASN1Object credentialTag = null;
		// The credential uses context tag 3: an INTEGER password type for PACE and an OCTET STRING
		// for Terminal Authentication; for AuthKey the argument is cast to byte[] without a type
		// check, so other types throw ClassCastException.
		if (    (plain instanceof PasswordType) && (protocol == AuthenticationProtocol.PACE) ) {
			credentialTag = new DERTaggedObject(false, 3, new ASN1Integer(((PasswordType) plain).value));
		} else if ( (plain instanceof byte[]) && (protocol == AuthenticationProtocol.TerminalAuthentication) ) {
			credentialTag = new DERTaggedObject(false, 3, new DEROctetString((byte[]) plain));
		} else if (protocol == AuthenticationProtocol.AuthKey) {
			credentialTag = new DERTaggedObject(false, 3, new DEROctetString((byte[]) plain));
		} else {
			// Reached for any other protocol or a mismatched argument, e.g. a PasswordType passed
			// with Terminal Authentication.
			throw new IllegalArgumentException("For PACE: PACE_PASSWORD enum, " +
					"for Terminal Authentication: ISO 8859-1 encoded name (String) ");
		}
		authData = credentialTag.getEncoded("DER");
	}

	public void setProtocolOid(ASN1ObjectIdentifier oid) throws IOException {
		DERTaggedObject oidTag = new DERTaggedObject(false, 0, oid);
		this.oid = oidTag.getEncoded("DER");
	}

	public void setAuxiliaryData(byte[] data) throws IOException {
		// Uses implicit context tag 0x11 around an OCTET STRING and replaces any earlier value.
		DERTaggedObject terminalSector = new DERTaggedObject(false, 0x11, new DEROctetString(data));
		auxiliaryData = terminalSector.getEncoded("DER");
	}

	/*
	 * Chip Authentication and Restoring Session Context wrap the tag once more;
	 * the first encoded byte always gets the 0x40 bit set.
	 */
	public void setKeyTag(int tagNumber) throws IOException {
		// The tag byte of the implicit [1] INTEGER is 0x81, and OR-ing 0x40 makes it 0xC1; for
		// Chip Authentication it is first wrapped in an explicit [0], so the outer byte goes from
		// 0xA0 to 0xE0.
		DERTaggedObject algoTag = new DERTaggedObject(false, 1, new ASN1Integer(tagNumber));
		switch (protocol) {
			case ChipAuthentication:
				algoTag = new DERTaggedObject(true, 0, algoTag);
				break;
			case RestoringSessionContext:
				algoTag = new DERTaggedObject(true, 1, algoTag);
				break;
			default:
				break;
		}
		keyTag = algoTag.getEncoded("DER");
		keyTag[0] |= 0x40;
	}

	/**
	 * Stored as given, without wrapping, and placed after the credential in the body.
	 */
	public void setCertificateData(byte[] certrefCData) {
		terminalCert = certrefCData;
	}

	public void setKeyData(byte[] data) throws IOException {
		// Writes the same field as setKeyReference, but with an OCTET STRING under tag 4 instead
		// of an INTEGER.
		keyRef = new DERTaggedObject(false, 4, new DEROctetString(data)).getEncoded("DER");
	}
}
