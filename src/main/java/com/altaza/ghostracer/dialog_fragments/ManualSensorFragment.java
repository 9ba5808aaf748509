/*
 * Builds a dialog in code with a name field, spinners for the radio and the sensor kind, and an
 * address field. On OK the entries become a SensorItem that is handed to the host activity's
 * sensor-click listener. The kind spinner's position indexes two parallel tables, so the chosen
 * label maps to its Device type code by position. Cancel only closes the dialog.
 */
package com.altaza.ghostracer.dialog_fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.SensorSearchFragment;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorItem;

/**
 * Adds a sensor by hand when a search does not find it: name, radio, kind and address (the
 * Bluetooth address, or the ANT+ device number). The host activity stores it as if it had been
 * found by a search.
 */
public class ManualSensorFragment extends DialogFragment {

    /**
     * Sensor kinds offered, with their Device type codes.
     */
    private static final String[] TYPE_NAMES = {"Heart rate", "Speed", "Speed and cadence", "Cadence", "Power", "Display", "Temperature"};
    /**
     * Must stay in the same order and length as TYPE_NAMES, because one spinner position indexes
     * both arrays.
     */
    private static final int[] TYPES = {Device.HEARTRATE, Device.SPEED, Device.SPEEDCADENCE, Device.CADENCE, Device.POWER, Device.DISPLAY, Device.AMBIENT_TEMPERATURE};
    /**
     * The selected position, not the label, is passed on as the protocol, so this order decides
     * the stored value: 0 for Bluetooth, 1 for ANT+.
     */
    private static final String[] PROTOCOL_NAMES = {"Bluetooth", "ANT+"};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(requireActivity());
        name.setHint("Name");
        final Spinner protocol = new Spinner(requireActivity());
        protocol.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, PROTOCOL_NAMES));
        final Spinner type = new Spinner(requireActivity());
        type.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, TYPE_NAMES));
        final EditText address = new EditText(requireActivity());
        address.setHint("Address or device number");
        // Plain text input, since a Bluetooth address contains letters and colons and an ANT+
        // device number is entered in the same field.
        address.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(name);
        layout.addView(protocol);
        layout.addView(type);
        layout.addView(address);

        // The host activity must implement SensorSearchFragment.OnSensorSearchClickedListener;
        // otherwise the cast on OK throws a ClassCastException.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.sensors)
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String sensorName = name.getText().toString();
                    // A blank name falls back to the kind's label, so leaving it empty with Power
                    // selected gives "Power". The name is used as typed, while the address is
                    // trimmed of surrounding spaces.
                    SensorItem item = new SensorItem(sensorName.isEmpty() ? TYPE_NAMES[type.getSelectedItemPosition()] : sensorName,
                            protocol.getSelectedItemPosition(), address.getText().toString().trim(), TYPES[type.getSelectedItemPosition()]);
                    ((SensorSearchFragment.OnSensorSearchClickedListener) requireActivity()).onSensorClicked(item);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
