/*
 * Exercises HTTPClient and OkHTTPClient against a loopback HTTPS host whose /echo path replies
 * with the request it received, and HTTPClient also against a plain JDK HttpServer. Query options
 * on /echo set the reply's charset, status and cookies. start builds a TLS socket factory trusting
 * the host's trust store and writes a small text file for the multipart cases; stop closes the
 * host and deletes the file. The tests cover response charsets, URL-encoded forms, multipart
 * uploads, cookies, error statuses, files of unknown type and a server that is gone.
 */
package es.gob.torlelor.dniedroid.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.java.MultipartData;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import sim.https.HttpsHostStandIn;

/** Both HTTP clients against the loopback HTTPS stand-in (HTTPClient also over plain HTTP); the library runs in any app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpClientsTest {

    private static HttpsHostStandIn host;
    /**
     * Shared by every request, so both clients trust the host's certificate.
     */
    private static SSLSocketFactory sf;
    private static File file;

    @BeforeClass
    public static void start() throws Exception {
        host = new HttpsHostStandIn();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(host.trustStore());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        tls.init(null, tmf.getTrustManagers(), null);
        sf = tls.getSocketFactory();
        file = File.createTempFile("solicitud", ".txt");
        // 21 bytes of text, the Content-Length that the OkHTTPClient multipart case expects.
        Files.write(file.toPath(), "contenido del fichero".getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stop() {
        host.close();
        file.delete();
    }

    private static String url(String pathAndQuery) {
        return "https://localhost:" + host.webPort() + pathAndQuery;
    }

    private static HTTPClient get(String pathAndQuery) {
        return new HTTPClient(url(pathAndQuery)).setSSLSocketFactory(sf);
    }

    @Test
    public void httpClientSendsFormsAndFilesKeepsOneSitesCookiesAndReportsErrors() throws Exception {
        // Texto en el juego de caracteres que declara el servidor
        String echo = get("/echo?charset=ISO-8859-1&texto=%C3%B1and%C3%BA").getStringResponse();
        // The expected text only appears if the body is decoded with the charset the server
        // declares.
        assertTrue(echo, echo.contains("texto=ñandú\n"));

        // LinkedHashMap keeps insertion order, so the body is checked as nombre then vacío. Names
        // and values are percent-encoded as UTF-8, and the empty value still sends its name
        // followed by "=".
        Map<String, String> form = new LinkedHashMap<>();
        form.put("nombre", "José");
        form.put("vacío", "");
        // Passing a form makes the request a POST.
        echo = new HTTPClient(url("/echo"), form).setSSLSocketFactory(sf).getStringResponse();
        assertTrue(echo, echo.startsWith("POST /echo") && echo.endsWith("nombre=Jos%C3%A9&vac%C3%ADo="));

        MultipartData parts = new MultipartData();
        parts.addPart("fichero", file);
        parts.addPart("campo", "valor");
        // The same file is sent as a File part and through a file Uri read with the application
        // context. The parts must arrive in the order they were added.
        parts.addPart("adjunto", Uri.fromFile(file), RuntimeEnvironment.getApplication());
        echo = new String(new HTTPClient(url("/echo"), parts).setSSLSocketFactory(sf).getByteArrayResponse(), StandardCharsets.UTF_8);
        // The header carries the boundary that MultipartData generated, and the body must end with
        // that boundary followed by "--".
        assertTrue(echo, echo.contains("Content-Type: multipart/form-data; boundary=" + parts.getBoundary() + "\n"));
        // The File part is expected with no space before filename, unlike the Uri part checked
        // below.
        assertTrue(echo, echo.contains("name=\"fichero\";filename=\"" + file.getName() + "\"\r\nContent-Type: text/plain\r\n\r\ncontenido del fichero\r\n"));
        assertTrue(echo, echo.endsWith("name=\"campo\"\r\n\r\nvalor\r\n--" + parts.getBoundary() + "\r\nContent-Disposition: form-data; name=\"adjunto\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: text/plain\r\n\r\ncontenido del fichero\r\n--" + parts.getBoundary() + "--\r\n"));

        // With site handling set, a cookie set for the loopback host comes back on the next
        // request, but one scoped to another domain does not.
        CookiePolicyHandler policy = new CookiePolicyHandler();
        CookieManager cookies = new CookieManager(null, policy);
        // Installed for the whole process, so the finally block removes it before other tests run.
        CookieHandler.setDefault(cookies);
        try {
            policy.setSiteHandling("sede");
            get("/echo?setcookie=SESION%3Dabc%3B%20Path%3D%2F").getResponse();
            get("/echo?setcookie=AJENA%3Dx%3B%20Domain%3Dclave.gob.es%3B%20Path%3D%2F").getResponse();
            echo = ToolBox.streamToString(get("/echo").getStreamResponse());
            assertTrue(echo, echo.contains("Cookie: SESION=abc") && !echo.contains("AJENA"));
            policy.deleteCookies(cookies.getCookieStore());
            // After deleteCookies no cookie is sent, and the host echoes the Cookie header as
            // null.
            assertTrue(get("/echo").getStringResponse().contains("Cookie: null"));
        } finally {
            CookieHandler.setDefault(null);
        }

        // A 404 still returns its body. The status is then read through getLastResponse, or
        // returned directly by getResponse.
        HTTPClient refused = get("/echo?status=404");
        assertTrue(refused.getStringResponse().contains("status=404"));
        assertEquals(404, refused.getLastResponse());
        assertEquals(404, get("/echo?status=404&vacio").getResponse());
    }

    @Test
    public void okHttpClientSendsFormsAndFilesKeepsCookiesAndReportsErrors() throws Exception {
        // Built over the same factory and also given the host's trust store.
        OkHTTPClient ok = OkHTTPClient.getBuilder(sf).setTrustCertStore(host.trustStore()).build();

        // El juego de caracteres se toma de las cabeceras de la respuesta
        ok.setRequest(new OkHTTPClient.RequestBuilder(url("/echo?charset=ISO-8859-1&texto=%C3%B1and%C3%BA&setcookie=SESION%3Dxyz")));
        // A null charset leaves the choice to the response headers, which name ISO-8859-1 here.
        assertTrue(ok.getStringResponse((Charset) null).contains("texto=ñandú"));
        assertEquals(Charset.forName("ISO-8859-1"), ToolBox.getEncondingFromHeaders(ok.getResponseHeaders()));

        // Parameters are encoded as ISO-8859-1, so é becomes the single byte %E9 rather than two
        // UTF-8 bytes.
        ok.setRequest(new OkHTTPClient.RequestBuilder(url("/echo")).addParam("nombre", "José").setEncodeCharsetParams(StandardCharsets.ISO_8859_1));
        String echo = ToolBox.streamToString(ok.getStreamResponse());
        // The cookie set through the first request's setcookie option comes back here, so the
        // client keeps cookies between requests.
        assertTrue(echo, echo.startsWith("POST /echo") && echo.contains("Cookie: SESION=xyz")
                && echo.contains("Content-Type: application/x-www-form-urlencoded") && echo.endsWith("nombre=Jos%E9"));

        // A file parameter switches the body to multipart, and each part carries its own
        // Content-Length: 5 for "valor" and 21 for the file.
        ok.setRequest(new OkHTTPClient.RequestBuilder(url("/echo")).addParam("campo", "valor").addFileParam("fichero", file));
        echo = new String(ok.getByteArrayResponse(), StandardCharsets.UTF_8);
        assertTrue(echo, echo.contains("Content-Type: multipart/form-data; boundary="));
        assertTrue(echo, echo.contains("name=\"campo\"\r\nContent-Length: 5\r\n\r\nvalor\r\n"));
        assertTrue(echo, echo.contains("name=\"fichero\"; filename=\"" + file.getName() + "\"\r\nContent-Type: text/plain\r\nContent-Length: 21\r\n\r\ncontenido del fichero\r\n"));
        // With UTF-8 the part length counts bytes, so "Memoria año 2025" is 16 characters but 17
        // bytes, since ñ takes two.
        ok.setRequest(new OkHTTPClient.RequestBuilder(url("/echo")).addParam("título", "Memoria año 2025").addFileParam("fichero", file)
                .setEncodeCharsetParams(StandardCharsets.UTF_8));
        echo = ok.getStringResponse();
        assertTrue(echo, echo.contains("name=\"título\"\r\nContent-Length: 17\r\n\r\nMemoria año 2025\r\n"));

        // A 500 does not throw. The body is read, getLastResponse gives 500, and the response
        // headers are kept.
        ok.setRequest(new OkHTTPClient.RequestBuilder(url("/echo?status=500")));
        assertTrue(ok.getStringResponse().contains("status=500"));
        assertEquals(500, ok.getLastResponse());
        assertFalse(ok.getResponseHeaders().isEmpty());
    }

    @Test
    public void fileOfUnknownTypeGoesAsOctetStream() throws Exception {
        // An empty suffix leaves the file without an extension, so no content type can be derived
        // from its name.
        File raw = File.createTempFile("datos", "");
        try {
            // Both clients must send this same part header for the file.
            String part = "filename=\"" + raw.getName() + "\"\r\nContent-Type: application/octet-stream\r\n";
            OkHTTPClient ok = OkHTTPClient.getBuilder(sf).setTrustCertStore(host.trustStore()).build();
            ok.setRequest(new OkHTTPClient.RequestBuilder(url("/echo")).addFileParam("fichero", raw));
            assertTrue(ok.getStringResponse().contains(part));
            MultipartData parts = new MultipartData();
            parts.addPart("fichero", raw);
            assertTrue(new HTTPClient(url("/echo"), parts).setSSLSocketFactory(sf).getStringResponse().contains(part));
        } finally {
            raw.delete();
        }
    }

    @Test
    public void httpClientSpeaksPlainHttpAndThrowsWhenTheServerIsGone() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", ex -> {
            // The content length 4 matches the four bytes of "hola".
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("hola".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        plain.start();
        // A plain http address, so no socket factory is set on the client.
        String address = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
        try {
            assertEquals("hola", new HTTPClient(address).getStringResponse());
        } finally {
            plain.stop(0);
        }
        // Once the server is stopped, the same request fails with an IOException instead of
        // returning a status.
        assertThrows(IOException.class, () -> new HTTPClient(address).getStringResponse());
    }
}
