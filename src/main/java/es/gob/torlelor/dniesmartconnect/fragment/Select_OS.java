/*
 * Lets the user pick Windows or Linux; both choices use the same navigation action and differ only
 * in the osType argument.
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

public class Select_OS extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_select_os, container, false);

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_pc_icon, null).mutate();
        iconoToolbar.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(iconoToolbar);

        Menu menu = toolbar.getMenu();
        // Only next is hidden; the next step starts from the OS buttons.
        menu.findItem(R.id.next).setVisible(false);

        view.findViewById(R.id.windows).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View c) {
                    // No bundle is passed for Windows, so any osType read downstream relies on the
                    // default 0 of a missing key.
                    Navigation.findNavController(view).navigate(R.id.action_select_screen_to_download_sw);
                }

            }
        );

        view.findViewById(R.id.linux).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View c) {
                    Bundle linuxBundle = new Bundle();
                    // Linux is marked by osType 1, the same value the Linux setup screen sends to
                    // the interface selection.
                    linuxBundle.putInt("osType", 1);
                    Navigation.findNavController(view).navigate(R.id.action_select_screen_to_download_sw, linuxBundle);
                }

            }
        );

        return view;
    }

}
