package es.gob.ralmetro.asn1.der.pkcs15;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

import java.io.IOException;
import java.util.List;

/** Private Key Directory File de PKCS#15: una secuencia de PrivateRSAKeyAttributes
 * (commonObjectAttributes con la etiqueta, commonKeyAttributes con el iD, y [1] con la ruta). */
public final class PrKdf {

	private final List<ASN1Sequence> entries;

	public PrKdf(final byte[] encoded) throws IOException {
		this.entries = Cdf.readEntries(encoded, "PrKDF"); //$NON-NLS-1$
	}

	public int getKeyCount() {
		return this.entries.size();
	}

	/** Identificador (iD) de la clave en hexadecimal, igual al del certificado asociado. */
	public String getKeyIdentifier(final int i) {
		// The iD sits in the same position as in CDF entries, so key and certificate iDs compare
		// directly.
		return Cdf.identifier(this.entries.get(i));
	}

	/** Ruta del fichero de la clave en hexadecimal. */
	public String getKeyPath(final int i) {
		return Cdf.path(this.entries.get(i));
	}

	/** Etiqueta de la clave. */
	public String getKeyName(final int i) {
		// The label is the first field of the common object attributes; a non-string there fails
		// the cast.
		return ((ASN1String) ASN1Sequence.getInstance(this.entries.get(i).getObjectAt(0)).getObjectAt(0)).getString();
	}
}
