package app.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** Identificadores de objeto de BSI TR-03110. */
public final class ObjectIdentifiers {

	/**
	 * All OIDs here branch from this arc; for example, the PACE one is 0.4.0.127.0.7.2.2.4.2.2.
	 */
	private static final ASN1ObjectIdentifier BSI_DE = new ASN1ObjectIdentifier("0.4.0.127.0.7"); //$NON-NLS-1$

	/** id-PACE-ECDH-GM-AES-CBC-CMAC-128. */
	public static final ASN1ObjectIdentifier PACE_ECDH_GM_AES_CBC_CMAC_128 = BSI_DE.branch("2.2.4.2.2"); //$NON-NLS-1$

	/** Roles de terminal (id-IS, id-AT, id-ST). */
	public static final ASN1ObjectIdentifier ROLE_IS = BSI_DE.branch("3.1.2.1"); //$NON-NLS-1$
	/**
	 * The three terminal roles differ only in their last arc.
	 */
	public static final ASN1ObjectIdentifier ROLE_AT = BSI_DE.branch("3.1.2.2"); //$NON-NLS-1$
	public static final ASN1ObjectIdentifier ROLE_ST = BSI_DE.branch("3.1.2.3"); //$NON-NLS-1$

	private ObjectIdentifiers() {
		// No instanciable
	}
}
