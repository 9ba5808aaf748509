/*
 * Fills each reused row of the given layout from the effort at its position, caching the row's
 * four TextViews in a ViewHolder tag so they are looked up only when a row is first inflated.
 * Dates are shortened to their first ten characters and speed is derived from distance and elapsed
 * time.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.strava.Models.DetailedSegmentEffort;

import java.util.List;

/**
 * One row per effort of the signed-in athlete on a segment: its number, start date, average
 * speed and elapsed time, in the leaderboard row's layout.
 */
public class ArrayAdapterSegmentEfforts extends ArrayAdapter<DetailedSegmentEffort> {
    int layoutResourceId;
    List<DetailedSegmentEffort> data;
    boolean kmUnits;

    /**
     * athleteId is the athlete whose efforts these all are, so no row is singled out.
     */
    public ArrayAdapterSegmentEfforts(Context context, int layoutResourceId, List<DetailedSegmentEffort> data, int athleteId, boolean kmUnits) {
        // The superclass keeps the same list, so getCount and this adapter's data agree.
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.kmUnits = kmUnits;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A null convertView means no row to recycle; otherwise its tag already holds the
        // ViewHolder made here.
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.number = row.findViewById(R.id.textViewPos);
            holder.date = row.findViewById(R.id.textViewName);
            holder.speed = row.findViewById(R.id.textViewSpeed);
            holder.time = row.findViewById(R.id.textViewTime);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        DetailedSegmentEffort effort = data.get(position);
        // Numbered from 1: position 0 shows 1.
        holder.number.setText((position + 1) + "");
        // The date part of e.g. 2020-05-01T09:30:00Z.
        String date = effort.getStartDateLocal();
        // A null date or one shorter than ten characters is shown as it is.
        holder.date.setText(date != null && date.length() >= 10 ? date.substring(0, 10) : date);
        holder.time.setText(Conversions.SecondsInToTime(effort.getElapsedTime()));
        // Skipping zero elapsed time avoids a division by zero; for a distance of 1500 and a time
        // of 300 the value passed on is 5, and a zero time leaves the speed blank.
        if (effort.getElapsedTime() > 0) {
            holder.speed.setText(Conversions.MetersToSpeed(effort.getDistance() / effort.getElapsedTime(), kmUnits, true));
        } else {
            holder.speed.setText("");
        }
        return row;
    }

    public static class ViewHolder {
        TextView number;
        TextView date;
        TextView speed;
        TextView time;
    }
}
