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
import com.altaza.ghostracer.strava.SearchSegment;

import java.util.List;

/**
 * Rows of Strava activities or segments: the name, and a rider or runner icon from the
 * activity type.
 */
public class arrayAdapterSearch extends ArrayAdapter<SearchSegment> {
    int layoutResourceId;

    public arrayAdapterSearch(Context context, int layoutResourceId, List<SearchSegment> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        SearchSegment item = getItem(position);
        ((TextView) row.findViewById(R.id.textView)).setText(item.name);
        // Types such as "Ride" or "VirtualRide" count as riding; everything else as running.
        boolean riding = item.activityType != null && item.activityType.contains("Ride");
        ((ImageView) row.findViewById(R.id.imageView)).setImageResource(riding ? R.drawable.ic_bike_32dp : R.drawable.ic_runner_32dp);
        return row;
    }
}
