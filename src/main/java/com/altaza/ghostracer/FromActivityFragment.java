/*
 * Lists activities fetched through APIStrava, ten per page. onCreate sets page 1, creates the
 * static ITEMS list and its adapter, and starts the first request. Each response appends to ITEMS
 * and attaches the adapter. The footer button moves to the next page and shows only that page.
 * Tapping a row opens FromActivitySegmentsFragment for that activity if the host AddGhostActivity
 * allows adding a ghost; otherwise it goes back.
 */
package com.altaza.ghostracer;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.altaza.ghostracer.adapters.arrayAdapterSearch;
import com.altaza.ghostracer.strava.APIStrava;
import com.altaza.ghostracer.strava.Models.Activities;
import com.altaza.ghostracer.strava.SearchSegment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class FromActivityFragment extends ListFragment {

	/**
	 * The 1-based page to request. A failed request steps it back, so the next Load More asks for
	 * the same page again.
	 */
	private int page;
	private ArrayAdapter mAdapter;
	
	/**
	 * The static list is replaced on each onCreate, and the adapter created right after it holds
	 * that new list.
	 */
	public static List<SearchSegment> ITEMS;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = 1;
        ITEMS = new ArrayList<SearchSegment>();
        
        mAdapter = new arrayAdapterSearch(getActivity(),R.layout.list_row_image_text, ITEMS);
        
        // The request starts before the view exists. The callback attaches the adapter when it
        // answers.
        populateList();
      
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button button = new Button(getActivity());
        button.setText("Load More");

    	// The footer is added to the list view each time the fragment's activity is created.
    	getListView().addFooterView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load More replaces the list rather than extending it. For example, page 2
                // becomes 3; if that fails, page returns to 2 and the list is left empty.
                page = page + 1;
                setListShown(false);
                setListAdapter(null);
                ITEMS.clear();
                populateList();
              }
          });

        // This covers a response that arrived before the view existed; otherwise the callback
        // attaches the adapter.
        if(!ITEMS.isEmpty()) {
            setListAdapter(mAdapter);
        }

    }
  
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	if(((AddGhostActivity) getActivity()).ableToAddGhost()) {
    		// An ArrayAdapter reports each row's position as its id, so this indexes ITEMS
    		// directly.
    		long itemId = ITEMS.get((int) id).id;
    		
	        FragmentManager fm = getFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        Fragment newFragment = FromActivitySegmentsFragment.newInstance(itemId);
	        ft.replace(android.R.id.content, newFragment);
	        ft.addToBackStack(null);
	        ft.commit();
    	} else {
    		getActivity().onBackPressed();
    	}
	}
    
    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    	setListAdapter(null);
	}
    
    private void populateList() {
    	
        Timber.d("populate list");
    	
    	// Sends the page and a page size of "10" as strings, with the static
    	// AddGhostActivity.token as a bearer token.
    	Call<List<Activities>> call = APIStrava.getClient().getActivities(this.page + "","10","Bearer " + AddGhostActivity.token);
		call.enqueue(new Callback<List<Activities>>() {
            @Override
            public void onResponse(Call<List<Activities>> call, Response<List<Activities>> response) {

                Timber.d("populate list");
                if(response.isSuccessful()) {
                List<Activities> activities = response.body();
                    for(int i = 0 ; i < activities.size() ; i++) {
                    	Activities activity = activities.get(i);
                    	SearchSegment segment = new SearchSegment();
                    	segment.id = activity.getId();
                    	segment.name = activity.getName();
                    	// The distance is truncated to whole units; for example, 5012.7 becomes
                    	// 5012.
                    	segment.distance = (int) activity.getDistance();
                    	segment.activityType = activity.getType();
                    	ITEMS.add(segment);
                    }
                // Attaching the adapter also shows the list again after Load More hid it.
                setListAdapter(mAdapter);
              } else {
                // A non-success response rolls the page back and still attaches the adapter, so
                // the loading state ends.
                page = page - 1;
                setListAdapter(mAdapter);
              }
            }

            @Override
            public void onFailure(Call<List<Activities>> call, Throwable t) {

                Timber.d("populate failed");
                page = page - 1;
                setListAdapter(mAdapter);
            }
          });
      }
}
