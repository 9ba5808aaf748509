/*
 * Lets the user edit, on the phone, the JSON layout of the data pages a watch shows during running
 * or cycling, then stores it in shared preferences and sends it to the watch through the Wearable
 * Data Layer. createJSON loads the stored or default layout for the current activity and watch
 * shape into jsonObject and keeps a separate unedited copy. Each edit (row dialogs, page
 * templates, font size, heart-rate checkbox, page deletion) changes jsonObject and then calls
 * createTableLayout, which rebuilds the preview of the current page and the page controls. The
 * fields page, activity and roundWatch choose what those two methods load and show, so they are
 * set before either is called. Back navigation compares jsonObject with the unedited copy to
 * decide whether to offer saving.
 */
package com.altaza.ghostracer.wear;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.altaza.ghostracer.PremiumActivity;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.view.InfoTable;
import com.altaza.ghostracer.util.SettingsUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.checkbox.MaterialCheckBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The activity is itself the receiver for spinner selection, button clicks, row and page dialog
 * callbacks, preference changes and font-size text edits.
 */
public class WearPageSettingsActivity extends PremiumActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, NewRowDialog.SaveListener, SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher, NewPageDialog.NewPageListener{

    /**
     * Working layout: top-level "default_data_size" and a "pages" array, where each page object
     * holds a "fields" array of rows and each row is itself a JSON array.
     */
    private JSONObject jsonObject;
    private InfoTable tableLayout;
    /**
     * Zero-based index of the page being previewed.
     */
    private int page = 0;
    /**
     * Cached page count, refreshed from jsonObject by createTableLayout before the page controls
     * are set.
     */
    private int pages = 3;
	/**
	 * Holds the spinner position directly (see onItemSelected) and is compared with
	 * Constants.RUNNING and Constants.CYCLING.
	 */
	private int activity = Constants.RUNNING;
	private int defaultFontSize = 50;
	/**
	 * Last accepted font size, written back into the text field when an entry is out of range.
	 */
	private int previousFontSize = 50;
	private boolean kmUnits, metersUnits;
	/**
	 * Layout as loaded, after page normalisation; onBackPressed compares it with jsonObject to
	 * detect unsaved edits.
	 */
	private JSONObject unEditedJSON = null;
	private boolean showDividers = false;
    /**
     * Chooses the watch image and which default layouts apply; it is toggled from the options
     * menu.
     */
    private boolean roundWatch = false;

	private Toolbar toolbar;
	private ImageView imageFullWatch;
    private EditText textFont;
	private ImageButton nextBttn, deleteBttn, imageBtAdd;
	private MaterialCheckBox checkboxHr;
	TextView t_page;

    /**
     * These keys name both the stored preferences and the Data Layer paths built in saveLayout.
     */
    public static final String PREF_RUNNING_SETUP = "pref_running_setup";
    public static final String PREF_CYCLING_SETUP = "pref_cycling_setup";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_wear_settings);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	    toolbar.setTitle(R.string.title_activity_wear_settings);
	    
	    tableLayout = (InfoTable)findViewById(R.id.tableLayout);
        tableLayout.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.divider_horizontal_grey));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        metersUnits = SettingsUtil.isMetersUnits(prefs);
        kmUnits = SettingsUtil.isKmUnits(prefs);

		showDividers = prefs.getBoolean("pref_wear_show_dividers", false);


		Spinner spinnerActivity = (Spinner)findViewById(R.id.spinnerActivity);
		spinnerActivity.setSelection(activity);

		spinnerActivity.setOnItemSelectedListener(this);
		((ImageButton)findViewById(R.id.bBack)).setOnClickListener(this);
		imageBtAdd = ((ImageButton)findViewById(R.id.imageButtonAdd));
		imageBtAdd.setOnClickListener(this);
		nextBttn =((ImageButton)findViewById(R.id.bNext));
		nextBttn.setOnClickListener(this);
		deleteBttn =((ImageButton)findViewById(R.id.imageButtonDelete));
		deleteBttn.setOnClickListener(this);
        imageFullWatch = (ImageView)findViewById(R.id.iv_full_watch);
        ((Button)findViewById(R.id.bt_save)).setOnClickListener(this);
		((Button)findViewById(R.id.bt_default)).setOnClickListener(this);
		t_page = (TextView) findViewById(R.id.tvPage);
        textFont = (EditText) findViewById(R.id.editText);
        checkboxHr = (MaterialCheckBox)findViewById(R.id.showHrZones);

		// Loaded with the starting values of activity and roundWatch, which are running and
		// square.
		jsonObject = createJSON();
		Timber.d(jsonObject.toString());

		if(jsonObject != null)
		{
            try {
                // The checkbox starts from the current page's "show_heartrate_zones" flag, or
                // false when the page has no such flag.
                checkboxHr.setChecked(jsonObject.getJSONArray("pages").getJSONObject(page).optBoolean("show_heartrate_zones", false));
                checkboxHr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (jsonObject != null) {
                            try {
                                // The flag is written into the page being shown, and the preview
                                // is rebuilt so it reflects the change.
                                jsonObject.getJSONArray("pages").getJSONObject(page).put("show_heartrate_zones", isChecked);
                                createTableLayout();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            createTableLayout();
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered only while started, so a changed layout preference, including one written by
		// saveLayout, reloads jsonObject and unEditedJSON and the saved layout then counts as
		// unedited.
		prefs.registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onStop() {
		super.onStop();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onBackPressed()
	{
		// Both objects serialise with the same key order until an edit, because jsonObject starts
		// as a reparse of unEditedJSON's text.
		if(unEditedJSON.toString().equals(jsonObject.toString()))
		{
			super.onBackPressed();

		}
		else
		{
			// Yes saves and then leaves, and Ignore leaves without saving; dismissing the dialog
			// keeps the screen open.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					// set title
			alertDialogBuilder.setTitle(R.string.dialog_box_not_saved_title)
					.setMessage(R.string.dialog_box_not_saved_message)
					.setPositiveButton(R.string.dialog_box_yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							saveLayout();
							// The qualified super call is needed inside the anonymous listener,
							// because calling onBackPressed() here would run this check and show
							// the dialog again.
							WearPageSettingsActivity.super.onBackPressed();
						}
					  })
					.setNegativeButton(R.string.dialog_box_ignore, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							WearPageSettingsActivity.super.onBackPressed();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wear_customise, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The icon shows the shape the user would switch to, so a round preview shows the square
        // icon.
        if(roundWatch)
        {
            menu.getItem(0).setIcon(R.drawable.ic_watch_square_white_24dp);
        }
        else
        {
            menu.getItem(0).setIcon(R.drawable.ic_watch_round_white_24dp);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        if(id != R.id.watch_shape)
        {
            return super.onOptionsItemSelected(item);
        }

        // The shape is flipped first, so everything below already works with the new shape.
        roundWatch = !roundWatch;
        tableLayout.setRound(roundWatch);

        if(roundWatch)
        {
            imageFullWatch.setImageResource(R.drawable.wear_round_360);
            // Sizes are given in dp and converted to pixels for the layout params.
            imageFullWatch.getLayoutParams().height = (int) Conversions.convertDpToPixel(400, this);
            imageFullWatch.getLayoutParams().width = (int) Conversions.convertDpToPixel(300, this);
        }
        else
        {
            imageFullWatch.setImageResource(R.drawable.wear_square_sw3);
            imageFullWatch.getLayoutParams().height = (int) Conversions.convertDpToPixel(450, this);
            imageFullWatch.getLayoutParams().width = (int) Conversions.convertDpToPixel(350, this);
        }
        imageFullWatch.requestLayout();

        // Makes the menu be prepared again, so onPrepareOptionsMenu swaps the icon.
        invalidateOptionsMenu();

        // Still on the default layout of the other watch shape: switch to this shape's default
        String tempJson = jsonObject.toString().replace("\"","");
        // With the shape already flipped, switching to round while running compares against the
        // square running default. On a match, createJSON reloads, and with nothing stored it
        // returns the round default instead.
        if(activity == Constants.RUNNING && roundWatch && tempJson.equals(getString(R.string.wear_default_running_setup))
                 || activity == Constants.RUNNING && !roundWatch && tempJson.equals(getString(R.string.wear_default_running_setup_round))
                || activity == Constants.CYCLING && roundWatch && tempJson.equals(getString(R.string.wear_default_cycling_setup))
                || activity == Constants.CYCLING && !roundWatch && tempJson.equals(getString(R.string.wear_default_cycling_setup_round)))
        {
            jsonObject = createJSON();
            createTableLayout();
        }
        else
        {
            // Any other layout is kept as it is and only redrawn for the new shape.
            tableLayout.invalidate();
        }

        return true;
    }

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {      
		// Only the two layout keys trigger a reload; other preferences such as units or dividers
		// are read once in onCreate.
		if(key.equals(PREF_RUNNING_SETUP) || key.equals(PREF_CYCLING_SETUP))
		{
			// Reloading replaces jsonObject, so unsaved edits are discarded and unEditedJSON is
			// reset.
			jsonObject = createJSON();
			if(jsonObject !=null)
			{
				createTableLayout();
			}
		}
    }
	

	/**
	 * Loads the saved layout for the current activity and watch shape, or the default one.
	 * @return a copy of the loaded layout, or null if it can't be parsed
	 */
	private JSONObject createJSON()
	{
        JSONObject tempJsonObject = null;
        String json;

        // The preference key depends only on activity; roundWatch affects only which default is
        // used when nothing has been stored under that key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(activity == Constants.RUNNING)
        {
            if(roundWatch)
                json = prefs.getString(PREF_RUNNING_SETUP, getResources().getString(R.string.wear_default_running_setup_round));
            else
                json = prefs.getString(PREF_RUNNING_SETUP, getResources().getString(R.string.wear_default_running_setup));
        }
        else
        {
            if(roundWatch)
                json = prefs.getString(PREF_CYCLING_SETUP, getResources().getString(R.string.wear_default_cycling_setup_round));
            else
                json = prefs.getString(PREF_CYCLING_SETUP, getResources().getString(R.string.wear_default_cycling_setup));
        }

        try
		{
			unEditedJSON= new JSONObject(json);
			// Pages stored as plain arrays are wrapped into objects with a "fields" array
			for (int i = 0; i < unEditedJSON.getJSONArray("pages").length(); i++) {
				Object object = unEditedJSON.getJSONArray("pages").get(i);
				if (object instanceof JSONArray)
				{
					Timber.d("is array change");
					JSONArray temp = (JSONArray)object ;
					JSONObject t = new JSONObject();
					t.put("fields", temp);
					unEditedJSON.getJSONArray("pages").put(i, t);
				}
			}
			// Reparsing the text makes jsonObject a separate object, so edits to it leave
			// unEditedJSON untouched for the back-press comparison.
			tempJsonObject = new JSONObject(unEditedJSON.toString());
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return tempJsonObject;
	}

	private void updateEditText(int value)
	{
		// The watcher is detached so that setting the text here does not run afterTextChanged,
		// which would write default_data_size and call createTableLayout again.
		textFont.removeTextChangedListener(this);
		textFont.setText(""+value);
		textFont.addTextChangedListener(this);
	}

	private void createTableLayout()
	{
		Timber.d("createTableLayout");
		// pages must be refreshed before setPageControl, which decides button visibility from it.
		pages = jsonObject.optJSONArray("pages").length();
		setPageControl();
		// The field shows 50 when the layout has no default_data_size.
		updateEditText(jsonObject.optInt("default_data_size", 50));
		// Old row views are removed before the current page is built again.
		tableLayout.removeAllViewsInLayout();
		if(showDividers)
		{
		    tableLayout.setShowDividers(InfoTable.SHOW_DIVIDER_MIDDLE);
		}
		else
        {
            tableLayout.setShowDividers(InfoTable.SHOW_DIVIDER_NONE);
        }
		View.OnClickListener onClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Timber.d("row view on click");
				// Row views are read as carrying an int[] tag of {page index, row index within
				// "fields"}, the same index the row dialog and its callbacks use.
				int[] index = (int[])view.getTag();
				FragmentManager fm = getSupportFragmentManager();
				try
				{
					// The dialog receives only the row's JSON text, and changes come back through
					// updateJson or removeRow.
					NewRowDialog fragment = NewRowDialog.newInstance(index, jsonObject.getJSONArray("pages").getJSONObject(index[0]).getJSONArray("fields").getJSONArray(index[1]).toString());
					fragment.show(fm, "dialog");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		};

		// Only the page at this.page is built; units and the divider flag are passed in from
		// preferences.
		WearViewCreatorPhone.createTableLayoutPhone(this, tableLayout, onClick, jsonObject, this.page, kmUnits, metersUnits, showDividers);
		// The checkbox is set from what the table reports for the page now shown, keeping it in
		// step after page changes.
		checkboxHr.setChecked(tableLayout.isShowZones());
	}

	@Override
	public void updateJson(int[] index, boolean addColumn , JSONArray newRow)
	{
		try
		{
			// addColumn appends newRow to the page's fields; otherwise row index[1] is replaced.
			// For example, with three rows and index {0,1}, the second row is overwritten, while
			// addColumn would add a fourth row.
			if(addColumn)
			{
				jsonObject.getJSONArray("pages").getJSONObject(index[0]).getJSONArray("fields").put(newRow);

			}
			else
			{

				jsonObject.getJSONArray("pages").getJSONObject(index[0]).getJSONArray("fields").put(index[1], newRow);
			}
		    createTableLayout();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void removeRow(int[] index)
	{
		Timber.d("remove row listner");
		// RemoveRow changes the object in place and returns the same object.
		jsonObject =RemoveRow(jsonObject, index);
		createTableLayout();
	}

    @Override
    public void pageTemplateSelected(int index) {
        try {

            String defaultButton = getResources().getString(R.string.wear_page_default);
            String ghostPage = getResources().getString(R.string.wear_page_ghost);
            String lap = getResources().getString(R.string.wear_page_lap);
            // The copy template is the current page's serialised text, so the new page is a
            // separate copy and not a shared reference.
            String copy = jsonObject.getJSONArray("pages").getJSONObject(page).toString();
            String map = getResources().getString(R.string.wear_page_map);


            String[] templates = {defaultButton, ghostPage, lap,copy, map};

            // index selects from the templates array above, so its order matters: 0 default, 1
            // ghost, 2 lap, 3 copy of the current page, 4 map.
            JSONObject temp = new JSONObject(templates[index]);
            Timber.d("add page %s ", temp.toString());

            jsonObject.getJSONArray("pages").put(temp);
            Timber.d("after add page %s", jsonObject.toString());

            // The add button is visible only on the last page, so page + 1 is the page just
            // appended.
            page++;
            createTableLayout();
            setPageControl();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	
	
	private void setPageControl() 
	{
		// Shown one-based, so page 0 is displayed as "Page : 1".
		t_page.setText("Page : "+(page+1));
		// Next is hidden and Add is shown only on the last page.
		if(page  == pages-1)
		{
			nextBttn.setVisibility(View.GONE);
			imageBtAdd.setVisibility(View.VISIBLE);
		}
		else if(page  < pages-1)
		{

			nextBttn.setVisibility(View.VISIBLE);
			imageBtAdd.setVisibility(View.GONE);
		}
		// Delete is offered only when more than one page exists; INVISIBLE keeps its space in the
		// layout.
		if( pages > 1)
		{
			deleteBttn.setVisibility(View.VISIBLE);
		}
		else
		{
			deleteBttn.setVisibility(View.INVISIBLE);
		}	
	}

	@Override
	public void onClick(View v) 
	{
		int[] index = (int[])v.getTag();
		Timber.d(" on click");
		switch (v.getId()) 
		{
			case R.id.bBack:
				if(page > 0)
				{
					page--;
					createTableLayout();
				}
				break;
			case R.id.bNext:
				if(page < pages-1)
				{
					page++;
					createTableLayout();
				}
				break;
			case R.id.imageButtonAdd:
                // Without premium, Add works only when there is one page, so the limit is two
                // pages.
                if(pages >1 && !isPremium)
                {
                    showPurchaseFragment("unlimited_ghosts", R.string.pro_feature_wear_screens);
                    return;
                }
				FragmentManager fm = getSupportFragmentManager();
				NewPageDialog fb=new NewPageDialog();
				fb.show(fm,"dialog");
				
				break;
			case R.id.imageButtonDelete:

				// At least one page always remains.
				if(pages > 1)
				{
					try 
					{
						jsonObject = RemovePage(jsonObject, page);
						if(jsonObject.getJSONArray("pages").length()>0)
						{
							// The index steps back to stay in range. With 3 pages and page 2
							// deleted, page becomes 1; deleting page 0 keeps index 0, which now
							// shows the former second page.
							if (page> 0)
							{
								page--;
							}
							createTableLayout();
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						Toast.makeText(this, "Json error", Toast.LENGTH_LONG).show();
					}
				}
				break;		
            case R.id.bt_save:
				saveLayout();
                break;
			case R.id.bt_default:
				String defaultJson;
				// The default is chosen from activity and shape while ignoring any stored layout,
				// and nothing is saved until Save is pressed.
				if(activity==Constants.RUNNING)
				{
					if(roundWatch)
					{
						defaultJson = getResources().getString(R.string.wear_default_running_setup_round);
					}
					else
					{
						defaultJson = getResources().getString(R.string.wear_default_running_setup);
					}
				}
				else
				{
					if(roundWatch)
					{
						defaultJson = getResources().getString(R.string.wear_default_cycling_setup_round);
					}
					else
					{
						defaultJson = getResources().getString(R.string.wear_default_cycling_setup);
					}
				}
				try
				{
					// If the default fails to parse, the previous jsonObject is kept.
					jsonObject = new JSONObject(defaultJson);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
	
				if(jsonObject !=null)
				{
					pages = jsonObject.optJSONArray("pages").length();
					// page goes back to 0 if the default has fewer pages than the current index.
					if(page >= pages)
					{
						page = 0;
					}
					createTableLayout();
				}
				break;
			default:
				break;
		}
	}

	private void saveLayout()
    {

        Context context = this;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonString = jsonObject.toString();
        SharedPreferences.Editor editor = prefs.edit();

        String editorKey = PREF_RUNNING_SETUP;
        if(activity == Constants.CYCLING)
        {
            editorKey = PREF_CYCLING_SETUP;
        }

        Timber.d("save layout- %s", jsonObject.toString());
        editor.putString(editorKey, jsonString);

        // The item path is "/" plus the preference key, for example "/pref_running_setup".
        PutDataMapRequest dataMap = PutDataMapRequest.create("/"+editorKey);

        // The timestamp makes the data item differ on every save, even when the layout text is the
        // same.
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());
        dataMap.getDataMap().putString("layout", jsonString);


        PutDataRequest request = dataMap.asPutDataRequest();
        // Urgent requests are sent to the watch without the Data Layer's usual batching delay.
        request.setUrgent();
        Task<DataItem> putTask = Wearable.getDataClient(getApplicationContext()).putDataItem(request);
        // The toast appears only once the data item has been written.
        putTask.addOnSuccessListener(dataItem -> {
            Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();
        });

        // apply writes asynchronously; a changed value then reaches onSharedPreferenceChanged and
        // reloads the layout.
        editor.apply();
    }


	
	
	
	public static JSONObject RemovePage(JSONObject object,int index)
	{
		JSONObject newObject = new JSONObject();

		JSONArray jsonArray = new JSONArray();
		try {			
			// The rebuilt object keeps only default_data_size from the source; title and unit
			// sizes are set to 16 and 14, and other top-level keys are not copied.
			newObject.put("default_title_size", 16);
			newObject.put("default_unit_size", 14);
			newObject.put("default_data_size", object.getInt("default_data_size"));
			newObject.put("pages",jsonArray);
			
			// Every page except the one at index is copied in order; an index outside the array
			// leaves all pages copied.
			for (int i = 0; i < object.getJSONArray("pages").length(); i++) 
			{
				if(i!=index)
				{
	                newObject.getJSONArray("pages").put(object.getJSONArray("pages").get(i));
				}
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	

		return newObject; 
	}

	public JSONObject RemoveRow(JSONObject object,int[] index)
	{
		Timber.d("remove row");
		try 
		{
			JSONArray tempJsonArray = object.getJSONArray("pages").getJSONObject(index[0]).getJSONArray("fields");
			Timber.d(tempJsonArray.toString());
			// A page always keeps at least one row, so removing its last row is ignored.
			if(tempJsonArray.length() > 1)
			{
			    // The page's fields array is replaced by a new array without the removed row.
			    object.getJSONArray("pages").getJSONObject(index[0]).put("fields", RemoveJSONArray(tempJsonArray, index[1] ));
				Timber.d(tempJsonArray.toString());
			}
			else
            {
                Timber.d("must be at least one row, ignore" );
            }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
		return object; 
	}


	public static JSONArray RemoveJSONArray(JSONArray jsonArray,int index)
	{

	    JSONArray newJsonArray = new JSONArray();

		try 
		{
			// For example, [a,b,c] with index 1 gives [a,c].
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				if(i!=index)
				{
                    newJsonArray.put(jsonArray.get(i));
				}
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	

        Timber.d("after edit page %s", newJsonArray.toString());

		return newJsonArray; 
	}
	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) 
	{
		switch (parent.getId())
		{
			case R.id.spinnerActivity:
	
				// The spinner position is used directly as the activity constant.
				activity = position;
				jsonObject = createJSON();
				if(jsonObject !=null)
				{
	
					pages = jsonObject.optJSONArray("pages").length();
					// The page index is clamped to the last page. For example, on page 3 with a
					// layout of 2 pages, page becomes 1.
					if(page >= pages)
					{
						page = pages - 1;
	
					}
					createTableLayout();
				}
						
				break;
		}	

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void afterTextChanged(Editable s) 
	{

		// Only entries of two or more characters are handled, so typing "8" on the way to "80"
		// does nothing.
		if(s.length() > 1)
		{
			int result = Integer.parseInt(s.toString());

			// Sizes from 1 to 199 are accepted.
			if(result > 0 && result < 200)
			{				
				defaultFontSize = result;
				previousFontSize = result;

				try {
					jsonObject.put("default_data_size", result);
					// The rebuild calls updateEditText, which sets the same text while the watcher
					// is detached.
					createTableLayout();
				} catch (JSONException e)
				{
                    Timber.i("cannot set font size");
					e.printStackTrace();
				}

			}
			else	
			{
				// Setting the text re-enters afterTextChanged with the previous valid value, which
				// is written to the layout again.
				textFont.setText(Integer.toString(previousFontSize));				
			}
		}
	}
}
