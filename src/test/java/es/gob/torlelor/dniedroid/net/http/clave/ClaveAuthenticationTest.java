package es.gob.torlelor.dniedroid.net.http.clave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.ssl.CardLikeKeyStore;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import sim.https.HttpsHostStandIn;

/** Cl@ve login through the gateway stand-in, with the DNIe certificate at the certificate step. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ClaveAuthenticationTest {

    private static HttpsHostStandIn host;
    private static SSLSocketFactory dnie;
    private static Activity activity;

    @BeforeClass
    public static void start() throws Exception {
        host = new HttpsHostStandIn();
    }

    @AfterClass
    public static void stop() {
        host.close();
    }

    private static ClaveAuthentication.Builder login(String startPage) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dnie = DNIeSSLSocketFactory.getInstance(CardLikeKeyStore.dnie(host), host.trustStore(),
                KeyManagerPolicy.getBuilder().addAlias(CardLikeKeyStore.AUTH).build(), activity);
        return new ClaveAuthentication.Builder(startPage, "name", "loginForm", activity).setSSLSocketFactory(dnie);
    }

    @Test
    public void loginChainEndsInTheServiceProvidersPage() throws Exception {
        String start = host.serviceProviderPage("https://localhost:" + host.webPort() + "/sp/acs");

        ClaveAuthentication.ClaveBean result = login(start).build().doClave();
        assertEquals(200, result.getResponseCode());
        assertTrue(result.getStringResponse(), result.getStringResponse().contains("<h1>Sesión iniciada</h1><p id=\"holder\">")
                && result.getStringResponse().contains("CN=CIUDADANO PRUEBA (AUTENTICACIÓN)</p>"));

        result = login(start).setHttpClient(OkHTTPClient.getBuilder(dnie).setTrustCertStore(host.trustStore()).build()).build().doClave();
        assertEquals(200, result.getResponseCode());
        assertTrue(result.getStringResponse(), result.getStringResponse().contains("CN=CIUDADANO PRUEBA (AUTENTICACIÓN)</p>"));
    }

    @Test
    public void stepRefusedByTheGatewayIsReported() throws Exception {
        String start = host.serviceProviderPage("https://localhost:" + host.webPort() + "/sp/acs")
                .replaceAll("name=\"SAMLRequest\" value=\"[^\"]*\"", "name=\"SAMLRequest\" value=\"no-es-saml\"");

        ClaveAuthentication.ClaveBean result = login(start).build().doClave();
        assertEquals(400, result.getResponseCode());
        assertTrue(result.getStringResponse(), result.getStringResponse().contains("SAMLRequest no válido"));
    }
}
