/*
 * Loads the stored positions of one track and publishes them as MapLibre LatLng points through
 * LiveData. setRoute queries the track_history table only when the requested id differs from the
 * current one. The cursor's rows, minus pause and resume markers, are posted to the LiveData that
 * getLatLngs exposes.
 */
package com.altaza.ghostracer.shared.view_models;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.GetCursor;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;

import timber.log.Timber;

public class TrackViewModel extends AndroidViewModel {

    /**
     * Declared without a type argument, so observers get a raw List of MapLibre LatLng and must
     * cast it themselves.
     */
    private MutableLiveData mLatLngs = new MutableLiveData();
    /**
     * Starts at -100, so a first call of setRoute(-100) loads nothing, and repeating the current
     * id never re-queries.
     */
    private long id = -100;

    public TrackViewModel(Application application) {
        super(application);
    }

    public void setRoute(long trackId) {
        if (id != trackId) {
            id = trackId;
            getRoute();
        }
    }

    public LiveData getLatLngs() {
        return mLatLngs;
    }


    private void getRoute() {
        Timber.i("get route");
        SQLiteDatabase db = TrackingDatabaseHelper.getInstance(getApplication()).getReadableDatabase();
        String[] queries = new String[1];
        queries[0] = "SELECT latitude, longitude FROM track_history WHERE key = " + id;

        GetCursor getResults = new GetCursor(db) {

            @Override
            public void onPostExecute(Cursor cursor) {

                if (cursor != null) {
                    // A track with fewer than two rows posts nothing, leaving observers on their
                    // previous list; either way the cursor is closed below.
                    if (cursor.getCount() > 1) {
                        List<LatLng> latLngs = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            double lat = cursor.getDouble(0);
                            // 100 and 200 latitudes are marker rows, not real positions
                            if (lat != DB.Track.PAUSE_LATITUDE && lat != DB.Track.RESUME_LATITUDE) {
                                latLngs.add(new LatLng(cursor.getDouble(0), cursor.getDouble(1)));
                            }
                        }
                        mLatLngs.postValue(latLngs);
                    }
                    cursor.close();
                }
            }
        };
        getResults.execute(queries);
    }
}
