package es.gob.torlelor.dniedroid.net.http.clave;

import android.content.Context;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Clase que gestiona las consultas HTTP que
 * hay que enviar a la plataforma de Cl@ve
 * para la identificaci&oacute;n con nuestro DNIe
 * en un servicio.
 */
public class ClaveAuthentication {

	/** Clave de error principal en el b&uacute;squeda de elementos HTML. */
	public static final String KNOWN_SEARCH_EXCEPTION = ClaveAuthentication.class.getName() + ".Exception"; //$NON-NLS-1$

	/** Direcci&oacute;n de la pasarela que marca una p&aacute;gina de proveedor de servicio. */
	private static final String SERVICE_PROVIDER_URL = "https://pasarela.clave.gob.es/Proxy2/ServiceProvider"; //$NON-NLS-1$

	/** Ruta a la que se debe hacer referencia para realizar la operaci&oacute;n con la plataforma Cl&#64;ve. */
	public static String CLAVE_HEADER_REFERER = "https://pasarela.clave.gob.es/ "; //$NON-NLS-1$

	private final String formAttribute, formValue;
	private String content;
	/**
	 * The first base URL found by this authentication; each instance keeps its own.
	 */
	private String baseUrl = null;
	private Map<String, String> requestProperties = null;
	private SSLSocketFactory sslSocketFactory = null;
	private HTTPBase httpClient = null;
	private final Context context;

	/**
	 * Follows a fixed chain of HTML forms, posting each form's inputs and parsing the reply as the
	 * next page. The branch depends on whether the starting page refers to the Proxy2 service
	 * provider path. Returns the last response code and body.
	 */
	public ClaveBean doClave() throws Exception {

	    // Result stays null when no request is sent, which is reported as a form not found; a reply
	    // without a body also leaves it null.
	    String url; byte[] result = null; int responseCode = HttpURLConnection.HTTP_OK;
	    if (this.content.contains(SERVICE_PROVIDER_URL)) {

	        // Runs only after content has already been read by contains, so a null content fails
	        // there first.
	        ToolBox.notNull(this.content, this.formAttribute, this.formValue, this.context);

	        // Conjunto de procesado para alcanzar una conexión con la plataforma de Cl@ve
	        ArrayList<FormStep> pool = new ArrayList<>();
	        // The first form is matched by the caller's attribute and value; the remaining steps
	        // match known form names.
	        pool.add(new FormStep(this.formAttribute, this.formValue, "own:action")); //$NON-NLS-1$
	        pool.add(new FormStep("name", "idpRedirect", "own:action"));    //$NON-NLS-1$ //$NON-NLS-2$
	        pool.add(new FormStep("name", "redirectForm", "own:action"));   //$NON-NLS-1$ //$NON-NLS-2$
	        pool.add(new FormStep("name", "redirectForm", "own:action"));   //$NON-NLS-1$ //$NON-NLS-2$
	        pool.add(new FormStep("name", "redirectForm", "own:action"));   //$NON-NLS-1$  //$NON-NLS-2$

	        Iterator<FormStep> steps = pool.iterator();
	        HTTPBase httpOne;
	        while (steps.hasNext()){
	            HashMap<String, String> params = new HashMap<>();
	            // The page is parsed again on every step because content is replaced after each
	            // successful reply.
	            Document document = (Document) new HTMLParser(this.content, this.context).getDocument();

	            Element hform = null;
	            Elements elements = document.getElementsByTag("form");    //$NON-NLS-1$
	            if (elements == null || elements.size() == 0) {
	                throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected"); //$NON-NLS-1$
	            }

	            // The step is taken only after at least one form was found; a missing form raises
	            // before any step is used.
	            FormStep working = steps.next();
	            Iterator<Element> it = elements.iterator();
	            while (it.hasNext()){
	                hform = it.next();
	                if (hform.attr(working.attrName).equalsIgnoreCase(working.attrValue)) {
	                    break;
	                }
	                else {
	                    hform = null;
	                }
	            }
	            // In this branch a form that does not match is skipped silently and the loop moves
	            // on to the next step with the same content.
	            if (hform != null) {
	                // A path is either "own:attr", read from the form, or
	                // "attrName:attrValue:attr", read from another element of the page.
	                String[] parts = working.valuePath.split(":");
	                if (parts[0].equalsIgnoreCase("own")){
	                    url = hform.attr(parts[1]);
	                }
	                else {
	                    Elements elem = document.getElementsByAttributeValue(parts[0], parts[1]);
	                    url = elem.attr(parts[2]);
	                }
	                if (!url.startsWith("http")) {    //$NON-NLS-1$
	                    // A relative action is resolved against baseUrl or, before the first
	                    // absolute URL has been seen, against the gateway address of this branch.
	                    url = new URL(new URL(baseUrl != null ? baseUrl : SERVICE_PROVIDER_URL), url).toString();
	                }

	                // Elementos 'input' del 'form'
	                Elements hinputs = hform.getElementsByTag("input");    //$NON-NLS-1$
	                if (!hinputs.isEmpty()) {
	                    Iterator<Element> itt = hinputs.iterator();
	                    while (itt.hasNext()) {
	                        Element input = itt.next();
	                        String key = input.attr("name");    //$NON-NLS-1$
	                        if (key != null && !key.isEmpty()) {
	                            // For the idpRedirect form, empty input values are filled with
	                            // AFIRMA before posting.
	                            if (working.attrValue.equalsIgnoreCase("idpRedirect")){
	                                if (input.val().isEmpty()){
	                                    input.val("AFIRMA");    //$NON-NLS-1$
	                                }
	                            }
	                            params.put(key, input.val());
	                        }
	                    }
	                }

	                if (url == null) continue;

	                if (baseUrl == null){
	                    baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
	                }

	                // Caller-supplied headers replace the default Referer entirely.
	                Map<String, String> headers = this.requestProperties;
	                if (headers == null){
	                    headers = new HashMap<>();
	                    headers.put("Referer",CLAVE_HEADER_REFERER); //$NON-NLS-1$
	                }
	                httpOne = buildClient(url, params, headers);
	                result = httpOne.getByteArrayResponse();

	                responseCode = httpOne.getLastResponse();
	                // Any non-200 reply stops the chain and is returned as it is.
	                if (responseCode != HttpURLConnection.HTTP_OK) {    // O si no se va produciendo un error
	                    break;
	                }
	                // Recargamos el contenido al nuevo
	                this.content = new String(result, StandardCharsets.UTF_8);
	            }
	        }
	        // No form of the chain matched, so no request was sent.
	        if (result == null && responseCode == HttpURLConnection.HTTP_OK) {
	            throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found."); //$NON-NLS-1$
	        }
	    }
	    else {
	        ToolBox.notNull(this.content, this.formAttribute, this.formValue, this.context);

	        String referer = null;
	        // Conjunto de procesado para alcanzar una conexión con la plataforma de Cl@ve
	        ArrayList<FormStep> pool = new ArrayList<>();
	        pool.add(new FormStep(this.formAttribute, this.formValue, "own:action"));    //$NON-NLS-1$
	        pool.add(new FormStep("name", "nationalRedirect", "own:action"));   //$NON-NLS-1$ //$NON-NLS-2$
	        pool.add(new FormStep("id", "AuthenticateCitizen", "own:action"));  //$NON-NLS-1$ //$NON-NLS-2$
	        pool.add(new FormStep("id", "prepareResponseAfirma", "own:action")); //$NON-NLS-1$ //$NON-NLS-2$
	        pool.add(new FormStep("name", "redirectForm", "id:redirectTo:value"));     //$NON-NLS-1$ //$NON-NLS-2$

	        Iterator<FormStep> steps = pool.iterator();
	        HTTPBase httpOne;
	        while (steps.hasNext()) {
	            HashMap<String, String> params = new HashMap<>();
	            Document document = (Document) new HTMLParser(this.content, this.context).getDocument();

	            Element hform = null;
	            Elements elements = document.getElementsByTag("form");    //$NON-NLS-1$
	            if (elements == null || elements.size() == 0) {
	                throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected"); //$NON-NLS-1$
	            }

	            FormStep working = steps.next();
	            Iterator<Element> it = elements.iterator();

	            while (it.hasNext()) {
	                hform = it.next();
	                if (hform.attr(working.attrName).equalsIgnoreCase(working.attrValue)) {
	                    break;
	                }
	                // While looking for the expected form, any earlier form holding a SAMLResponse
	                // input is taken instead and turns this into the final step.
	                Elements samlInputs = hform.getElementsByAttributeValue("name", "SAMLResponse");    //$NON-NLS-1$ //$NON-NLS-2$
	                if (!samlInputs.isEmpty()) {
	                    // Un formulario con 'SAMLResponse' pasa a ser el último paso de la conexión
	                    working.valuePath = "id:redirectTo:value";    //$NON-NLS-1$
	                    break;
	                }
	                else {
	                    hform = null;
	                }
	            }
	            // Unlike the other branch, a missing form here aborts the whole operation.
	            if (hform == null) {
	                throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found."); //$NON-NLS-1$
	            }
	            String[] parts = working.valuePath.split(":");    //$NON-NLS-1$
	            if (parts[0].equalsIgnoreCase("own")){    //$NON-NLS-1$
	                url = hform.attr(parts[1]);
	            }
	            else {
	                Elements elem = document.getElementsByAttributeValue(parts[0], parts[1]);
	                url = elem.attr(parts[2]);
	            }
	            // Root-relative actions are resolved against the fixed gateway host, not against
	            // baseUrl.
	            if (url.startsWith("/")){    //$NON-NLS-1$
	                url = "https://pasarela.clave.gob.es" + url; //$NON-NLS-1$
	            }
	            // Elementos 'input' del 'form'
	            Elements hinputs = hform.getElementsByTag("input");    //$NON-NLS-1$
	            if (!hinputs.isEmpty()) {
	                Iterator<Element> itt = hinputs.iterator();
	                while (itt.hasNext()) {
	                    Element input = itt.next();
	                    String key = input.attr("name");    //$NON-NLS-1$
	                    if (key != null && !key.isEmpty()) {
	                        params.put(key, input.val());
	                    }
	                }
	            }

	            Map<String, String> headers = this.requestProperties;
	            if (headers == null){
	                // After the first step, the Referer is the scheme and host of the previous
	                // request.
	                if (referer != null){
	                    headers = new HashMap<>();
	                    headers.put("Referer",referer); //$NON-NLS-1$
	                }
	                else {
	                    headers = new HashMap<>();
	                    headers.put("Referer",CLAVE_HEADER_REFERER); //$NON-NLS-1$
	                }
	            }
	            httpOne = buildClient(url, params, headers);
	            result = httpOne.getByteArrayResponse();
	            responseCode = httpOne.getLastResponse();
	            if (responseCode != HttpURLConnection.HTTP_OK) {    // O si no se va produciendo un error
	                break;
	            }
	            /* 'redirectTo:value' is the last connection step */
	            if (working.valuePath.equalsIgnoreCase("id:redirectTo:value")) { //$NON-NLS-1$
	                // The final reply is returned without being parsed; content keeps the previous
	                // page.
	                break;
	            }
	            // Recargamos el contenido al nuevo
	            this.content = new String(result, StandardCharsets.UTF_8);
	            URL urlc = new URL(url);
	            referer = String.format("%s://%s/", urlc.getProtocol(), urlc.getHost()); //$NON-NLS-1$
	        }
	    }
	    return new ClaveBean(responseCode, result);
	}

	private ClaveAuthentication(String content, String attribute, String value, Context context) {
		this.content = content;
		this.formAttribute = attribute;
		this.formValue = value;
		this.context = context;
	}

	public static final class Builder {

		private final ClaveAuthentication authentication;

		public Builder(String content, String attribute, String value, Context context) {
			this.authentication = new ClaveAuthentication(content, attribute, value, context);
 		}

		/**
		 * Establece un gestor para las consultas HTTP.
		 * @param client Gestor HTTP que puede ser <code>es.gob.torlelor.dniedroid.net.http.java.HTTPClient</code>
		 * o <code>es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient</code>. Estos ser&iacute;an las implementaciones por defecto
		 * disponibles en esta aplicaci&oacute;n.
		 * @return Referencia al propio builder para el encadenamiento de m&eacute;todos.
		 */
		public Builder setHttpClient(HTTPBase client) { this.authentication.httpClient = client; return this; }

		/**
		 * Establece el Factory del Socket SSL para realizar las comunicaciones
		 * con los servicios auxiliares.
		 * @param factory SSLSocketFactory creado con el factoria para la conexi&oacute;n SSL/TLS.
		 * @return Referencia al propio builder para el encadenamiento de m&eacute;todos.
		 */
		public Builder setSSLSocketFactory(SSLSocketFactory factory) { this.authentication.sslSocketFactory = factory; return this; }

		/**
		 * Establece unos par&aacute;metros para las cabeceras de la petici&oacute;n
		 * HTTP.
		 * @param props Mapa con los par&aacute;metros asociados a la clave.
		 * @return Referencia al propio builder para el encadenamiento de m&eacute;todos.
		 */
		public Builder setRequestProperties(Map<String, String> props) { this.authentication.requestProperties = props; return this; }

		public ClaveAuthentication build() {
			return this.authentication;
		}

	}

	/**
	 * A supplied HTTPClient only selects the type, and a new one is created per request; an
	 * OkHTTPClient instance is reused and given the new request each time.
	 */
	private HTTPBase buildClient(String url, Map<String, String> params, Map<String, String> rProperties) {
		HTTPBase client = null;
		if (this.httpClient != null) {
			if (this.httpClient instanceof HTTPClient) {
				client = new HTTPClient(url, params);
				((HTTPClient)client).setSSLSocketFactory(this.sslSocketFactory);
				// Cabeceras de la petición
				((HTTPClient)client).setRequestProperties(rProperties);
			}
			else {
				OkHTTPClient.RequestBuilder rBuilder = new OkHTTPClient.RequestBuilder(url);
				rBuilder.setParams(params);
				rBuilder.setRequestProperties(rProperties);
				client = (OkHTTPClient)this.httpClient;
				((OkHTTPClient)client).setRequest(rBuilder);
			}
		}
		else {
			// Cliente estándar de conexiones
			client = new HTTPClient(url, params);
			((HTTPClient)client).setSSLSocketFactory(this.sslSocketFactory);
			((HTTPClient)client).setRequestProperties(rProperties);
		}
		return client;
	}


	/**
	 * Fields are mutable because the SAMLResponse case rewrites valuePath while the steps are
	 * running.
	 */
	static class FormStep{

		String attrName, attrValue, valuePath;

		FormStep(String attrName, String attrValue, String valuePath) {
			super();
			this.attrName = attrName;
			this.attrValue = attrValue;
			this.valuePath = valuePath;
		}

	}



	/** Resultado de la autenticaci&oacute;n con Cl&#64;ve. */
    public static class ClaveBean{

    	private final byte[] response;
    	private final int responseCode;

    	/**
    	 * Obtiene la respuesta obtenida por la operaci&oacute;n Cl&#64;ve.
    	 * @return Respuesta a la operaci&oacute;n.
    	 */
		public byte[] getResponse() { return response; }
		/**
		 * Obtiene el c&oacute;digo de respuesta del servidor tras la
		 * operaci&oacute;n Cl&#64;ve.
		 * @return C&oacute;digo de respuesta del servidor.
		 */
		public int getResponseCode() { return responseCode;	}

		/**
		 * Obtiene en formato {@link String} la respuesta a la operaci&oacute;n.
		 * @param charset Juego de caracteres de la cadena de caracteres resultado.
		 * @return Respuesta del servidor.
		 */
		public String getStringResponse(Charset charset) {
			return new String(this.response, charset);
		}

		/**
		 * Obtiene en formato {@link String} la respuesta a la operaci&oacute;n utilizando el juego
		 * de caracteres <code>UTF-8</code>.
		 * @return Respuesta del servidor.
		 */
		public String getStringResponse() { return getStringResponse(StandardCharsets.UTF_8); }

		/**
		 * Construye la bean de respuesta a la operaci&oacute;n Cl&#64;ve.
		 * @param responseCode C&oacute;digo de respuesta del servidor.
		 * @param response Respuesta a la operaci&oacute;n.
		 */
		private ClaveBean(int responseCode, byte[] response) {
		    this.responseCode = responseCode;
		    // Copies the body so later changes to the caller's array do not reach the bean; a reply
		    // without a body gives an empty response.
		    this.response = response == null ? new byte[0] : response.clone();
		}

    }

}
