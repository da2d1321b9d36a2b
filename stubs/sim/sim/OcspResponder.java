// Host stand-in: the OCSP server of the DNIe certificates (see the class comment).
package sim;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of an OCSP server (a host, RFC 6960 over HTTP POST): for each certificate asked about
 * it answers revoked when the serial is in its own list of revoked serials, else good. Its
 * responses are signed with a key of its own. Runs reach it under the OCSP host name the app
 * fixes through the JVM's http.proxyHost/http.proxyPort settings, which send that request here.
 */
public class OcspResponder implements AutoCloseable {
    public final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;
    private final KeyPair signingKey;

    public OcspResponder(InetSocketAddress address) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        this.signingKey = generator.generateKeyPair();
        this.server = new ServerSocket();
        this.server.bind(address);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception e) {
                    // next request
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** One HTTP/1.1 exchange: the POSTed OCSP request in, the OCSP response out. */
    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // A chunked body without Content-Length is read as empty here, unlike an HTTP/1.1 server,
        // which must accept chunked requests.
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        in.readFully(body);
        byte[] response;
        String status = "200 OK";
        try {
            response = answer(new OCSPReq(body)).getEncoded();
        } catch (Exception e) {
            // A request that does not parse gets HTTP 400 and no body, where an RFC 6960 responder
            // answers with malformedRequest.
            response = new byte[0];
            status = "400 Bad Request";
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/ocsp-response\r\nContent-Length: "
                + response.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(response);
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("Connection closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private OCSPResp answer(OCSPReq request) throws Exception {
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=OCSP stand-in")));
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            CertificateStatus status;
            if (revoked.contains(id.getSerialNumber())) status = new RevokedStatus(new Date(), CRLReason.keyCompromise);
            else status = CertificateStatus.GOOD;
            builder.addResponse(id, status);
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").build(signingKey.getPrivate()), null, new Date()));
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
