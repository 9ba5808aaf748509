/*
 * Lets the user choose which data field appears in each of three slots on each of three pages,
 * with a separate set for each activity type. onCreate loads the nine stored field codes for the
 * current activity into DataViews and shows the current page's three codes as button labels.
 * Tapping a button opens DataFieldDialog for that slot, and its onSelected callback writes the
 * chosen code to DataViews and SharedPreferences, then relabels the buttons. The page spinner
 * picks which three codes are shown, and the activity spinner reloads all nine before relabelling.
 */
package com.altaza.ghostracer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.view.DataField;

public class SmartWatch2  extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, DataFieldDialog.SelectedListener{

    public static final int DATA_FIELD_DIALOG = 1;
    private SharedPreferences settings;
    
    /**
     * Page index from spinnerPage; 0, 1 and 2 map to slots 0-2, 3-5 and 6-8 of DataViews.
     */
    int page = 0;
    /**
     * Activity code, taken directly from the activity spinner's position, so the spinner's order
     * must match the Constants codes.
     */
    int activity = Constants.CYCLING;
    /**
     * False while UpdateScreen sets labels, so the selection callbacks that save do nothing during
     * those changes.
     */
    boolean userChange = false;
    
    /**
     * Working copy of the nine field codes; getDataViews overwrites it in onCreate before anything
     * reads it.
     */
    private int[] DataViews = {DataField.TIME,DataField.DISTANCE,DataField.AVGPACE,DataField.DISTANCE,DataField.PACE,DataField.HEARTRATE,DataField.STARTFINISH,DataField.SPLITTIME,DataField.SPLITDISTANCE};
    private int[] DataViewsRunningDefault = {DataField.TIME,DataField.DISTANCE,DataField.AVGPACE,DataField.DISTANCE,DataField.PACE,DataField.HEARTRATE,DataField.STARTFINISH,DataField.SPLITTIME,DataField.SPLITDISTANCE};
    private int[] DataViewsRidingDefault = {DataField.SPEED,DataField.DISTANCE,DataField.TIME,DataField.SPEED,DataField.CADENCE,DataField.HEARTRATE,DataField.STARTFINISH,DataField.SPLITTIME,DataField.SPLITSPEED};
    
    private Button spinner0;
    private Button spinner1;
    private Button spinner2;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_smart_watch2);
		
		spinner0 = (Button) findViewById(R.id.spinner0);
		spinner1 = (Button) findViewById(R.id.spinner1);
		spinner2 = (Button) findViewById(R.id.spinner2);
		
		spinner0.setOnClickListener(this);
		spinner1.setOnClickListener(this);
		spinner2.setOnClickListener(this);
		 
        Spinner spinnerPage = (Spinner) findViewById(R.id.spinnerPage);
        spinnerPage.setOnItemSelectedListener(this);

        Spinner spinnerActivity = (Spinner) findViewById(R.id.spinnerActivity);
        spinnerActivity.setOnItemSelectedListener(this);
      
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Preferences must be fetched before getDataViews, which reads from them.
        getDataViews();
        UpdateScreen();
        
    }
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putInt("page", page);
    	savedInstanceState.putInt("activity", activity);	
    }
    
    /**
     * Android calls this after onCreate has already loaded and labelled with the initial page and
     * activity, so restored values only take effect on the next getDataViews or UpdateScreen call.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	page = savedInstanceState.getInt("page");
    	activity = savedInstanceState.getInt("activity");	
    }
    
    private void getDataViews(){
    	int[] DataViewsDefault;
    	// activity 0 is riding, anything else uses the running defaults
    	if (activity == Constants.CYCLING) DataViewsDefault = DataViewsRidingDefault;
        else DataViewsDefault = DataViewsRunningDefault;
        // Key example: slot 4 uses the activity string followed by "SW2DataView4"; a missing key
        // falls back to the default for that slot.
        for (int i = 0; i < 9; i++) {
            DataViews[i] = settings.getInt(Conversions.getActivityString(activity) + "SW2DataView" + i, DataViewsDefault[i]);
        }
    }
    
    private void UpdateScreen(){
    	userChange = false;
    	// A page outside 0 to 2 matches no case and leaves the labels unchanged.
    	switch(page){
    	case 0:
    		// Each stored value is used as a key of DataField.DATA_FIELDS, so it must be one of
    		// its codes.
    		spinner0.setText(DataField.DATA_FIELDS.get(DataViews[0]).getListName(this));
    		spinner1.setText(DataField.DATA_FIELDS.get(DataViews[1]).getListName(this));
    		spinner2.setText(DataField.DATA_FIELDS.get(DataViews[2]).getListName(this));
    		break;
    	case 1:
    		spinner0.setText(DataField.DATA_FIELDS.get(DataViews[3]).getListName(this));
    		spinner1.setText(DataField.DATA_FIELDS.get(DataViews[4]).getListName(this));
    		spinner2.setText(DataField.DATA_FIELDS.get(DataViews[5]).getListName(this));
    		break;
    	case 2:
    		spinner0.setText(DataField.DATA_FIELDS.get(DataViews[6]).getListName(this));
    		spinner1.setText(DataField.DATA_FIELDS.get(DataViews[7]).getListName(this));
    		spinner2.setText(DataField.DATA_FIELDS.get(DataViews[8]).getListName(this));
    		break;
    	
    	}
    	userChange = true;
    }


	private void SaveChanges(int spinnerNumber, int selectedItemPosition) {
		// Maps a slot on the current page to its DataViews index, e.g. page 1, slot 2 gives 2 + 3
		// = 5.
		int i = spinnerNumber + (page*3);
    	// The stored value is used later as a DataField code, so callers must pass a field code,
    	// not just any list position.
    	DataViews[i] = selectedItemPosition;
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(Conversions.getActivityString(activity) + "SW2DataView" + (i), selectedItemPosition);
    	// commit writes synchronously, so the value is already persisted when UpdateScreen runs
    	// next.
    	editor.commit();
	}

	/**
	 * Sends an intent carrying only the given action, delivered only to receivers registered with
	 * LocalBroadcastManager in this process.
	 */
	private void SendLocalBroadcast(String intentconstant) {
    	Intent dataintent = new Intent(intentconstant);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(dataintent);
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		switch(parent.getId())
		{
			case R.id.spinnerPage:
				page = position;
				Log.i("SmartWatch", "page changed :  " + page);
				UpdateScreen();
				break;

			case R.id.spinnerActivity:
				activity = parent.getSelectedItemPosition();
				Log.i("SmartWatch", "spinner activity changed : " + activity);
				// Reload before relabelling; otherwise the buttons would keep showing the previous
				// activity's fields.
				getDataViews();
				UpdateScreen();
				break;
			case R.id.spinner0:
				if (userChange) { SaveChanges(0, parent.getSelectedItemPosition()); 				Log.i("SmartWatch", "spinner 0 changed"); }
				break;
			case R.id.spinner1:
				if (userChange) { SaveChanges(1, parent.getSelectedItemPosition());					Log.i("SmartWatch", "spinner 1 changed"); }
				break;
			case R.id.spinner2:
				if (userChange) { SaveChanges(2, parent.getSelectedItemPosition()); 				Log.i("SmartWatch", "spinner 2 changed"); }
				break;
			}
	}

	 @Override
	    public void onNothingSelected(AdapterView<?> parent) {

	    }

	@Override
	public void onClick(View view) {
		int position = 0;
        // Maps the tapped button to slot 0, 1 or 2; any other id falls back to slot 0.
        switch(view.getId()){
        case R.id.spinner1:
            position = 1;
            break;
        case R.id.spinner2:
            position = 2;
            break;
        case R.id.spinner0:
        default:
            position = 0;
            break;
        }
		FragmentManager fragmentManager = getSupportFragmentManager();
        DataFieldDialog dataFieldDialog = DataFieldDialog.newInstance(position);
        dataFieldDialog.setSelectedListener(this);
        // The dialog reports its choice through onSelected, passing back the slot given to
        // newInstance.
        dataFieldDialog.show(fragmentManager, "dataFieldDialog");
        return;
	}
	
	@Override
	public void onSelected(int spinner, int field) {
		// Saves against the page current at selection time, then refreshes the labels so the new
		// field name shows.
		SaveChanges(spinner, field); 
    	UpdateScreen();
		
	}
}
