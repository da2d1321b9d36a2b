package sim;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of an OCSP server (a host, RFC 6960 over HTTP POST): for certificates of the issuer it
 * serves it answers good, or revoked when the serial is in its own list of revoked serials; for
 * any other issuer it answers unknown. Its responses are signed with a key of its own.
 */
public class OcspResponder implements AutoCloseable {
    public final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    private final X509CertificateHolder issuer;
    private final HttpServer server;
    private final KeyPair signingKey;
    private final DigestCalculatorProvider digests;

    public OcspResponder(InetSocketAddress address, X509Certificate issuer) throws Exception {
        this.issuer = new JcaX509CertificateHolder(issuer);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        this.signingKey = generator.generateKeyPair();
        this.digests = new JcaDigestCalculatorProviderBuilder().build();
        this.server = HttpServer.create(address, 0);
        this.server.createContext("/", exchange -> {
            byte[] body;
            int code = 200;
            try {
                body = answer(new OCSPReq(exchange.getRequestBody().readAllBytes())).getEncoded();
            } catch (Exception e) {
                body = new byte[0];
                code = 400;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
    }

    private OCSPResp answer(OCSPReq request) throws Exception {
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=OCSP stand-in")));
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            CertificateStatus status;
            if (!id.matchesIssuer(issuer, digests)) status = new UnknownStatus();
            else if (revoked.contains(id.getSerialNumber())) status = new RevokedStatus(new Date(), CRLReason.keyCompromise);
            else status = CertificateStatus.GOOD;
            builder.addResponse(id, status);
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").build(signingKey.getPrivate()), null, new Date()));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
