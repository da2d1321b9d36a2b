/*
 * Shows the intro screen, tints its toolbar logo with the background color, and makes the shared
 * toolbar's next item lead to the selection screen.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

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

import es.gob.torlelor.dniesmartconnect.R;

public class Intro extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_intro, container, false);

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        // mutate() keeps the color filter from tinting other uses of the same icon.
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_intro_icon, null).mutate();
        iconoToolbar.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(iconoToolbar);

        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(R.id.next);
        // Shown again here because other screens hide this shared menu item.
        item.setVisible(true);

        // Setting the listener replaces whichever one a previous screen left on the shared item.
        item.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Navigation.findNavController(view).navigate(R.id.action_intro_screen_to_select);
                    // Returning false leaves the click unconsumed for any other handlers of the
                    // menu item.
                    return false;
                }

            }
        );

        return view;
    }

}
