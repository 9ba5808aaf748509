/*
 * Lists the segments from one activity's segment efforts. newInstance stores the activity id under
 * "num", and onCreate reads it, resets the static ITEMS, and requests that activity's segments.
 * Each effort's nested "segment" object becomes a SearchSegment, kept only when both elevation
 * values are present. Tapping a row passes the segment to CreateGhostStravaEffortActivity.Start if
 * the host allows adding a ghost; otherwise it goes back.
 */
package com.altaza.ghostracer;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.altaza.ghostracer.strava.APIStrava;
import com.altaza.ghostracer.strava.SearchSegment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class FromActivitySegmentsFragment extends ListFragment {

	public static final String ACTIVITY_ID = "activity_id";
	private long activityID;
	
	private ArrayAdapter mAdapter;
	
	public static List<SearchSegment> ITEMS = new ArrayList<SearchSegment>();
	
	public static FromActivitySegmentsFragment newInstance(long Id) {
		FromActivitySegmentsFragment f = new FromActivitySegmentsFragment();
	    // Supply the activity id as an argument.
	    Bundle args = new Bundle();
	    args.putLong("num", Id);
	    f.setArguments(args);
	    return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is used when the fragment has no arguments.
        activityID = 1;
        if(getArguments() != null) activityID = getArguments().getLong("num");
        ITEMS = new ArrayList<SearchSegment>();
        
        // simple_list_item_1 shows each SearchSegment's toString() in text1.
        mAdapter = new ArrayAdapter<SearchSegment>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, ITEMS);
        
        populateList();
      
    }
	
    private void populateList() {
    	// The activity id is sent as a string, with the static AddGhostActivity.token as a bearer
    	// token.
    	Call<JsonElement> call = APIStrava.getClient().getActivitySegments("" + activityID, "Bearer " + AddGhostActivity.token);
    	call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
            	response.code();
            	if(response.isSuccessful()) {

		            JsonObject elements = response.body().getAsJsonObject();
		            JsonArray segmentEfforts = elements.get("segment_efforts").getAsJsonArray();
		            for (int i = 0; i < segmentEfforts.size(); i++)
		            {
		            	SearchSegment segment = new SearchSegment();
						
		              JsonObject segmentEntry = segmentEfforts.get(i).getAsJsonObject();
		              // Only the nested "segment" object is read; the effort's own fields are not
		              // used.
		              segmentEntry = segmentEntry.get("segment").getAsJsonObject();
		              segment.id = segmentEntry.get("id").getAsInt();
						// start_latlng is a two-element array read as latitude at index 0 and
						// longitude at index 1.
						segment.start = new LatLng(segmentEntry.get("start_latlng").getAsJsonArray().get(0).getAsDouble(),
								segmentEntry.get("start_latlng").getAsJsonArray().get(1).getAsDouble());
							
							segment.name = segmentEntry.get("name").getAsString();
							segment.distance = segmentEntry.get("distance").getAsInt();

							// Segments missing either elevation are left out entirely. Elevation
							// is their difference, truncated; for example, 120.5 minus 80.2 gives
							// 40.
							if(!segmentEntry.get("elevation_high").isJsonNull() && !segmentEntry.get("elevation_low").isJsonNull()) {

								segment.elevation = (int) (segmentEntry.get("elevation_high").getAsDouble() - segmentEntry.get("elevation_low").getAsDouble());
							// Category and grade are read only for segments that passed the
							// elevation check.
							segment.cat = segmentEntry.get("climb_category").getAsInt();
							segment.avgGrade = (float) segmentEntry.get("average_grade").getAsDouble();		            

							ITEMS.add(segment);
		            // Once the view exists, the list is shown again after each added segment.
		            if (getView() != null) setListShown(true);
		            }
		            }
		          }
		            // The adapter is set even when no segment passed the elevation check, and on
		            // a failed request, so the list stops loading.
		            setListAdapter(mAdapter);
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
            	Timber.d("populate failure");
            	setListAdapter(mAdapter);
            }
          });
      }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	if(((AddGhostActivity) getActivity()).ableToAddGhost()) {
    		// An ArrayAdapter's row id equals its position, so the id indexes ITEMS.
    		SearchSegment segment = ITEMS.get((int) id);
    		
    		long itemId = segment.id;
		
    		CreateGhostStravaEffortActivity.Start(getActivity(), segment);
    	} else {
    		getActivity().onBackPressed();
    	}
	}
}
