package app.asn1;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

/** Datos discrecionales del CHAT (etiqueta 0x53): los bits de derechos de acceso. */
public class DiscretionaryData extends ASN1Object {

	private final byte[] data;

	public DiscretionaryData(final byte[] data) {
		// Null becomes empty; the array is copied, so later changes by the caller are not encoded.
		this.data = data == null ? new byte[0] : data.clone();
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// Application tag 0x13 encodes as 0x53.
		return new DERTaggedObject(false, BERTags.APPLICATION, 0x13, new DEROctetString(this.data));
	}
}
