/*
 * Introduces the USB connection for the platform chosen earlier. It checks whether any CAN entry
 * is already stored; the toolbar's next item then goes to the CAN screen when none exists or
 * straight to the USB handshake otherwise, passing the received osType on either way. The balloon
 * text depends on osType.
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
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniesmartconnect.R;

public class IntroUsb extends Fragment {

    /**
     * Set once per onCreateView and read later by the next-item listener.
     */
    private boolean noCanData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_usb_intro, container, false);

        // Comprobar si hay Can guardado
        CANSpecDOStore cansDOStore = new CANSpecDOStore(getContext());
        // An empty CANSpecDOStore list sends the user to enter a CAN first; the check runs only
        // when the view is created, so entries saved afterwards count only once the view is
        // rebuilt.
        noCanData = cansDOStore.getAll().size() == 0;

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_usb_icon, null).mutate();
        iconoToolbar.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);

        // This fragment requires arguments; osType is forwarded unchanged to both destinations
        // through osBundle.
        final int osType = getArguments().getInt("osType");

        final Bundle osBundle = new Bundle();
        osBundle.putInt("osType", osType);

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
                    if (noCanData) {
                        Navigation.findNavController(view).navigate(R.id.action_usb_screen_to_can, osBundle);
                    } else {
                        Navigation.findNavController(view).navigate(R.id.action_usb_screen_to_usb_handshake, osBundle);
                    }
                    // Returning false leaves the click unconsumed for other handlers.
                    return false;
                }

            }
        );

        TextView balloonText = view.findViewById(R.id.balloon_text);
        // osType 0 selects the Windows text and every other value the Linux text.
        balloonText.setText((osType == 0) ? R.string.fragment_usb_intro_windows_text_2 : R.string.fragment_usb_intro_linux_text_2);

        return view;
    }

}
