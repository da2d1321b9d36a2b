package es.gob.ralmetro.jca;

import es.gob.ralmetro.CryptoHelper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Utilidad criptografica sobre JCA. */
public class JcaCryptoHelper extends CryptoHelper {

	/** Construye un certificado X.509 a partir de su codificacion DER. */
	public X509Certificate generateCertificate(final byte[] encoded) throws CertificateException {
		// The X.509 factory yields X509Certificate, so the cast holds. Malformed or truncated DER
		// raises CertificateException.
		return (X509Certificate) CertificateFactory.getInstance("X.509") //$NON-NLS-1$
				.generateCertificate(new ByteArrayInputStream(encoded));
	}
}
