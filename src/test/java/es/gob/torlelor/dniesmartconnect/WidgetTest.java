/*
 * Drives the home-screen widget under Robolectric and checks where each button leads. press
 * creates a widget and clicks one of its buttons, then asserts that the click started
 * SplashScreen. It runs that screen with the intent the click produced and passes the intent
 * SplashScreen starts next to Ui.launch. Each test compares the result of Ui.at on the returned
 * MainActivity with the screen id expected for that button, and the USB and Wi-Fi tests destroy
 * the activity afterwards.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Pulsa un bot&oacute;n del widget y sigue la app hasta la pantalla principal. */
    private ActivityController<MainActivity> press(final int button) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is registered with the shadow AppWidgetManager, and getViewFor gives a real
        // View inflated from R.layout.widget, so findViewById and performClick act on the widget's
        // own buttons.
        final int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        final View widget = shadowOf(manager).getViewFor(id);
        widget.findViewById(button).performClick();
        Ui.idle();
        final Intent splashIntent = shadowOf(app).getNextStartedActivity();
        // Fails as soon as the click opens anything other than SplashScreen, before that intent is
        // used to build it.
        assertEquals(SplashScreen.class.getName(), splashIntent.getComponent().getClassName());
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
        // One second of main-looper time passes so SplashScreen has started its next activity;
        // without it the shadow would report no started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Ui.launch(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void usbButtonOpensTheUsbHandshake() {
        final ActivityController<MainActivity> controller = press(R.id.btn_usb);
        assertEquals(R.id.usb_handshake_screen, Ui.at(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void wifiButtonOpensTheWifiHandshake() {
        final ActivityController<MainActivity> controller = press(R.id.btn_wifi);
        assertEquals(R.id.wifi_handshake_screen, Ui.at(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void logoOpensTheStartScreen() {
        final ActivityController<MainActivity> controller = press(R.id.btn_logo);
        assertEquals(R.id.start_screen, Ui.at(controller.get()));
        // The launched intent must carry no WIDGET extra; in the handshake tests that extra, set
        // to USB or WIFI, is what opens a handshake screen directly.
        assertFalse(controller.getIntent().hasExtra("WIDGET"));
    }
}
