/*
 * Shows a dialog with one live data tile for each data source of a device. setDevice must be
 * called before the view is built, since onCreateView reads the stored source list; with no list
 * the dialog shows an empty row. Each source is wrapped in a BTLEDataView, which maps its type to
 * a display field and builds a tile only when a field is found. Only the built tiles are added to
 * the centred horizontal row, and onStart then stretches the dialog window to full width.
 */
package com.altaza.ghostracer.dialog_fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.sensors.DataSource.DataSource;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.Sensor;
import com.altaza.ghostracer.shared.view.DataField;
import com.altaza.ghostracer.shared.view.WearViewTitleAbove;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;

import java.util.ArrayList;

import timber.log.Timber;

public class BtleDeviceDialogFragment extends DialogFragment {

    Device device;
    ArrayList<DataSource> sources;

    public static BtleDeviceDialogFragment newInstance() {
        return new BtleDeviceDialogFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout mainLine = new LinearLayout(getActivity());
        mainLine.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        mainLine.setLayoutParams(lp);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout capLine = new LinearLayout(getActivity());
        capLine.setOrientation(LinearLayout.HORIZONTAL);
        capLine.setGravity(Gravity.CENTER_HORIZONTAL);
        capLine.setLayoutParams(lp2);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 8 dp converted for the screen density; each tile gets half of it on each side and the
        // full amount above and below, so neighbouring tiles sit one full padding apart.
        int padding = (int) Conversions.convertDpToPixel(8, getActivity());
        lp3.setMargins(padding / 2, padding, padding / 2, padding);
        lp3.gravity = Gravity.CENTER_HORIZONTAL;
        if (sources != null) {
            for (DataSource source : sources) {
                BTLEDataView view =new  BTLEDataView(getActivity(),source);
                // Sources whose type has no display field leave the view null and are skipped
                // here.
                if (view.getView() != null) {
                    capLine.addView(view.getView(), lp3);
                }
            }
        }
        mainLine.addView(capLine);


        return  mainLine;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built as an AppCompatDialog with the fragment's theme.
        return new AppCompatDialog(getActivity(),getTheme());
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check covers the fragment being used without a dialog; the width is set in
        // onStart because the window exists by then.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    public void setDevice(Device device, ArrayList<DataSource> sources) {
        this.device = device;
        this.sources = sources;
    }

    /**
     * Each tile has a minimum width of 84 dp and a dark grey background, so several tiles in the
     * row keep an even size.
     */
    public static WearViewTitleAbove getSenorLiveView(Context context, int dataField) {
        WearViewTitleAbove newView;
        newView = new WearViewTitleAbove(context, dataField, 42, true, true);
        newView.setMinimumWidth((int) Conversions.convertDpToPixel(84, context));
        newView.setBackgroundColor(context.getResources().getColor(R.color.custom_theme_dark_grey));
        return newView;
    }

    public interface DeviceDialogLayout {
        View getLayout();
    }

    public static class BTLEDataView {
        Context mContext;
        DataSource source;
        View view;

        /**
         * Logs whether a manual zero calibration succeeded.
         */
        ManualZeroCalibration.Listener calibrationResult =
                new ManualZeroCalibration.Listener() {

                    @Override
                    public void onManualZeroCalibrationResult(boolean success,
                                                              ManualZeroCalibration.ManualZeroCalibrationResult result) {
                        result.getTemperatureDegC();
                        Timber.i("manual calibration result = %b",success);
                    }
                };

        public BTLEDataView(Context context,DataSource source) {
            mContext =context;
            this.source = source;
            int datafield  = getDataFieldFromCap(source);
            Timber.d("datafield = %d", datafield);
            // Only a positive field yields a tile; the -1 from getDataFieldFromCap leaves view
            // null, and the dialog then skips this source.
            if (datafield > 0) {
                view = getSenorLiveView(mContext, datafield);
            }
        }

        // Maps the data source type to the data field shown for it, -1 if none
        public int getDataFieldFromCap(DataSource source) {
            // Bike and running cadence share one field, and type 5 maps to the power field.
            if (source.getType() == Sensor.HEARTRATE) {
                return DataField.HEARTRATE;
            } else if (source.getType() == 5) {
                return DataField.POWER;
            } else if (source.getType() == Sensor.BIKE_CADENCE || source.getType() == Sensor.RUNNING_CADENCE) {
                return DataField.CADENCE;
            } else if (source.getType() == Sensor.TEMPERATURE) {
                return DataField.TEMPERATURE;
            } else {
                return -1;
            }
        }

        public View getView() {
            return view;
        }
    }


}
