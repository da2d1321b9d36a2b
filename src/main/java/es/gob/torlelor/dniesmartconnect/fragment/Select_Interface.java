/*
 * Lets the user pick USB or Wi-Fi. The osType it receives is passed on to whichever route is
 * chosen, and jumpWizard decides whether that route starts at the intro screen or goes straight to
 * the handshake.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import es.gob.torlelor.dniesmartconnect.R;

public class Select_Interface extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_layout_select, container, false);

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_select_icon, null).mutate();
        iconoToolbar.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(iconoToolbar);

        Menu menu = toolbar.getMenu();
        // Only next is hidden; the close item keeps whatever visibility the previous screen left.
        menu.findItem(R.id.next).setVisible(false);

        // Bundle.getInt returns 0 for a missing key, so only an explicit 1 skips the intro
        // screens.
        final int jumpWizard = getArguments().getInt("jumpWizard");
        final int osType = getArguments().getInt("osType");

        // One bundle is built up front and reused by both click handlers.
        final Bundle osBundle = new Bundle();
        osBundle.putInt("osType", osType);

        view.findViewById(R.id.usb).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View c) {
                    // With jumpWizard 1 the route is the USB handshake; with 0 it is the USB
                    // intro, which reads osType for its balloon text.
                    int action = (jumpWizard == 1) ? R.id.action_select_screen_to_usb_handshake : R.id.action_select_screen_to_usb;
                    Navigation.findNavController(view).navigate(action, osBundle);
                }

            }
        );

        view.findViewById(R.id.wifi).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View c) {
                    // Same choice as for USB: with jumpWizard 1 the Wi-Fi handshake, otherwise the
                    // Wi-Fi intro.
                    int action = (jumpWizard == 1) ? R.id.action_select_screen_to_wifi_handshake : R.id.action_select_screen_to_wifi;
                    Navigation.findNavController(view).navigate(action, osBundle);
                }

            }
        );

        return view;
    }

}
