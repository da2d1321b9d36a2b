package es.gob.torlelor.dniedroid.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import sim.https.HttpsHostStandIn;

/** TLS client authentication with a key of the DNIe's keystore, chosen by the policy or by the user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DNIeSSLSocketFactoryTest {

    private static HttpsHostStandIn host;
    private static KeyStore dnie;

    @BeforeClass
    public static void start() throws Exception {
        host = new HttpsHostStandIn();
        dnie = CardLikeKeyStore.dnie(host);
    }

    @AfterClass
    public static void stop() {
        host.close();
    }

    private static String holderSeenByServer(KeyManagerPolicy policy, Activity activity) throws Exception {
        String echo = new HTTPClient("https://" + HttpsHostStandIn.GATEWAY + ":" + host.certificatePort() + "/echo")
                .setSSLSocketFactory(DNIeSSLSocketFactory.getInstance(dnie, host.trustStore(), policy, activity)).getStringResponse();
        // Nombre común del titular del certificado que ha recibido el servidor
        return echo.substring(echo.indexOf("CN=", echo.indexOf("Certificado: ")) + 3, echo.indexOf("Cookie:"));
    }

    @Test
    public void policyChoosesTheCertificateByKeyUsageAndExtendedKeyUsage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("CIUDADANO PRUEBA (AUTENTICACIÓN)", holderSeenByServer(KeyManagerPolicy.getBuilder()
                .addAlias(CardLikeKeyStore.AUTH).addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.clientAuth).build(), activity));
        assertEquals("CIUDADANO PRUEBA (FIRMA)", holderSeenByServer(KeyManagerPolicy.getBuilder()
                .addKeyUsage(KeyManagerPolicy.KeyUsage.nonRepudiation).build(), activity));
        assertEquals("CIUDADANO PRUEBA (FIRMA)", holderSeenByServer(KeyManagerPolicy.getBuilder()
                .addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.emailProtection).addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.smartcardlogon).build(), activity));
    }

    @Test
    public void userChoosesWhenMoreThanOneCertificateFits() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // El diálogo bloquea el hilo del handshake hasta que el usuario elige, así que la conexión va en otro hilo
        Future<String> holder = Executors.newSingleThreadExecutor().submit(() -> holderSeenByServer(KeyManagerPolicy.getBuilder()
                .addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.clientAuth).build(), activity));
        Dialog dialog = null;
        for (int i = 0; i < 400 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            Thread.sleep(50);
        }
        ListView list = dialog.findViewById(R.id.certificateList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("CIUDADANO PRUEBA (AUTENTICACIÓN)", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.certItem)).getText().toString());
        list.performItemClick(null, 1, 1);
        for (int i = 0; i < 1000 && !holder.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("CIUDADANO PRUEBA (FIRMA)", holder.get(1, TimeUnit.SECONDS));
        assertTrue(!dialog.isShowing());
    }
}
