/*
 * Tests the Wi-Fi pairing screen with the camera replaced by SimCamera, whose FrameReader shadow
 * gives the scanner the text passed to SimCamera.show. openWifiHandshake sets up NFC, the camera
 * and its permission, and a Wi-Fi address and netmask. It then opens the screen with a WIDGET=WIFI
 * intent and waits until SimCamera reports streaming; open and close wrap each test around it. One
 * test runs a PC through a shell script in its own network namespace and follows that PC's output.
 * The other builds faulty codes with qr and checks each error dialog.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import static android.os.Looper.getMainLooper;
import static es.gob.torlelor.dniesmartconnect.fragment.UsbHandShakeTest.message;
import static es.gob.torlelor.dniesmartconnect.fragment.UsbHandShakeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.view.TextureView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;

import sim.SimCamera;

/** Wi-Fi pairing: the QR code is read by the ZXing scanner through the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimCamera.FrameReader.class)
public class WifiHandShakeTest {
    static final String PHONE = "10.203.0.1";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The phone on a Wi-Fi network (10.203.0.1/24) with a rear camera; the Wi-Fi handshake screen opens. */
    static ActivityController<MainActivity> openWifiHandshake() throws Exception {
        DNIeSmartConnect app = (DNIeSmartConnect) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        SimCamera.install(app);
        app.getFpsOptions().add(SimCamera.FPS);   // what onCreate lists for that camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = info.getIpAddress();
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        Intent intent = new Intent(app, MainActivity.class).putExtra("WIDGET", "WIFI");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The screen's preview TextureView goes to SimCamera.surfaceReady, and the method returns
        // only once SimCamera reports streaming.
        SimCamera.surfaceReady((TextureView) controller.get().findViewById(R.id.preview_zxing));
        waitFor(SimCamera::isStreaming);
        return controller;
    }

    @Before
    public void open() throws Exception {
        controller = openWifiHandshake();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
    }

    private static String qr(int version, String ip, int port, int length) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) version).put(InetAddress.getByName(ip).getAddress()).putShort((short) port);
        return Base64.getEncoder().encodeToString(Arrays.copyOf(b.array(), length));
    }

    private AlertDialog scan(String code) throws Exception {
        // The dialog record is reset so that waitFor only sees the dialog this code raises.
        ShadowDialog.reset();
        SimCamera.show(code);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void thePcCodeIsScannedTheDeviceInfoReachesThePcAndThePcReachesThePhone() throws Exception {
        // The stand-in PC runs in its own network namespace (10.203.0.2), as a second host.
        String classes = new File("target/test-classes").getAbsolutePath();   // where sim.PcDriver is built
        // The script gets the classes directory, port 8016 and close; its standard error is merged
        // so every line is read from one stream.
        Process pc = new ProcessBuilder("bash", "stubs/sim/pc-netns.sh", classes, "--port", "8016", "close")
                .redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(pc.getInputStream()))) {
            String qr = out.readLine();
            // The PC's first line must be "QR " followed by the code, which is shown to the camera
            // without that prefix.
            assertTrue(qr, qr.startsWith("QR "));
            SimCamera.show(qr.substring(3));
            waitFor(() -> UsbHandShakeTest.destination(activity) == R.id.connect_screen);
            // The PC prints the device name it received and then that it closed, and closing sends
            // the phone back to start.
            assertEquals("connected device ROBOLECTRIC", out.readLine());
            assertEquals("closed", out.readLine());
            waitFor(() -> UsbHandShakeTest.destination(activity) == R.id.start_screen);
        } finally {
            // The PC process is ended and reaped even when an assertion fails.
            pc.destroy();
            pc.waitFor();
        }
    }

    @Test
    public void shortCodeOldVersionNoPortAndOtherSubnetEachGiveTheirErrorAndScanningResumes() throws Exception {
        // A 20-byte code is too short and gets the data-or-version error.
        assertEquals(activity.getString(R.string.scan_qr_error_data_or_version),
                message(scan(qr(28, "10.203.0.2", 8016, 20))));
        // After each dialog, scanning must resume before the next code is shown.
        waitFor(SimCamera::isStreaming);
        // Version 27 instead of 28 gets version_PC_error.
        assertEquals(activity.getString(R.string.version_PC_error), message(scan(qr(27, "10.203.0.2", 8016, 24))));
        waitFor(SimCamera::isStreaming);
        // Port 0 is rejected with the same data-or-version error.
        assertEquals(activity.getString(R.string.scan_qr_error_data_or_version),
                message(scan(qr(28, "10.203.0.2", 0, 24))));
        waitFor(SimCamera::isStreaming);
        String otherSubnet = message(scan(qr(28, "10.204.0.2", 8016, 24)));
        // An address outside the phone's /24 gets ip_port_not_valid, filled in with the phone's
        // address and then the PC's.
        assertEquals(String.format(activity.getString(R.string.ip_port_not_valid), PHONE, "10.204.0.2"), otherSubnet);
        waitFor(SimCamera::isStreaming);
        // None of the errors leaves the Wi-Fi handshake screen, and the camera keeps streaming.
        assertEquals(R.id.wifi_handshake_screen, UsbHandShakeTest.destination(activity));
        assertTrue(SimCamera.isStreaming());
    }
}
