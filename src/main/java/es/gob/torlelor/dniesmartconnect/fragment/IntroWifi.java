/*
 * Introduces the Wi-Fi connection and adapts its texts and preview images to the osType argument.
 * Like the USB intro it checks for stored CAN entries when the view is created; the toolbar's next
 * item goes to the CAN screen with handshakeType 1 when none exists, or straight to the Wi-Fi
 * handshake otherwise. Thumbnails open larger images through DNIeSmartConnect.zoomImage, using the
 * shared animator field and the platform's short animation time.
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;

public class IntroWifi extends Fragment {

    private AnimatorSet animator = null;

    private boolean noCanData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_wifi_intro, container, false);

        // Comprobar si hay Can guardado
        CANSpecDOStore cansDOStore = new CANSpecDOStore(getContext());
        // Evaluated once at view creation; the next-item listener reads this stored value.
        noCanData = cansDOStore.getAll().size() == 0;

        // Teñir el icono de la barra con el color de fondo
        int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable iconoToolbar = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_wifi_icon, null).mutate();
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
                    if (noCanData) {
                        Bundle handshakeBundle = new Bundle();
                        // handshakeType 1 goes only with the CAN route; osType is not forwarded on
                        // either route.
                        handshakeBundle.putInt("handshakeType", 1);
                        Navigation.findNavController(view).navigate(R.id.action_wifi_screen_to_can, handshakeBundle);
                    } else {
                        Navigation.findNavController(view).navigate(R.id.action_wifi_screen_to_wifi_handshake);
                    }
                    // Returning false leaves the click unconsumed for other handlers.
                    return false;
                }

            }
        );

        // This fragment requires arguments; osType 0 and 1 get specific texts.
        final int osType = getArguments().getInt("osType");

        TextView balloonText1 = view.findViewById(R.id.balloon_text1);
        TextView balloonText2 = view.findViewById(R.id.balloon_text2);
        ImageButton thumbLinux = view.findViewById(R.id.thumb_button_linux);

        // Only 1 selects the Linux image; 0 and any other value fall back to the Windows link
        // image.
        int resource = (osType == 1) ? R.drawable.linux_wizard_link_wifi : R.drawable.windows_wifi_link;

        // The Windows thumbnail and its caption are made visible only in the 0 case.
        if (osType == 0) {
            view.findViewById(R.id.thumb_button_windows).setVisibility(View.VISIBLE);
            view.findViewById(R.id.thumb_text).setVisibility(View.VISIBLE);

            balloonText1.setText(getString(R.string.fragment_wifi_intro_windows_text_1));
            balloonText2.setText(getString(R.string.fragment_wifi_intro_windows_text_2));

            final ImageButton thumbWindows = view.findViewById(R.id.thumb_button_windows);
            thumbWindows.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The zoom target is the QR options image, not the thumbnail's own
                        // picture.
                        DNIeSmartConnect.zoomImage(thumbWindows, R.drawable.windows_option_qr, view, animator, getResources().getInteger(android.R.integer.config_shortAnimTime));
                    }

                }
            );

        } else if (osType == 1) {
            balloonText1.setText(getString(R.string.fragment_wifi_intro_linux_text_1));
            balloonText2.setText(getString(R.string.fragment_wifi_intro_linux_text_2));
        }

        // thumb_button_linux is filled in every case with the resource picked above, so with
        // osType 0 it shows the Windows link image.
        thumbLinux.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resource, null));

        thumbLinux.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Zooms the same resource the thumbnail shows.
                    DNIeSmartConnect.zoomImage(thumbLinux, resource, view, animator, getResources().getInteger(android.R.integer.config_shortAnimTime));
                }

            }
        );

        return view;
    }

}
