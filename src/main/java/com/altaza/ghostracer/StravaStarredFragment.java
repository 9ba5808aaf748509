/*
 * Fetches the athlete's starred segments once, in onCreate, with the bearer token kept in
 * AddGhostActivity.token, turns each into a SearchSegment held in ITEMS and shows ITEMS through an
 * ArrayAdapter. The adapter is set on the list only when the request ends, with success or
 * failure, so the list fragment's loading indicator stays up until then.
 */
package com.altaza.ghostracer;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.altaza.ghostracer.strava.APIStrava;
import com.altaza.ghostracer.strava.Models.StarredSegment;
import com.altaza.ghostracer.strava.SearchSegment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Lists the athlete's starred Strava segments. Picking one opens the athlete's efforts on it,
 * within the ghost limit.
 */
public class StravaStarredFragment extends ListFragment {

    /**
     * Backs the adapter, so indexes in the list match indexes here.
     */
    private final List<SearchSegment> ITEMS = new ArrayList<>();
    private ArrayAdapter<SearchSegment> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, ITEMS);
        populateList();
    }

    private void populateList() {
        APIStrava.getClient().getStarredSegements("1", "100", "Bearer " + AddGhostActivity.token).enqueue(new Callback<List<StarredSegment>>() {
            @Override
            public void onResponse(Call<List<StarredSegment>> call, Response<List<StarredSegment>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    for (StarredSegment starred : response.body()) {
                        // Distance and the climb are cut to whole meters by truncation: a high of
                        // 152.7 and a low of 100.2 give a climb of 52.
                        ITEMS.add(new SearchSegment(starred.getId(), starred.getName(), (int) starred.getDistance(),
                                (int) (starred.getElevation_high() - starred.getElevation_low()), starred.getClimb_category(), (float) starred.getAverage_grade()));
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // Reached also for an unsuccessful response, so the list then shows empty rather
                // than loading.
                setListAdapter(mAdapter);
            }

            @Override
            public void onFailure(Call<List<StarredSegment>> call, Throwable t) {
                Timber.d(t);
                setListAdapter(mAdapter);
            }
        });
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        if (!((AddGhostActivity) requireActivity()).ableToAddGhost()) {
            requireActivity().onBackPressed();
            return;
        }
        // position is an index into ITEMS, since the adapter shows ITEMS in order.
        CreateGhostStravaEffortActivity.Start(requireActivity(), ITEMS.get(position));
    }
}
