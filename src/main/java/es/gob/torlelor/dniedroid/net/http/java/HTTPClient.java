package es.gob.torlelor.dniedroid.net.http.java;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connects with a remote server to use a service.
 */
@SuppressWarnings("WeakerAccess")
public class HTTPClient extends HTTPBase {

    private final String url, method;
    private Charset postCharset;
    private SSLSocketFactory sslSocketFactory = null;
    private Object body = null;
    private Map<String, String> headers = null;

    /**
     * Creates new client to get the passed URL.
     *
     * @param urlSource URL to request to the server.
     */
    public HTTPClient(final String urlSource) {
        this(urlSource, "GET");
    }

    /**
     * Creates new client to access the passed URL with the given HTTP method.
     *
     * @param urlSource URL to request to the server.
     * @param method    HTTP method allowed.
     */
    public HTTPClient(final String urlSource, final String method) {
        this.url = urlSource;
        this.method = method;
    }

    /**
     * Creates new client to push the given data to the server through a POST request.
     *
     * @param urlSource URL to request to the server.
     * @param data      Data to push to the server.
     */
    public HTTPClient(final String urlSource, final Map<String, String> data) {
        this(urlSource, data, StandardCharsets.UTF_8);
    }

    /**
     * Creates new client to push the given data to the server through a POST request.
     *
     * @param urlSource URL to request to the server.
     * @param data      Data to push to the server.
     * @param encoding  Charset to encode the data pushed.
     */
    public HTTPClient(final String urlSource, final Map<String, String> data, final Charset encoding) {
        this.url = urlSource;
        this.method = "POST";
        this.body = data == null || data.isEmpty() ? null : data;
        this.postCharset = encoding;
    }

    /**
     * Creates new client to push the given data to the server through a POST request.
     *
     * @param urlSource URL to request to the server.
     * @param data      Data to push to the server.
     */
    public HTTPClient(final String urlSource, final MultipartData data) {
        this.url = urlSource;
        this.method = "POST";
        this.body = data;
    }

    /**
     * Establish a parameter for this request.
     *
     * @param headers Parameters to add to the request. Null will reset the property.
     * @return the client object.
     */
    public HTTPClient setRequestProperties(final Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Establish as default socket a new SSLSocketFactory.
     *
     * @param sslSocketFactory SSLSocketFactory to establish like default in the connection.
     * @return the client object.
     */
    public HTTPClient setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }

    @Override
    public InputStream getStreamResponse() throws IOException {
        // Both http and https URLs work; the socket factory only applies to https.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only GET and POST are accepted, in any letter case; anything else is rejected after the
        // connection object exists but before it connects.
        if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST")) {
            conn.setRequestMethod(method.toUpperCase());
        }
        else throw new IllegalArgumentException("Invalid method '" + method + "'.");
        if (sslSocketFactory != null && conn instanceof HttpsURLConnection) ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        if (headers != null) {
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // A map-based POST with null or empty data stores a null body, so nothing is written and
        // the request goes out with no content.
        if (body != null) {
            conn.setDoOutput(true);
            if (body instanceof Map<?, ?>) {
                // The form map is written with postCharset, which only the map constructors set; the
                // other constructors leave it null.
                ToolBox.writePostDataToStream(conn.getOutputStream(), (Map<String, String>) body, postCharset);
            }
            else if (body instanceof MultipartData) {
                // The content type must be set before getOutputStream(), because request
                // properties can no longer be changed once the body stream is opened.
                conn.setRequestProperty("Content-Type", ((MultipartData) body).getContentTypeProperty());
                OutputStream postDataStream = conn.getOutputStream();
                // finishData() closes the multipart buffer, so a second call on this client writes
                // the closing boundary again.
                postDataStream.write(((MultipartData) body).finishData());
                postDataStream.flush();
                postDataStream.close();
            }
        }
        // Response code
        try {
            // getResponseCode() is what actually sends the request; a failure is logged and thrown
            // to the caller.
            lastResponseCode = conn.getResponseCode();
            // Headers recovery (for extracting the Charset)
            responseHeaders = conn.getHeaderFields();
            if (!responseHeaders.isEmpty()) {
                final Charset c = ToolBox.getEncondingFromHeaders(responseHeaders);
                // The charset found in the response headers replaces the inherited one; when none
                // is found, the previous charset is kept for later decoding.
                charset = c == null ? charset : c;
            }
        }
        catch (final IOException ioe) {
            logger.w("Connection response cannot be recovered." + ioe.getMessage());
            throw ioe;
        }
        if (ShowConnectionTrace) {
            final String msg = "HTTP response code " + lastResponseCode + "(" + getStatusLabel(lastResponseCode) + ") from " + url + ".";
            if (lastResponseCode == HttpURLConnection.HTTP_OK) {
                logger.d(msg);
            }
            else {
                logger.e(msg);
            }
        }
        // Recoverying the InputStream response
        InputStream is = null;
        try {
            is = conn.getInputStream();
        }
        catch (final IOException ioe) {
            logger.w("InputStream response cannot be recovered. InputStream error is returned. " + ioe.getMessage());
        }
        // On an error status getInputStream() throws, so the error body is returned instead; this
        // can still be null when the server sent no body.
        return is == null ? conn.getErrorStream() : is;
    }

    @Override
    public String getStringResponse() throws IOException {
        // A null charset means the one taken from the response headers is used.
        return getStringResponse(null);
    }

    @Override
    public String getStringResponse(Charset charset) throws IOException {
        final InputStream is = getStreamResponse();
        if (is != null) {
            return ToolBox.streamToString(is, charset == null ? this.charset : charset);
        }
        return null;
    }

    @Override
    public byte[] getByteArrayResponse() throws IOException {
        final InputStream is = getStreamResponse();
        if (is != null) {
            return ToolBox.streamToByteArray(is);
        }
        return null;
    }

    @Override
    public int getResponse() throws IOException {
        // Each call opens a new connection and resends the request; a reply without a body has no
        // stream to close.
        InputStream is = getStreamResponse();
        if (is != null) is.close();
        return lastResponseCode;
    }
}
