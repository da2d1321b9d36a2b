/*
 * Shows the manual, a local HTML page bundled in the app's assets, in a WebView with built-in
 * zoom, and hides the toolbar's next and close items.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import es.gob.torlelor.dniesmartconnect.R;

public class Manual extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_manual, container, false);

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        // mutate() keeps the tint from reaching other uses of the same icon.
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_manual_icon, null).mutate();
        iconoToolbar.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(iconoToolbar);

        Menu menu = toolbar.getMenu();
        // Both items are hidden, so the manual offers no forward step in the toolbar.
        menu.findItem(R.id.next).setVisible(false);
        menu.findItem(R.id.close).setVisible(false);

        WebView webView = view.findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/index.html");

        // Enable built-in zoom
        webView.getSettings().setBuiltInZoomControls(true);

        return view;
    }

}
