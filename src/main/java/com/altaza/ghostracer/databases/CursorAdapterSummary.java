/*
 * Fills each row of a ghost summary list from a cursor with columns name, time, speed and split.
 * Each row shows the ghost's name, a formatted time, a speed in the units chosen by kmUnits, and a
 * split value colored by its sign.
 */
package com.altaza.ghostracer.databases;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;

public class CursorAdapterSummary extends CursorAdapter {
    private LayoutInflater mInflater;
    private boolean kmUnits;
    private boolean metersUnits;

    public CursorAdapterSummary(Context context, Cursor cursor, int flags, boolean kmUnits, boolean metersUnits) {
        super(context, cursor, flags);
        this.kmUnits = kmUnits;
        this.metersUnits = metersUnits;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View listview, Context context, Cursor cursor) {

        // The holder is cached in the row's tag, so the findViewById lookups happen only the first
        // time a recycled row is bound.
        ViewHolder viewHolder = (ViewHolder) listview.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.name =  listview.findViewById(R.id.name);
            viewHolder.time = (TextView) listview.findViewById(R.id.time);
            viewHolder.avgSpeed = (TextView) listview.findViewById(R.id.speed);
            viewHolder.split = (TextView) listview.findViewById(R.id.split);
            listview.setTag(viewHolder);
        }

        String name = cursor.getString(cursor.getColumnIndex("name"));
        viewHolder.name.setText(name);

        int time = cursor.getInt(cursor.getColumnIndex("time"));
        // time is read as whole seconds and formatted by Conversions.
        viewHolder.time.setText(Conversions.SecondsInToTime(time));

        float speed = cursor.getFloat(cursor.getColumnIndex("speed"));
        // speed is passed in meters-based units and converted for display according to kmUnits.
        viewHolder.avgSpeed.setText(Conversions.MetersToSpeed(speed, kmUnits, true));

        int split = cursor.getInt(cursor.getColumnIndex("split"));
        // Negative splits show green and any other value, zero included, shows red.
        if (split < 0) {
            viewHolder.split.setTextColor(Color.GREEN);
        } else {
            viewHolder.split.setTextColor(Color.RED);
        }
        viewHolder.split.setText("" + split);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Creates a bare row; bindView fills it and sets up the holder.
        return mInflater.inflate(R.layout.list_row_ghost_summary, parent, false);
    }

    public static class ViewHolder {
        TextView time;
        TextView name;
        TextView avgSpeed;
        TextView split;
    }
}
