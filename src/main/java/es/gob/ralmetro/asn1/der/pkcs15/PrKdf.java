package es.gob.ralmetro.asn1.der.pkcs15;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Private Key Directory File de PKCS#15: una secuencia de PrivateRSAKeyAttributes
 * (commonObjectAttributes con la etiqueta, commonKeyAttributes con el iD, y [1] con la ruta). */
public final class PrKdf {

	private final List<ASN1Sequence> entries = new ArrayList<>();

	public PrKdf(final byte[] encoded) throws IOException {
		try (ASN1InputStream in = new ASN1InputStream(encoded)) {
			ASN1Primitive o;
			while ((o = in.readObject()) != null) {
				this.entries.add(ASN1Sequence.getInstance(o));
			}
		}
		catch (final IllegalArgumentException e) {
			throw new IOException("PrKDF mal formado: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private ASN1Sequence part(final int i, final int n) {
		return ASN1Sequence.getInstance(this.entries.get(i).getObjectAt(n));
	}

	public int getKeyCount() {
		return this.entries.size();
	}

	/** Identificador (iD) de la clave en hexadecimal, igual al del certificado asociado. */
	public String getKeyIdentifier(final int i) {
		return Hex.toHexString(ASN1OctetString.getInstance(part(i, 1).getObjectAt(0)).getOctets()).toUpperCase();
	}

	/** Ruta del fichero de la clave en hexadecimal. */
	public String getKeyPath(final int i) {
		final ASN1Sequence attrs = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(this.entries.get(i).getObjectAt(2)).getExplicitBaseObject());
		return Hex.toHexString(ASN1OctetString.getInstance(ASN1Sequence.getInstance(attrs.getObjectAt(0)).getObjectAt(0)).getOctets()).toUpperCase();
	}

	/** Etiqueta de la clave. */
	public String getKeyName(final int i) {
		return ((ASN1String) part(i, 0).getObjectAt(0)).getString();
	}
}
