/*
 * Tests the setup screen opened from the drawer. It covers the CAN list with its length, duplicate
 * and ten-entry checks and storage across launches, and the USB port editor with its 9500 default.
 * It also covers the log switch with its storage-permission flow and the log file it writes, and
 * the camera section's services switch and frame-rate spinner. Results are read both from the
 * screen and from the DNIeSmartConnect application object, which holds the settings. The camera
 * test adds fake cameras and then reruns app.onCreate so the application reads them.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * The application is cast to the app's own class so the tests can read its settings getters
     * and its external files directory.
     */
    private final DNIeSmartConnect app = (DNIeSmartConnect) RuntimeEnvironment.getApplication();

    private static MainActivity openSetup(final ActivityController<MainActivity> controller) {
        final MainActivity main = controller.get();
        Ui.drawer(main, R.id.setup_screen);
        return main;
    }

    /**
     * The outcome shows up either in the header count or in a dialog, which the caller checks
     * afterwards.
     */
    private static void add(final MainActivity main, final String can) {
        ((EditText) main.findViewById(R.id.can_edit)).setText(can);
        Ui.click(main, R.id.btn_add);
    }

    /**
     * The header reads "CAN disponibles: n", where n is the number of stored CANs; the tests
     * compare the whole string.
     */
    private static String header(final MainActivity main) {
        return Ui.text(main, R.id.titlelist);
    }

    @Test
    public void addsDeletesAndKeepsCansAcrossRestarts() {
        ActivityController<MainActivity> controller = Ui.launch(new Intent());
        MainActivity main = openSetup(controller);
        // The CAN section is hidden until this button is pressed. The count starts at zero because
        // nothing is stored yet.
        Ui.click(main, R.id.btn_more_can);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cansetup).getVisibility());
        assertEquals("CAN disponibles: 0", header(main));

        add(main, "12345");
        assertTrue(Ui.dialogTexts().contains(main.getString(R.string.msg_can_error)));
        // The error dialog is closed first so that the later dialog checks read the duplicate
        // warning and not this one.
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        add(main, "123456");
        assertEquals("CAN disponibles: 1", header(main));
        // Adding the same six digits a second time brings up a warning and leaves the count at
        // one.
        add(main, "123456");
        assertTrue(Ui.dialogTexts().contains("CAN existente"));
        assertEquals("CAN disponibles: 1", header(main));
        controller.pause().stop().destroy();

        // After the first activity is destroyed, a new launch still shows one CAN, so the list is
        // kept outside the activity.
        controller = Ui.launch(new Intent());
        main = openSetup(controller);
        assertEquals("CAN disponibles: 1", header(main));
        final ListView list = main.findViewById(R.id.canlist);
        shadowOf(list).populateItems();
        assertEquals("123456", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // The row's delete button removes the CAN from both the header count and the adapter and
        // shows a toast.
        list.getChildAt(0).findViewById(R.id.row_delete).performClick();
        assertEquals("CAN disponibles: 0", header(main));
        assertEquals(main.getString(R.string.msg_can_list_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theListHoldsAtMostTenCans() {
        final MainActivity main = openSetup(Ui.launch(new Intent()));
        // "10000" + i gives 100000 to 100009: ten distinct six-digit CANs that fill the list.
        for (int i = 0; i < 10; i++) add(main, "10000" + i);
        assertEquals("CAN disponibles: 10", header(main));
        // An eleventh CAN that is valid and distinct is refused with a full-list dialog.
        add(main, "200000");
        assertTrue(Ui.dialogTexts().contains("Lista llena"));
        assertEquals("CAN disponibles: 10", header(main));
    }

    @Test
    public void usbPortDialogEmptyMeans9500() {
        final MainActivity main = openSetup(Ui.launch(new Intent()));
        Ui.click(main, R.id.btn_more_usb);
        assertEquals(View.VISIBLE, main.findViewById(R.id.usbsetup).getVisibility());
        // With no port stored, the screen shows 9500.
        assertEquals("9500", Ui.text(main, R.id.usbPort));

        Ui.click(main, R.id.btn_edit);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editPort)).setText("9600");
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("9600", Ui.text(main, R.id.usbPort));
        assertEquals(9600, app.getAdbPort());

        Ui.click(main, R.id.btn_edit);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editPort)).setText("");
        // Empty input is not rejected: it resets the port to 9500 both on screen and in the
        // application.
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("9500", Ui.text(main, R.id.usbPort));
        assertEquals(9500, app.getAdbPort());
    }

    @Test
    public void logSwitchAsksForStorageAndTheLogIsWritten() throws Exception {
        final ActivityController<MainActivity> controller = Ui.launch(new Intent());
        final MainActivity main = openSetup(controller);
        final SwitchCompat logSwitch = main.findViewById(R.id.enablelog_chkbx);

        // Turning the switch on requests WRITE_EXTERNAL_STORAGE before logging starts.
        logSwitch.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The shadow only records the request, so the result is delivered by hand. A denial leaves
        // the switch off and logging disabled.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(logSwitch.isChecked());
        assertFalse(app.isLogEnabled());

        logSwitch.performClick();
        request = shadowOf(main).getLastRequestedPermission();
        // A grant turns logging on and shows the debug file view.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(app.isLogEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.debug_file).getVisibility());

        // El emparejamiento USB escribe en el registro.
        Ui.drawer(main, R.id.start_screen);
        Ui.click(main, R.id.button);
        Ui.next(main);
        Ui.click(main, R.id.usb);
        Ui.next(main);
        // Next on the empty CAN screen brings up the warning. The positive button goes on to the
        // handshake, whose start writes a line to the log.
        Ui.next(main); // sin CAN: aviso y se sigue
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.usb_handshake_screen, Ui.at(main));
        // The log is read from the application's external files directory, where the app writes it
        // once logging is enabled.
        final File log = new File(app.externalFilesDir, "DNIeSmartConnect.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("DNIeSmartConn_UsbHndSk: starting USB handShake"));
        controller.pause().stop().destroy();
    }

    @Test
    public void googleServicesSwitchAndFpsList() {
        final CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        final CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The back camera gets the ranges 15–30, 30–30 and 7–60; the front camera gets only 10–24.
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(7, 60)});
        final CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(10, 24)});
        shadowOf(cameras).addCamera("0", back);
        shadowOf(cameras).addCamera("1", front);
        // Las cámaras existen antes de que arranque la aplicación.
        app.onCreate();

        final MainActivity main = openSetup(Ui.launch(new Intent()));
        Ui.click(main, R.id.btn_more_camera);
        final SwitchCompat gms = main.findViewById(R.id.gms);
        // The services switch starts on, and one click turns it off in the application too.
        assertTrue(gms.isChecked());
        gms.performClick();
        assertFalse(app.isGmsEnabled());

        final Spinner fps = main.findViewById(R.id.fpslevel);
        // The two entries are the distinct upper bounds of the back camera's ranges (30, 30, 60
        // give 30 and 60). The front camera's 24 does not appear.
        assertEquals(2, fps.getAdapter().getCount());
        assertEquals(30, fps.getAdapter().getItem(0));
        assertEquals(60, fps.getAdapter().getItem(1));
        fps.setSelection(1);
        // Idling lets the spinner's selection listener run, which stores level 1 and its value,
        // 60.
        Ui.idle();
        assertEquals(1, app.getFpsLevel());
        assertEquals(60f, app.getFpsValue(), 0f);
    }
}
