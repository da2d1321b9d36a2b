/*
 * Windows setup screen. It tints the toolbar logo, makes the shared next item go to the interface
 * selection, and gives two thumbnails click handlers that open larger images through
 * DNIeSmartConnect.zoomImage with a shared animation time.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.animation.AnimatorSet;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;

public class OS_Windows extends Fragment {

    private final AnimatorSet animator = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_windows, container, false);

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_windows_icon, null).mutate();
        iconoToolbar.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(iconoToolbar);

        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(R.id.next);
        // Made visible because other screens hide this shared toolbar item.
        item.setVisible(true);

        item.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // No osType bundle is built here, unlike the Linux screen; when the
                    // destination's arguments lack the key, Bundle.getInt yields 0, the value
                    // later screens treat as Windows.
                    Navigation.findNavController(view).navigate(R.id.action_interface_screen_to_select);
                    // Returning false leaves the click unconsumed for other handlers.
                    return false;
                }

            }
        );

        // Read once and captured by both click handlers below.
        final int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        final View thumbButton1 = view.findViewById(R.id.thumb_button_1);
        thumbButton1.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The first thumbnail opens the initial Windows image.
                    DNIeSmartConnect.zoomImage(thumbButton1, R.drawable.windows_init, view, animator, animTime);
                }

            }
        );

        final View thumbButton2 = view.findViewById(R.id.thumb_button_2);
        thumbButton2.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The second thumbnail opens the Windows options image.
                    DNIeSmartConnect.zoomImage(thumbButton2, R.drawable.windows_options, view, animator, animTime);
                }

            }
        );

        return view;
    }

}
