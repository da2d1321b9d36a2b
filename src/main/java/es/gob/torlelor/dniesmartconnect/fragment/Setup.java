/*
 * Builds the settings screen: a stored list of CAN numbers, plus switches and fields that take
 * their starting value from the application object and write each change straight back to it.
 * loadCanList creates the store and the list adapter. The add button and each row's delete icon
 * then change both the store and the adapter's list and rewrite the count in titleView, so
 * titleView must be found before loadCanList runs. Three toggle buttons show or hide their setup
 * panels, and each has a plain button that flips it. Turning logging on may first ask for storage
 * permission, and onRequestPermissionsResult finishes that step under request code 2.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.Manifest;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;

import java.util.Formatter;
import java.util.List;

public class Setup extends Fragment
{
    /**
     * Kept so that listeners and onRequestPermissionsResult can find views such as debug_file
     * after onCreateView has returned.
     */
    private View rootView;
    /**
     * Kept as a field because onRequestPermissionsResult unchecks it when the permission is
     * refused.
     */
    private SwitchCompat logSwitch;
    private ListView canListView = null;
    /**
     * Both fields are set by loadCanList and used by the add handler and the adapter's delete
     * handler, so they stay null until the view is created.
     */
    private CANSpecDOStore canStore = null;
    private TextView titleView = null;
    private final AnimatorSet animatorSet = null;
    /**
     * Application object that holds every setting this screen reads and writes.
     */
    private DNIeSmartConnect app = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_layout_setup, container, false);
        app = (DNIeSmartConnect) getActivity().getApplication();

        titleView = rootView.findViewById(R.id.titlelist);

        final Button btnAdd = rootView.findViewById(R.id.btn_add);
        final EditText canEdit = rootView.findViewById(R.id.can_edit);

        final Button editPort = rootView.findViewById(R.id.btn_edit);

        logSwitch = rootView.findViewById(R.id.enablelog_chkbx);
        // The stored state is set before the listener further down is attached, so restoring it
        // does not start a permission request.
        logSwitch.setChecked(app.isLogEnabled());
        if (app.isLogEnabled()) rootView.findViewById(R.id.debug_file).setVisibility(View.VISIBLE);

        final int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_setup_icon, null);
        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same resource.
        drawable = drawable.mutate();
        drawable.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(drawable);
        final Menu menu = toolbar.getMenu();
        // This screen offers neither the next action nor the close action.
        menu.findItem(R.id.next).setVisible(false);
        menu.findItem(R.id.close).setVisible(false);

        final View thumbView = (rootView).findViewById(R.id.thumbView);
        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DNIeSmartConnect.zoomImage(thumbView, R.drawable.dni30_min_circ, rootView, animatorSet, getResources().getInteger(android.R.integer.config_shortAnimTime) );
            }
        });


        // This must run after titleView is found, because it writes the count into it, and before
        // the add button can be pressed, because the add handler reads canListView's adapter.
        loadCanList(rootView);



        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CanListAdapter canListAdapter = (CanListAdapter) canListView.getAdapter();
                // The list holds at most ten CANs. When it already has ten entries, the full-list
                // error is shown before the input is even read.
                if (canListAdapter.getCount()==10) {
                    app.showError("Lista llena", getString(R.string.msg_can_list_size), getActivity());
                }
                else {
                    String cannumber = canEdit.getText().toString();
                    // Only the length is checked here, so any six characters pass, while five or
                    // seven characters give the CAN error.
                    if (cannumber.length() != 6) {
                        app.showError(getString(R.string.title_can_error), getString(R.string.msg_can_error), getActivity());
                    } else {
                        CANSpecDO can = new CANSpecDO(cannumber, "", "");
                        // Duplicates are found by CAN number, ignoring case. The new entry carries
                        // empty strings in its other two fields.
                        if (canListAdapter.containsCan(can)) {
                            app.showError("CAN existente", getString(R.string.msg_can_listed), getActivity());
                        } else {
                            // The CAN is saved to the store first and then appended through the
                            // adapter's add, which also refreshes the count in the title.
                            canStore.save(can);
                            canListAdapter.add(can);
                            Toast toast = Toast.makeText(getContext(), "¡CAN añadido!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
                            toast.show();
                        }
                    }
                }
            }
        });




        final int secondColor = ResourcesCompat.getColor(getResources(), R.color.secondColor, null);

        final ToggleButton canToggle = rootView.findViewById(R.id.more_can);
        canToggle.getBackground().setColorFilter(secondColor, PorterDuff.Mode.SRC_ATOP);
        canToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This has the same effect as using isChecked. GONE takes the panel out of the
                // layout instead of leaving blank space.
                rootView.findViewById(R.id.cansetup).setVisibility(canToggle.isChecked()?View.VISIBLE:View.GONE);
            }
        });

        rootView.findViewById(R.id.btn_more_can).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the toggle fires its listener above, so both controls open and close
                // the same panel.
                canToggle.setChecked(!canToggle.isChecked());
            }
        });


        final ToggleButton cameraToggle = rootView.findViewById(R.id.more_camera);
        cameraToggle.getBackground().setColorFilter(secondColor, PorterDuff.Mode.SRC_ATOP);
        cameraToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rootView.findViewById(R.id.camerasetup).setVisibility(isChecked?View.VISIBLE:View.GONE);
            }
        });

        rootView.findViewById(R.id.btn_more_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraToggle.setChecked(!cameraToggle.isChecked());
            }
        });


        final SwitchCompat gmsSwitch = rootView.findViewById(R.id.gms);
        gmsSwitch.setChecked(app.isGmsEnabled());
        gmsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setGmsEnabled(isChecked);
            }
        });

        final Spinner fpslevelSpinner = rootView.findViewById(R.id.fpslevel);
        // The options come from the application object, and the spinner shows each one as text.
        final ArrayAdapter<Integer> fpsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, app.getFpsOptions());
        fpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fpslevelSpinner.setAdapter(fpsAdapter);
        // The stored level is a position in the option list, not an option value, and setFpsLevel
        // below stores the position back.
        fpslevelSpinner.setSelection(app.getFpsLevel());
        fpslevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                app.setFpsLevel(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final ToggleButton usbToggle = rootView.findViewById(R.id.more_usb);
        usbToggle.getBackground().setColorFilter(secondColor, PorterDuff.Mode.SRC_ATOP);
        usbToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rootView.findViewById(R.id.usbsetup).setVisibility(View.VISIBLE);
                }
                else {
                    rootView.findViewById(R.id.usbsetup).setVisibility(View.GONE);
                }
            }
        });

        rootView.findViewById(R.id.btn_more_usb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usbToggle.setChecked(!usbToggle.isChecked());
            }
        });

        final TextView usbPortView = rootView.findViewById(R.id.usbPort);
        // Shows the stored port. The dialog below keeps this view and the stored value in step.
        usbPortView.setText(Integer.toString(app.getAdbPort()));
        editPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(getContext());
                // Inflated without a parent because the dialog supplies the container through
                // setView.
                View promptsView = li.inflate(R.layout.item_port, null, false);
                final EditText portEdit = promptsView.findViewById(R.id.editPort);
                portEdit.setText(Integer.toString(app.getAdbPort()));

                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("Puerto de conexión por USB")
                        .setIcon(R.drawable.outline_settings_24)
                        .setView(promptsView)
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Empty input falls back to 9500: clearing the field and pressing
                                // OK shows and stores 9500. Otherwise the typed text is shown,
                                // then parsed and stored.
                                String portstr = portEdit.getText().toString().isEmpty()?Integer.toString(9500):portEdit.getText().toString();
                                usbPortView.setText(portstr);
                                app.setAdbPort(Integer.parseInt(portstr));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });


        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Writing the log file needs storage permission
                    int requestSupport = ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // Without the grant, the switch stays checked but logging stays off until
                    // onRequestPermissionsResult answers request code 2.
                    if (requestSupport!=PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
                    else {
                        app.setLogEnabled(isChecked);
                        rootView.findViewById(R.id.debug_file).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Turning logging off needs no permission, and the debug file view is hidden
                    // at once.
                    app.setLogEnabled(isChecked);
                    rootView.findViewById(R.id.debug_file).setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }


    /**
     * Reads every stored CAN and writes their count into titleView through the title format
     * string. It then hands the same list to a new adapter, so the adapter and its row handlers
     * all change that one list.
     */
    private void loadCanList(View view) {
        canListView = view.findViewById(R.id.canlist);
        canStore = new CANSpecDOStore(getContext());
        List<CANSpecDO> cans = canStore.getAll();
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder);
        formatter.format(getString(R.string.title_can_list_available), cans.size());
        titleView.setText(stringBuilder);
        CanListAdapter canListAdapter = new CanListAdapter(getContext(), cans);
        canListView.setAdapter(canListAdapter);
    }


    /**
     * An inner class, so its handlers can reach the fragment's titleView, canStore and resources.
     * It keeps its own reference to the list it was given and reads and changes that list
     * directly.
     */
    class CanListAdapter extends ArrayAdapter<CANSpecDO> {
        private final List<CANSpecDO> cans;
        private final LayoutInflater inflater;

        public CanListAdapter(Context context, List<CANSpecDO> cans) {
            // Resource id 0 because getView inflates item_can itself.
            super(context, 0, cans);
            this.cans = cans;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void add(CANSpecDO can) {
            // ArrayAdapter appends to the list given to its constructor, so cans.size() below
            // already counts the new CAN: with three stored, the title shows four.
            super.add(can);
            StringBuilder stringBuilder = new StringBuilder();
            Formatter formatter = new Formatter(stringBuilder);
            formatter.format(getString(R.string.title_can_list_available), cans.size());
            titleView.setText(stringBuilder);
        }

        /**
         * A linear scan that stops at the first match, comparing only the CAN number and ignoring
         * case.
         */
        public boolean containsCan(CANSpecDO can) {
            boolean isContained = false;
            for (CANSpecDO c : cans) {
                if (c.getCanNumber().equalsIgnoreCase(can.getCanNumber())) {
                    isContained = true;
                    break;
                }
            }
            return isContained;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CANSpecDO can = cans.get(position);
            if (can != null) {
                // A new row is inflated on every call, and convertView is replaced rather than
                // reused.
                convertView = inflater.inflate(R.layout.item_can, null);
                TextView text = convertView.findViewById(R.id.row_title);
                ImageView img = convertView.findViewById(R.id.row_delete);
                // The position goes into the tag so the click handler knows which entry to remove.
                img.setTag(position);
                img.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.secondDarkColor, null));
                text.setText(can.getCanNumber() + (can.getUserName().isEmpty()?"":" - " + can.getUserName()));
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The store and the list are changed separately, and the title count is
                        // read back from the store, not from the list.
                        CANSpecDO can = cans.get((Integer) view.getTag());
                        canStore.delete(can);
                        cans.remove(can);
                        StringBuilder stringBuilder = new StringBuilder();
                        Formatter formatter = new Formatter(stringBuilder);
                        formatter.format(getString(R.string.title_can_list_available), canStore.getAll().size());
                        titleView.setText(stringBuilder);
                        // Redraws every row, so each delete icon gets a tag for its new position:
                        // removing position 1 of three leaves the former position 2 tagged 1.
                        notifyDataSetChanged();
                        Toast toast = Toast.makeText(getContext(), R.string.msg_can_list_delete, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
                        toast.show();
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Finishes the logging request that the log switch listener started under code 2. Other codes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Unchecking the switch on refusal fires its listener, which turns logging off and
                // hides the debug file view. Any other result turns logging on here.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    logSwitch.setChecked(false);
                }
                else {
                    app.setLogEnabled(true);
                    rootView.findViewById(R.id.debug_file).setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }
}
