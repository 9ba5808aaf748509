/*
 * Shows each sensor row from a cursor as a name, protocol badge, type icon, address and enabled
 * switch, and reports switch taps and profile spinner choices to an OnSensorClickedListener.
 * bindView reads the cursor columns by position: 0 id, 1 name, 2 protocol, 3 address, 4 type and 6
 * enabled flag. The same object also serves as the item selection listener for spinners whose tag
 * is a SpinnerID. It uses that tag to tell the first automatic selection apart from later user
 * choices.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.sensors.SensorIcons;
import com.altaza.ghostracer.shared.sensors.Device;

public class cursorAdapterSensors  extends CursorAdapter implements AdapterView.OnItemSelectedListener {

    /**
     * Tag for a profile spinner, holding the sensor id and whether the next selection counts as a
     * user's choice; it should start with user false so the initial selection is skipped.
     */
    public static class SpinnerID {
        long id;
        boolean user;

        public SpinnerID(long id, boolean user) {
            this.id = id;
            this.user = user;
        }
    }

    public interface OnSensorClickedListener {
        void onSensorEnabled(long id, boolean enabled);
        void onSensorProfileChanged(long id, int profile);
    }
    /**
     * May be null; then switch taps are dropped and spinner selections are ignored, including the
     * first one, so the user flag stays false.
     */
    OnSensorClickedListener onSensorClickedListener;

    static public class ViewHolder {
        public long id;
        TextView name;
        ImageView protocol;
        ImageView type;
        SwitchCompat enabled;
        TextView address;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
        // The spinner's tag must be a SpinnerID or the cast fails; the sensor id comes from that
        // tag, and the selected position is passed on as the profile.
        SpinnerID spinnerId = (SpinnerID) parent.getTag();
        id = spinnerId.id;
        if (onSensorClickedListener != null) {
            // The first selection is the initial one, not made by the user
            if (spinnerId.user) {
                onSensorClickedListener.onSensorProfileChanged(spinnerId.id, pos);
            }
            else {
                spinnerId.user = true;
            }
        }
        return;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        return;
    }

    public cursorAdapterSensors(Context context, Cursor cursor, int flags, OnSensorClickedListener onSensorClickedListener) {
        super(context, cursor, flags);
        this.onSensorClickedListener = onSensorClickedListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.item_sensor, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.protocol = (ImageView) view.findViewById(R.id.imageViewBadge);
            viewHolder.type = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.address = (TextView) view.findViewById(R.id.tvAddress);
            viewHolder.enabled = (SwitchCompat) view.findViewById(R.id.switch0);

            // Attached once per view; the sensor id is read from the switch tag at click time, so
            // a recycled row reports the sensor it currently shows.
            viewHolder.enabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSensorClickedListener != null) {
                        ((SwitchCompat) v).isChecked();
                        onSensorClickedListener.onSensorEnabled((long) v.getTag(), ((SwitchCompat) v).isChecked());
                    }
                }
            });

            view.setTag(viewHolder);
        }

        // The id is kept in the holder and also set as the switch's tag for the click listener.
        viewHolder.id = cursor.getLong(0);

        String name = cursor.getString(1);
        viewHolder.name.setText(name);

        viewHolder.enabled.setTag(viewHolder.id);
        // Any non-zero value in column 6 shows the switch as on.
        viewHolder.enabled.setChecked(cursor.getInt(6) != 0);

        int icon;

        // Protocol 1 shows the ANT badge, and 2 shows the inbuilt badge with the address
        // cleared. Every other value shows the Bluetooth badge. All protocols except 2 show column
        // 3 as the address.
        if (cursor.getInt(2) == Device.ANT) {
            viewHolder.address.setText(cursor.getString(3));
            icon = R.drawable.ic_ant;
        }
        else if (cursor.getInt(2) == Device.INBUILT) {
            viewHolder.address.setText("");
            icon = R.drawable.ic_device_inbuilt_24;
        }
        else {
            viewHolder.address.setText(cursor.getString(3));
            icon = R.drawable.ic_bluetooth;
        }

        viewHolder.protocol.setImageResource(icon);

        // Column 4 holds the sensor type, which SensorIcons maps to a drawable.
        viewHolder.type.setImageResource(SensorIcons.GetResource(cursor.getInt(4)));
    }
}
