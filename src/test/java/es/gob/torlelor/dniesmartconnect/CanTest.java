/*
 * Drives MainActivity under Robolectric to check how the CAN entry screen reacts to what is typed
 * and whether the value is remembered. toCanScreen walks from the start screen to the CAN screen
 * through the main button and the USB choice. Each test then enters a value and presses the
 * toolbar's next action. Then it destroys the activity and launches a new one to see whether the
 * same walk now skips the CAN screen, which shows whether the first launch stored anything.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CanTest {

    /**
     * Takes the same four steps, in the same order, as the manual walk in the first test. Each Ui
     * call idles the main looper, so every navigation has settled before the next click.
     */
    private static MainActivity toCanScreen(final ActivityController<MainActivity> controller) {
        final MainActivity main = controller.get();
        Ui.click(main, R.id.button);
        Ui.next(main);
        Ui.click(main, R.id.usb);
        Ui.next(main);
        return main;
    }

    @Test
    public void aSixCharacterCanIsSavedAndLeadsToTheHandshake() {
        ActivityController<MainActivity> controller = Ui.launch(new Intent());
        MainActivity main = toCanScreen(controller);
        assertEquals(R.id.can_screen, Ui.at(main));
        ((EditText) main.findViewById(R.id.can_dnie)).setText("ABC123");
        Ui.next(main);
        assertEquals(R.id.usb_handshake_screen, Ui.at(main));
        controller.pause().stop().destroy();

        // Con un CAN guardado, las instrucciones USB llevan directamente al emparejamiento.
        controller = Ui.launch(new Intent());
        main = controller.get();
        Ui.click(main, R.id.button);
        Ui.next(main);
        Ui.click(main, R.id.usb);
        Ui.next(main);
        // The same steps as toCanScreen now end on the handshake screen, so the new launch reads
        // the CAN that the first launch saved.
        assertEquals(R.id.usb_handshake_screen, Ui.at(main));
        controller.pause().stop().destroy();
    }

    @Test
    public void anyOtherCanWarnsAndTheUserMayGoOn() {
        final ActivityController<MainActivity> controller = Ui.launch(new Intent());
        final MainActivity main = toCanScreen(controller);
        ((EditText) main.findViewById(R.id.can_dnie)).setText("12345");
        Ui.next(main);
        assertTrue(Ui.dialogTexts().contains("Can no introducido"));
        // The negative button keeps the user on the CAN screen to correct the value.
        Ui.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.id.can_screen, Ui.at(main));

        ((EditText) main.findViewById(R.id.can_dnie)).setText("1234567");
        Ui.next(main);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.usb_handshake_screen, Ui.at(main));
        controller.pause().stop().destroy();

        // No se guardó ninguno: las instrucciones vuelven a pedir el CAN.
        final MainActivity again = toCanScreen(Ui.launch(new Intent()));
        assertEquals(R.id.can_screen, Ui.at(again));
    }
}
