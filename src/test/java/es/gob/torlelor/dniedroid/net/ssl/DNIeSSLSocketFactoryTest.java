/*
 * Checks that a DNIeSSLSocketFactory over the simulated DNIe keystore authenticates the TLS client
 * with the key the KeyManagerPolicy selects or, when several fit, with the one the user picks in
 * the chooser dialog. dnieInField is shared with other test classes: it puts a card in the field,
 * installs a PIN dialog that counts its calls in pinAsked and loads the DNIeKS keystore.
 * holderSeenByServer opens a fresh connection to the host's /echo and returns the common name of
 * the client certificate the server received. Each test gets a new card and host in start, and
 * stop clears the static card and dialog.
 */
package es.gob.torlelor.dniedroid.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import sim.card.ShadowCardIsoDep;
import sim.card.SimulatedCard;
import sim.https.HttpsHostStandIn;

/** TLS client authentication with a key of the DNIe (DnieProvider on the simulated card), chosen by the policy or by the user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowCardIsoDep.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DNIeSSLSocketFactoryTest {

    /**
     * Alias of the authentication key, also used by ClaveAuthenticationTest.
     */
    public static final String AUTH = "GARCIA PEREZ JUAN (AUTENTICACION)";
    /**
     * A single instance, so removing it by name and inserting it again keeps exactly one
     * registered copy.
     */
    private static final DnieProvider PROVIDER = new DnieProvider();
    /**
     * Number of PIN requests since the last dnieInField, which resets it.
     */
    public static final AtomicInteger pinAsked = new AtomicInteger();

    private HttpsHostStandIn host;
    private KeyStore dnie;

    /** Puts the simulated DNIe in the field and reads it as NFCCommReaderFragment does; the PIN dialog answers its PIN. */
    public static KeyStore dnieInField() throws Exception {
        // The card's CAN and PIN match the CAN passed to DnieLoadParameter below and the PIN the
        // dialog returns.
        SimulatedCard.setCurrent(new SimulatedCard(SimulatedCard.Type.DNIE, "GARCIA PEREZ", "JUAN", "123456", "1234"));
        pinAsked.set(0);
        PasswordUI.setPasswordDialog(new DialogUIHandler() {
            // Confirmation prompts are always answered with 0.
            @Override
            public int showConfirmDialog(String message) { return 0; }

            @Override
            public char[] showPasswordDialog(int retriesLeft) {
                // Every PIN request is counted before answering, so tests can tell that a
                // signature needed the card.
                pinAsked.incrementAndGet();
                return "1234".toCharArray();
            }
        });
        // The JVM's TLS looks SHA256withRSA up among the installed providers: this one first (not another sandbox's)
        Security.removeProvider(PROVIDER.getName());
        Security.insertProviderAt(PROVIDER, 1);
        KeyStore ks = KeyStore.getInstance("DNIeKS", PROVIDER);
        // Loading reads the card through ShadowCardIsoDep on a mock tag, with 123456 as the CAN to
        // try.
        ks.load(DnieLoadParameter.getBuilder(new String[] {"123456"}, ShadowNfcAdapter.createMockTag()).build());
        return ks;
    }

    @Before
    public void start() throws Exception {
        dnie = dnieInField();
        // The host receives the second certificate of the AUTH chain.
        host = new HttpsHostStandIn((X509Certificate) dnie.getCertificateChain(AUTH)[1]);
    }

    @After
    public void stop() {
        host.close();
        SimulatedCard.setCurrent(null);
        PasswordUI.setPasswordDialog(null);
    }

    private String holderSeenByServer(KeyManagerPolicy policy, Activity activity) throws Exception {
        // A new factory per call means a new handshake and a new key choice each time; the CN is
        // cut from the first "CN=" after "Certificado: " up to "\nCookie:", so an echo containing
        // "Certificado: CN=X" followed by "\nCookie:" gives "X".
        String echo = new HTTPClient("https://" + HttpsHostStandIn.GATEWAY + ":" + host.certificatePort() + "/echo")
                .setSSLSocketFactory(DNIeSSLSocketFactory.getInstance(dnie, host.trustStore(), policy, activity)).getStringResponse();
        // Nombre común del titular del certificado que ha recibido el servidor
        return echo.substring(echo.indexOf("CN=", echo.indexOf("Certificado: ")) + 3, echo.indexOf("\nCookie:"));
    }

    @Test
    public void policyChoosesTheCertificateByKeyUsageAndExtendedKeyUsage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The AUTH alias together with clientAuth selects the authentication certificate.
        assertEquals(AUTH, holderSeenByServer(KeyManagerPolicy.getBuilder()
                .addAlias(AUTH).addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.clientAuth).build(), activity));
        // The server accepted a handshake signed on the card, after the PIN
        assertTrue(pinAsked.get() > 0);
        // nonRepudiation alone selects the signing certificate instead.
        assertEquals("GARCIA PEREZ JUAN (FIRMA)", holderSeenByServer(KeyManagerPolicy.getBuilder()
                .addKeyUsage(KeyManagerPolicy.KeyUsage.nonRepudiation).build(), activity));
        // emailProtection together with smartcardlogon also ends on the signing certificate.
        assertEquals("GARCIA PEREZ JUAN (FIRMA)", holderSeenByServer(KeyManagerPolicy.getBuilder()
                .addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.emailProtection).addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.smartcardlogon).build(), activity));
    }

    @Test
    public void userChoosesWhenMoreThanOneCertificateFits() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // El diálogo bloquea el hilo del handshake hasta que el usuario elige, así que la conexión va en otro hilo
        Future<String> holder = Executors.newSingleThreadExecutor().submit(() -> holderSeenByServer(KeyManagerPolicy.getBuilder()
                .addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.clientAuth).build(), activity));
        // Idles the main looper up to 400 times, 50 ms apart (about 20 s), so the dialog posted by
        // the handshake thread gets shown.
        Dialog dialog = null;
        for (int i = 0; i < 400 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            Thread.sleep(50);
        }
        ListView list = dialog.findViewById(R.id.certificateList);
        // With clientAuth alone two certificates fit, so the list holds both, AUTH first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(AUTH, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.certItem)).getText().toString());
        // Clicking position 1 picks the second entry, which releases the blocked handshake.
        list.performItemClick(null, 1, 1);
        // Up to 1000 rounds of 20 ms keep the looper running until the background connection
        // completes.
        for (int i = 0; i < 1000 && !holder.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("GARCIA PEREZ JUAN (FIRMA)", holder.get(1, TimeUnit.SECONDS));
        // Choosing an entry closes the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void noFittingKeyGivesNoAlias() throws Exception {
        // The card's keys are RSA; the trust store holds only a trusted certificate, no key
        DNIeKeyManager km = new DNIeKeyManager(dnie, null, null, null);
        // The card holds only RSA keys, so asking for EC gives null from the client and server
        // alias methods rather than an exception.
        assertNull(km.chooseEngineClientAlias(new String[] {"EC"}, null, null));
        assertNull(km.chooseEngineServerAlias("EC", null, null));
        assertNull(km.chooseServerAlias("EC", null, null));
        // A keystore without private keys gives null even for RSA.
        assertNull(new DNIeKeyManager(host.trustStore(), null, null, null).chooseEngineClientAlias(new String[] {"RSA"}, null, null));
    }
}
