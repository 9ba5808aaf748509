/*
 * An ArrayAdapter that shows leaderboard entries as rows with rank, athlete name, elapsed time and
 * average speed. Row views are recycled through a ViewHolder in the tag. The row whose athlete id
 * matches the one given to the constructor is given a dark grey background.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.strava.Models.Leaderboard;

import java.util.List;

public class arrayAdapterLeaderboard extends ArrayAdapter<Leaderboard.EntriesEntity> {
    int layoutResourceId;
    /**
     * The same list passed to the superclass. getView reads entries directly from this reference.
     */
    List<Leaderboard.EntriesEntity> data;
    int athlete_id;
    boolean kmUnits;

    public arrayAdapterLeaderboard(Context context, int layoutResourceId, List<Leaderboard.EntriesEntity> data, int athlete_id, boolean kmUnits) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.kmUnits = kmUnits;
        this.athlete_id = athlete_id;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.rank = (TextView)row.findViewById(R.id.textViewPos);
            holder.name = (TextView)row.findViewById(R.id.textViewName);
            holder.speed = (TextView)row.findViewById(R.id.textViewSpeed);
            holder.time = (TextView) row.findViewById(R.id.textViewTime);
            holder.background = (LinearLayout) row.findViewById(R.id.linearLayout);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        // Text fields are rewritten on every bind because the row may be a recycled view that
        // showed another entry.
        Leaderboard.EntriesEntity item = data.get(position);
        holder.rank.setText(item.getRank()+"");
        holder.name.setText(item.getAthlete_name());
        holder.time.setText(Conversions.SecondsInToTime(item.getElapsed_time()));
        // Speed is distance divided by moving time, not elapsed time. For example, 2000 over 400
        // gives 5, formatted with the kmUnits choice.
        holder.speed.setText(Conversions.MetersToSpeed(item.getDistance()/item.getMoving_time(), kmUnits, true));
        // The else branch resets the background, so a recycled highlighted row does not keep its
        // highlight for another athlete.
        if(item.getAthlete_id() == athlete_id){
            holder.background.setBackgroundColor(row.getContext().getResources().getColor(R.color.custom_theme_dark_grey));
        } else {
            holder.background.setBackgroundColor(Color.TRANSPARENT);
        }
        return row;
    }

    public static class ViewHolder
    {
        TextView rank;
        TextView name;
        TextView speed;
        TextView time;
        LinearLayout background;
    }

}
