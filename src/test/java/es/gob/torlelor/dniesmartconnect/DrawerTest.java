/*
 * Checks the drawer entries of MainActivity. Each test fires a menu item through Ui.drawer and
 * then asserts the navigation destination, the texts a screen shows, or the intent the app starts.
 * The operating system picked on the OS screen is carried through the download and instruction
 * screens to the interface screen, where it chooses the balloon text. Started intents are read
 * from the application's shadow. handles registers a fake resolver for one intent, and that
 * registration decides whether the app takes its store, web or mail path.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Robolectric records started activities on the application shadow, so every test reads the
     * next started intent through this reference.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void selectOsDownloadWindowsStepsThenInterfaceChoice() {
        final MainActivity main = Ui.launch(new Intent()).get();
        Ui.drawer(main, R.id.select_os_screen);
        assertEquals(R.id.select_os_screen, Ui.at(main));
        // Picking Windows opens the download screen at once, without pressing next.
        Ui.click(main, R.id.windows);
        assertEquals(R.id.download_sw_screen, Ui.at(main));
        Ui.next(main);
        assertEquals(R.id.windows_screen, Ui.at(main));
        Ui.next(main);
        assertEquals(R.id.select_screen, Ui.at(main));
        Ui.click(main, R.id.usb);
        // The Windows-specific balloon text on the USB intro shows that the OS choice survived two
        // instruction screens and the interface choice.
        assertEquals(main.getString(R.string.fragment_usb_intro_windows_text_2), Ui.text(main, R.id.balloon_text));
    }

    @Test
    public void linuxKeepsItsOsTypeUpToTheInstructions() {
        final MainActivity main = Ui.launch(new Intent()).get();
        Ui.drawer(main, R.id.select_os_screen);
        // As with Windows, the choice opens the download screen, so a single next reaches the
        // Linux steps.
        Ui.click(main, R.id.linux);
        Ui.next(main);
        assertEquals(R.id.linux_screen, Ui.at(main));
        Ui.next(main);
        assertEquals(R.id.select_screen, Ui.at(main));
        Ui.click(main, R.id.wifi);
        // The Wi-Fi intro shows its Linux text, so the OS type also reaches the Wi-Fi branch.
        assertEquals(main.getString(R.string.fragment_wifi_intro_linux_text_2), Ui.text(main, R.id.balloon_text2));
    }

    @Test
    public void programmerVariantShowsItsTextAndNoNext() {
        final MainActivity main = Ui.launch(new Intent()).get();
        // The programmer entry lands on the same download destination as the OS flow, but with
        // another text and no next action.
        Ui.drawer(main, R.id.download_sw_pc_screen);
        assertEquals(R.id.download_sw_screen, Ui.at(main));
        assertEquals(main.getString(R.string.fragment_download_sw_text_programmer_alt), Ui.text(main, R.id.balloon_text_3));
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.next).isVisible());
        // Una sola navegación: atrás vuelve al inicio.
        assertTrue(Navigation.findNavController(main, R.id.nav_host_fragment).popBackStack());
        assertEquals(R.id.start_screen, Ui.at(main));
    }

    @Test
    public void setupHelpManualAndAppsScreens() {
        final MainActivity main = Ui.launch(new Intent()).get();
        // Each entry is opened from wherever the previous one left off. The last one, the apps
        // screen, stays open for the clicks below.
        for (final int screen : new int[]{R.id.setup_screen, R.id.help_screen, R.id.manual_screen, R.id.apps_screen}) {
            Ui.drawer(main, screen);
            assertEquals(screen, Ui.at(main));
        }
        Ui.click(main, R.id.apploginpanel);
        // With no activity check, the store intent is started directly even though nothing handles
        // it.
        assertEquals(Uri.parse("market://details?id=com.dnieloginwidget&hl=es"), shadowOf(app).getNextStartedActivity().getData());

        // Sin tienda instalada se abre la web.
        shadowOf(app).checkActivities(true);
        final Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.dgpcitaprevia2&hl=es");
        handles(new Intent(Intent.ACTION_VIEW, web));
        Ui.click(main, R.id.appcitaprevia);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void reviewThisAppOpensTheStoreOrTheWeb() {
        final MainActivity main = Ui.launch(new Intent()).get();
        Ui.drawer(main, R.id.review_this_app);
        assertEquals(Uri.parse("market://details?id=es.gob.torlelor.dniesmartconnect"), shadowOf(app).getNextStartedActivity().getData());

        shadowOf(app).checkActivities(true);
        final Uri web = Uri.parse("http://play.google.com/store/apps/details?id=es.gob.torlelor.dniesmartconnect");
        handles(new Intent(Intent.ACTION_VIEW, web));
        // The same drawer entry now takes the web path because the store intent cannot be started.
        Ui.drawer(main, R.id.review_this_app);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
        // The entry only starts an external activity; navigation stays on the start screen.
        assertEquals(R.id.start_screen, Ui.at(main));
    }

    @Test
    public void supportMailCarriesAnIncidentId() {
        final MainActivity main = Ui.launch(new Intent()).get();
        // Sin aplicación de correo no se abre nada.
        Ui.drawer(main, R.id.support_service);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A handler for a bare mailto SENDTO intent is enough for the app to send its own mail
        // intent, extras included.
        handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        Ui.drawer(main, R.id.support_service);
        final Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The regex checks the form only: the fixed prefix followed by eight lowercase hex digits.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Incidencia id\\. dsc-[0-9a-f]{8}"));
        assertEquals("Información: DNIeSmartConnect v.2.1.60\n\nMotivo:", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Instala una actividad que atiende la intención. */
    private void handles(final Intent intent) {
        // Only the presence of a ResolveInfo matters to the package manager query, so the package
        // and class names are placeholders.
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
