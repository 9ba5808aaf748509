/*
 * Edits a manual interval ghost as a list of rows, each an IntervalView wrapping an Interval with
 * a name, an amount and a target. With a GHOST extra, the rows are loaded from the manual table by
 * ghost_key and saving replaces them; without it, one default row is shown and saving creates a
 * new main row. The type spinner applies distance or time to every row. Tapping a row's amount or
 * target opens IntervalEditDialog with the row's list index, and onActivityResult writes the
 * returned value back by that index. Rows survive recreation through parallel arrays in the saved
 * state, and each save ends with a "newGhost" local broadcast.
 */
package com.altaza.ghostracer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.ghost.IntervalEditDialog;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.util.SettingsUtil;

import java.util.ArrayList;

import timber.log.Timber;

public class GhostIntervalFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{

	/**
	 * Request codes that tell onActivityResult whether a dialog result is an amount or a target.
	 */
	private static final int INTERVAL_EDIT_DIALOG = 1;
	private static final int INTERVAL_EDIT_DIALOG_TARGET = 2;
	
	/**
	 * These match the spinner positions, because onItemSelected stores the position straight into
	 * intervalType.
	 */
	public static final int DISTANCE = 0;
	public static final int TIME = 1;
	
    public boolean kmUnits = true;
	public int activityType = Constants.CYCLING;
	
	private Spinner spinnerType;
	private LinearLayout layout;
	private TextView mainName;
	
	private TextView amountLabel;
	
	/**
	 * Type given to newly added rows; it follows the spinner.
	 */
	private int intervalType = DISTANCE;
	
	/**
	 * -1 means a new ghost. Any other value is the _id of the main row being edited and switches
	 * createGhost to update mode.
	 */
	private int ghostID = -1;
	
	/**
	 * Row order here is both the display order and the index passed to the edit dialogs.
	 */
	private ArrayList<IntervalView> intervalViews = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Read once; rows show targets as speed for cycling and as pace for running.
        activityType = sharedPrefs.getInt("pref_activity", Constants.CYCLING);
        kmUnits = SettingsUtil.isKmUnits(sharedPrefs);
		
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View top = inflater.inflate(R.layout.fragment_interval, container, false);

		spinnerType = (Spinner) top.findViewById(R.id.spinnerTypes);
		spinnerType.setOnItemSelectedListener(this);

		layout = (LinearLayout) top.findViewById(R.id.linearLayout2);

		amountLabel = (TextView) top.findViewById(R.id.titleAmount);
		mainName = (TextView) top.findViewById(R.id.editTextName);
		
		ImageButton addButton = (ImageButton)top.findViewById(R.id.imageButtonAdd);
		addButton.setOnClickListener(this);
		
		Button done = (Button)top.findViewById(R.id.bt_add);
		Button cancel = (Button)top.findViewById(R.id.bt_cancel);
		
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		int id = 0;
		
		if (savedInstanceState != null) {
			 id = savedInstanceState.getInt("activityID", 0);
	        
		}
		
		if (getActivity().getIntent().hasExtra("GHOST")) {
            // ghostID falls back to -1 if GHOST holds no int, which keeps the screen in create
            // mode.
            ghostID = getActivity().getIntent().getExtras().getInt("GHOST", -1);
            mainName.setText(getActivity().getIntent().getExtras().getString("GHOST_NAME"));

        }
		
        if (ghostID != -1) {

            done.setText(getResources().getString(R.string.save));
        	
            SQLiteDatabase db;
             
         	db = GhostsDatabaseHelper.getInstance(getActivity()).getWritableDatabase();
    		
            // Rows come back from SELECT *, so the fixed column indices below depend on the manual
            // table's column order.
            Cursor manualGhost = db.rawQuery("SELECT * FROM manual WHERE ghost_key=" + ghostID,
                    null);
            
 
        	// column positions in the manual table
        	final int nameCol = 2;
        	final int typeCol = 3;
    		final int amount = 4;
    		final int target = 5;
    		
        	
    		while (manualGhost.moveToNext()) {
    			
    			// Each row is built with the current type so the constructor's defaults apply. The
    			// stored values then replace them, and updateIntervalType redraws the row with its
    			// own saved type.
    			IntervalView iv = new IntervalView(getActivity(), kmUnits, activityType, intervalType);
    			iv.interval.name = manualGhost.getString(nameCol);
    			iv.interval.amount = manualGhost.getInt(amount);
    			iv.interval.target = manualGhost.getFloat(target);
    			
    			iv.setIntervalName(iv.interval.name);
    			iv.updateIntervalType(manualGhost.getInt(typeCol));
    			
    			intervalViews.add(iv);
    		}
    		
    		// The spinner follows the first row's type, and through onItemSelected that type is
    		// then applied to every row.
    		if (manualGhost.getCount() > 0)
    			spinnerType.setSelection(intervalViews.get(0).intervalType);
    		
    		manualGhost.close();
    		
        } else {
        	
        	// A new ghost starts with one default row, so the list is not empty on first show.
        	IntervalView iv = new IntervalView(getActivity(), kmUnits, activityType, intervalType);        	
			intervalViews.add(iv);
        }
        
        refreshLayout();

		return top;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Four parallel arrays, one slot per row in list order, which onViewStateRestored reads
    	// back.
    	int count = intervalViews.size();
    	String[] names = new String[count];
    	int[] types = new int[count];
    	int[] amounts = new int[count];
    	float[] targets = new float[count];
    	for (int i = 0; i < count; i++) {
    		IntervalView iv = intervalViews.get(i);
    		names[i] = iv.getName();
    		types[i] = iv.intervalType;
    		amounts[i] = iv.interval.amount;
    		targets[i] = iv.interval.target;
    	}
    	outState.putStringArray("intervalNames", names);
    	outState.putIntArray("intervalTypes", types);
    	outState.putIntArray("intervalAmounts", amounts);
    	outState.putFloatArray("intervalTargets", targets);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
    	super.onViewStateRestored(savedInstanceState);
    	// Rows are rebuilt after the view state is restored, so each row keeps its own name.
    	if (savedInstanceState != null && savedInstanceState.containsKey("intervalAmounts")) {
    		String[] names = savedInstanceState.getStringArray("intervalNames");
    		int[] types = savedInstanceState.getIntArray("intervalTypes");
    		int[] amounts = savedInstanceState.getIntArray("intervalAmounts");
    		float[] targets = savedInstanceState.getFloatArray("intervalTargets");
    		intervalViews.clear();
    		for (int i = 0; i < amounts.length; i++) {
    			IntervalView iv = new IntervalView(getActivity(), kmUnits, activityType, types[i]);
    			iv.interval.name = names[i];
    			iv.interval.amount = amounts[i];
    			iv.interval.target = targets[i];
    			iv.setIntervalName(names[i]);
    			iv.updateIntervalType(types[i]);
    			intervalViews.add(iv);
    		}
    		refreshLayout();
    	}
    }

    /**
     * Re-adding every row in list order keeps the screen order equal to intervalViews, which the
     * edit dialogs' positions rely on.
     */
    public void refreshLayout() {
    	layout.removeAllViews();

    	for (IntervalView interval : intervalViews) {
    		layout.addView(interval);
    	}

    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.imageButtonAdd:
			// New rows take the spinner's current type and the default values.
			IntervalView iv = new IntervalView(getActivity(), kmUnits, activityType, intervalType);
			intervalViews.add(iv);
			refreshLayout();
			break;
		case R.id.bt_add:
			// Saving and leaving share one tap. createGhost returns without writing on an empty
			// list, and the screen closes either way.
			createGhost();
			getActivity().onBackPressed();
			break;
		case R.id.bt_cancel:
			getActivity().onBackPressed();
			break;
			
		}
		
	}
	
    private void createGhost() {

    	// With no rows there is nothing to summarise or store, so a message is shown and nothing
    	// is written.
    	if (intervalViews.size() == 0) {
    		
    		Toast.makeText(getActivity(), "Failed to save, empty list", Toast.LENGTH_LONG).show();
    		Timber.e("Failed to save interval, empty list");
    		return;

    	}
    	
    	SQLiteDatabase db;
    	ContentValues values;
    	
     	db = GhostsDatabaseHelper.getInstance(getActivity()).getWritableDatabase();
		long ghost_key;
		
		// Edit mode changes only the name and summary columns of the main row. All of the ghost's
		// manual rows are then deleted and written again, so removed or reordered rows are
		// reflected.
		if (ghostID != -1) {
			
            values = new ContentValues();
            values.put("name", mainName.getText().toString());
            
            // The main row's totals come from the first interval only. For distance, amount/target
            // gives the time, truncated: 1000 with a target of 3 stores 333. A target of 0 or less
            // leaves time unwritten.
            if (intervalViews.get(0).intervalType == DISTANCE) {
            	
            	int amount = intervalViews.get(0).interval.amount;
            	values.put("distance", amount);
            	
            	if (intervalViews.get(0).interval.target > 0) {
            		int duration = (int)(amount/intervalViews.get(0).interval.target);
            		values.put("time", duration);	
            	}
            	
            } else { //TIME
            	// For time, amount*target gives the distance: 300 with a target of 4 stores 1200.
            	int amount = intervalViews.get(0).interval.amount;
            	values.put("time", amount);
            	
            	if (intervalViews.get(0).interval.target > 0) {
            		int distance = (int)(amount*intervalViews.get(0).interval.target);
            		values.put("distance", distance);
            	}
            }
            
            db.update("main", values, "_id ="+ghostID, null);
            // Deleting by ghost_key clears every old row before the reinsert, so the table ends
            // with exactly the current rows.
            db.delete("manual", "ghost_key=?", new String[]{""+ghostID});

            for(IntervalView iv:intervalViews) {
            	values = new ContentValues();
                values.put("ghost_key", ghostID);
                values.put("name", iv.getName());
                values.put("type", iv.intervalType);
                values.put("amount", iv.interval.amount);
                values.put("target", iv.interval.target);
                db.insertOrThrow("manual", null, values);
            }
            
            newGhostBroadcast(ghostID);
			
		} else {
	    	// Create mode writes the same first-interval summary, plus the type and flags a new
	    	// ghost needs.
	    	values = new ContentValues();
	        values.put("name", mainName.getText().toString());
	        // manual interval ghost
	        values.put("type", Ghost.INTERVAL);
	        
	        if (intervalViews.get(0).intervalType == DISTANCE) {
            	
            	int amount = intervalViews.get(0).interval.amount;
            	values.put("distance", amount);
            	
            	if (intervalViews.get(0).interval.target > 0) {
            		int duration = (int)(amount/intervalViews.get(0).interval.target);
            		values.put("time", duration);	
            	}
            	
            } else { //TIME
            	int amount = intervalViews.get(0).interval.amount;
            	values.put("time", amount);
            	
            	if (intervalViews.get(0).interval.target > 0) {
            		int distance = (int)(amount*intervalViews.get(0).interval.target);
            		values.put("distance", distance);
            	}
            }

			values.put("downloaded", 1);
			values.put("enabled", 1);
			values.put("auto_cancel", 1);
	        // insertOrThrow returns the new row id, which becomes the ghost_key of each interval
	        // row and the id in the broadcast.
	        ghost_key = db.insertOrThrow("main", null, values);

	        for(IntervalView iv:intervalViews) {
	        	values = new ContentValues();
	            values.put("ghost_key", ghost_key);
	            values.put("name", iv.getName());
	            values.put("type", iv.intervalType);
	            values.put("amount", iv.interval.amount);
                values.put("target", iv.interval.target);
                db.insertOrThrow("manual", null, values);
	        }

	        
	        newGhostBroadcast((int)ghost_key);
	        
	        
	        Toast.makeText(getActivity(), "Adding Ghost : " + mainName.getText().toString(), Toast.LENGTH_LONG).show();

			
		}
    	

    }
    
    /**
     * Unlike the broadcasts in GhostFragment, this one carries the saved ghost's id as segmentID.
     */
    private void newGhostBroadcast(int ghostID) {
    	Intent i = new Intent("newGhost");
    	i.putExtra("segmentID", ghostID);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }



	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.spinnerTypes:
        	// The position maps straight to DISTANCE or TIME; the choice relabels the amount
        	// column and re-renders every existing row.
        	intervalType = position;
        	
        	switch (position) {
        	case DISTANCE:
        		amountLabel.setText(R.string.distance);
        		break;
        	case TIME:
        		amountLabel.setText(R.string.time);
        		break;
        	default:
        		break;
        	}
        	
            for (IntervalView interval : intervalViews) {
				interval.updateIntervalType(intervalType);
        	}
        	break;
        }

		
	}



	@Override
	public void onNothingSelected(AdapterView<?> arg0) {


		
	}
    

    /**
     * One editable row. Its Interval holds the amount, shown as meters for distance and seconds
     * for time, and the target. The name is read back from its EditText, while amount and target
     * change only through the edit dialogs.
     */
    public class IntervalView extends LinearLayout implements View.OnClickListener{

    	private TextView amount;
    	private TextView target;
    	private EditText name;

    	private boolean kmUnits = true;
    	public int activity = Constants.CYCLING;

    	
    	public IntervalView (Context context, boolean kmUnits, int activity, int type) {
    		super(context);

    		this.setOrientation(HORIZONTAL);
    		this.setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
    		inflate(context, R.layout.interval_row, this);


    		name = (EditText)findViewById(R.id.name);
    		amount = (TextView)findViewById(R.id.amount);
    		target = (TextView)findViewById(R.id.target);

    		ImageButton delete = (ImageButton)findViewById(R.id.bt_delete);
    		delete.setOnClickListener(this);
    		amount.setOnClickListener(this);

    		target.setOnClickListener(this);
    		
    		// interval and intervalType are declared further down but are already set here,
    		// because field initializers run before the constructor body.
    		interval.name = "Interval";
    		// The default amount in distance mode is 1000 for kilometres or 1609, about one mile,
    		// otherwise; in time mode it is 5*60, five minutes in seconds.
    		if (type == DISTANCE)
    			interval.amount = kmUnits ? 1000 : 1609;
    		else
    			interval.amount = 5*60;
    		
    		
    		// A target of 0 keeps createGhost from deriving a second total from this row.
    		interval.target = 0;
    		
    		// These must be set before setValues, which reads all three.
    		this.kmUnits = kmUnits;
    		this.activity = activity;
    		this.intervalType = type;
    		setValues();
    	}

    	/**
    	 * Changing the type keeps the stored amount and only changes how it is shown, so 1000
    	 * reads either as a distance or as 1000 seconds.
    	 */
    	public void updateIntervalType(int type) {
    		this.intervalType = type;
    		
    		setValues();
    	}



    	public String getName() {

    		return name.getText().toString();
    	}

    	public void setIntervalName(String in) {

    		name.setText(in);
    	}

    	/**
    	 * The amount is formatted by type and the target by activity; for an activity other than
    	 * cycling or running, the target text stays as it was.
    	 */
    	public void setValues() {

    		if (intervalType == DISTANCE)
    			amount.setText(Conversions.MetersToDistance(interval.amount, kmUnits, true));
    		else
    			amount.setText(Conversions.SecondsToMinutes(interval.amount));

    		// activity: 0 is cycling, 1 is running
    		switch (activity) {
    		case Constants.CYCLING:
    			target.setText(Conversions.MetersToSpeed(interval.target, kmUnits, true));
    			break;

    		case Constants.RUNNING:
    			target.setText(Conversions.MetersToPace(interval.target, kmUnits, true));
    			break;

    		}

    	}

    	/**
    	 * The cast truncates the dialog value, so 1500.7 becomes 1500.
    	 */
    	public void setAmount(float value) {

    		interval.amount = (int) value;
    		setValues();
    	}

    	public void setTarget(float value) {

    		interval.target = value;
    		setValues();
    	}


    	private int intervalType = DISTANCE;
    	private Interval interval = new Interval();
    	
    	@Override
    	public void onClick(View v) {

    		FragmentManager fm = getParentFragmentManager();

    		switch (v.getId()) {

    		case R.id.amount:

    			// The row's current index and type go to the dialog, which returns them to
    			// onActivityResult under the INTERVAL_EDIT_DIALOG code.
    			IntervalEditDialog ied = IntervalEditDialog.newInstance(intervalViews.indexOf(this),kmUnits, activity, intervalType);
    			ied.setTargetFragment(GhostIntervalFragment.this, INTERVAL_EDIT_DIALOG);
    			ied.show(fm, FRAGMENT_TAG);
    			break;
    		case R.id.target:
    			// Speed is the fallback; running switches to a pace dialog, matching how setValues
    			// shows the target.
    			int dialogType = IntervalEditDialog.TARGET_SPEED;
    			
    			if (activity == Constants.CYCLING)
    				dialogType = IntervalEditDialog.TARGET_SPEED;
    			else if (activity == Constants.RUNNING)
    				dialogType = IntervalEditDialog.TARGET_PACE;
    			    		
    			ied = IntervalEditDialog.newInstance(intervalViews.indexOf(this),kmUnits, activity, dialogType);
    			ied.setTargetFragment(GhostIntervalFragment.this, INTERVAL_EDIT_DIALOG_TARGET);
    			ied.show(fm, FRAGMENT_TAG);
    			break;
    		case R.id.bt_delete:
    			
    			// Removing from the list and then relaying out keeps later rows' indices
    			// consistent with the screen.
    			intervalViews.remove(this);
    			refreshLayout();
    			break;
    		}
    	}
    }

    /**
     * Plain holder for a row's values; the private constructor limits creation to this fragment's
     * code.
     */
    public class Interval {

    	public String name;
    	public int amount;
    	public float target;

    	private Interval() {}
    }


    /**
     * One tag shared by both edit dialogs.
     */
    private static final String FRAGMENT_TAG = "dataFieldDialog";


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	switch(requestCode) {

    	case(INTERVAL_EDIT_DIALOG):
    		if(resultCode == getActivity().RESULT_OK) {	
    			// The position selects the row to update; missing extras fall back to row 0 and a
    			// value of 1000.
    			int position = intent.getIntExtra("position", 0);
    			float value = intent.getFloatExtra("value", 1000);
    			intervalViews.get(position).setAmount(value);


    		}
    		break;
    	case(INTERVAL_EDIT_DIALOG_TARGET):
    		if(resultCode == getActivity().RESULT_OK) {	
    			// Same path for the target, which is stored as a float without truncation.
    			int position = intent.getIntExtra("position", 0);
    			float value = intent.getFloatExtra("value", 1000);
    			intervalViews.get(position).setTarget(value);


    		}
    		break;
    	default:

    	}
    }
}
