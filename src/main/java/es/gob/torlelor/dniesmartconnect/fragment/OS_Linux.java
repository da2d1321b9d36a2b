/*
 * Linux setup screen. It tints the toolbar logo, makes the shared next item go to the interface
 * selection with osType fixed at 1, and lets a thumbnail open the Linux wizard image through
 * DNIeSmartConnect.zoomImage.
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

public class OS_Linux extends Fragment {

    private final AnimatorSet animator = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_linux, container, false);

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_linux_icon, null).mutate();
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
                    final Bundle osBundle = new Bundle();
                    // osType 1 is the value the interface selection and intro screens treat as
                    // Linux.
                    osBundle.putInt("osType", 1);
                    Navigation.findNavController(view).navigate(R.id.action_interface_screen_to_select, osBundle);
                    // Returning false leaves the click unconsumed for other handlers.
                    return false;
                }

            }
        );

        // The Linux layout's thumbnail carries this id, so the lookup must match it as written.
        final View thumbButton = view.findViewById(R.id.thumb_button_windows);
        thumbButton.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The short animation time comes from platform resources on each click.
                    DNIeSmartConnect.zoomImage(thumbButton, R.drawable.linux_wizard_info, view, animator, getResources().getInteger(android.R.integer.config_shortAnimTime));
                }

            }
        );

        return view;
    }

}
