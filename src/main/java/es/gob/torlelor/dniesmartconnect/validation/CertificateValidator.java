package es.gob.torlelor.dniesmartconnect.validation;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Consulta el estado de revocación de un certificado mediante OCSP (RFC 6960).
 */
public class CertificateValidator {

    /**
     * Applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 10 * 1000; // 10s

    /**
     * Pregunta al servidor OCSP por el estado del certificado.
     * @param cert Certificado a comprobar
     * @param issuer Certificado del emisor
     * @param ocspUri Dirección del servidor OCSP; si es null se usa la del propio certificado
     * @return CertificateStatus.GOOD (null), RevokedStatus o UnknownStatus
     * @throws Exception Errores en la petición o en la respuesta
     */
    public static CertificateStatus checkStatus(X509Certificate cert, X509Certificate issuer, String ocspUri) throws Exception {
        // An explicit ocspUri takes precedence over the address in the certificate.
        String uri = ocspUri != null ? ocspUri : getOcspUri(cert);
        // Sin servidor al que preguntar el estado es desconocido
        if (uri == null) return new UnknownStatus();

        // The ID is built from SHA-1 hashes of the issuer name and key plus the serial number. The
        // same ID is matched against the answers below.
        CertificateID certId = new CertificateID(
                new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
        OCSPReq request = new OCSPReqBuilder().addRequest(certId).build();

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            connection.setRequestProperty("Accept", "application/ocsp-response");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            // Any HTTP status other than 200 is thrown as an error, not returned as an unknown
            // status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("OCSP HTTP error: " + connection.getResponseCode());
            }
            OCSPResp response;
            try (InputStream in = connection.getInputStream()) {
                response = new OCSPResp(in);
            }
            // Responder-level refusals arrive here even though HTTP returned 200, and are thrown.
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new IOException("OCSP response status: " + response.getStatus());
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            for (SingleResp single : basic.getResponses()) {
                // Only the entry for this certificate counts; a response without it ends in
                // UnknownStatus. A null status means GOOD.
                if (certId.equals(single.getCertID())) return single.getCertStatus();
            }
        } finally {
            connection.disconnect();
        }
        return new UnknownStatus();
    }

    /**
     * Dirección OCSP de la extensión AuthorityInformationAccess del certificado, o null.
     */
    private static String getOcspUri(X509Certificate cert) throws CertificateEncodingException {
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(
                new JcaX509CertificateHolder(cert).getExtensions());
        if (aia == null) return null;
        for (AccessDescription description : aia.getAccessDescriptions()) {
            // Only the first OCSP entry given as a URI is used; other name forms are skipped.
            if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                    && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                return ASN1IA5String.getInstance(description.getAccessLocation().getName()).getString();
            }
        }
        return null;
    }
}
