/*
 * Wraps the subject, issuer and serial number read from the card's CDF in an X509Certificate, so
 * callers can identify a card certificate without reading its file. Only those three values are
 * stored. The accessors for dates, public key, signature and extensions return null, empty or
 * fixed values. Both verify overloads always throw, so no signature check can pass on this object.
 */
package es.gob.ralmetro.card.dnie;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/** Certificado construido solo con los datos del CDF (sujeto, emisor y numero de serie), sin leer
 * el fichero del certificado. No tiene clave publica, fechas ni firma. */
public final class CardCertificate extends X509Certificate {

	private static final long serialVersionUID = 1L;

	private final X500Principal subject;
	private final X500Principal issuer;
	private final BigInteger serialNumber;

	/** @param subject Sujeto (DN).
	 * @param issuer Emisor (DN).
	 * @param serialNumber Numero de serie.
	 * @param fromCdf Indica que el certificado procede del CDF. */
	public CardCertificate(final String subject, final String issuer, final BigInteger serialNumber, final boolean fromCdf) {
		// X500Principal parses the DN strings here, so a malformed subject or issuer makes the
		// constructor throw IllegalArgumentException.
		this.subject = new X500Principal(subject);
		this.issuer = new X500Principal(issuer);
		this.serialNumber = serialNumber;
	}

	@Override public Principal getSubjectDN() { return this.subject; }
	@Override public X500Principal getSubjectX500Principal() { return this.subject; }
	@Override public Principal getIssuerDN() { return this.issuer; }
	@Override public X500Principal getIssuerX500Principal() { return this.issuer; }
	@Override public BigInteger getSerialNumber() { return this.serialNumber; }
	/**
	 * Both checkValidity overloads return without throwing, so a validity check passes for any
	 * date.
	 */
	@Override public void checkValidity() { /* Sin fechas */ }
	@Override public void checkValidity(final Date date) { /* Sin fechas */ }
	@Override public int getVersion() { return 3; }
	@Override public Date getNotBefore() { return null; }
	@Override public Date getNotAfter() { return null; }
	@Override public byte[] getTBSCertificate() { return null; }
	@Override public byte[] getSignature() { return null; }
	@Override public String getSigAlgName() { return null; }
	@Override public String getSigAlgOID() { return null; }
	@Override public byte[] getSigAlgParams() { return null; }
	@Override public boolean[] getIssuerUniqueID() { return null; }
	@Override public boolean[] getSubjectUniqueID() { return null; }
	@Override public boolean[] getKeyUsage() { return null; }
	/**
	 * Under the X509Certificate contract, -1 marks the certificate as not being a CA.
	 */
	@Override public int getBasicConstraints() { return -1; }
	/**
	 * Returns zero bytes rather than null, since there is no DER encoding to give back.
	 */
	@Override public byte[] getEncoded() { return new byte[0]; }
	@Override public PublicKey getPublicKey() { return null; }
	@Override public boolean hasUnsupportedCriticalExtension() { return false; }
	@Override public Set<String> getCriticalExtensionOIDs() { return null; }
	@Override public Set<String> getNonCriticalExtensionOIDs() { return null; }
	@Override public byte[] getExtensionValue(final String oid) { return null; }
	@Override public String toString() { return "CardCertificate[" + this.subject + "]"; } //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Always throws because there is no signature to check; the key argument is never used.
	 */
	@Override
	public void verify(final PublicKey key) throws CertificateException {
		throw new CertificateException("Certificado sin firma: solo datos del CDF"); //$NON-NLS-1$
	}

	@Override
	public void verify(final PublicKey key, final String sigProvider) throws CertificateException {
		// Delegates to the one-argument verify, so the provider name has no effect and the same
		// exception is thrown.
		verify(key);
	}
}
