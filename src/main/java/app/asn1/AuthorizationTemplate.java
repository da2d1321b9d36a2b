/*
 * Builds the DER form of a terminal authorization template. The template holds an optional role
 * object identifier followed by the discretionary data, wrapped in an implicitly tagged
 * application object.
 */
package app.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/** Certificate Holder Authorization Template (CHAT, etiqueta 0x7F4C) de BSI TR-03110: el rol
 * del terminal y sus datos discrecionales. */
public class AuthorizationTemplate extends ASN1Object {

	private final ASN1ObjectIdentifier role;
	private final DiscretionaryData data;

	public AuthorizationTemplate(final ASN1ObjectIdentifier role, final DiscretionaryData data) {
		this.role = role;
		this.data = data;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		// With no role, the sequence holds only the discretionary data. The data field is added
		// without a check.
		if (this.role != null) {
			v.add(this.role);
		}
		v.add(this.data);
		// Application tag 0x4C implicitly replaces the sequence tag. Because the value is
		// constructed and the tag number is above 30, it encodes as the two bytes 7F 4C.
		return new DERTaggedObject(false, BERTags.APPLICATION, 0x4C, new DERSequence(v));
	}
}
