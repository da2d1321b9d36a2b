/*
 * Runs the Cl@ve login of ClaveAuthentication against an HttpsHostStandIn host, with TLS client
 * authentication done by a DNIeSSLSocketFactory over the simulated DNIe keystore. Each test builds
 * a fresh Builder through login, calls doClave and checks the status and body of the page the flow
 * ends on. The card and the PIN dialog are set through static setters in start and cleared in
 * stop, so stop must run or later tests would find a card still in the field.
 */
package es.gob.torlelor.dniedroid.net.http.clave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactoryTest;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import sim.card.ShadowCardIsoDep;
import sim.card.SimulatedCard;
import sim.https.HttpsHostStandIn;

/** Cl@ve login through the gateway stand-in, with the DNIe (DnieProvider on the simulated card) at the certificate step. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowCardIsoDep.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ClaveAuthenticationTest {

    /**
     * Reassigned in the middle of one test, so stop closes whichever host is current.
     */
    private HttpsHostStandIn host;
    private KeyStore card;
    private SSLSocketFactory dnie;

    @Before
    public void start() throws Exception {
        // dnieInField puts the card in the field, installs the PIN dialog and loads the keystore;
        // the second certificate of the AUTH chain is passed to the host.
        card = DNIeSSLSocketFactoryTest.dnieInField();
        host = new HttpsHostStandIn((X509Certificate) card.getCertificateChain(DNIeSSLSocketFactoryTest.AUTH)[1]);
    }

    @After
    public void stop() {
        // Closing frees the host's ports, and clearing the card and dialog keeps this class's
        // static state out of the next test.
        host.close();
        SimulatedCard.setCurrent(null);
        PasswordUI.setPasswordDialog(null);
    }

    /**
     * Each call creates a new Activity and a new socket factory, and keeps the factory in dnie so
     * a test can reuse it for its own HTTP client; the policy offers only the AUTH alias for
     * client authentication.
     */
    private ClaveAuthentication.Builder login(String startPage) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dnie = DNIeSSLSocketFactory.getInstance(card, host.trustStore(),
                KeyManagerPolicy.getBuilder().addAlias(DNIeSSLSocketFactoryTest.AUTH).build(), activity);
        return new ClaveAuthentication.Builder(startPage, "name", "loginForm", activity).setSSLSocketFactory(dnie);
    }

    @Test
    public void loginChainEndsInTheServiceProvidersPage() throws Exception {
        // The generated start page names the host's /sp/acs on its web port as the service
        // provider's return address.
        String start = host.serviceProviderPage("https://localhost:" + host.webPort() + "/sp/acs");

        // The first run uses the builder's default HTTP client; the second passes an OkHTTPClient
        // over the same factory and trust store, and both must reach the signed-in page.
        ClaveAuthentication.ClaveBean result = login(start).build().doClave();
        assertEquals(200, result.getResponseCode());
        // The body is also the assertion message, so a failure shows which page was reached.
        assertTrue(result.getStringResponse(), result.getStringResponse().contains("<h1>Sesión iniciada</h1><p id=\"holder\">")
                && result.getStringResponse().contains("CN=GARCIA PEREZ JUAN (AUTENTICACION)</p>"));

        result = login(start).setHttpClient(OkHTTPClient.getBuilder(dnie).setTrustCertStore(host.trustStore()).build()).build().doClave();
        assertEquals(200, result.getResponseCode());
        assertTrue(result.getStringResponse(), result.getStringResponse().contains("CN=GARCIA PEREZ JUAN (AUTENTICACION)</p>"));
    }

    @Test
    public void loginAtTheGatewaysOwnAddressTakesItsFirstChain() throws Exception {
        // First a page that names the gateway's address and posts to it on another port
        String link = "<a href=\"https://" + HttpsHostStandIn.GATEWAY + "/Proxy2/ServiceProvider\">Cl@ve</a>";
        // A link naming the gateway's address added after the start page must not stop the flow
        // from completing on the web port.
        assertEquals(200, login(host.serviceProviderPage("https://localhost:" + host.webPort() + "/sp/acs") + link).build().doClave().getResponseCode());
        host.close();
        // A second host on port 443 lets form actions name the gateway without a port.
        host = new HttpsHostStandIn(443, (X509Certificate) card.getCertificateChain(DNIeSSLSocketFactoryTest.AUTH)[1]);
        String start = host.serviceProviderPage("https://localhost/sp/acs");
        // The first form's action, absolute or relative to the gateway
        for (String page : new String[] {start, start.replace("action=\"https://" + HttpsHostStandIn.GATEWAY, "action=\"") + link}) {
            ClaveAuthentication.ClaveBean result = login(page).build().doClave();
            assertEquals(200, result.getResponseCode());
            assertTrue(result.getStringResponse(), result.getStringResponse().contains("CN=GARCIA PEREZ JUAN (AUTENTICACION)</p>"));
        }
    }

    @Test
    public void stepRefusedByTheGatewayIsReported() throws Exception {
        // Overwrites the SAMLRequest field's value so that the gateway refuses the first step.
        String start = host.serviceProviderPage("https://localhost:" + host.webPort() + "/sp/acs")
                .replaceAll("name=\"SAMLRequest\" value=\"[^\"]*\"", "name=\"SAMLRequest\" value=\"no-es-saml\"");

        ClaveAuthentication.ClaveBean result = login(start).build().doClave();
        // The gateway's refusal comes back as the result's status and error page; doClave does not
        // throw.
        assertEquals(400, result.getResponseCode());
        assertTrue(result.getStringResponse(), result.getStringResponse().contains("SAMLRequest no válido"));

        // Refused without a page: the code, with an empty response
        result = login("<form name=\"loginForm\" method=\"post\" action=\"https://localhost:" + host.webPort() + "/echo?status=503&vacio\"></form>").build().doClave();
        // The form posts straight to /echo with status=503 and vacio, so the result carries that
        // status and an empty string as body.
        assertEquals(503, result.getResponseCode());
        assertEquals("", result.getStringResponse());
    }
}
