package com.altaza.ghostracer.dialog_fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.InBuiltSensorManager;
import com.altaza.ghostracer.shared.view.DataField;
import com.altaza.ghostracer.shared.view.WearViewTitleAbove;

/**
 * Shows the live value of one of the phone's own sensors: the height from the barometer, or the
 * steps counted while the dialog is open. setDevice and setInbuiltSensorManager come first; without
 * them the dialog is empty.
 */
public class InBuiltLiveSensorsDialogFragment extends DialogFragment implements InBuiltSensorManager.OnEventListener {

    private Device device;
    private InBuiltSensorManager inBuiltSensorManager;
    private WearViewTitleAbove valueView;
    private int steps = 0;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setInbuiltSensorManager(InBuiltSensorManager inBuiltSensorManager) {
        this.inBuiltSensorManager = inBuiltSensorManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout mainLine = new LinearLayout(getActivity());
        mainLine.setGravity(Gravity.CENTER_HORIZONTAL);
        // A fragment that the system recreates has no device or manager, and its dialog stays
        // empty.
        if (device != null) {
            int dataField = device.type == Device.ELEVATION ? DataField.ELEVATION : DataField.CADENCE;
            valueView = BtleDeviceDialogFragment.getSenorLiveView(getActivity(), dataField);
            mainLine.addView(valueView);
        }
        return mainLine;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AppCompatDialog(getActivity(), getTheme());
        if (device != null) {
            dialog.setTitle(device.name);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (inBuiltSensorManager != null) {
            inBuiltSensorManager.setEventListener(device.type, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (inBuiltSensorManager != null) {
            inBuiltSensorManager.removeEventListener(device.type);
        }
    }

    /**
     * The barometer gives hPa, shown as metres above standard sea-level pressure; the step
     * detector gives one event per step.
     */
    @Override
    public void onEvent(final float value) {
        final String text;
        if (device.type == Device.ELEVATION) {
            text = (int) SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, value) + "";
        } else {
            steps++;
            text = steps + "";
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    valueView.setDataText(text);
                }
            });
        }
    }
}
