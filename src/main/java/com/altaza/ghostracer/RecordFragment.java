/*
 * Drives the live recording screen: a ghost graph, a grid of data fields, an elapsed-time clock,
 * sensor status icons and the start, pause, resume, stop and lap buttons. Settings are read from
 * the default shared preferences in onCreate and kept current by the preference listener, which
 * rebuilds the field grid, resizes fonts or changes the graph height. The bound flag comes from
 * MainActivity in onStart and updateBounds, and every refresh of fields, graph and icons reads
 * from the activity's RecordService only while it is set. A Handler runnable ticks once a second
 * for the clock and per-second fields; resume paths start it and pause, stop and destroy paths
 * remove it. Long-pressing a field opens DataFieldDialog, whose choice is written to preferences
 * and reaches the field again through the listener.
 */
package com.altaza.ghostracer;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.fragments.RecordingFragment;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.State;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.view.StatusIcon;
import com.altaza.ghostracer.shared.view.DataField;
import com.altaza.ghostracer.shared.view.WearViewTitleAboveUnitsSide;
import com.altaza.ghostracer.util.SettingsUtil;
import com.altaza.ghostracer.views.GraphGhostView;

import java.util.ArrayList;

import timber.log.Timber;

public class RecordFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener, RecordingFragment {

	
	 /**
	  * Cached copy of MainActivity's bound state, set in onStart and updateBounds; it gates the
	  * service reads in the update methods.
	  */
	 boolean mBound = false;
	 private GraphGhostView graphGhostView;
	 private LinearLayout iconsLayout;
	 private TextView gpsStatus;
	 private TextView tvTime;
	 private TableLayout tableLayout;
	 /**
	  * Default field id for each grid slot when running, indexed by slot tag (row * colCount +
	  * col); its 10 entries are why setDataViews skips tags of 10 and above.
	  */
	 private static final int[] DataViewsRunningDefault = {DataField.DISTANCE, DataField.PACE, DataField.AVGPACE, DataField.ELEVATION, DataField.GRADIENT, DataField.STARTFINISH, DataField.SPLITTIME, DataField.SPLITDISTANCE, DataField.HEARTRATE, DataField.SPLITSPEED};
	 /**
	  * Slot defaults used when activityType is CYCLING; every other activity type uses the running
	  * defaults.
	  */
	 private static final int[] DataViewsRidingDefault = {DataField.DISTANCE, DataField.SPEED, DataField.AVGSPEED, DataField.ELEVATION, DataField.GRADIENT, DataField.STARTFINISH, DataField.SPLITTIME, DataField.SPLITSPEED, DataField.HEARTRATE, DataField.CADENCE};

	private ImageButton start, stop, pause, resume, lap;
	 private ArrayList<StatusIcon> stateIcons;
	 private SharedPreferences settings;

	private int activityType = Constants.CYCLING;
	
	private int rows = 3;
	private int fontSize = 30;
	/**
	 * Multiplier for the graph height, which is graphSize * 52 dp converted to pixels with
	 * density.
	 */
	private float graphSize = 2.0f;
	private boolean kmUnits = true;
	private boolean metersUnits = true;
	private boolean threeColumns =true;
	
	/**
	 * Field views in slot order, so list index i is the view tagged i; the per-slot preference
	 * branch of onSharedPreferenceChanged relies on that match.
	 */
	private ArrayList<WearViewTitleAboveUnitsSide> dataViews = new ArrayList<>();
    /**
     * Request code that routes the data field dialog's result back into onActivityResult.
     */
    public static final int DATA_FIELD_DIALOG = 1;
	float density = 160.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		density = getResources().getDisplayMetrics().density;
		
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		activityType = settings.getInt("pref_activity", Constants.CYCLING);

		// String.valueOf turns a null preference into the text "null", so any stored value other
		// than "meters" selects feet.
		metersUnits = String.valueOf(settings.getString("pref_altitude", "meters")).equals("meters");
		
		kmUnits = String.valueOf(settings.getString("pref_units", "kph")).equals("kph");
        String graphSizePreference = String.valueOf(settings.getString("pref_graph_size", "medium"));

        // "large" gives 2.0, "small" gives 1.0, and anything else, including the "medium" default,
        // gives 1.5.
        if(graphSizePreference.equals("large")){
            graphSize = 2.0f;
        }else if(graphSizePreference.equals("small")){
            graphSize = 1.0f;
        }else{
            graphSize = 1.5f;
        }

    	// Row and font size are stored as strings; Integer.valueOf throws NumberFormatException if
    	// the stored text is not a whole number.
    	rows = Integer.valueOf(settings.getString("pref_rows", "3"));
    	fontSize = Integer.valueOf(settings.getString("pref_font_size", "30"));
    	threeColumns = settings.getBoolean("pref_extra_column",true);
    	
    	// Registered here and removed only in onDestroy, so preference changes are still seen
    	// while the view is destroyed; setDataViews then finds tableLayout null and builds
    	// nothing.
    	settings.registerOnSharedPreferenceChangeListener(this);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						  Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_record, container, false);
		gpsStatus = rootView.findViewById(R.id.gpsStatus);

		start = rootView.findViewById(R.id.start);
		start.setOnClickListener(this);

        pause = rootView.findViewById(R.id.pause);
        resume = rootView.findViewById(R.id.resume);

        lap = rootView.findViewById(R.id.buttonLap);

        // The lap button is hidden unless the preference enables it; the listener toggles it
        // later.
        if(settings.getBoolean("pref_show_lap_button", false)){
            lap.setVisibility(View.VISIBLE);
        }else{
            lap.setVisibility(View.GONE);
        }

		lap.setOnClickListener(this);
        pause.setOnClickListener(this);
        resume.setOnClickListener(this);

        stop = rootView.findViewById(R.id.stop);
        stop.setOnClickListener(this);

        graphGhostView = rootView.findViewById(R.id.altitudeGraph);
		graphGhostView.setKmUnits(kmUnits);
		graphGhostView.setOnClickListener(this);

		density = getResources().getDisplayMetrics().density;
		// Example: medium (1.5) on a density 2.0 screen gives 1.5 * 52 * 2.0 = 156 pixels.
		int height = (int) (graphSize * 52 * density);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		graphGhostView.setLayoutParams(layoutParams);
		graphGhostView.setActivity(getActivity(), activityType);
		
		tableLayout = rootView.findViewById(R.id.tableLayout);
		tvTime = rootView.findViewById(R.id.tvTime);
		tableLayout.measure(0, 0);
		// dataViews is still empty at this point, so this loop does nothing; the fields built next
		// receive fontSize through their constructor.
		setFontSize(fontSize);
		setDataViews();
		
	    iconsLayout = rootView.findViewById(R.id.icons);
	    // A fresh icon list for each view; updateSensorIcons fills it in parallel with the icons
	    // layout.
	    stateIcons = new ArrayList<>();
	    
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sets the buttons from the static running flag and, when mBound is already true, from the
		// service's paused state.
		GetButtonState();
	}
	@Override
	public void onStart(){
		super.onStart();
		mBound = ((MainActivity)getActivity()).getBound();

		// The current ghost is refreshed before the graph reads it, so the graph shows the latest
		// comparison.
		if(mBound){
			((MainActivity)getActivity()).getmService().getGhostManager().updateCurrentGhost();
			updateDataInfo();
			graphGhostView.updateGraph(((MainActivity)getActivity()).getmService().getGhostManager().getCurrentGhost());
		}
		updateSensorIcons();
	}
	@Override
	public void onResume(){
		super.onResume();
		
		GetButtonState();

		if(mBound){
			RecordService service = ((MainActivity)getActivity()).getmService();

			if(service != null) {
				// The clock only ticks while recording is not paused; a delay of 0 makes the first
				// tick run on the next loop pass.
				if (!service.isPaused()) {
					timerHandler.postDelayed(timerRunnable, 0);
				}
			}
		}

	}

	@Override
	public void onPause(){
		super.onPause();
		
		// Stops the once-a-second tick while the fragment is not resumed.
		timerHandler.removeCallbacks(timerRunnable);
		
	}
	@Override
	public void onStop(){
		super.onStop();
		
	}
    @Override
    public void onDestroyView() {
        super.onDestroyView();

		// Views are dropped and references nulled, so later location, preference, timer or sensor
		// callbacks hit the null checks instead of touching a stale view tree.
		dataViews.clear();

		graphGhostView = null;
		tvTime = null;
		gpsStatus = null;
		tableLayout = null;
		start = null;
		stop = null;
		pause = null;
		resume = null;
		lap = null;
		iconsLayout = null;
    }

	@Override
	public void onDestroy(){
		super.onDestroy();

		settings.unregisterOnSharedPreferenceChangeListener(this);
		// Removes any tick still queued, because the runnable re-posts itself forever otherwise.
		timerHandler.removeCallbacks(timerRunnable);
	}
	
	private void setFontSize(int fontSize){
		  for(int i = 0; i < dataViews.size(); i++){
			  dataViews.get(i).setFontSize(fontSize);

		  }
	}
	private void setDataViews(){
		// Clearing first keeps list indexes equal to slot tags as the grid is rebuilt.
		dataViews.clear();
		if(tableLayout != null){
			tableLayout.removeAllViewsInLayout();
			
			final int[] DataViewsDefault = (activityType == Constants.CYCLING) ? DataViewsRidingDefault : DataViewsRunningDefault;
			
			// Parameters for all cells to be added to rows / tables
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			rowParams.weight=1.0f;
			rowParams.gravity=Gravity.CENTER;
			
			int rowCount = rows;
			int colCount = 2;
			int orientation = getResources().getConfiguration().orientation;
	        // Example: landscape with the extra column and rows set to 5 gives 3 rows of 3, which
	        // is 9 fields; portrait with 5 rows gives 5 rows of 2, which is tags 0 to 9.
	        if((orientation == Configuration.ORIENTATION_LANDSCAPE) && threeColumns){
	    		colCount = 3;
	    		if(rowCount>=4){
	    			rowCount=3;
	    		}
			}
			
			// Display rows with data fields for each view
			for(int row = 0; row < rowCount; row++){
				TableRow tableRow = new TableRow(getActivity());
				for(int col = 0; col < colCount; col++){                         
					// Example: with 2 columns, row 2 column 1 gives tag 5.
					int tag = row*colCount + col;
					// Tags past the 10 defaults get no view; with 6 portrait rows, tags 10 and 11
					// are skipped and the last row stays empty.
					if(tag < 10){
						// The per-slot key is the activity name plus "DataView" plus the tag, so
						// each activity type keeps its own layout.
						int DataID = settings.getInt(Conversions.getActivityString(activityType)+"DataView" + tag, DataViewsDefault[tag]);
						WearViewTitleAboveUnitsSide d = new WearViewTitleAboveUnitsSide(getActivity(), DataID, fontSize, kmUnits, metersUnits, false);
						// The tag lets onLongClick know which slot to edit.
						d.setTag(tag);
						d.setOnLongClickListener(this);
						tableRow.addView(d , rowParams);
						dataViews.add(d);
					}					
				}
				tableLayout.addView(tableRow, new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1) );
			}
		}
	}
	private void resetDataViews(){
		for(int i = 0; i < dataViews.size(); i++){
			dataViews.get(i).reset();
		}
		
	}
	private void updateDataInfo(){
		  if(mBound){
			  for(int i = 0; i < dataViews.size(); i++){
				  if(dataViews.get(i) != null){
					  dataViews.get(i).update(((MainActivity)getActivity()).getmService(), false);
				  }

			  }
	  		}
	}
	
    private void updateDataInfoSeconds(){
		 for(int i = 0; i < dataViews.size(); i++){
			if(dataViews.get(i) != null){
				// Only fields whose update frequency is 1 are refreshed on each tick; the rest
				// change on new locations or binding.
				if(dataViews.get(i).getUpdateFrequency() == 1){
					dataViews.get(i).update(((MainActivity)getActivity()).getmService(), false); 
				}
			}
		 }
  	}
	//is used to update data field and graph on new location
	 @Override
	 public void newLocation(Location l){
		 if(mBound){

             // A fix more precise than 60 meters hides the GPS waiting label; this method never
             // shows it again.
             if(l.getAccuracy() < 60){
            	 if(gpsStatus != null){
            		 gpsStatus.setVisibility(View.INVISIBLE);
            	 }
             }
            ((MainActivity)getActivity()).getmService().getGhostManager().updateCurrentGhost();
			updateDataInfo();
			if(graphGhostView != null) graphGhostView.updateGraph(((MainActivity)getActivity()).getmService().getGhostManager().getCurrentGhost());
	  	}
	 }
	 @Override
	 public void newGhost(){}

	 @Override
	 public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    	
	    	// A font change only resizes the existing fields; no rebuild is needed.
	    	if(key.equals("pref_font_size")){
				fontSize = Integer.valueOf(prefs.getString("pref_font_size", "30"));
				setFontSize(fontSize);
	    	}else if(key.equals("pref_rows")){
                rows = Integer.valueOf(prefs.getString("pref_rows", "3"));
                setDataViews();
	    	}else if(key.equals("pref_extra_column")){
                threeColumns = prefs.getBoolean(key, true);
                setDataViews();
	    	}else if(key.equals("pref_activity")){
                activityType = prefs.getInt("pref_activity", Constants.CYCLING);
                if(graphGhostView != null) {
                    graphGhostView.setActivity(getActivity(), activityType);
                }
                if (tableLayout != null) {
                    setDataViews();
                }
	    	}else if(key.equals("pref_units")){
				kmUnits = SettingsUtil.isKmUnits(prefs);
				// Fields are rebuilt with the new units, then filled from the service right away
				// when bound instead of waiting for the next location.
				setDataViews();
				if (mBound) {
                    updateDataInfo();
                }
	    	}else if(key.equals("pref_altitude")){
                metersUnits = SettingsUtil.isMetersUnits(prefs);
                setDataViews();
                if (mBound) {
                    updateDataInfo();
                }
			}else if(key.equals("pref_graph_size")){
                String graphSizeString = String.valueOf(prefs.getString("pref_graph_size", "medium"));
                if(graphSizeString.equals("large")){
                    graphSize = 2.0f;
                }else if(graphSizeString.equals("small")){
                    graphSize = 1.0f;
                }else{
                    graphSize = 1.5f;
                }
                // Same height formula as onCreateView, using the density read in onCreate.
                int height = (int) (graphSize * 52 * density);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                if (graphGhostView != null) {
                    graphGhostView.setLayoutParams(layoutParams);
                }
			}else if (key.equals("pref_show_lap_button")){
                if(lap != null){
                    if(settings.getBoolean("pref_show_lap_button", false)){
                        lap.setVisibility(View.VISIBLE);
                    }else{
                        lap.setVisibility(View.GONE);
                    }
                }
            }else {
                // Any other key is checked against the per-slot keys of the current activity; only
                // slots that currently have a view match, and other slots use the stored value on
                // the next rebuild.
                for (int i = 0; i < dataViews.size(); i++) {
                    if (key.equals(Conversions.getActivityString(activityType) + "DataView" + i)) {
						final int[] DataViewsDefault = (activityType == Constants.CYCLING) ? DataViewsRidingDefault : DataViewsRunningDefault;
                        int DataID = prefs.getInt(Conversions.getActivityString(activityType)+"DataView" + i, DataViewsDefault[i]);
                        // Reconfigures one field in place rather than rebuilding the whole grid.
                        dataViews.get(i).setup(DataID, kmUnits, metersUnits);
                        if (mBound) {
                            updateDataInfo();
                        }
                    }
                }
            }
	    }
	 
 	private void showDataViewFragment(int tag) {  
 	    FragmentManager fm = getFragmentManager();
 	    DataFieldDialog dataFieldDialog = DataFieldDialog.newInstance(tag);
 	    // The target fragment makes the dialog's result come back through onActivityResult with
 	    // DATA_FIELD_DIALOG.
 	    dataFieldDialog.setTargetFragment(this, DATA_FIELD_DIALOG); 
 	    dataFieldDialog.show(fm, "dataFieldDialog");
	}
	
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	    if (requestCode == DATA_FIELD_DIALOG) 
	    {
	        if (resultCode == Activity.RESULT_OK) 
	        {
				SharedPreferences.Editor editor = settings.edit();
				// Saves the chosen field id under the slot's key; the commit fires
				// onSharedPreferenceChanged, which calls setup on that slot's view. Missing extras
				// fall back to slot 0 and field id 0.
				editor.putInt(Conversions.getActivityString(activityType)+ "DataView" + intent.getIntExtra("position", 0), intent.getIntExtra("selected", 0));
				editor.commit();
	        }
	    }
	}
    
	@Override
	public boolean onLongClick(View v) {
		if(v instanceof WearViewTitleAboveUnitsSide) {
            // The tag is the slot number stored in setDataViews; returning true consumes the long
            // press.
            int tag = Integer.parseInt(v.getTag().toString());
            if(tag >= 0){
                showDataViewFragment(tag);
            }
            Timber.d("on long click tag = %d", tag);
            return true;
        } else {
			return false;
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.start:
			Timber.d("start pressed");
			// When not bound, the buttons switch to RECORDING before recording starts; when
			// already bound they are only resynced with the service.
			if(!mBound){
				SetButtons(State.RECORDING);
				((MainActivity)getActivity()).StartRecording();
			}else{
				GetButtonState();
			}
			break;
		case R.id.pause:
			// Checks the activity's live bound state rather than mBound. Unlike resume, this
			// branch neither changes the buttons nor stops the timer; RecordPause does both.
			if(((MainActivity)getActivity()).getBound()){
				((MainActivity)getActivity()).getmService().pauseRecording();
				Intent pauseIntent = new Intent("pause");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(pauseIntent);
			}
			break;
		case R.id.resume:
			if(((MainActivity)getActivity()).getBound()){
				SetButtons(State.RECORDING);
				((MainActivity)getActivity()).getmService().resumeRecording();
				Intent resumeIntent = new Intent("resume");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resumeIntent);
				// Resume restarts the clock directly, since the tick was removed when the
				// recording was paused.
				timerHandler.postDelayed(timerRunnable, 0);
			}
			break;
		case R.id.stop:
			// Finishing asks first: yes stops and saves (true), discard stops with false, and
			// cancel does nothing.
			new AlertDialog.Builder(getActivity())
			        .setTitle(R.string.dialog_finish_title)
			        .setMessage(R.string.dialog_finish_message)
			        .setPositiveButton(android.R.string.yes, (dialog, which) -> ((MainActivity) getActivity()).StopRecording(true))
			        .setNegativeButton(R.string.cancel, (dialog, which) -> {
					})
			        .setNeutralButton(R.string.discard, (dialog, which) -> ((MainActivity) getActivity()).StopRecording(false))
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .show();
			break;
		case R.id.altitudeGraph:
			// When bound with a current ghost, a tap opens that ghost's details by id; when not
			// bound, it opens a picker for the activity type.
			if(mBound && getActivity() != null){
				Ghost g = ((MainActivity)getActivity()).getmService().getGhostManager().getCurrentGhost();
				if(g != null){
					Intent i = new Intent(getActivity(), GhostDetailActivity.class);
                    i.putExtra("GHOST", g.id);
					startActivity(i);
				}
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.activity)
			    	.setItems(R.array.activity, (dialog, which) -> {
						// The list position is saved directly as the activity type, and only when
						// it differs; the commit makes the listener update the graph and rebuild
						// the fields.
						if (activityType != which) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("pref_activity", which);
							editor.commit();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
			}
			break;
		case R.id.buttonLap:
			if(((MainActivity)getActivity()).getBound()){
				((MainActivity)getActivity()).getmService().buttonPressed(DataField.LAP_BUTTON);
			}
			break;
		}
	}

	private void SetButtons(int state){
	    // All buttons are nulled together in onDestroyView, so checking start alone covers them
	    // all; a state other than the three leaves the buttons unchanged.
	    if(start != null) {
            if (state == State.STOPPED) {
                start.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
                pause.setVisibility(View.GONE);
				resume.setVisibility(View.GONE);
            } else if(state == State.RECORDING){
				start.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                pause.setVisibility(View.VISIBLE);
				resume.setVisibility(View.GONE);
			}else if (state == State.PAUSED){
				start.setVisibility(View.GONE);
				stop.setVisibility(View.VISIBLE);
				pause.setVisibility(View.GONE);
				resume.setVisibility(View.VISIBLE);
			}
        }
	}
	private void GetButtonState(){
	    Timber.d("getButtonState called");

	    // The static running flag is checked first, so the buttons show STOPPED even with no
	    // binding; when bound, the service then picks one of the three states.
	    if(!RecordService.isRunning){
	        SetButtons(State.STOPPED);
        }
		if(mBound){
		    RecordService m = ((MainActivity)getActivity()).getmService();
		    if(m == null) return;
            if(!RecordService.isRunning){
				SetButtons(State.STOPPED);
			}else if(!m.isPaused()){
                SetButtons(State.RECORDING);
			}else{
				SetButtons(State.PAUSED);
			}
		}
	}
	public void RecordStop(){
		SetButtons(State.STOPPED);
		timerHandler.removeCallbacks(timerRunnable);
		resetDataViews();
		// Clears the clock to 0:00:00 along with the field values.
		if(tvTime != null) tvTime.setText(String.format("%d:%02d:%02d", 0, 0, 0));
	}
	public void RecordPause(){
	    timerHandler.removeCallbacks(timerRunnable);
		SetButtons(State.PAUSED);
	}
	public void RecordResume(){
		SetButtons(State.RECORDING);
		timerHandler.postDelayed(timerRunnable, 0);
	}
		  
		  
	@Override
	public void updateBounds(boolean bound){
		mBound = bound;

        GetButtonState();

		if(mBound){
            RecordService m = ((MainActivity)getActivity()).getmService();
		    if(m == null) return;

            // Shows the GPS waiting label until the service has a location; newLocation hides it
            // again.
            if(m.noLocations() && gpsStatus != null){
                gpsStatus.setVisibility(View.VISIBLE);
            }

			m.getGhostManager().updateCurrentGhost();
			if(graphGhostView != null) {
                graphGhostView.updateGraph(m.getGhostManager().getCurrentGhost());
                updateDataInfo();
            }
			// Starts the tick after binding unless the service is paused.
			if(!m.isPaused()){
				timerHandler.postDelayed(timerRunnable, 0);
			}
		}else{
			if(gpsStatus != null){
				gpsStatus.setVisibility(View.INVISIBLE);
			}
			// A null ghost clears the graph once unbound.
			if(graphGhostView != null) graphGhostView.updateGraph(null);
		}
		
		//on record start update sensors and sensor views, on record stop delete views
		updateSensorIcons();
	}
	 public void seonsorBroadcast(Intent intent){
		 	String broadcast = intent.getAction();
		 	if("sensorsChanged".equals(broadcast)){
		 		updateSensorIcons();
		 	}else if("sensorSateChanged".equals(broadcast)){
		 		for(StatusIcon i : stateIcons){
		 			// Only the icon whose device id matches is changed; a connected state enables
		 			// it, and any other or missing state disables it, clears its tint and restores
		 			// full opacity.
		 			if(i.getDeviceId() == intent.getLongExtra("id", -100)){
		 					boolean enabled = false;
			 			if(intent.getIntExtra("state", 0) == BluetoothProfile.STATE_CONNECTED){
			 				enabled = true;
			 			}
				 		i.setEnabled(enabled);
			 			if(!enabled){
				 			i.setColorFilter(null);
				 			i.setImageAlpha(255);
			 				}
		 				}
		 			}	
		 		}else if("sensorPowerChanged".equals(broadcast)){
		 		for(StatusIcon i : stateIcons){
		 			// A power level of 0 to 9 tints the icon red at alpha 200, 10 or more clears
		 			// the tint, and a missing or negative level also clears it.
		 			if(i.getDeviceId() == intent.getLongExtra("id", -1)){
			 			int powerLevel = intent.getIntExtra("power", -1);
			 			if(powerLevel >= 0){
			 				// low battery: tint the icon red
			 				if(powerLevel < 10){
			 					i.setColorFilter(ContextCompat.getColor(getContext(), R.color.custom_theme_red));
			 					i.setImageAlpha(200);
			 				}else{
			 					i.setColorFilter(null);
			 				}
			 			}else{
				 			i.setColorFilter(null);
			 				}
			 			}
		 			}
		 		}
		 }

	public void updateSensorIcons(){
		 if(mBound){
            RecordService m = ((MainActivity)getActivity()).getmService();
		    if(m == null) return;

			// Icons are made only for non-null devices whose enabled value is 1, and each is added
			// to stateIcons so the sensor broadcasts can find it by device id.
			ArrayList<Device> devices = m.getSensorManager().getDeviceArray();
			if(iconsLayout != null)iconsLayout.removeAllViews();
			stateIcons.clear();
			for(Device d : devices){
				if(d != null && d.enabled == 1){
					StatusIcon icon = StatusIcon.CreateIcon(getActivity(), d);
					stateIcons.add(icon);
					if(iconsLayout != null) iconsLayout.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
		 }else{
		 		if(iconsLayout != null) iconsLayout.removeAllViews();
			  }
	}
	
	 /**
	  * The no-argument Handler uses the looper of the thread that constructs the fragment, so the
	  * ticks run there.
	  */
	 Handler timerHandler = new Handler();
	  Runnable timerRunnable = new Runnable() {
	 
	     @Override
	     public void run() {
		    if(getActivity() != null) {
				// A tick only writes when bound, recording and the view still exists; otherwise it
				// just reschedules.
				if (mBound && RecordService.isRunning && tvTime != null) {
                    RecordService m = ((MainActivity) getActivity()).getmService();
					long totalTime = m.getTotalTime();
					updateDataInfoSeconds();
					// blink the time every other second while auto paused
					if (m.isAutoPaused()) {
						// Division happens before the bit test, so whole seconds are checked for
						// evenness: at 1002 s the time shows and at 1001 s the label is blank,
						// which makes it blink.
						if ((System.currentTimeMillis() / 1000 & 1) == 0) {
							tvTime.setText(Conversions.SecondsTo6DigitTime(totalTime));
						} else {
							tvTime.setText("");
						}
					} else {
						tvTime.setText(Conversions.SecondsTo6DigitTime(totalTime));
					}
				}
			}

			// Reposts itself every 1000 ms without condition; only removeCallbacks in pause, stop
			// or destroy ends the loop.
			timerHandler.postDelayed(this, 1000);
	     }
	  };

}
