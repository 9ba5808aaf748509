/*
 * Map fragment that draws a finished run's recorded track as a green polyline and fits the camera
 * to it. Once the map is ready it applies the user's map type preference, adds an empty polyline,
 * and UpdateRoute reads the run's coordinates from track_history through a GetCursor task keyed by
 * the host FinishedMapActivity's id. Pause and resume marker rows are skipped, and the task's
 * result callback fills the polyline and animates the camera. mMap and route are set in onMapReady
 * before UpdateRoute runs, which that callback relies on.
 */
package com.altaza.ghostracer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.GetCursor;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class FinishedMapActivityFragment extends MapFragment {

    private static final String tag = "FinishedMapFrag";
    /**
     * Both fields are assigned in onMapReady and used by the cursor callback, which only starts
     * after them.
     */
    private GoogleMap mMap;
    private Polyline route;

    public FinishedMapActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
                // The preference is stored as a string and parsed; "1" is used when nothing is
                // set, and the int goes straight to setMapType.
                int mapType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_map_type", "1"));
                mMap.setMapType(mapType);
                // Width is 5 pixels and zIndex 2 draws the track above overlays with a lower
                // z-index.
                PolylineOptions track = new PolylineOptions().width(5).color(getResources().getColor(R.color.custom_theme_green)).zIndex(2);
                // Added empty so UpdateRoute only has to set its points.
                route = mMap.addPolyline(track);
                UpdateRoute();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


    private void UpdateRoute()
    {

        // Requires the host to be a FinishedMapActivity; its id selects which run's points are
        // read.
        long runId = ((FinishedMapActivity) getActivity()).id;
        SQLiteDatabase db = TrackingDatabaseHelper.getInstance(getActivity()).getReadableDatabase();

        // The whole query is passed as the single task argument, with the run id concatenated into
        // it.
        String[] values = new String[] {
                "SELECT latitude, longitude FROM track_history WHERE key = "+runId};

        new GetCursor(db)
        {
            @Override
            protected void onPostExecute(Cursor cursor)
            {
                if (cursor != null)
                {
                    // With fewer than two rows there is no line to draw, so the polyline is left
                    // as it was.
                    if (cursor.getCount() > 1)
                    {
                        List<LatLng> points = new ArrayList<>();
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        while(cursor.moveToNext())
                        {
                            // add if is not pause and does not have pause lat long (100 and 200)
                            double lat = cursor.getDouble(0);
                            // If every row is a marker the builder stays empty, which is why the
                            // camera step below checks the point count, since building bounds from
                            // no points throws.
                            if((lat != DB.Track.PAUSE_LATITUDE) && (lat != DB.Track.RESUME_LATITUDE)) {
                                LatLng point = new LatLng(cursor.getDouble(0), cursor.getDouble(1));
                                points.add(point);
                                builder.include(point);
                            }

                        }


                        route.setPoints(points);
                        route.setVisible(true);
                        if(points.size() > 0) {
                            // The query finishes asynchronously, so the fragment may have been
                            // detached by then, and the padding conversion needs the activity.
                            if (getActivity() != null) {
                                LatLngBounds bounds = builder.build();
                                // 8 dp of padding, converted to pixels, keeps the track off the
                                // map edges.
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) Conversions.convertDpToPixel(8, getActivity()));
                                mMap.animateCamera(cu);
                            }
                        }
                    }
                    // Closed whether or not the cursor had enough rows.
                    cursor.close();
                }
                else
                {
                    // A null cursor hides the route instead of drawing anything.
                    route.setVisible(false);
                }
            }}.execute(values);
    }
}
