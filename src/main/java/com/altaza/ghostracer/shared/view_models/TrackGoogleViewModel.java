/*
 * Loads the stored positions of one track and publishes them as Google Maps LatLng points through
 * LiveData. A caller picks the track with setRoute, which queries the track_history table only
 * when the id differs from the current one. Observers of getLatLngs receive the list once the
 * query's cursor reaches onPostExecute, with pause and resume marker rows already dropped.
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
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TrackGoogleViewModel extends AndroidViewModel {

    private MutableLiveData<List<LatLng>> mLatLngs = new MutableLiveData<>();
    /**
     * Starts at -1, so a first call of setRoute(-1) loads nothing, and asking again for the
     * current track never re-queries.
     */
    private long id = -1;

    public TrackGoogleViewModel(Application application) {
        super(application);
    }

    public void setRoute(long trackId) {
        Timber.i("set route %d %d", id, trackId);
        if (id != trackId) {
            id = trackId;
            getRoute();
        }
    }

    public LiveData<List<LatLng>> getLatLngs() {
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

                if(cursor!=null) {
                    // With zero or one row nothing is posted, so observers keep whatever list they
                    // last received; the cursor is still closed below.
                    if (cursor.getCount() > 1) {
                        List<LatLng> latLngs = new ArrayList<LatLng>();
                            while (cursor.moveToNext()) {
                                double lat = cursor.getDouble(0);
                                // 100 and 200 latitudes are marker rows, not real positions
                                if (lat != DB.Track.PAUSE_LATITUDE && lat != DB.Track.RESUME_LATITUDE) {
                                    latLngs.add(new LatLng(cursor.getDouble(0), cursor.getDouble(1)));
                                }
                            }
                        // postValue rather than setValue lets this run off the main thread;
                        // LiveData hands the list to observers on the main thread.
                        mLatLngs.postValue(latLngs);
                    }
                    cursor.close();
                }
            }
        };
        getResults.execute(queries);
    }
}
