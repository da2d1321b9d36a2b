package es.gob.torlelor.dniesmartconnect.fragment;

import android.animation.AnimatorSet;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import androidx.core.content.res.ResourcesCompat;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;

public class Download_SW extends Fragment {

    /**
     * This field is final and always null, so zoomImage always receives a null animator set.
     */
    private final AnimatorSet animatorSet = null;
    private int osType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_download_sw, container, false);
        // The osType values are 1 for Linux, 2 for the programmer variant, and anything else,
        // including a missing argument (0), for Windows.
        osType = getArguments().getInt("osType");
        //Preparacion de los iconos, textos e imagenes para el tipo de se codifica y carga

        /* Basic preparation actions */
        Toolbar toolbar = null;
        Drawable imagenIcono;
        int color = 0;

        color = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        // Extraccion del logo de la tool bar
        imagenIcono = ResourcesCompat.getDrawable(getResources(),
                R.drawable.logo_download_icon, null).mutate();

        imagenIcono.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        toolbar = getActivity().findViewById(R.id.toolbar);
        // obtencion del menu de la toolbar
        Menu menu = toolbar.getMenu();
        toolbar.setLogo(imagenIcono);

        MenuItem menuItem = menu.findItem(R.id.close);
        menuItem.setVisible(false);
        MenuItem item = menu.findItem(R.id.next);
        // Visibility is set every time this screen is created, because the toolbar is shared and a
        // previous screen may have changed it.
        item.setVisible(osType != 2); // Si es de tipo programador no se muestra el boton siguiente

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The listener replaces any one set by a previous screen on the same shared menu
                // item.
                Navigation.findNavController(view).navigate(osType == 1
                        ? R.id.action_download_sw_screen_to_linux //Va a la pantalla del sistema correspondiente
                        : R.id.action_download_sw_screen_to_windows);
                return false;
            }
        });
        if (osType == 2) { //si es de tipo programador se muestra el texto alternativo
            TextView programmerTextView = view.findViewById(R.id.balloon_text_3);
            programmerTextView.setText(R.string.fragment_download_sw_text_programmer_alt);
        }

        // Permite clicks en la web desde el cuerpo de informacion
        TextView textView = view.findViewById(R.id.balloon_text_1);
        // Without LinkMovementMethod, links in this text would be displayed but could not be
        // tapped.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The system short animation duration is passed to the zoom effect as its timing.
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final View thumbButton = view.findViewById(R.id.thumb_button_cnpweb);
        thumbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                DNIeSmartConnect.zoomImage(thumbButton, R.drawable.portaldnie2, view, animatorSet, shortAnimTime);
            }
        });

        return view;
    }
}
