package app.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import java.io.IOException;
import java.util.Arrays;

/** Dynamic Authentication Data (etiqueta 0x7C) de GENERAL AUTHENTICATE en BSI TR-03110. */
public class AuthenticationData extends ASN1Object {

	private final int tag;
	private final byte[] value;

	/** Datos vacios (7C 00), primer paso de PACE. */
	public AuthenticationData() {
		// Tag -1 is never encoded, because a null value adds no inner object.
		this(-1, null);
	}

	/** @param tag Numero de la etiqueta especifica de contexto (0x80 + tag): 1 a 5 en PACE.
	 * @param value Contenido del objeto. */
	public AuthenticationData(final int tag, final byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		if (this.value != null) {
			// Implicit context tag, so tag 1 encodes as 0x81 and tag 3 as 0x83.
			v.add(new DERTaggedObject(false, this.tag, new DEROctetString(this.value)));
		}
		// Encodes as 7C, then the length, then the inner object if there is one.
		return new DERTaggedObject(false, BERTags.APPLICATION, 0x1C, new DERSequence(v));
	}

	/** Extrae de una respuesta 7C el contenido del objeto con la etiqueta especifica de contexto
	 * indicada (0x80 + tag). */
	public static byte[] getValue(final byte[] response, final int tag) throws IOException {
		if (response == null || response.length < 2 || response[0] != 0x7C) {
			throw new IOException("Respuesta GENERAL AUTHENTICATE no valida"); //$NON-NLS-1$
		}
		int[] pos = {1};
		// End of the 7C content; objects past it are not searched.
		final int end = readLength(response, pos) + pos[0];
		while (pos[0] < end) {
			final int t = response[pos[0]++] & 0xFF;
			final int len = readLength(response, pos);
			// Example: tag 2 matches the object that starts with 0x82.
			if (t == (0x80 | tag)) {
				return Arrays.copyOfRange(response, pos[0], pos[0] + len);
			}
			pos[0] += len;
		}
		throw new IOException("Falta el objeto 0x" + Integer.toHexString(0x80 | tag) + " en la respuesta"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Lee la longitud BER que empieza en <code>pos[0]</code> y deja <code>pos[0]</code> tras ella. */
	public static int readLength(final byte[] b, final int[] pos) {
		int len = b[pos[0]++] & 0xFF;
		// Short form is below 0x80; 82 01 04 means two length bytes follow, giving 260.
		if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			while (n-- > 0) {
				len = (len << 8) | (b[pos[0]++] & 0xFF);
			}
		}
		return len;
	}
}
