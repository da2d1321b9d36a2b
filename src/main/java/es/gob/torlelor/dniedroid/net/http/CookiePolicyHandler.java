package es.gob.torlelor.dniedroid.net.http;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Clase que gestiona las Cookies recibidas desde un servidor, agrupadas por sitio web,
 * para poder descartarlas posteriormente.
 */
public class CookiePolicyHandler implements CookiePolicy {

    /**
     * Cookies accepted while a site key is set, grouped by that key so they can be removed
     * together later.
     */
    private final HashMap<String, List<StoredCookie>> cookiesBySite;
    private String siteKey;

    /** Construye un nuevo gestor de Cookies.
     */
    public CookiePolicyHandler() {
        this.cookiesBySite = new HashMap<>();
        this.siteKey = null;
    }

    /** Objeto para el almacenamiento de una Cookie individual.
     */
    private static class StoredCookie {

        // URI desde la que se ha obtenido la cookie
        private final URI uri;

        //La propia cookie obtenida
        private final HttpCookie cookie;

        StoredCookie(URI uri, HttpCookie httpCookie) {
            this.uri = uri;
            this.cookie = httpCookie;
        }

    }

    /** Elimina del almac&eacute;n de la <i>cookie store</i> las <i>cookies</i> asociadas al sitio
     * web identificado por la clave que se haya proporcionado al "handler".
     * @param cookieStore Almac&eacute;n con las cookies de la sesi&oacute;n.
     */
    public void deleteCookies(CookieStore cookieStore) {
        // Nothing is removed when no cookie was recorded under the current key, including a null
        // key.
        if (this.cookiesBySite.containsKey(this.siteKey)) {
            List<StoredCookie> cookies = this.cookiesBySite.get(this.siteKey);
            for (StoredCookie coo : cookies) {
                cookieStore.remove(coo.uri, coo.cookie);
            }
            // The list stays in the map empty, so later cookies for the same key are added to it.
            cookies.clear();
        }
    }

    /** Fija la clave con la que identificar las <code>cookies</code> asociadas a un sitio web concreto.
     * Es necesario este m&eacute;todo para mantener un control sobre las <i>cookies</i> temporales de diferentes
     * sitios web que se vayan a usar y poder descartarlas todas en un &uacute;nico proceso.
     * @param siteKey Clave identificadora del sitio web al que pertenecen las cookies.
     */
    public void setSiteHandling(String siteKey) {
        // Only cookies accepted after this call are recorded under the new key; earlier ones stay
        // under the old key.
        this.siteKey = siteKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldAccept(URI uri, HttpCookie cookie) {
        // Only cookies whose domain matches the request host are accepted; with no site key they
        // are accepted but not recorded.
        if (HttpCookie.domainMatches(cookie.getDomain(), uri.getHost())) {
            if (this.siteKey != null) {
                StoredCookie stCookie = new StoredCookie(uri, cookie);
                if (this.cookiesBySite.containsKey(this.siteKey)) {
                    this.cookiesBySite.get(this.siteKey).add(stCookie);
                }
                else {
                    ArrayList<StoredCookie> pool = new ArrayList<>();
                    pool.add(stCookie);
                    this.cookiesBySite.put(this.siteKey, pool);
                }
            }
            return true;
        }
        return false;
    }

}
