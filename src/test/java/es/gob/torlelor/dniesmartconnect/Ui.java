/*
 * Static helpers shared by the tests. Every action (launch, click, next, drawer, dialog button)
 * ends by idling the main looper, so posted work such as navigation and listeners has run before
 * the caller asserts. Screens are identified by the id of the navigation destination in the nav
 * host. Dialog helpers read only the latest dialog Robolectric recorded, so each check must come
 * right after the action that opens the dialog.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Pasos comunes de las pruebas: abrir la app, pulsar, leer la pantalla. */
final class Ui {

    private Ui() {
    }

    static ActivityController<MainActivity> launch(final Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Id del destino de navegaci&oacute;n que se muestra. */
    static int at(final Activity activity) {
        // The result is a destination id from the navigation graph, which tests compare with the
        // R.id screen ids.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    static void click(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Pulsa el bot&oacute;n "siguiente" de la barra, que debe estar visible. */
    static void next(final Activity activity) {
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Asserting visibility first makes a test fail on a screen that hides next, instead of
        // firing an action the user could not reach.
        assertTrue(toolbar.getMenu().findItem(R.id.next).isVisible());
        // performIdentifierAction runs the item as if it were picked from the menu, without
        // locating its view in the toolbar.
        toolbar.getMenu().performIdentifierAction(R.id.next, 0);
        idle();
    }

    static void drawer(final Activity activity, final int item) {
        final NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Drawer items are fired through the menu in the same way, so the drawer does not have to
        // be opened first.
        navigationView.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(final Activity activity, final int id) {
        return activity.getString(id);
    }

    /** Textos visibles del &uacute;ltimo di&aacute;logo mostrado. */
    static List<String> dialogTexts() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final List<String> texts = new ArrayList<>();
        // With no dialog, or one already dismissed, the list stays empty, so contains checks fail
        // instead of throwing.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(final View view, final List<String> texts) {
        // Only the view's own visibility flag is checked. A view under a hidden parent is still
        // skipped because the recursion stops at that parent.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Pulsa el bot&oacute;n (Dialog.BUTTON_POSITIVE/NEGATIVE) del &uacute;ltimo di&aacute;logo. */
    static void dialogButton(final int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The click's effects, such as navigation after the dialog closes, are posted, so idling
        // lets them finish before the caller checks the screen.
        idle();
    }
}
