/*
 * Runs the connect screen against a PcDriver that pairs with the app over its ADB port and then
 * sends commands, while a SimulatedCard set as current answers the NFC reads through
 * ShadowCardIsoDep. A local OcspResponder is reached through the http proxy properties, which are
 * set before each test and cleared after it. The card, the certificate lifetime, the PC socket and
 * the activity are also reset after each test. Each test calls pair, places a card with
 * cardInField, then alternates PC commands with tap. waitFor polls the main looper until the
 * screen text, the navigation destination or a dialog shows the expected state.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import static android.os.Looper.getMainLooper;
import static es.gob.torlelor.dniesmartconnect.fragment.UsbHandShakeTest.destination;
import static es.gob.torlelor.dniesmartconnect.fragment.UsbHandShakeTest.message;
import static es.gob.torlelor.dniesmartconnect.fragment.UsbHandShakeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.MainActivity;
import es.gob.torlelor.dniesmartconnect.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import sim.OcspResponder;
import sim.PcDriver;
import sim.card.ShadowCardIsoDep;
import sim.card.SimulatedCard;

/** The connect screen serving the stand-in PC's commands (paired over USB) with the simulated card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class ConnectNfcTest {
    /**
     * Alias of the signing certificate; the tests sign with it and put its serial number on the
     * responder's revoked list.
     */
    private static final String SIGN = "GARCIA PEREZ JUAN (FIRMA)";
    private static final byte[] TEXT = "Texto a firmar".getBytes(StandardCharsets.UTF_8);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Null until pair connects it, which is why close checks it before closing.
     */
    private PcDriver pc;
    private OcspResponder ocsp;

    @Before
    public void ocspServer() throws Exception {
        // Port 0 lets the system choose a free port, read back with ocsp.port() for the proxy
        // setting.
        ocsp = new OcspResponder(new InetSocketAddress("127.0.0.1", 0));
        // The app's OCSP host (http://ocsp.dnie.es) reaches the stand-in responder through the proxy setting.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ocsp.port()));
    }

    @After
    public void close() throws Exception {
        SimulatedCard.setCurrent(null);
        // SimulatedCard keeps its current card and lifetime in static fields, so both are reset
        // after each test; 5 * 365 * 86400000 ms is five 365-day years, undoing the -1000 the
        // certificates test sets.
        SimulatedCard.certificateLifetime = 5 * 365 * 86400000L;
        if (pc != null) pc.close();
        ocsp.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (controller != null) controller.pause().stop().destroy();
        // Idling after destroy runs whatever teardown posted, so it does not carry into the next
        // test.
        shadowOf(getMainLooper()).idle();
    }

    /** The PC pairs over USB and the connect screen opens, NFC on or off. */
    private void pair(boolean nfcOn) throws Exception {
        // The NFC feature is declared so the app sees an NFC-capable device; nfcOn then decides
        // whether the adapter is enabled or the settings dialog of the last test appears.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(nfcOn);
        // The WIDGET extra set to USB opens the USB handshake screen directly, as in
        // UsbHandShakeTest.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("WIDGET", "USB");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The false flag, unlike the true in UsbHandShakeTest's wrong-proof test, gives
        // handshakeStatus 0.
        pc = PcDriver.usb("127.0.0.1", ((DNIeSmartConnect) activity.getApplication()).getAdbPort(), false);
        assertEquals(0, pc.handshakeStatus);
        // Pairing counts as done only once navigation reaches the connect screen.
        waitFor(() -> destination(activity) == R.id.connect_screen);
    }

    private static void cardInField(String can, String pin) {
        // The certificates test calls this again after changing certificateLifetime, so the new
        // card is built with that lifetime.
        SimulatedCard.setCurrent(new SimulatedCard(SimulatedCard.Type.DNIE, "GARCIA PEREZ", "JUAN", can, pin));
    }

    private void tap() {
        // Only the discovery event is produced here; whichever card is current answers the reads
        // that follow.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
    }

    private String description() {
        return ((TextView) activity.findViewById(R.id.commDescription)).getText().toString();
    }

    /** The PC sends a command the phone runs at the next tap; the screen then asks for the card. */
    private void sendForTap(int command) throws Exception {
        // The description is cleared first, on the UI thread, so waitFor cannot match text left by
        // an earlier step; cardAway and the sign test do the same.
        activity.runOnUiThread(() -> ((TextView) activity.findViewById(R.id.commDescription)).setText(""));
        pc.send(PcDriver.le(command));
        waitFor(() -> description().equals(activity.getString(R.string.lib_nfc_device_close)));
    }

    /** The card leaves the field: the screen shows it waits for the card. */
    private void cardAway() throws Exception {
        activity.runOnUiThread(() -> ((TextView) activity.findViewById(R.id.commDescription)).setText(""));
        // With no current card, the screen falls back to asking for the card, which is the text
        // waited for below.
        SimulatedCard.setCurrent(null);
        waitFor(() -> description().equals(activity.getString(R.string.lib_nfc_device_close)));
    }

    private PcDriver.Certificates readCertificates() throws Exception {
        sendForTap(PcDriver.READ_CERTIFICATES);
        tap();
        // The reply to READ_CERTIFICATES comes only after the tap lets the card be read, so
        // pc.next blocks until then.
        return pc.parseCertificates(pc.next());
    }

    @Test
    public void readCertificatesGivesStatusCountAndEachCertificateWithItsOcspOrExpiryState() throws Exception {
        pair(true);
        cardInField("123456", "1234");
        PcDriver.Certificates certs = readCertificates();
        assertEquals(0, certs.status);
        assertEquals(2, certs.count);
        for (PcDriver.CertEntry entry : certs.entries) {
            // In a normal read, each entry has flag 0xC0, and its alias appears in the
            // certificate's subject name.
            assertEquals(0xC0, entry.flag);
            assertTrue(entry.certificate.getSubjectX500Principal().getName().contains(entry.alias));
        }
        // Once the signing certificate's serial number is revoked, the whole read reports
        // 0x80090351 and returns no certificates.
        ocsp.revoked.add(pc.certificates.get(SIGN).getSerialNumber());
        PcDriver.Certificates revoked = readCertificates();
        assertEquals(0x80090351, revoked.status);
        assertEquals(0, revoked.count);
        // With the responder closed, the read gives 0x80090353 but still returns both
        // certificates.
        ocsp.close();
        PcDriver.Certificates unknown = readCertificates();
        assertEquals(0x80090353, unknown.status);
        assertEquals(2, unknown.count);
        // A lifetime of -1000 ms gives the next card certificates that are already past their end,
        // so the read reports 0x80090355 and returns none.
        SimulatedCard.certificateLifetime = -1000;
        cardInField("123456", "1234");
        PcDriver.Certificates expired = readCertificates();
        assertEquals(0x80090355, expired.status);
        assertEquals(0, expired.count);
    }

    @Test
    public void signAsksThePcForThePinUntilRightAndWaitsForTheCardOrACancel() throws Exception {
        pair(true);
        cardInField("123456", "1234");
        readCertificates();
        // PINs are answered in order: 0000 is wrong, so the phone asks again and 1234 completes
        // the signature.
        pc.pins.addAll(Arrays.asList("0000", "1234"));
        PcDriver.Reply signed = pc.sign(SIGN, TEXT);
        assertEquals(PcDriver.OK, signed.status);
        assertTrue(pc.verifies(SIGN, TEXT, signed));
        // One entry per PIN request, 0 for the first and 2 for the retry after the wrong PIN.
        assertEquals(Arrays.asList(0, 2), pc.pinRequests);

        // The PC cancels the PIN request: the phone ends the request and sends nothing more,
        // so the next reply the PC reads is the one to its next request.
        activity.runOnUiThread(() -> ((TextView) activity.findViewById(R.id.commDescription)).setText(""));
        // The pins list is used up by now, and this sign ends CANCELLED.
        assertEquals(PcDriver.CANCELLED, pc.sign(SIGN, TEXT).status);
        waitFor(() -> description().equals("Operación finalizada"));
        // So does the PC not confirming the signature, which the phone asks before the PIN.
        activity.runOnUiThread(() -> ((TextView) activity.findViewById(R.id.commDescription)).setText(""));
        pc.confirm = false;
        assertEquals(PcDriver.CANCELLED, pc.sign(SIGN, TEXT).status);
        waitFor(() -> description().equals("Operación finalizada"));
        // Only the first cancelled sign reached a PIN request, adding the third entry, 0; with
        // confirm false, the phone stops before asking.
        assertEquals(Arrays.asList(0, 2, 0), pc.pinRequests);
        // Restored so that later signs are confirmed.
        pc.confirm = true;

        // The card leaves the field: the screen waits for it, the PC is told, the request runs at the next tap.
        SimulatedCard card = SimulatedCard.getCurrent();
        cardAway();
        // With the card away, the reply is WARN_DNIENOTCONNECTED and the request stays pending;
        // restoring the card and adding a PIN let the next tap run it, and its signature is read
        // with pc.next.
        assertEquals(PcDriver.WARN_DNIENOTCONNECTED, pc.sign(SIGN, TEXT).status);
        SimulatedCard.setCurrent(card);
        pc.pins.add("1234");
        tap();
        signed = pc.next();
        assertTrue(pc.verifies(SIGN, TEXT, signed));

        // With the request waiting for the card, the close button sends the PC the cancel status.
        cardAway();
        assertEquals(PcDriver.WARN_DNIENOTCONNECTED, pc.sign(SIGN, TEXT).status);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.close, 0);
        // Read with pc.next because the cancel answers the pending sign; no new request was sent.
        assertEquals(PcDriver.CANCELLED, pc.next().status);
    }

    @Test
    public void loginAnswersItsStatusAndCloseReturnsToStart() throws Exception {
        pair(true);
        cardInField("123456", "1234");
        tap();
        // The login is sent only once the title shows the DNIe as connected, that is, after the
        // tap has been handled.
        waitFor(() -> ((TextView) activity.findViewById(R.id.commTitle)).getText().toString().equals(activity.getString(R.string.title_dnie_conn)));
        pc.pins.add("1234");
        assertEquals(PcDriver.OK, pc.login().status);
        // One request, because the single PIN given is right.
        assertEquals(Arrays.asList(0), pc.pinRequests);
        // The PC closing the session sends the app back to the start screen.
        pc.sendClose();
        waitFor(() -> destination(activity) == R.id.start_screen);
    }

    @Test
    public void invalidCanOpensTheCanDialogAndABlockedPinItsDialog() throws Exception {
        pair(true);
        cardInField("654321", "1234");
        sendForTap(PcDriver.READ_CERTIFICATES);
        tap();
        // The tap with this card opens the CAN dialog; entering 654321 and pressing OK lets the
        // next tap read both certificates.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.can_edit) != null);
        Dialog canDialog = ShadowDialog.getLatestDialog();
        ((EditText) canDialog.findViewById(R.id.can_edit)).setText("654321");
        canDialog.findViewById(R.id.btn_ok).performClick();
        // Idling runs the OK button's handling before the retry tap.
        shadowOf(getMainLooper()).idle();
        tap();
        assertEquals(2, pc.parseCertificates(pc.next()).count);

        cardAway();
        assertEquals(PcDriver.WARN_DNIENOTCONNECTED, pc.sign(SIGN, TEXT).status);
        cardInField("654321", "1234");
        // Three wrong PINs in a row give status 0x8010006C and then the PIN-locked dialog.
        pc.pins.addAll(Arrays.asList("0000", "1111", "2222"));
        tap();
        assertEquals(0x8010006C, pc.next().status);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && message((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).equals(activity.getString(R.string.info_pinlocked)));
    }

    private static long cardTasks(String step) {
        // Counts the card task's log lines whose message is exactly step, so a test can tell how
        // many tasks started or finished.
        return ShadowLog.getLogsForTag("DNIeSmartConn_Connect_nfc->CardReadTask").stream().filter(l -> l.msg.equals(step)).count();
    }

    @Test
    public void aTapWhileTheCardTaskRunsIsIgnored() throws Exception {
        pair(true);
        cardInField("123456", "1234");
        // Holding the card keeps the first task waiting for its first answer.
        synchronized (SimulatedCard.getCurrent()) {
            tap();
            waitFor(() -> cardTasks("onPreExecute") == 1);
            // The second tap arrives while the first task is still blocked on the card's monitor.
            tap();
        }
        // Leaving the synchronized block lets the first task finish; a single onPreExecute shows
        // the second tap started no task.
        waitFor(() -> cardTasks("onPostExecute") >= 1);
        assertEquals(1, cardTasks("onPreExecute"));
    }

    @Test
    public void nfcOffShowsTheSettingsDialog() throws Exception {
        // With NFC off, pair still reaches the connect screen, and idling shows the dialog with
        // lib_nfc_disabled_warn.
        pair(false);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.lib_nfc_disabled_warn),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
