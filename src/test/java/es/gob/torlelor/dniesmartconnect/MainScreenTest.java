/*
 * Checks start-up and the main screen. The splash waits about one second, then starts MainActivity
 * and finishes. The main screen then shows its toolbar title, drawer layout and drawer header: the
 * version label, a clickable policy link and a toggle that shows and hides extra information. Back
 * must be pressed twice to exit. The second test pins the exit window: a second press two seconds
 * after the first only warns again.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void splashOpensMainScreenWithToolbarDrawerAndExitOnDoubleBack() {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Idling without moving the clock leaves the splash up, so the handoff is delayed and not
        // immediate.
        Ui.idle();
        assertFalse(splash.isFinishing());
        // Advancing the looper clock by one second runs the delayed handoff.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Ui.launch(next).get();
        assertEquals(R.id.start_screen, Ui.at(main));
        final Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.title_start_screen), toolbar.getTitle().toString());
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);

        final View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("v2.1.60", ((TextView) header.findViewById(R.id.version)).getText().toString());
        final TextView policy = header.findViewById(R.id.link_policy);
        assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);
        // A LinkMovementMethod together with at least one URLSpan makes the policy text a tappable
        // link.
        assertTrue(((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class).length > 0);
        final View info = header.findViewById(R.id.info);
        assertEquals(View.GONE, info.getVisibility());
        ((ToggleButton) header.findViewById(R.id.more_info)).setChecked(true);
        assertEquals(View.VISIBLE, info.getVisibility());
        ((ToggleButton) header.findViewById(R.id.more_info)).setChecked(false);
        assertEquals(View.GONE, info.getVisibility());

        // The first back press only shows the exit toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAfterTheTwoSecondWindowOnlyWarnsAgain() {
        final MainActivity main = Ui.launch(new Intent()).get();
        main.onBackPressed();
        // A gap of exactly 2000 ms is already outside the window. The next press counts as a new
        // first press, and the third press, with no time passing, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
