package com.altaza.ghostracer.dialog_fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.altaza.ghostracer.ant.AntDevice;
import com.altaza.ghostracer.ant.AntSensor;

/**
 * Shows the live values of a connected ANT+ device, one view per sensor of the device. Each
 * sensor builds its own view. setAntDevice must be called before the view is created; without it
 * the dialog is empty.
 */
public class AntDialogFragment extends DialogFragment {

    private AntDevice antDevice;

    /**
     * Built by an ANT+ sensor for this dialog; it updates itself as readings arrive.
     */
    public interface DeviceDialogLayout {
        View getLayout();
    }

    public static AntDialogFragment newInstance() {
        return new AntDialogFragment();
    }

    public void setAntDevice(AntDevice antDevice) {
        this.antDevice = antDevice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout mainLine = new LinearLayout(getActivity());
        mainLine.setOrientation(LinearLayout.VERTICAL);
        mainLine.setGravity(Gravity.CENTER_HORIZONTAL);
        // A fragment that the system recreates has no device, and its dialog stays empty.
        if (antDevice != null) {
            for (AntSensor sensor : antDevice.getSensors()) {
                mainLine.addView(sensor.getDialogLayout().getLayout());
            }
        }
        return mainLine;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AppCompatDialog(getActivity(), getTheme());
        if (antDevice != null) {
            dialog.setTitle(antDevice.name);
        }
        return dialog;
    }
}
