/*
 * Binds each cursor row of ghost records into a list row showing name, distance, category icon,
 * time, average speed, an enabled switch and a download indicator. newView only inflates the row
 * layout, and bindView fills it. On the first bind of a view, bindView builds a ViewHolder and
 * keeps it in the view's tag, so later binds of a recycled view skip the lookups. The unit flags
 * are fixed at construction and passed to the shared Conversions formatters. Taps on the switch go
 * to the GhostAdapterListener with the row id stored in the switch's tag.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Conversions;

public class cursorAdapterGhosts extends CursorAdapter{
    /**
     * Passed to both the distance and the speed formatter as their unit choice.
     */
    private boolean kmUnits;
    private boolean metersUnits;

    /**
     * May be null, in which case switch taps are dropped by the click listener.
     */
    private GhostAdapterListener ghostAdapterListener;

    public cursorAdapterGhosts(Context context, Cursor c, GhostAdapterListener ghostAdapterListener, int flags, boolean kmUnits, boolean metersUnits) {
        super(context, c, flags);
        this.kmUnits = kmUnits;
        this.metersUnits = metersUnits;
        this.ghostAdapterListener = ghostAdapterListener;

    }

    public static class ViewHolder {
        TextView name;
        TextView distance;
        ImageView cat;
        TextView time;
        TextView avgSpeed;
        SwitchCompat enabled;
        ProgressBar downloaded;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.ghostName);
            viewHolder.distance = (TextView) view.findViewById(R.id.ghostDistance);
            viewHolder.cat = (ImageView) view.findViewById(R.id.ghostCat);
            viewHolder.time = (TextView) view.findViewById(R.id.ghostTime);
            viewHolder.downloaded = (ProgressBar) view.findViewById(R.id.ghostDownloaded);
            viewHolder.enabled = (SwitchCompat) view.findViewById(R.id.ghostEnabled);
            viewHolder.avgSpeed = (TextView) view.findViewById(R.id.ghostAvg);

            // The listener is attached once per view, not on each bind, and reads the id from the
            // switch tag at click time, so a recycled row reports the ghost it currently shows.
            viewHolder.enabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof CompoundButton) {
                        if (v.getTag() != null) {
                            if (ghostAdapterListener != null) {
                                if (v.getTag() != null) {
                                    // The tag holds the Long taken from column 0 in bindView, and
                                    // isChecked already reflects the state after the tap toggled
                                    // the switch.
                                    ghostAdapterListener.onEnabledClicked((long) v.getTag(), ((CompoundButton) v).isChecked());
                                }
                            }
                        }
                    }
                }
            });

            view.setTag(viewHolder);
        }

        String name = cursor.getString(cursor.getColumnIndex("name"));
        viewHolder.name.setText(name);

        double distance = cursor.getDouble(cursor.getColumnIndex("distance"));
        viewHolder.distance.setText(Conversions.MetersToDistance(distance, kmUnits, true));

        int cat = cursor.getInt(cursor.getColumnIndex("cat"));
        // Categories 5 and 0 map to their matching icons, while 4 down to 1 map in reverse, e.g. 4
        // shows ic_cat_1 and 1 shows ic_cat_4; any other value leaves the image unchanged.
        switch (cat) {
            case 5:
                viewHolder.cat.setImageResource(R.drawable.ic_cat_5);
                break;
            case 4:
                viewHolder.cat.setImageResource(R.drawable.ic_cat_1);
                break;
            case 3:
                viewHolder.cat.setImageResource(R.drawable.ic_cat_2);
                break;
            case 2:
                viewHolder.cat.setImageResource(R.drawable.ic_cat_3);
                break;
            case 1:
                viewHolder.cat.setImageResource(R.drawable.ic_cat_4);
                break;
            case 0:
                viewHolder.cat.setImageResource(R.drawable.ic_cat_0);
                break;
        }


        int time = cursor.getInt(cursor.getColumnIndex("time"));
        viewHolder.time.setText(Conversions.SecondsInToTime(time));

        double avgSpeed = 0;
        // Both values must be non-zero or the speed stays 0, which keeps a zero time from dividing
        // to infinity; e.g. 5000 over 1500 gives about 3.33, which MetersToSpeed then formats.
        if (!(time == 0) && !(distance == 0)) {
            avgSpeed = distance / time;
        }

        viewHolder.avgSpeed.setText(Conversions.MetersToSpeed(avgSpeed, kmUnits, true));

        int downloaded = cursor.getInt(cursor.getColumnIndex("downloaded"));

        // When the query has no enabled column, getColumnIndex returns -1 and the switch is shown
        // as on.
        int column = cursor.getColumnIndex("enabled");
        if (column >= 0) {
            int enabled = cursor.getInt(column);
            viewHolder.enabled.setChecked(enabled != 0);
        }
        else {
            viewHolder.enabled.setChecked(true);
        }
        // Column 0 is read as the ghost id and set as the switch's tag so the click listener can
        // report it.
        long ghostID = cursor.getLong(0);
        viewHolder.enabled.setTag(ghostID);

        // Only a value of exactly 1 counts as downloaded; any other value dims the row to half
        // opacity and shows the progress bar.
        if (downloaded == 1) {
            viewHolder.downloaded.setVisibility(View.GONE);
            viewHolder.name.setAlpha(1.0f);
            viewHolder.distance.setAlpha(1.0f);
            viewHolder.cat.setAlpha(1.0f);
            viewHolder.time.setAlpha(1.0f);
            viewHolder.enabled.setAlpha(1.0f);
        }
        else {
            viewHolder.downloaded.setVisibility(View.VISIBLE);
            viewHolder.name.setAlpha(0.5f);
            viewHolder.distance.setAlpha(0.5f);
            viewHolder.cat.setAlpha(0.5f);
            viewHolder.time.setAlpha(0.5f);
            viewHolder.enabled.setAlpha(0.5f);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false keeps the row from being attached to the parent here; the list attaches it
        // itself.
        return LayoutInflater.from(context).inflate(R.layout.list_row_ghosts, parent, false);
    }

    public interface GhostAdapterListener {
        void onEnabledClicked(long id, boolean enabled);
    }

}
