package es.gob.torlelor.dniedroid.net.http;

import lib.common.util.log.core.Logger;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

/**
 * Clase Java para el acceso generalizado a m&eacute;todos HTTP.
 *
 */
public abstract class HTTPBase {

    /**
     * Shared by every HTTP client subclass for trace output.
     */
    protected static final Logger logger = new Logger("HTTPClient"); //$NON-NLS-1$

    /**
     * Mutable static flag, so changing it affects every client in the process.
     */
    public static boolean ShowConnectionTrace = false;     // Activa/desactiva la traza de conexión

    /** La codificaci&oacute;n del juego de caracteres utilizado. */
    protected Charset charset = StandardCharsets.UTF_8;

    /** &Uacute;ltima respuesta devuelta por el servidor. */
    protected int lastResponseCode = -1;

    /** HTTP Headers gathered from the response */
    protected Map<String, List<String>> responseHeaders = null;

    /**
     * Constructor base.
     */
    public HTTPBase(){
        super();
    }

    /**
     * Get the last response code of a request
     * made to the server.
     * @return An integer value the last response code given by the server.
     * @throws IOException when no true response has been got from the server.
     */
    public int getLastResponse() throws IOException {
        // Only HTTPClient instances fail here before a response; other subclasses return -1 until
        // a request has run.
        if (this.lastResponseCode == -1 && this instanceof HTTPClient) {
            throw new IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods."); //$NON-NLS-1$
        }
        return this.lastResponseCode;
    }

    /**
     * Retrieves a Map with response Headers from the response.
     * @return A Map containing name-value response Headers from a response.
     * @throws IOException when no true response has been got from the server.
     */
    public Map<String, List<String>> getResponseHeaders() throws IOException {
        // Same rule as getLastResponse: headers stay null until a response has been read.
        if (this.lastResponseCode == -1 && this instanceof HTTPClient) {
            throw new IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods."); //$NON-NLS-1$
        }
        return this.responseHeaders;
    }

    /**
     * Maps a status code to a fixed text label; any code not listed yields an empty string.
     */
    protected static String getStatusLabel(int statusCode) {
        String status;
        switch (statusCode) {
        case HttpURLConnection.HTTP_OK:
            status = "OK"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_CREATED:
            status = "CREATED"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_ACCEPTED:
            status = "ACCEPTED"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
            status = "NOT_AUTHORITATIVE"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_NO_CONTENT:
            status = "NO_CONTENT"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_RESET:
            status = "RESET"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_PARTIAL:
            status = "PARTIAL"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_MULT_CHOICE:
            status = "MULT_CHOICE"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_MOVED_PERM:
            status = "MOVED_PERM"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_MOVED_TEMP:
            status = "MOVED_TEMP"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_SEE_OTHER:
            status = "SEE_OTHER"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_NOT_MODIFIED:
            status = "NOT_MODIFIED"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_USE_PROXY:
            status = "USE_PROXY"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_BAD_REQUEST:
            status = "BAD_REQUEST"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            status = "UNAUTHORIZED"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
            status = "PAYMENT_REQUIRED"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_FORBIDDEN:
            status = "FORBIDDEN"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_NOT_FOUND:
            status = "NOT_FOUND"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_BAD_METHOD:
            status = "BAD_METHOD"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
            status = "NOT_ACCEPTABLE"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_PROXY_AUTH:
            status = "PROXY_AUTH"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            status = "CLIENT_TIMEOUT"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_CONFLICT:
            status = "CONFLICT"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_GONE:
            status = "GONE"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_LENGTH_REQUIRED:
            status = "LENGTH_REQUIRED"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_PRECON_FAILED:
            status = "PRECON_FAILED"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
            status = "ENTITY_TOO_LARGE"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_REQ_TOO_LONG:
            status = "REQ_TOO_LONG"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
            // This label keeps the HTTP_ prefix, unlike the other labels.
            status = "HTTP_UNSUPPORTED_TYPE"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
            status = "INTERNAL_ERROR"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            status = "NOT_IMPLEMENTED"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_BAD_GATEWAY:
            status = "BAD_GATEWAY"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_UNAVAILABLE:
            status = "UNAVAILABLE"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
            status = "GATEWAY_TIMEOUT"; //$NON-NLS-1$
            break;
        case HttpURLConnection.HTTP_VERSION:
            status = "VERSION"; //$NON-NLS-1$
            break;
        default:
            status = ""; //$NON-NLS-1$
        }
        return status;
    }

    /**
     * Obtiene el contenido de una petici&oacute;n HTTP en binario.
     * @return Datos recibidos como respuesta.
     * @throws IOException Cuando ocurre un error al tratar de obtener la respuesta.
     */
    public abstract byte[] getByteArrayResponse() throws IOException;

    /**
     * Obtiene el contenido de una petici&oacute;n HTTP GET como {@link InputStream}.
     *
     * @return Stream de datos recibidos en respuesta.
     * @throws IOException Cuando ocurre un error al tratar de obtener la respuesta.
     */
    public abstract InputStream getStreamResponse() throws IOException;

    /**
     * Obtiene el contenido de una petici&oacute;n HTTP en cadena de caracteres.
     *
     * @return Datos recibidos como respuesta.
     * @throws IOException Cuando ocurre un error al tratar de obtener la respuesta.
     */
    public abstract String getStringResponse() throws IOException;

    /**
     * Obtiene el contenido de una petici&oacute;n HTTP como cadena de caracteres.
     *
     * @param encondedAs Indica el tipo de codificaci&oacute;n del
     *        {@link String} en el que se desea obtener la respuesta recibida.
     *        Por ejemplo: UTF-8.
     * @return Datos de respuesta en una cadena de caracteres.
     * @throws IOException Cuando ocurre un error al tratar de obtener la respuesta.
     */
    public abstract String getStringResponse(Charset encondedAs) throws IOException;

    /**
     * Obtiene el contenido de una petici&oacute;n HTTP GET como un C&oacute;digo HTTP.
     * Indica el resultado final de la operaci&oacute;n HTTP.
     *
     * @return Un <code>integer</code> correspondiente a un C&oacute;digo HTTP.
     * @throws IOException Cuando ocurre un error al tratar de obtener la respuesta.
     */
    public abstract int getResponse() throws IOException;

    /**
     * Fija los esquemas de firma TLS admitidos por el cliente.
     */
    public static void SetTlsClientCompatibleAlgorithm()
    {
    	try
		{
		    // Sets a JVM-wide system property, so it affects every TLS client started afterwards
		    // in the process.
		    AccessController.doPrivileged( new PrivilegedAction(){
		        @Override
		        public Object run()
		        {
		            // Limits the TLS signature schemes the client offers to RSA PKCS#1 with SHA-1,
		            // SHA-256, SHA-384 or SHA-512.
		            System.setProperty( "jdk.tls.client.SignatureSchemes", "rsa_pkcs1_sha1, rsa_pkcs1_sha256, rsa_pkcs1_sha384, rsa_pkcs1_sha512" );
		            return null;
		        }
		    });
		}
		catch ( RuntimeException e )
		{
		    // A failure to set the property is only logged; the caller carries on with the default
		    // schemes.
		    logger.error( "Failed to get system property: " + e.getMessage() );
		}
    }

}
