/*
 * Lists the athlete's Strava routes and opens a tapped route as a ghost source. onCreate builds an
 * adapter over an empty list and starts an asynchronous Retrofit request, and its callbacks attach
 * the adapter. A tap turns the route at that position into a SearchSegment and passes it to
 * GhostHistoryActivity. The athlete id and token come from static fields on AddGhostActivity,
 * which must be set before this fragment is created.
 */
package com.altaza.ghostracer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.altaza.ghostracer.AddGhostActivity;
import com.altaza.ghostracer.GhostHistoryActivity;
import com.altaza.ghostracer.strava.APIStrava;
import com.altaza.ghostracer.strava.Models.Routes;
import com.altaza.ghostracer.strava.SearchSegment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class StravaRoutesFragment extends ListFragment {

    public  List<Routes> ITEMS = new ArrayList<>();

    private ArrayAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("routesFragment on create");

        ITEMS = new ArrayList<>();

        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, ITEMS);

        populateList();
    }

    private void populateList() {
        // The athlete id becomes a string through concatenation, and the token is sent as a Bearer
        // authorization value.
        APIStrava.getClient().getRoutes("" + AddGhostActivity.athlete, "Bearer " + AddGhostActivity.token).enqueue(new Callback<List<Routes>>() {
            @Override
            public void onResponse(Call<List<Routes>> call, Response<List<Routes>> response) {
                Timber.d(response.message());
                if (response.isSuccessful()) {
                    // ITEMS now refers to the response list, while the adapter's own list receives
                    // the same elements in the same order, so a clicked position indexes both
                    // alike.
                    ITEMS = response.body();
                    mAdapter.addAll(ITEMS);
                }
                // The adapter is attached once the request completes, so the list stops
                // loading on failure as well.
                setListAdapter(mAdapter);
            }

            @Override
            public void onFailure(Call<List<Routes>> call, Throwable t) {
                Timber.d(t);
                setListAdapter(mAdapter);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Check if user can add a new ghost
        if (!((AddGhostActivity)getActivity()).ableToAddGhost())
        {
            // Leaves the screen instead of opening the route when the host refuses another ghost.
            getActivity().onBackPressed();
            return;
        }

        // The int casts truncate distance and elevation gain, so for example 1234.9 becomes 1234.
        SearchSegment searchSegment = new SearchSegment(ITEMS.get(position).getId(), ITEMS.get(position).getName(), (int) ITEMS.get(position).getDistance(), (int) ITEMS.get(position).getElevation_gain(), ITEMS.get(position).getMap().getSummary_polyline());

        Intent i = new Intent(getActivity(), GhostHistoryActivity.class);
        i.setAction("StravaRoute");
        i.putExtra("searchSegment", searchSegment);
        i.putExtra("bearer", AddGhostActivity.token);

        startActivity(i);
    }
}
