package es.gob.torlelor.dniedroid.net.http.okhttp;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Connects with a remote server to use a service.
 */
@SuppressWarnings("WeakerAccess")
public class OkHTTPClient extends HTTPBase {

    private final OkHttpClient client;
    private RequestBuilder.RequestData requestData = null;
    /**
     * Cookie manager behind the cookie jar of the last client built without a custom cookie jar.
     */
    public static CookieManager _cookieManager;

    private OkHTTPClient(OkHttpClient client) {
        super();
        this.client = client;
    }

    @Override
    public InputStream getStreamResponse() throws IOException {
        return (InputStream) executeRequest(BodyType.inputStream, requestData);
    }

    @Override
    public byte[] getByteArrayResponse() throws IOException {
        return (byte[]) executeRequest(BodyType.byteArray, requestData);
    }

    @Override
    public String getStringResponse() throws IOException {
        return (String) executeRequest(BodyType.string, requestData);
    }

    @Override
    public String getStringResponse(Charset charsetCustom) throws IOException {
        // The body is fully read into memory first; this also executes a new request.
        return ToolBox.streamToString(getStreamResponse(), charsetCustom == null ? this.charset : charsetCustom);
    }

    @Override
    public int getResponse() throws IOException {
        executeRequest(BodyType.none, requestData);
        return lastResponseCode;
    }

    /**
     * Set the request to connect.
     *
     * @param requestBuilder {@link RequestBuilder} built to customise the request.
     * @return The client, for chained calls.
     */
    public OkHTTPClient setRequest(final RequestBuilder requestBuilder) {
        // Clearing the previous response state means nothing from an earlier request is reported
        // for the new one.
        responseHeaders = null;
        lastResponseCode = -1;
        // The charset goes back to UTF-8 and is only replaced when the new response declares
        // another one.
        this.charset = StandardCharsets.UTF_8;
        this.requestData = RequestBuilder.getRequestData(requestBuilder);
        return this;
    }

    /**
     * Start executing a request.
     *
     * @param dataType    Constant to determine how to get the response from the server.
     * @param requestData All the info needed to launch the request.
     * @return The response from the source, in the indicated format.
     * @throws IOException In case any communication error occurs.
     */
    private Object executeRequest(final BodyType dataType, final RequestBuilder.RequestData requestData) throws IOException {
        // The check uses the field, while the rest of the method uses the argument; every caller
        // passes the field.
        if (this.requestData == null) throw new IllegalArgumentException("Build a request first! (Use HTTPClient.RequestBuilder class)");
        Object result = null;
        Request.Builder req = new Request.Builder().url(requestData.url);
        if (requestData.method.equalsIgnoreCase("GET")) req.get();
        else if (requestData.method.equalsIgnoreCase("POST")) {
            RequestBody reqBody;
            // When any file has been added, all params go into a multipart body; otherwise they
            // are sent url-encoded as a form.
            if (!requestData.files.isEmpty()) {
                MultipartBody.Builder mpBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
                if (requestData.params != null) {
                    for (Map.Entry<String, String> param : requestData.params.entrySet()) {
                        if (requestData.charset != null) {
                            // Parameters are encoded with the given charset
                            mpBody.addFormDataPart(param.getKey(), null, RequestBody.create(param.getValue().getBytes(requestData.charset)));
                        }
                        else mpBody.addFormDataPart(param.getKey(), param.getValue());
                    }
                }
                for (Map.Entry<String, File> param : requestData.files.entrySet()) {
                    mpBody.addFormDataPart(param.getKey(), param.getValue().getName(),
                            RequestBody.create(param.getValue(), MediaType.parse(ToolBox.guessContentType(param.getValue().getName()))));
                }
                reqBody = mpBody.build();
            }
            else {
                FormBody.Builder fBody = new FormBody.Builder();
                if (requestData.params != null) {
                    for (Map.Entry<String, String> param : requestData.params.entrySet()) {
                        if (requestData.charset != null) {
                            // Parameters are encoded with the given charset
                            fBody.addEncoded(URLEncoder.encode(param.getKey(), requestData.charset.name()),
                                    URLEncoder.encode(param.getValue(), requestData.charset.name()));
                        }
                        else fBody.add(param.getKey(), param.getValue());
                    }
                }
                reqBody = fBody.build();
            }
            req.post(reqBody);
        }
        if (requestData.headers != null) {
            for (Map.Entry<String, String> property : requestData.headers.entrySet()) {
                req.addHeader(property.getKey(), property.getValue());
            }
        }
        // Synchronising on the client keeps each call and its response code, headers and charset
        // together as one unit.
        synchronized (this) {
            final Call call = client.newCall(req.build());
            // try-with-resources closes the response, so an InputStream result has to be copied
            // into memory first.
            try (final Response response = call.execute()) {
                lastResponseCode = response.code();
                // Headers recovery (for extracting the Charset)
                responseHeaders = response.headers().toMultimap();
                if (!responseHeaders.isEmpty()) {
                    final Charset c = ToolBox.getEncondingFromHeaders(responseHeaders);
                    charset = c == null ? charset : c;
                }
                if (ShowConnectionTrace) {
                    String msg = "HTTP response code " + lastResponseCode + "(" + getStatusLabel(lastResponseCode) + ") from " + requestData.url + ".";
                    if (response.isSuccessful()) logger.d(msg);
                    else logger.e(msg);
                }
                // When there is no body, or the BodyType is none, null is returned; the response
                // code is still recorded.
                if (response.body() != null) {
                    switch (dataType) {
                        case none:
                            break;
                        case string:
                            result = response.body().string();
                            break;
                        case byteArray:
                            result = response.body().bytes();
                            break;
                        case inputStream:
                            result = new ByteArrayInputStream(response.body().bytes());
                            break;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Get a Builder for an HTTPClient.
     *
     * @param sslSocketFactory Associated SSLSocketFactory to create the HTTPClient.
     * @return A new Builder ready to allow different settings.
     */

    public static Builder getBuilder(final SSLSocketFactory sslSocketFactory) {
        return new Builder(sslSocketFactory);
    }

    private enum BodyType {none, string, byteArray, inputStream}

    public static final class Builder {
        private final SSLSocketFactory sslSocketFactory;
        private X509TrustManager trustManager = null;
        private CookieJar cookieJar = null;
        private int keepAliveMinutes = 0;

        /**
         * Keeps idle pooled connections alive for the given time.
         *
         * @param keepAliveMinutes Minutes to keep idle connections alive. 0 for default value.
         * @return The {@link Builder}, for chained calls.
         */
        public Builder keepAliveConnection(int keepAliveMinutes) {
            this.keepAliveMinutes = keepAliveMinutes;
            return this;
        }

        /**
         * Establish a {@link X509TrustManager} from a {@link KeyStore} with Trusted CAs to establish the connection.
         *
         * @param cacertstore {@link KeyStore} with the CAs to trust in the remote connection with server.
         * @return The {@link Builder}, for chained calls.
         * @throws NoSuchAlgorithmException If the algorithm to check the trusted CA doesn't exist.
         * @throws KeyStoreException        If the initialization of the TrustManager fails.
         */
        public Builder setTrustCertStore(final KeyStore cacertstore) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(cacertstore);
            // Only the first trust manager is used; the X509 factory returns a single
            // X509TrustManager.
            this.trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            return this;
        }

        /**
         * @param trustManager X509TrustManager to build the sslSocketFactory.
         * @return The {@link Builder}, for chained calls.
         */
        public Builder setX509TrustManager(final X509TrustManager trustManager) {
            this.trustManager = trustManager;
            return this;
        }

        /**
         * Build the object.
         *
         * @return A new client ready to be used.
         */
        public OkHTTPClient build() {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            if (cookieJar == null) {
                _cookieManager = new CookieManager();
                _cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                cookieJar = new JavaNetCookieJar(_cookieManager);
            }
            client.cookieJar(cookieJar);
            // The pool keeps at most 20 idle connections; with 0 or fewer minutes, OkHttp's
            // default pool is used.
            if (keepAliveMinutes > 0) client.connectionPool(new ConnectionPool(20, keepAliveMinutes, TimeUnit.MINUTES));
            if (this.trustManager != null) {
                client.sslSocketFactory(sslSocketFactory, this.trustManager);
            }
            else client.sslSocketFactory(sslSocketFactory);
            return new OkHTTPClient(client.build());
        }

        private Builder(final SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
        }
    }

    /**
     * Class to get the info to build a request to a server. Once the URL and method are established,
     * it is possible to add some files and parameters to it to send them in the request.
     */
    public static final class RequestBuilder {

        private final RequestData requestData;

        /**
         * Creates a new RequestBuilder for the given URL, using the GET method by default.
         *
         * @param url Basic URL associated to this request.
         */
        public RequestBuilder(String url) {
            this.requestData = new RequestData(url);
        }

        static RequestData getRequestData(RequestBuilder builder) {
            return builder.requestData;
        }

        /**
         * @param name      Key identifier of the parameter to add to the file map.
         * @param paramFile javaIO {@link File} that wants to be added to the request.
         * @return The RequestBuilder for chained calls.
         */
        public RequestBuilder addFileParam(String name, File paramFile) {
            this.requestData.files.put(name, paramFile);
            // Adding a file, or using addParam or setParams, switches the request to POST; a later
            // setMethod("GET") makes the request ignore all of them.
            this.requestData.method = "POST";
            return this;
        }

        /**
         * @param name  Key identifier of the parameter to add to the parameters map.
         * @param value Value of the parameter to add to the map.
         * @return The RequestBuilder for chained calls.
         */
        public RequestBuilder addParam(String name, String value) {
            // A map passed earlier to setParams is written into directly, so it must allow
            // changes.
            if (requestData.params == null) this.requestData.params = new HashMap<>();
            this.requestData.params.put(name, value);
            requestData.method = "POST";
            return this;
        }

        /**
         * Sets the charset used to encode the params sent through this request.
         *
         * @param encoder The charset that wants to be applied to the parameters.
         * @return The RequestBuilder for chained calls.
         */
        public RequestBuilder setEncodeCharsetParams(Charset encoder) {
            this.requestData.charset = encoder;
            return this;
        }

        /**
         * @param method HTTP method to use.
         * @return The RequestBuilder for chained calls.
         */
        public RequestBuilder setMethod(String method) {
            // The method is compared ignoring case and stored as given.
            if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST")) {
                this.requestData.method = method;
            }
            else {
                throw new IllegalArgumentException("Method must be 'GET' or 'POST'.");
            }
            return this;
        }

        /**
         * @param params Parameters to include into the request.
         * @return The RequestBuilder for chained calls.
         */
        public RequestBuilder setParams(Map<String, String> params) {
            this.requestData.params = params;
            this.requestData.method = "POST";
            return this;
        }

        /**
         * @param headers Key-Value pair of the additional property that wants to be sent into the request.
         * @return The RequestBuilder for chained calls.
         */
        public RequestBuilder setRequestProperties(Map<String, String> headers) {
            this.requestData.headers = headers;
            return this;
        }

        static class RequestData {
            private final String url;
            private String method;
            private Charset charset;
            private Map<String, String> params = null;
            private final Map<String, File> files = new HashMap<>();
            private Map<String, String> headers = null;

            RequestData(String url) {
                this.url = url;
                this.method = "GET";
                this.charset = null;
            }
        }
    }
}
