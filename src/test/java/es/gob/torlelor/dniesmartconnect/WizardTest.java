/*
 * Walks MainActivity's wizard from the start screen through the intro and connection-type screens
 * to the USB or Wi-Fi instructions and on to CAN entry. At each step it compares Ui.at with the
 * expected destination id and checks the balloon texts. The Wi-Fi test also opens the full-size
 * image and closes it again. The last test ticks jumpToConnTypeChkbx, relaunches the app, and
 * checks that the choice persists and shortens the path to the USB handshake.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Test
    public void startIntroInterfaceUsbInstructionsThenCanEntry() {
        final MainActivity main = Ui.launch(new Intent()).get();
        Ui.click(main, R.id.button);
        assertEquals(R.id.intro_screen, Ui.at(main));
        Ui.next(main);
        assertEquals(R.id.select_screen, Ui.at(main));
        Ui.click(main, R.id.usb);
        assertEquals(R.id.usb_screen, Ui.at(main));
        assertEquals(main.getString(R.string.fragment_usb_intro_windows_text_2), Ui.text(main, R.id.balloon_text));
        Ui.next(main);
        assertEquals(R.id.can_screen, Ui.at(main));
    }

    @Test
    public void wifiInstructionsForWindowsWithZoomableImageThenCanEntry() {
        final MainActivity main = Ui.launch(new Intent()).get();
        Ui.click(main, R.id.button);
        Ui.next(main);
        Ui.click(main, R.id.wifi);
        assertEquals(R.id.wifi_screen, Ui.at(main));
        assertEquals(main.getString(R.string.fragment_wifi_intro_windows_text_1), Ui.text(main, R.id.balloon_text1));
        assertEquals(main.getString(R.string.fragment_wifi_intro_windows_text_2), Ui.text(main, R.id.balloon_text2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.thumb_text).getVisibility());

        final View expanded = main.findViewById(R.id.expanded_image);
        Ui.click(main, R.id.thumb_button_windows);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        expanded.performClick();
        // One second of looper time lets the work the click posts, delayed or not, run before
        // visibility and alpha are read; after closing, the thumbnail must be back at full alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, expanded.getVisibility());
        assertEquals(1f, main.findViewById(R.id.thumb_button_windows).getAlpha(), 0f);

        Ui.next(main);
        assertEquals(R.id.can_screen, Ui.at(main));
    }

    @Test
    public void jumpGoesFromStartToInterfaceAndFromThereToTheHandshake() {
        ActivityController<MainActivity> controller = Ui.launch(new Intent());
        MainActivity main = controller.get();
        Ui.click(main, R.id.jumpToConnTypeChkbx);
        // The activity is destroyed after ticking the box, so the next launch is a new activity
        // that must read the choice back from storage.
        controller.pause().stop().destroy();

        // La casilla se recuerda al volver a abrir la aplicación.
        controller = Ui.launch(new Intent());
        main = controller.get();
        assertTrue(((CheckBox) main.findViewById(R.id.jumpToConnTypeChkbx)).isChecked());
        Ui.click(main, R.id.button);
        // With the box ticked, the start button skips the intro, and picking USB goes straight to
        // the handshake instead of the USB instructions reached in the first test.
        assertEquals(R.id.select_screen, Ui.at(main));
        Ui.click(main, R.id.usb);
        assertEquals(R.id.usb_handshake_screen, Ui.at(main));
        controller.pause().stop().destroy();
    }
}
