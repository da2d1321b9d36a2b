package es.gob.ralmetro.asn1.der.pkcs15;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Certificate Directory File de PKCS#15: una secuencia de X509CertificateAttributes
 * (commonObjectAttributes, commonCertificateAttributes con el iD, y [1] con la ruta, el sujeto, el
 * emisor [0] y el numero de serie). */
public final class Cdf {

	private final List<ASN1Sequence> entries = new ArrayList<>();

	public Cdf(final byte[] encoded) throws IOException {
		try (ASN1InputStream in = new ASN1InputStream(encoded)) {
			ASN1Primitive o;
			while ((o = in.readObject()) != null) {
				this.entries.add(ASN1Sequence.getInstance(o));
			}
		}
		catch (final IllegalArgumentException e) {
			throw new IOException("CDF mal formado: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private ASN1Sequence attributes(final int i) {
		return ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(this.entries.get(i).getObjectAt(2)).getExplicitBaseObject());
	}

	public int getCertificateCount() {
		return this.entries.size();
	}

	/** Identificador (iD) del certificado en hexadecimal. */
	public String getCertificateIdentifier(final int i) {
		return Hex.toHexString(ASN1OctetString.getInstance(
				ASN1Sequence.getInstance(this.entries.get(i).getObjectAt(1)).getObjectAt(0)).getOctets()).toUpperCase();
	}

	/** Ruta del fichero del certificado en hexadecimal. */
	public String getCertificatePath(final int i) {
		return Hex.toHexString(ASN1OctetString.getInstance(
				ASN1Sequence.getInstance(attributes(i).getObjectAt(0)).getObjectAt(0)).getOctets()).toUpperCase();
	}

	public String getCertificateSubjectPrincipal(final int i) {
		return X500Name.getInstance(attributes(i).getObjectAt(1)).toString();
	}

	public String getCertificateIssuerPrincipal(final int i) {
		return X500Name.getInstance(ASN1TaggedObject.getInstance(attributes(i).getObjectAt(2)).getExplicitBaseObject()).toString();
	}

	public String getCertificateSubject(final int i) {
		return getCertificateSubjectPrincipal(i);
	}

	public String getCertificateIssuer(final int i) {
		return getCertificateIssuerPrincipal(i);
	}

	public BigInteger getCertificateSerialNumber(final int i) {
		return ASN1Integer.getInstance(attributes(i).getObjectAt(3)).getValue();
	}
}
