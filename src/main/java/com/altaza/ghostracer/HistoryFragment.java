/*
 * Shows saved activities in a list backed by a cursor loader (loader id 0), and reloads that
 * loader after deletes, merges and broadcasts on "newRecording" or "newUpload". Rows open
 * FinishActivity on tap. Multi-select mode deletes rows, or merges two or more into one new
 * activity on a background task. Adapter callbacks open a site link or start an upload, asking
 * first about mobile data. Every reload goes through getLoaderManager().getLoader(0), so
 * initLoader in onViewCreated must run before onStart or any action that calls forceLoad.
 */
package com.altaza.ghostracer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.accounts.NetworkTest;
import com.altaza.ghostracer.adapters.cursorAdapterHistory;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.DB;
import com.altaza.ghostracer.shared.database.SQLiteCursorLoader;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;
import com.altaza.ghostracer.util.SettingsUtil;

import java.util.ArrayList;

import timber.log.Timber;

public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, cursorAdapterHistory.HistoryAdapterListener {

	/**
	 * Created in onCreate with no cursor; onLoadFinished and onLoaderReset swap cursors in and
	 * out.
	 */
	private cursorAdapterHistory mCursorAdapter;
    /**
     * Read once from preferences in onCreate and handed to the adapter, so a unit change shows
     * only after the fragment is created again.
     */
    private boolean kmUnits = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        kmUnits = SettingsUtil.isKmUnits(prefs);

		mCursorAdapter = new cursorAdapterHistory(getActivity(), this, null, 0, kmUnits);
	}

	@Override
	public void onViewCreated(View view,  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Modal multi-choice makes a long press open the contextual action mode whose listener is
		// set below.
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

		setListAdapter(mCursorAdapter);

		// Loader id 0 is the one every later forceLoad call looks up.
		getLoaderManager().initLoader(0, null, this);

		this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return true;
                }

		});

		this.getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				
				// Shows the merge item only while two or more rows are checked;
				// onActionItemClicked reads ids[0] and ids[1] on the strength of this.
				int selectCount = getListView().getCheckedItemCount();
				
				if (selectCount > 1){
					for(int i = 0; i < mode.getMenu().size(); i++ ){
						if(mode.getMenu().getItem(i).getItemId() == R.id.activity_merge){
							mode.getMenu().getItem(i).setVisible(true);
						}
					}
				}else{
					for(int i = 0; i < mode.getMenu().size(); i++ ){
						if(mode.getMenu().getItem(i).getItemId() == R.id.activity_merge){
							mode.getMenu().getItem(i).setVisible(false);
						}
					}
				}

				
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				
				// Only valid because the adapter supplies row ids; these are the track keys passed
				// to delete or merge.
				long[] ids = getListView().getCheckedItemIds();
				
				switch(item.getItemId()){
				case R.id.activity_remove:
					// Passes true so the list reloads once after all checked rows are gone.
					DeleteSelected(ids, true);
					
					mode.finish();
					return true;
				case R.id.activity_merge:
					Timber.d("merge selected = %s , %s", ids[0], ids[1]);

					// The merge runs on a background task; the list updates later, when that task
					// broadcasts "newRecording".
					mergeActivities(ids);

					mode.finish();
					return true;
				default:
						return false;
				}
				
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.history_selected_menu, menu);
				
				
				
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed here; visibility is
				// handled in onItemCheckedStateChanged.
				return false;
			}
			
		});
	}

	/**
	 * Deletes each id through the shared database helper. Pass refresh as false when calling in a
	 * loop and reload once afterwards, as the delete-all menu does.
	 */
	public void DeleteSelected(long[] selected, boolean refresh){

		TrackingDatabaseHelper mDatabaseHelper = TrackingDatabaseHelper
				.getInstance(getActivity());

		for (long l : selected) {

			mDatabaseHelper.deleteTrack(l);
		}

		if(refresh){
		getLoaderManager().getLoader(0).forceLoad();
		}
	}

    /**
     * AsyncTask.execute takes the boxed type, so the primitive ids are copied into a Long array
     * first.
     */
    public void mergeActivities(long[] ids){
        Long[] boxedIds = new Long[ids.length];
        for(int i = 0; i < ids.length; i++){
            boxedIds[i] = ids[i];
        }
        new MergeActivities().execute(boxedIds);
    }

	/**
	 * Static nested class, so the loader holds no reference to the fragment; it runs getHistory on
	 * the loader's context.
	 */
	public static class HistoryListCursorLoader extends SQLiteCursorLoader {

		public HistoryListCursorLoader(Context context) {
			super(context);

		}

		@Override
		public Cursor loadCursor() {

			TrackingDatabaseHelper mDatabaseHelper = TrackingDatabaseHelper
					.getInstance(getContext());

			return mDatabaseHelper.getHistory();
		}

	}
	
	@Override
	 public void onStart() {
	    super.onStart();
	    // Register mMessageReceiver to receive messages.
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
	      new IntentFilter("newRecording"));

		// The same receiver is registered for both actions, and the single unregister call in
		// onStop removes both registrations.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("newUpload"));

		// Reloads on each start so changes made while the fragment was stopped, when no broadcasts
		// were received, appear.
		getLoaderManager().getLoader(0).forceLoad();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    // Unregister since the activity is not visible
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
	
	// Reloads the history list whenever a new recording or upload is broadcast.
	  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("newRecording".equals(action) || "newUpload".equals(action)) {
				getLoaderManager().getLoader(0).forceLoad();
			}

	    }
	  };
	  
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		
		inflater.inflate(R.menu.menu_history, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId()){
		case R.id.action_delete_all:
			// Walks the cursor currently shown and deletes by column 0, one id at a time, with
			// refresh off. The loader is forced once after the loop.
			Cursor c = mCursorAdapter.getCursor();
			c.moveToPosition(-1);
			while(c.moveToNext()){
				long[] id = new long[1];
				id[0] = c.getLong(0);
				DeleteSelected(id, false);
			}
			getLoaderManager().getLoader(0).forceLoad();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Merges several activities into one new row in the "key" table. Copies their track points
	 * into "track_history" in start order, then broadcasts "newRecording" so the history list
	 * reloads.
	 */
	public class MergeActivities extends AsyncTask<Long, Integer, Long> {

		ProgressDialog dialog;
		Context appContext;

		/**
		 * Private, so only this fragment's mergeActivities can create the task.
		 */
		private MergeActivities() {}

		@Override
		public void onPreExecute() {

			dialog = new ProgressDialog(getActivity());
			// Keeps the application context so doInBackground and onPostExecute do not need the
			// activity.
			appContext = getActivity().getApplicationContext();
			dialog.setMessage(getString(R.string.menu_merge));
			dialog.show();

		}

		@Override
		public Long doInBackground(Long... params) {

			TrackingDatabaseHelper mDatabaseHelper = TrackingDatabaseHelper.getInstance(appContext);

			// The type column is overwritten for each summary found, so the merged activity keeps
			// the type of the last id in the argument order. Start and end use 0 to mean not yet
			// set.
			int type = -1;
			long start = 0;
			long end = 0;
			int metres = 0;
			// Upload flags start at -1 for the new row, so the merged activity is stored as not
			// yet uploaded to either service.
			Integer strava = -1;
			Integer runkeeper = -1;
			long id = -1;

			ArrayList<long[]> dateSorted = new ArrayList<long[]>();

			for (int i = 0; i < params.length; i++){


				Cursor c = mDatabaseHelper.getSummary(params[i]);

				if (c.moveToFirst()){

					metres += c.getInt(4);

					long startTemp = c.getLong(2);

					if(startTemp < start || start == 0){
						start = startTemp;
					}

					// End is start plus duration (column 3). For starts 1000 and 5000 with
					// durations 600 and 900, start becomes 1000 and end 5900, so the merged time
					// is 4900.
					long endTemp = startTemp + c.getInt(3);

					if(endTemp > end || end == 0){
						end = endTemp;
					}

					type = c.getInt(5);
                    boolean added = false;

                    // Insertion sort by start time; each entry is {id, start}. For starts 5000
                    // then 1000, the second goes in at index 0, giving [1000, 5000].
                    for(int j = 0; j < dateSorted.size(); j++){



						if(startTemp < dateSorted.get(j)[1]){

							dateSorted.add(j, new long[]{params[i], c.getLong(2)});
                            added = true;
                            break;
						}
					}

                    if(dateSorted.size() == 0){
                        dateSorted.add(new long[]{params[i], c.getLong(2)});
                        added = true;
                    }


                    if(!added){
                        dateSorted.add(dateSorted.size(), new long[]{params[i], c.getLong(2)});
                    }
				}

				c.close();


			}

			SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

			ContentValues key = new ContentValues();
			// The earliest start names and dates the merged row; the date is multiplied by 1000
			// for the name, so the stored date is in seconds.
			key.put("name", Conversions.timeToDateShort(dateSorted.get(0)[1] * 1000L));
			key.put("date", dateSorted.get(0)[1]);
			key.put("activity", type);
			key.put("time", end - start);
			key.put("distance", metres);
			key.put("strava", strava);
			key.put("runkeeper", runkeeper);

			// Throws instead of returning -1 on failure, so a new id is always available to the
			// track rows below.
			id = db.insertOrThrow(
                    "key", null, key);

			// Running distance offset so later activities continue the earlier ones' distance. If
			// the first ends at 5000 m, a second activity's point at 3000 m is stored as 8000.
			int distanceSum = 0;

			for(int i  = 0; i < dateSorted.size(); i++){


				Cursor tracks = mDatabaseHelper.getTrackingRows(dateSorted.get(i)[0]);


				while(tracks.moveToNext()){

					// Copies every row except a final pause marker, so no pause is written at the
					// end of the merged track.
					if(!tracks.isLast() || tracks.getDouble(1) != DB.Track.PAUSE_LATITUDE){


					ContentValues track = new ContentValues();
					track.put("key", id);
					track.put("timeStamp", tracks.getLong(0));
                    track.put("latitude", tracks.getDouble(1));
                    track.put("longitude", tracks.getDouble(2));
                    track.put("distance", tracks.getInt(3) + distanceSum);
                    track.put("altitude", tracks.getFloat(4));
                    track.put("speed", tracks.getFloat(5));
					if(!tracks.isNull(6)){
						track.put("cadence", tracks.getInt(6));
					}
					if(!tracks.isNull(7)){
						track.put("heartRate", tracks.getInt(7));
					}
					if(!tracks.isNull(8)){
						track.put("power", tracks.getInt(8));
					}
					db.insert("track_history", null, track);
				


						}
						// A last pause marker is not copied but still carries the activity's distance.
						if(tracks.isLast()) {
							// Each activity's last row holds its total distance, and that total is
							// added before the next activity in start order is copied.
							distanceSum = distanceSum + tracks.getInt(3);
						}
				}

				tracks.close();
			}


			return id;
		}

		@Override
		public void onProgressUpdate(Integer... params) {

		}

		@Override
		public void onPostExecute(Long result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// Only then does the broadcast fire; the fragment's own receiver picks it up and
			// reloads loader 0.
			if (result >= 0) {
				
				Intent intent = new Intent("newRecording");
				LocalBroadcastManager.getInstance(appContext)
					.sendBroadcast(intent);
			}


		}

	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id){
		//start finish activity with history row as intent string
		Intent intent = new Intent(getActivity(), FinishActivity.class);
		
		// FinishActivity gets the row id of the tapped history item under "id".
		intent.putExtra("id", id);
		startActivity(intent);
	}
	
	  @Override
	  public Loader onCreateLoader(int id, Bundle args) {
	    return new HistoryListCursorLoader(getActivity());
	  }

	  @Override
	  public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
	    mCursorAdapter.swapCursor(c);
	  }

	  @Override
	  public void onLoaderReset(Loader<Cursor> loader) {
	    mCursorAdapter.swapCursor(null);
	  }

	@Override
	public void onSiteClicked(int logo, long id) {

		String url = "";

		// Logo 0 opens the Strava activity page for the given id; 1 and 2 open only the site's
		// home page. Any other value leaves the URL empty, and nothing is launched.
		switch (logo){
			case 0:
				url = "http://www.strava.com/activities/" + id;
				break;
			case 1:
				url = "http://www.smashrun.com";
				break;
			case 2:
				url = "http://www.runkeeper.com";
				break;
		}

		if(!url.equals("")) {
			Uri uriUrl = Uri.parse(url);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(launchBrowser);
		}
	}

	@Override
	public void onUploadClicked(final long id) {


		//check if only a mobile data network is available
		if(NetworkTest.networkOnly(getActivity())) {
			//get the default shared preferences
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

			//get if the user has allowed mobile network in shared preferences (defaults to false)
			boolean value = settings.getBoolean("phoneNetworkAllow", false);

			//if not allowed ask the user
			if(!value) {

				// The choice is stored only on yes, so after one yes, later uploads on mobile data
				// skip this dialog. Saying no leaves the preference false and asks again next
				// time.
				new AlertDialog.Builder(getActivity())
						.setTitle("Data usage")
						.setMessage("No wifi detected, do you want to allow Ghostracer to use your phones mobile data network?")
						//if yes store this in the default shared preferences and upload the activity
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor editor = settings.edit();
								editor.putBoolean("phoneNetworkAllow", true);
								editor.commit();

								//boolean true if accounts are available, if not send user to activity to add one
								if (!Accounts.upload(getActivity(), id)) {
									// Accounts.upload returns false when no account is set up,
									// which opens the prompt to add one.
									showNoAccounts();
								}
							}
							//if no do nothing
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

			}else{
				//if mobile network already allowed boolean true if accounts are available, if not send user to activity to add one
				if (!Accounts.upload(getActivity(),id)){
					showNoAccounts();
				}
			}
		}else{
			//if on wifi boolean true if accounts are available, if not send user to activity to add one
			if (!Accounts.upload(getActivity(),id)){
				showNoAccounts();
			}
		}
	}

	/**
	 * Asks whether to open AccountsActivity; cancel closes the dialog and does nothing else.
	 */
	private void showNoAccounts(){
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.accounts)
				.setMessage(R.string.no_accounts_message)
				//if yes open the accounts screen so the user can add one
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(), AccountsActivity.class);
						startActivity(intent);
					}
					//if no do nothing
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}
}
