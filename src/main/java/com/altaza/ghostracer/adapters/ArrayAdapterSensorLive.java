/*
 * Fills each row of a device list with the device's name and connection state, a sensor icon
 * chosen by its type and a small badge chosen by its radio. A row view passed in for reuse is
 * refilled instead of inflating a new one. Item ids come from the device objects themselves, so
 * the list can follow a device while the data behind it changes.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.sensors.SensorIcons;
import com.altaza.ghostracer.shared.sensors.Device;

import java.util.List;

/**
 * The recording's devices with their connection state, in the search result row. Item ids are
 * the devices' database ids.
 */
public class ArrayAdapterSensorLive extends ArrayAdapter<Device> {
    /**
     * Layout inflated for each new row; it must contain textView, imageView and imageViewBadge.
     */
    int layoutResourceId;

    public ArrayAdapterSensorLive(Context context, int layoutResourceId, List<Device> devices) {
        super(context, layoutResourceId, devices);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public long getItemId(int position) {
        // Returning the device's own id, together with hasStableIds below, lets the list match a
        // row to its device across data changes.
        return getItem(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Only a missing row is inflated; every view of a reused row is written again, so no value
        // from its previous device is left behind.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        Device device = getItem(position);
        ((TextView) row.findViewById(R.id.textView)).setText(device.name + "\n" + Device.deviceStateString(getContext(), device.state));
        ((ImageView) row.findViewById(R.id.imageView)).setImageResource(SensorIcons.GetResource(device.type));
        // Any protocol other than ANT or INBUILT gets the Bluetooth badge.
        int badge;
        if (device.protocol == Device.ANT) {
            badge = R.drawable.ic_ant;
        } else if (device.protocol == Device.INBUILT) {
            badge = R.drawable.ic_device_inbuilt_24;
        } else {
            badge = R.drawable.ic_bluetooth;
        }
        ((ImageView) row.findViewById(R.id.imageViewBadge)).setImageResource(badge);
        return row;
    }
}
