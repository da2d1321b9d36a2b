/*
 * Collects a six-character CAN before a handshake screen. The "handshakeType" argument picks the
 * navigation action: 1 leads to the wifi handshake, and any other value leads to USB. The
 * toolbar's next item gets a listener that checks the input length. A valid CAN is saved to
 * CANSpecDOStore before navigating. Otherwise the app shows a warning that can still proceed with
 * the same action.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;

public class Can extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_layout_can, container, false);
        DNIeSmartConnect app = (DNIeSmartConnect) getActivity().getApplication();

        // Bundle.getInt returns 0 for a missing key, so a missing argument selects the USB action.
        int handshakeType = getArguments().getInt("handshakeType");
        CANSpecDOStore canSpecDOStore = new CANSpecDOStore(getContext());
        EditText canInput = view.findViewById(R.id.can_dnie);
        canInput.requestFocus();

        int action_next;
        if (handshakeType == 1) {
            action_next = R.id.action_can_screen_to_wifi_handshake;
        }
        else {
            action_next = R.id.action_can_screen_to_usb_handshake;
        }
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);// obtencion del menu de la toolbar
        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(R.id.next);
        // Other screens hide this shared toolbar item, so it is shown again here.
        item.setVisible(true);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the length is checked, not the characters. For example, "12345" (5
                // characters) triggers the warning, while "AB1234" passes.
                if (canInput.getText().toString().length() != 6) {
                    app.showWarning(
                            "Can no introducido",
                            "No ha introducido un CAN válido. ¿Desea continuar de todas formas?",
                            true, getActivity(), Navigation.findNavController(view), action_next);
                } else {
                    // Only the CAN is stored; the other two fields are empty strings.
                    CANSpecDO canSpecDO = new CANSpecDO(canInput.getText().toString(), "", "");
                    canSpecDOStore.save(canSpecDO);
                    Navigation.findNavController(view).navigate(action_next);//va a handshake_wifi o handshake_usb dependiendo del caso
                }
                // Returning false leaves the click unconsumed, so the activity's normal menu
                // handling still receives it.
                return false;
            }
        });
        return view;
    }
}
