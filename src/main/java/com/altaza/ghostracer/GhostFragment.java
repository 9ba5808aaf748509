/*
 * Lists ghosts in one of two modes, chosen by whether MainActivity reports its service as bound.
 * When bound, an array adapter is filled from the service's ghost manager and refreshed on new
 * locations, on gaining visibility and on new ghosts. When not bound, a cursor adapter is fed by
 * loader 0, whose query goes through GhostsDatabaseHelper, and rows can be multi-selected for
 * deletion. updateList is the single switch point: it installs the right adapter, sets the choice
 * mode and either pushes service data or restarts the loader. Unit preference changes rebuild both
 * adapters, and database writes are announced with a local "newGhost" broadcast.
 */
package com.altaza.ghostracer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.adapters.arrayAdapterGhosts;
import com.altaza.ghostracer.adapters.cursorAdapterGhosts;
import com.altaza.ghostracer.fragments.RecordingFragment;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.database.SQLiteCursorLoader;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.util.SettingsUtil;

import timber.log.Timber;

public class GhostFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener, RecordingFragment, cursorAdapterGhosts.GhostAdapterListener {

    private String[] mFromColumns;
    private cursorAdapterGhosts mCursorAdapter;
    private arrayAdapterGhosts mArrayAdapter;
    /**
     * Display units handed to both adapters at construction; the true defaults hold only until
     * onCreate reads the preferences.
     */
    private boolean kmUnits = true;
    private boolean metersUnits = true;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        metersUnits = SettingsUtil.isMetersUnits(sharedPrefs);
        kmUnits = SettingsUtil.isKmUnits(sharedPrefs);

        // Both adapters start empty. The cursor adapter gets its cursor later from onLoadFinished,
        // and the array adapter gets data only from updateList in bound mode. They must exist
        // before initLoader below, since a finished load swaps into mCursorAdapter.
        mCursorAdapter = new cursorAdapterGhosts(getActivity(), null, this, 0, kmUnits, metersUnits);
        mArrayAdapter = new arrayAdapterGhosts(getActivity(), null, R.layout.list_row_ghosts, kmUnits, metersUnits);

        // Registered here and removed in onDestroy, so unit changes reach this fragment for its
        // whole lifetime.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout RL = (RelativeLayout) inflater.inflate(R.layout.fragment_list, container, false);

        return RL;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host activity is MainActivity; the bound flag read here decides which
        // adapter updateList installs.
        mBound = ((MainActivity) getActivity()).getBound();
        updateList();

        final ListView lv = getListView();

        // Repeats the mode updateList already chose: no selection while bound, when rows come from
        // the service, and a contextual action bar for selection otherwise.
        lv.setChoiceMode( mBound ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE_MODAL );
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Returning true marks the long press as handled, so it goes no further than this
                // listener.
                return true;
            }
        });

        lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {


            // Builds the contextual bar from ghost_menu when modal selection starts; returning
            // true lets the mode start.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.ghost_menu, menu);

                return true;
            }

			/*  If the menu includes items that need to be updated dynamically as items are selected or deselected, or items that are only applicable if a specific number of items are selected, use a MultiChoiceModeListener to handle callback events. Implement onCreateActionMode(ActionMode, Menu) to instantiate the contextual action bar with the appropriate menu.
	    	    Implement onPrepareActionMode(ActionMode, Menu) to revise items on menu. This method is called when items are selected or deselected.
	    	    Implement onActionItemClicked(ActionMode, MenuItem) to perform an action in response to the user selecting a menu item, which is passed as the MenuItem parameter.
	    	    Implement onDestroyActionMode(ActionMode) to handle the event when an action mode is dismissed.
			 */

            public void onDestroyActionMode(ActionMode mode) {

            }

            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // this gets called before the action mode is shown. Remember to check the status of menu items if you store state
                return false;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                // The checked ids are the cursor rows' _id values, which is what deleteGhosts
                // receives.
                long [] id = getListView().getCheckedItemIds();
                switch (item.getItemId()) {
                    case R.id.ghost_remove:
                        Timber.i("ghost remove " + id[0]);
                        DeleteSelected(id);// on click action
                        // Finishing the mode closes the contextual bar and ends the selection.
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    default:
                        return false;
                }

            }
        });

    }


    /**
     * The id and args are ignored, so every restart builds the same query; restarting loader 0 is
     * how the list is re-read.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new GhostListCursorLoader(getActivity());


    }

    /**
     * Loader whose background work is the single call in loadCursor; being static, it holds no
     * reference to the fragment.
     */
    public static class GhostListCursorLoader extends SQLiteCursorLoader {

        public GhostListCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadCursor() {
            // Query the database

            return GhostsDatabaseHelper.getInstance(getContext()).getGhosts();

        }
    }


    /**
     * Delivers each fresh query result to whichever cursor adapter is current, including one
     * rebuilt by ChangeAdaptersUnits.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        cursor.getCount();
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        mCursorAdapter.swapCursor(cursor);
    }


    public void onLoaderReset(Loader<Cursor> loader) {

        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mCursorAdapter.swapCursor(null);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Re-reads on each start so the list reflects changes made while the fragment was stopped,
        // such as ghosts saved from the interval editor.
        updateList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so the preference store stops calling back into
        // a destroyed fragment.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);


    }

    /**
     * restartLoader drops any running load and queries again; the result arrives asynchronously in
     * onLoadFinished.
     */
    public void UpDateTable() {
        getLoaderManager().restartLoader(0, null, this);

    }

    /**
     * True while the service is bound. It is set in onActivityCreated and updateBounds, and read
     * by updateList, the click handler and the refresh callbacks.
     */
    boolean mBound = false;
    
    public void updateBounds(boolean bound) {
    	mBound = bound;
    	
        updateList();	
    }

    /**
     * In bound mode the adapter swap and cursor release happen only on the change into that mode,
     * but the array adapter is refilled on every call. Clearing the cursor adapter stops it
     * holding the last query while unused. In unbound mode the loader restarts on every call, so
     * each refresh issues a new query.
     */
    public void updateList() {
    	
    	if (mBound) {
    		
    		if (getListAdapter() != mArrayAdapter) {
    			getListView().setChoiceMode( ListView.CHOICE_MODE_NONE );
                setListAdapter(mArrayAdapter);
                mCursorAdapter.swapCursor(null);
    		}
    		
    		// This branch relies on the activity's service being available whenever mBound is
    		// true.
    		MainActivity MA = (MainActivity)getActivity();

    		mArrayAdapter.update(MA.getmService().getGhostManager().getSparseGhost());
    	
    	} else {
            getListView().setChoiceMode( ListView.CHOICE_MODE_MULTIPLE_MODAL );

	    	UpDateTable();
	    	
	    	if (getListAdapter() != mCursorAdapter) {
	    		setListAdapter(mCursorAdapter);

	    	}
	    	
    	}
    }

    
    /**
     * Reads the name and type of the clicked ghost from the main table by its _id, then chooses a
     * screen by type.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        {
			SQLiteDatabase db = GhostsDatabaseHelper.getInstance(getActivity()).getWritableDatabase();

			Cursor cursor = db.rawQuery("SELECT name ,type FROM main WHERE _id="+id,
                    null);

         	if (cursor.moveToFirst()) {

         		// ghost type: 0 and 1 are recorded ghosts, 2 is a manual interval ghost
         		switch (cursor.getInt(1)) {
         		
         		// Recorded ghosts open the detail screen in either mode.
         		case Ghost.NORMAL:
         		case Ghost.GUIDE:
         			
         			Intent i = new Intent(getActivity(), GhostDetailActivity.class);
					i.putExtra("GHOST",(int)id);
					startActivity(i);
         			
         			break;
         		case Ghost.INTERVAL:
         			
         			// While bound, an interval ghost opens the detail screen like a recorded one.
         			// Otherwise it opens the interval editor, which receives the name as an extra
         			// to fill its name field.
         			if (mBound) {
         				//Show ghost percentages on map
         				Intent j = new Intent(getActivity(), GhostDetailActivity.class);
    					j.putExtra("GHOST",(int)id);
    					startActivity(j);
         			} else {
	         			
         	        	Intent k = new Intent(getActivity(), GhostIntervalActivity.class);
         	        	k.putExtra("GHOST",(int)id);
            			k.putExtra("GHOST_NAME",cursor.getString(0));
            			startActivity(k);
         			}

         			 
         			
         			break;
         		default:
         			
         			
         		}
            }
            // Closed after the switch, so every path releases the cursor, including an unknown
            // type or no matching row.
            cursor.close();
        }

        
        
    }
    
    /**
     * Removes the given rows and announces the change with a "newGhost" local broadcast carrying
     * no extras, unlike the one sent after saving an interval ghost.
     */
    public void DeleteSelected(long[] selected) {

        GhostsDatabaseHelper.getInstance(getActivity()).deleteGhosts(selected);
        Intent newGhostIntent = new Intent("newGhost");

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(newGhostIntent);

    }
    
    /**
     * Builds a comma-separated list of len question marks for an SQL IN clause. For example, len 3
     * gives "?,?,?", whose 5 characters match the capacity len*2-1. Any len below 1 throws.
     */
    public String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

	@Override
	public void newLocation(Location mLastLocation) {
		
		// Only the service-backed list changes with location, and only while it is visible, so
		// unbound or hidden fragments skip the refresh.
		if (mBound && getUserVisibleHint()) {
			updateList();	
		}
		
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		super.setUserVisibleHint(isVisibleToUser);
		Timber.i("setUserVisibleHint=%s", isVisibleToUser);
		// Becoming visible while bound refreshes at once, since newLocation skipped refreshes
		// while the fragment was hidden.
		if (isVisibleToUser && mBound) {
			updateList();
		}
	}


	@Override
	public void newGhost() {
		
		// Refreshes whichever source is current.
		updateList();		
	}
	
    /**
     * Called by the cursor adapter when a row's enabled control changes; the flag is written
     * straight to the database and announced the same way as a deletion.
     */
    @Override
    public void onEnabledClicked(long id, boolean enabled) {
        GhostsDatabaseHelper.getInstance(getActivity()).changeEnabled(id, enabled);
        Intent newGhostIntent = new Intent("newGhost");

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(newGhostIntent);

    }
    
    /**
     * Adapters take the unit flags only at construction, so a unit change needs new instances.
     * Because the references change, updateList installs them, and in unbound mode its loader
     * restart fills the new cursor adapter.
     */
    private void ChangeAdaptersUnits() {
    	
    	mCursorAdapter = new cursorAdapterGhosts(getActivity(), null, this, 0, kmUnits, metersUnits);
    	mArrayAdapter = new arrayAdapterGhosts(getActivity(), null, R.layout.list_row_ghosts, kmUnits, metersUnits);
    	updateList();
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// pref_activity is skipped outright. pref_units updates distance units and pref_altitude
		// updates altitude units; any other key leaves the list as it is.
		if (!key.equals("pref_activity")) {

            if (key.equals("pref_units")) {

                kmUnits = SettingsUtil.isKmUnits(sharedPreferences);

                ChangeAdaptersUnits();

            }
            else if (key.equals("pref_altitude")) {
            	
            	metersUnits = SettingsUtil.isMetersUnits(sharedPreferences);

                ChangeAdaptersUnits();
            }
		}
	}
    
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which this
	 * method turns into false.
	 */
	private boolean isAppInstalled(String packageName) {
	    PackageManager pm = getActivity().getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
	


}
