/*
 * Fills list rows from a cursor of recorded activities, showing an activity icon, name, distance,
 * time, and buttons to open the activity on one of three sites or upload it. bindView reuses a
 * ViewHolder kept in the view's tag and reads the three site id columns. It shows a site button
 * only when that site's id is set, and hides the upload button once any site has the activity.
 * Each button's tag carries the id it reports, and its click listener passes a site code and that
 * id to the HistoryAdapterListener.
 */
package com.altaza.ghostracer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;

public class cursorAdapterHistory extends CursorAdapter {
    /**
     * Receives the site and upload taps; the click listeners set in bindView call it directly.
     */
    HistoryAdapterListener historyAdapterListner;

    /**
     * Chooses the units for the distance formatter.
     */
    private boolean kmUnits;


    public cursorAdapterHistory(Context context, HistoryAdapterListener historyAdapterListner, Cursor c, int flags, boolean kmUnits) {
        super(context, c, flags);
        this.kmUnits = kmUnits;
        this.historyAdapterListner = historyAdapterListner;
    }

    static public class ViewHolder {
        ImageView activityIcon;
        TextView name;
        TextView distance;
        TextView time;
        ImageButton stravaOpen;
        ImageButton runkeeperOpen;
        ImageButton smashrunOpen;
        ImageButton upload;
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_row_history, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The view lookups happen only on the first bind of a view; recycled views reuse the
        // holder from their tag.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.activityIcon = (ImageView) view.findViewById(R.id.activityIcon);
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.distance = (TextView) view.findViewById(R.id.distance);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.stravaOpen = (ImageButton) view.findViewById(R.id.openStrava);
            viewHolder.runkeeperOpen = (ImageButton) view.findViewById(R.id.openRunkeeper);
            viewHolder.smashrunOpen = (ImageButton) view.findViewById(R.id.openSmashRun);
            viewHolder.upload = (ImageButton) view.findViewById(R.id.upload);

            view.setTag(viewHolder);
        }

        // Extract properties from cursor
        int activity = cursor.getInt(cursor.getColumnIndex("activity"));
        // Any activity value other than Constants.RUNNING shows the rider icon.
        if (activity == Constants.RUNNING) {
            viewHolder.activityIcon.setImageResource(R.drawable.ic_ghost_runner);
        } else {
            viewHolder.activityIcon.setImageResource(R.drawable.ic_ghost_rider);
        }

        String name = cursor.getString(cursor.getColumnIndex("name"));
        viewHolder.name.setText(name);

        // Distance is read as a whole number here and widened when passed to MetersToDistance.
        long distance = cursor.getLong(cursor.getColumnIndex("distance"));
        viewHolder.distance.setText(Conversions.MetersToDistance(distance, kmUnits, true));

        int time = cursor.getInt(cursor.getColumnIndex("time"));
        viewHolder.time.setText(Conversions.SecondsInToTime(time));

        long strava = cursor.getLong(cursor.getColumnIndex("strava"));
        long runkeeper = cursor.getLong(cursor.getColumnIndex("runkeeper"));
        long smashrun = cursor.getLong(cursor.getColumnIndex("smashrun"));

        // The strava column counts as set at 0 or more, while the other two need a value above 0;
        // e.g. strava -1, runkeeper 0 and smashrun 0 show the upload button, and strava 0 alone
        // hides it.
        if (strava > -1 || runkeeper > 0 || smashrun > 0) {
            viewHolder.upload.setVisibility(View.GONE);
        } else {
            viewHolder.upload.setVisibility(View.VISIBLE);

            // The row id from column 0 goes into the upload tag only when the button is shown.
            long id = cursor.getLong(0);
            viewHolder.upload.setTag((Long) id);
        }

        // The tag set here is what the click listener below reads as the id to report.
        if (strava > -1)  {
            viewHolder.stravaOpen.setVisibility(View.VISIBLE);

            viewHolder.stravaOpen.setTag((Long) strava);
        } else {
            viewHolder.stravaOpen.setVisibility(View.GONE);
        }

        if (runkeeper > 0)  {
            viewHolder.runkeeperOpen.setVisibility(View.VISIBLE);

            // This button's tag is always 1, so its tap reports id 1 with site code 2.
            viewHolder.runkeeperOpen.setTag((Long) (long) 1);
        } else {
            viewHolder.runkeeperOpen.setVisibility(View.GONE);
        }

        if (smashrun > 0)  {
            viewHolder.smashrunOpen.setVisibility(View.VISIBLE);

            viewHolder.smashrunOpen.setTag((Long) smashrun);
        } else {
            viewHolder.smashrunOpen.setVisibility(View.GONE);
        }

        // Listeners are set again on each bind and read the tag at click time, so they report the
        // values of the row currently shown. An id must be above 0 to reach the listener, so a
        // strava id of 0 shows the button but a tap does nothing.
        viewHolder.stravaOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = (long) v.getTag();
                if (id > 0) {
                    // Site code 0 is sent for this button, 1 for smashrunOpen and 2 for
                    // runkeeperOpen.
                    historyAdapterListner.onSiteClicked(0, id);
                }
            }
        });

        viewHolder.runkeeperOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = (long) v.getTag();

                if (id > 0) {
                    historyAdapterListner.onSiteClicked(2, id);
                }
            }
        });

        viewHolder.smashrunOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = (long) v.getTag();
                if (id > 0) {
                    historyAdapterListner.onSiteClicked(1, id);
                }
            }
        });

        viewHolder.upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = (long) v.getTag();
                if (id > 0) {
                    // The upload tap passes the row id taken from column 0.
                    historyAdapterListner.onUploadClicked(id);
                }
            }
        });

    }

    /**
     * Implemented by the host to act on the taps; site is 0, 1 or 2 as chosen by the click
     * listeners in bindView.
     */
    public interface HistoryAdapterListener {
        void onSiteClicked(int site, long id);
        void onUploadClicked(long id);
    }
}
