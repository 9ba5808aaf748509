/*
 * A BaseAdapter that lists ghosts held in a SparseArray. Each row shows name, distance, time,
 * average speed, a category icon and a split against the ghost. The split is green when negative
 * (ahead) and red otherwise. Distance and speed text come from Conversions using the kmUnits flag.
 * update replaces the array and redraws the list, and a null array yields an empty list.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.ghost.Ghost;

public class arrayAdapterGhosts extends BaseAdapter {
    /**
     * Starts empty, so counts and lookups have an array to use when the constructor receives null.
     */
    private SparseArray<Ghost> mGhosts = new SparseArray<>();
    private LayoutInflater mInflater;
    private int mLayoutResourceId;
    private boolean kmUnits = true;
    private boolean metersUnits = true;
    /**
     * Theme colours are resolved once in the constructor instead of on each row bind.
     */
    private final int colourRed;
    private final int colourGreen;

    public arrayAdapterGhosts(Context context, SparseArray<Ghost> ghosts, int layoutResourceId,
                              boolean kmUnits, boolean metersUnits) {
        super();
        if (ghosts != null)
            this.mGhosts = ghosts;
        this.kmUnits = kmUnits;
        this.metersUnits = metersUnits;
        mInflater = LayoutInflater.from(context);
        mLayoutResourceId = layoutResourceId;

        Resources resources = context.getResources();
        colourRed = resources.getColor(R.color.custom_theme_red);
        colourGreen = resources.getColor(R.color.custom_theme_green);
    }

    public int getCount() {
        // mGhosts becomes null only through update(null).
        if (mGhosts == null) {
            return 0;
        } else {
            return mGhosts.size();
        }
    }

    public Object getItem(int position) {
        // Position is an index into the sorted keys, not a key. The lowest key is row 0.
        return mGhosts.get(mGhosts.keyAt(position));
    }

    public long getItemId(int position) {
        // Reports the ghost's own id field, which need not match its SparseArray key.
        return mGhosts.get(mGhosts.keyAt(position)).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutResourceId, null);

            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.ghostName);
            holder.distance = convertView.findViewById(R.id.ghostDistance);
            holder.time = convertView.findViewById(R.id.ghostTime);
            holder.avgSpeed = convertView.findViewById(R.id.ghostAvg);
            holder.finished = convertView.findViewById(R.id.ghostFinished);
            holder.cat = convertView.findViewById(R.id.ghostCat);
            holder.split = convertView.findViewById(R.id.splitTime);
            // This list always shows the split text and hides the enabled toggle from the shared
            // row layout.
            holder.split.setVisibility(View.VISIBLE);
            View enabled = convertView.findViewById(R.id.ghostEnabled);
            enabled.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Ghost ghost = mGhosts.get(mGhosts.keyAt(position));

        if (ghost != null) {
            holder.name.setText(ghost.name);
            holder.distance.setText(Conversions.MetersToDistance(ghost.distance, kmUnits, true));
            holder.time.setText(Conversions.SecondsInToTime(ghost.time));
            double speed = 0.0;
            // Guards against division by zero. For example, a distance of 1000 over a time of 200
            // gives 5.0.
            if (ghost.distance != 0 && ghost.time != 0) {
                speed = (double) ghost.distance / (double) ghost.time;
            }
            holder.avgSpeed.setText(Conversions.MetersToSpeed(speed, kmUnits, true));
            // Categories 0 and 5 use the drawable with the same number, while 1 to 4 map in
            // reverse, so 4 uses ic_cat_1 and 1 uses ic_cat_4.
            switch (ghost.cat) {
                case 0:
                    holder.cat.setImageResource(R.drawable.ic_cat_0);
                    break;
                case 5:
                    holder.cat.setImageResource(R.drawable.ic_cat_5);
                    break;
                case 4:
                    holder.cat.setImageResource(R.drawable.ic_cat_1);
                    break;
                case 3:
                    holder.cat.setImageResource(R.drawable.ic_cat_2);
                    break;
                case 2:
                    holder.cat.setImageResource(R.drawable.ic_cat_3);
                    break;
                case 1:
                    holder.cat.setImageResource(R.drawable.ic_cat_4);
            }
            // ghosts of type 2 get no live split
            if (ghost.started && !ghost.finished && ghost.type != Ghost.INTERVAL) {
                holder.finished.setVisibility(View.GONE);
                // Seconds since the start minus the ghost's recorded time at the nearest point.
                // For example, 100 s elapsed against a ghost time of 110 gives -10, shown in green
                // as ahead.
                int split = (int) Math.round((double) (System.currentTimeMillis() / 1000 - ghost.timeStart) - ghost.ghostTimes[ghost.nearestPoint]);
                if (split < 0) {
                    holder.split.setTextColor(colourGreen);
                } else {
                    holder.split.setTextColor(colourRed);
                }
                holder.split.setText(Conversions.SecondsInToTime(split));
            } else if (ghost.finished) {
                holder.finished.setVisibility(View.VISIBLE);
                // Actual duration minus the ghost's total time. For example, finishing in 590 s
                // against 600 gives -10, shown in green.
                int split = (int) (ghost.timeFinished - ghost.timeStart) - ghost.time;
                if (split < 0) {
                    holder.split.setTextColor(colourGreen);
                } else {
                    holder.split.setTextColor(colourRed);
                }
                holder.split.setText(Conversions.SecondsInToTime(split));
            } else {
                // The split is cleared so a recycled row does not keep text from another ghost.
                holder.finished.setVisibility(View.GONE);
                holder.split.setText("");
            }
        }
        return convertView;
    }

    public void update(SparseArray<Ghost> ghosts) {
        if (ghosts != null) {
            this.mGhosts = ghosts;
        } else {
            this.mGhosts = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Reports unstable ids, so the list does not rely on getItemId to keep rows matched across
     * updates.
     */
    public boolean hasStableIds() {
        return false;
    }

    public static class ViewHolder {
        TextView name;
        TextView distance;
        TextView time;
        TextView avgSpeed;
        TextView split;
        ImageView finished;
        ImageView cat;
    }

}
