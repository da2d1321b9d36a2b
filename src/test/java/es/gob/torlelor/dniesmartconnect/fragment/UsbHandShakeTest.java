/*
 * Tests the USB pairing screen, which a WIDGET=USB intent opens before each test and which is
 * destroyed after each one. The tests cover a PcDriver whose handshake ends in GENERAL_ERROR, the
 * close button's confirmation, and closing while a raw socket holds the handshake halfway. The
 * class also holds static helpers that the other fragment tests import. waitFor polls a condition
 * while idling the main looper. destination, message and ok read the navigation destination, read
 * a dialog's text, and confirm a dialog.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import sim.PcDriver;

/** USB pairing with the stand-in PC on the app's ADB port. */
@RunWith(RobolectricTestRunner.class)
public class UsbHandShakeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openUsbHandshake() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("WIDGET", "USB");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, so background threads get about 10 s. A last idle
     * and check then fail with "condition reached" if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals("condition reached", true, condition.getAsBoolean());
    }

    static int destination(MainActivity activity) {
        // Id of the current destination in nav_host_fragment's graph, compared by callers with
        // screen ids such as R.id.start_screen.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(AlertDialog dialog) {
        // Idles after the click so that any navigation done by the button's handler has run before
        // the caller checks the destination.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void wrongProofGetsTheErrorCodeAndTheAppReturnsToStart() throws Exception {
        int port = ((DNIeSmartConnect) activity.getApplication()).getAdbPort();
        // With the true flag, the handshake status is GENERAL_ERROR; try-with-resources closes the
        // connection before the error dialog is awaited.
        try (PcDriver pc = PcDriver.usb("127.0.0.1", port, true)) {
            assertEquals(PcDriver.GENERAL_ERROR, pc.handshakeStatus);
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_general_error), message(dialog));
        ok(dialog);
        assertEquals(R.id.start_screen, destination(activity));
    }

    @Test
    public void closeButtonAsksFirst() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.close, 0);
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_cancel_warn), message(dialog));
        // Until OK is pressed, the handshake screen stays, so close only asks.
        assertEquals(R.id.usb_handshake_screen, destination(activity));
        ok(dialog);
        assertEquals(R.id.start_screen, destination(activity));
    }

    @Test
    public void closingWhileThePcIsConnectedEndsTheHandshakeQuietly() throws Exception {
        Socket connecting = null;
        // Retries because the phone's server may not be listening yet; the attempt with i = 51
        // rethrows, after 52 tries spaced 100 ms apart.
        for (int i = 0; connecting == null; i++) { // until the phone's server listens
            try {
                connecting = new Socket("127.0.0.1", ((DNIeSmartConnect) activity.getApplication()).getAdbPort());
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        try (Socket pc = connecting) {
            pc.getInputStream().read(); // the key exchange came: the phone now waits for the PC's proof
            // The handshake thread is the one with a stack frame in UsbHandShake$HandshakeTask;
            // its handler records any uncaught throwable, so a crash on that thread can fail this
            // test.
            Thread handshake = Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                    .anyMatch(f -> f.getClassName().endsWith("UsbHandShake$HandshakeTask"))).findFirst().get();
            AtomicReference<Throwable> crash = new AtomicReference<>();
            handshake.setUncaughtExceptionHandler((t, e) -> crash.set(e));
            // Closes through the confirmation dialog while the thread waits for the proof; join
            // allows it up to 5 s to end, and no throwable may be recorded.
            closeButtonAsksFirst();
            handshake.join(5000);
            shadowOf(getMainLooper()).idle();
            assertNull(crash.get());
        }
    }
}
