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

	private final List<ASN1Sequence> entries;

	public Cdf(final byte[] encoded) throws IOException {
		this.entries = readEntries(encoded, "CDF"); //$NON-NLS-1$
	}

	/** Objetos de un fichero de directorio PKCS#15 (CDF o PrKDF). */
	static List<ASN1Sequence> readEntries(final byte[] encoded, final String file) throws IOException {
		final List<ASN1Sequence> entries = new ArrayList<>();
		try (ASN1InputStream in = new ASN1InputStream(encoded)) {
			ASN1Primitive o;
			// Reads top-level objects until the input ends; each one must be a sequence.
			while ((o = in.readObject()) != null) {
				entries.add(ASN1Sequence.getInstance(o));
			}
		}
		catch (final IllegalArgumentException e) {
			// getInstance failures surface as an IOException naming the file.
			throw new IOException(file + " mal formado: " + e.getMessage(), e); //$NON-NLS-1$
		}
		return entries;
	}

	/** Identificador (iD) del objeto en hexadecimal. */
	static String identifier(final ASN1Sequence entry) {
		// Element 1 is the common certificate or key attributes; its first field is the iD.
		return Hex.toHexString(ASN1OctetString.getInstance(
				ASN1Sequence.getInstance(entry.getObjectAt(1)).getObjectAt(0)).getOctets()).toUpperCase();
	}

	/** Atributos propios del objeto ([1]), que empiezan por la ruta. */
	static ASN1Sequence attributes(final ASN1Sequence entry) {
		// [1] is explicit, so the sequence sits inside the tag.
		return ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(entry.getObjectAt(2)).getExplicitBaseObject());
	}

	/** Ruta del fichero del objeto en hexadecimal. */
	static String path(final ASN1Sequence entry) {
		// The path object is a sequence whose first field holds the file path bytes.
		return Hex.toHexString(ASN1OctetString.getInstance(
				ASN1Sequence.getInstance(attributes(entry).getObjectAt(0)).getObjectAt(0)).getOctets()).toUpperCase();
	}

	private ASN1Sequence attributes(final int i) {
		return attributes(this.entries.get(i));
	}

	public int getCertificateCount() {
		return this.entries.size();
	}

	/** Identificador (iD) del certificado en hexadecimal. */
	public String getCertificateIdentifier(final int i) {
		return identifier(this.entries.get(i));
	}

	/** Ruta del fichero del certificado en hexadecimal. */
	public String getCertificatePath(final int i) {
		return path(this.entries.get(i));
	}

	public String getCertificateSubjectPrincipal(final int i) {
		// Inside [1]: 0 is the path, 1 the subject, 2 the issuer [0], and 3 the serial number.
		return X500Name.getInstance(attributes(i).getObjectAt(1)).toString();
	}

	public String getCertificateIssuerPrincipal(final int i) {
		// The issuer name is wrapped in an explicit [0].
		return X500Name.getInstance(ASN1TaggedObject.getInstance(attributes(i).getObjectAt(2)).getExplicitBaseObject()).toString();
	}

	public String getCertificateSubject(final int i) {
		// Same value as the principal form; there is no separate format.
		return getCertificateSubjectPrincipal(i);
	}

	public String getCertificateIssuer(final int i) {
		return getCertificateIssuerPrincipal(i);
	}

	public BigInteger getCertificateSerialNumber(final int i) {
		return ASN1Integer.getInstance(attributes(i).getObjectAt(3)).getValue();
	}
}
