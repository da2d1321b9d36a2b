/*
 * Shows a screen that links to four related apps in the Play Store. When the view is built, it
 * recolours the toolbar logo, hides the toolbar's next and close items and registers the fragment
 * as click listener for four panels. Each click maps the panel's view id to a fixed package
 * string, and openPlayStore opens that store page.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.core.content.res.ResourcesCompat;

import es.gob.torlelor.dniesmartconnect.R;

public class Apps_FNMT extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_apps, container, false);

        /* Basic preparation actions */
        Toolbar toolbar = null;
        Drawable imagenIcono;
        int color = 0;

        // This background colour resource becomes the tint for the toolbar logo.
        color = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        // Extraccion del logo de la tool bar
        imagenIcono = ResourcesCompat.getDrawable(getResources(),
                R.drawable.logo_apps_icon, null).mutate();

        // The drawable was mutated first, so this SRC_ATOP tint recolours only this instance and
        // not other users of the same resource.
        imagenIcono.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // The toolbar belongs to the hosting activity, so the logo and menu changes below stay on
        // it after this fragment is replaced.
        toolbar = getActivity().findViewById(R.id.toolbar);
        // obtencion del menu de la toolbar
        Menu menu = toolbar.getMenu();

        toolbar.setLogo(imagenIcono);

        // Both items are hidden here; the Can screen makes next visible again for itself.
        menu.findItem(R.id.next).setVisible(false);
        menu.findItem(R.id.close).setVisible(false);

        // Click Listener
        view.findViewById(R.id.apploginpanel).setOnClickListener(this);
        view.findViewById(R.id.appautoprohibidos).setOnClickListener(this);
        view.findViewById(R.id.appcitaprevia).setOnClickListener(this);
        view.findViewById(R.id.appfirmapdf).setOnClickListener(this);

        return view;
    }

    /**
     * The argument is appended unescaped to the query string, so callers pass the package id
     * together with an extra "&hl=es" parameter.
     */
    private void openPlayStore (String aplicacion) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + aplicacion)));
        } catch (ActivityNotFoundException anfe) {
            // Used only when nothing handles the market: scheme; the same query is then opened as
            // a web address.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + aplicacion)));
        }
    }

    @Override
    public void onClick (View view) {
        // Any view id not listed here falls through and does nothing.
        switch (view.getId()) {
            case R.id.apploginpanel:
                openPlayStore("com.dnieloginwidget&hl=es");
                break;
            case R.id.appautoprohibidos:
                openPlayStore("com.appjuego&hl=es");
                break;
            case R.id.appcitaprevia:
                openPlayStore("com.dgpcitaprevia2&hl=es");
                break;
            case R.id.appfirmapdf:
                openPlayStore("es.gob.torlelor.droidpdfsignature.std&hl=es");
                break;
        }
    }
}
