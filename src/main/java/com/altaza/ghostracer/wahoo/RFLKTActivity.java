/*
 * Lets the user set an RFLKT backlight switch and brightness and edit the device's display pages.
 * Backlight values go straight to default shared preferences. The layout is a DisplayConfiguration
 * read in onCreate from stored JSON or the bundled raw default. Each visible page is drawn by
 * updatePage as one button per element group; tapping a button opens DataFieldDialog with this
 * activity as listener, and onSelected rewrites that group and redraws. Paging, adding, deleting,
 * saving and resetting all run through onClick, which must keep the shared page and pages fields
 * in range before calling updatePage.
 */
package com.altaza.ghostracer.wahoo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.altaza.ghostracer.DataFieldDialog;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.SensorsActivity;
import com.altaza.ghostracer.UnitsActivity;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.view.DataField;
import com.altaza.ghostracer.views.RFLKTView;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElementBitmap;
import com.ralrevio.common.display.DisplayElementGroup;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class RFLKTActivity extends UnitsActivity implements View.OnClickListener, DataFieldDialog.SelectedListener  {
	
	private JSONObject jsonConfig;
	String tag = "RFLKT activity";
	/**
	 * page is a zero-based index into the visible pages; pages caches their count and is
	 * recomputed whenever the configuration changes, so the initial 2 only lasts until a
	 * configuration loads.
	 */
	int page=0, pages=2;
	DisplayConfiguration displayConfiguration;
    /**
     * Key under which the whole configuration is stored as one JSON string; written by save and by
     * reset, read in onCreate.
     */
    public static final String PREF_CONFIG = "pref_config";
    /**
     * Static flags passed to RFLKTView.setUnitTextRflkt when building unit labels; this class
     * reads them but never changes them.
     */
    public static boolean kmUnits = true;
    public static boolean metersUnits = true;
    TextView t_page;
    private ImageButton deleteBttn, nextBttn, imageButtonAdd;




    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rflkt);
        
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final Switch mySwitch = (Switch) findViewById(R.id.switch1);
        // The switch starts from the stored backlight flag (false if unset) and writes every
        // change back at once.
        mySwitch.setChecked(settings.getBoolean("pref_btle_rflkt_backlight", false));
        mySwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean switchState) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("pref_btle_rflkt_backlight", switchState);
                        editor.apply();
                    }
                }

        );
        SeekBar seekB = (SeekBar) findViewById(R.id.seekBar);
        seekB.setMax(100);
        // Brightness runs 0 to 100 and defaults to 80 when nothing is stored.
        seekB.setProgress(settings.getInt("pref_btle_rflkt_backlight_amount", 80));
        seekB.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("pref_btle_rflkt_backlight_amount", progress);
                        // A brightness of 0 turns the switch off and any other value turns it on;
                        // setChecked fires the switch listener only when the state actually
                        // changes, and that listener saves the backlight flag.
                        if(progress == 0) {
                            mySwitch.setChecked(false);
                        }
                        else
                        {
                            if(!mySwitch.isChecked()) {
                                    mySwitch.setChecked(true);
                            }
                        }


                        editor.apply();
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                }

        );

        // One local variable is reused for each button; every button shares this activity as
        // listener, and onClick tells them apart by view id.
        ImageButton b = (ImageButton) findViewById(R.id.bBack);
        b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.bNext);
        nextBttn = b;
        b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.imageButtonDelete);
        deleteBttn = b;
        b.setOnClickListener(this);
        Button b1 = (Button) findViewById(R.id.bt_save);
        b1.setOnClickListener(this);
        b1 = (Button) findViewById(R.id.bt_default);
        b1.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.imageButtonAdd);
        imageButtonAdd = b;
        b.setOnClickListener(this);

        t_page = (TextView)findViewById(R.id.tvPage);
        // This bare number is replaced by the labelled text as soon as updatePage runs.
        t_page.setText(page + "");

        // Starts empty, so if no JSON can be read the screen keeps an empty configuration and
        // updatePage is never called.
        this.displayConfiguration = new DisplayConfiguration();
        String json = null;
        try {
            InputStream is = getResources().openRawResource(R.raw.default_display);
            try {
                // available() is taken as the full resource length; the loop keeps reading until
                // that many bytes arrive or read stops returning data, and only a complete read
                // produces json. Any exception leaves json null. The bytes are decoded with the
                // platform default charset.
                int size = is.available();
                byte[] buffer = new byte[size];
                int off = 0;
                int n;
                while (off < size && (n = is.read(buffer, off, size - off)) > 0) {
                    off += n;
                }
                if (off == size) {
                    json = new String(buffer);
                }
            } finally {
                is.close();
            }

        }catch (Exception e) {
        }


        if (json != null) {

            // the stored configuration wins over the bundled default
            this.displayConfiguration = DisplayConfiguration.fromJson(settings.getString(PREF_CONFIG, json));
            // Only a successfully parsed configuration gets units applied and its first page
            // drawn.
            if (this.displayConfiguration != null) {
                pages = displayConfiguration.getVisiblePages().size();
                setUnits();
                updatePage();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the sensors screen checks the stored devices
        // again.
        if (!hasRFLKT()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.no_RFLKT_found));
            builder.setMessage(getString(R.string.no_RFLKT_found_message));

            // Set action for no button
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Set action for yes button: open the sensors screen
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent sensorsIntent = new Intent(RFLKTActivity.this, SensorsActivity.class);

                    RFLKTActivity.this.startActivity(sensorsIntent);
                    dialog.dismiss();
                }
            });

            // Show the alert
            builder.show();
        }
    }

    /**
     * True when SettingsDBHelper lists at least one stored RFLKT.
     */
    private boolean hasRFLKT() {
        final SettingsDBHelper helper = SettingsDBHelper.getInstance(this);
        return helper.getRFLKT().size() > 0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu stays empty.
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
		case R.id.action_settings:
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}

	}



    /**
     * Rebuilds the current page from scratch and requires page to be below the number of visible
     * pages. Delete is hidden when only one page exists. The last page shows add instead of next:
     * with 3 pages, page 1 shows next and page 2 shows add.
     */
    private void updatePage() {
        RelativeLayout v = (RelativeLayout) findViewById(R.id.rflktLayout);
        v.removeAllViewsInLayout();
        pages = displayConfiguration.getVisiblePages().size();
        t_page.setText(getString(R.string.rflkt_page) + ": " + page);
        if (pages == 1) {
            deleteBttn.setVisibility(View.GONE);
        } else {
            deleteBttn.setVisibility(View.VISIBLE);
        }
        if (page < pages - 1) {
            nextBttn.setVisibility(View.VISIBLE);
            imageButtonAdd.setVisibility(View.GONE);
        } else {
            nextBttn.setVisibility(View.GONE);
            imageButtonAdd.setVisibility(View.VISIBLE);
        }

        List<DisplayElementGroup> groups = displayConfiguration.getPage(page).getGroups();
        int count = groups.size();
        for (int i = 0; i < groups.size(); i++) {
            DisplayElementGroup group = groups.get(i);

            // the device frame is drawn at twice its size
            int x = (int)Conversions.convertDpToPixel(group.getDisplayFrame().getX(), this) * 2;
            int y = (int)Conversions.convertDpToPixel(group.getDisplayFrame().getY(), this) * 2;
            int width = (int)Conversions.convertDpToPixel(group.getDisplayFrame().getWidth(), this) * 2;
            int height = (int)Conversions.convertDpToPixel(group.getDisplayFrame().getHeight(), this) * 2;

            Button m = new Button(this);
            m.setText(group.getKey());
            // A final copy of the loop index is captured so each button opens the dialog for its
            // own group.
            final int groupIndex = i;
            m.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    createDialog(groupIndex);
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // Left and top margins place the button at the frame's position within the
            // RelativeLayout.
            params.setMargins(x, y, 0, 0);
            m.setLayoutParams(params);
            v.addView(m, params);
        }
    }

    private void createDialog(int groupIndex) {
        FragmentManager fm = getSupportFragmentManager();
        DataFieldDialog dataFieldDialog = DataFieldDialog.newInstance(groupIndex);
        dataFieldDialog.setSelectedListener(this);
        dataFieldDialog.show(fm, "dataFieldDialog");
    }

    @Override
    public void onSelected(int groupIndex, int ID) {
        // groupIndex is applied to whatever page is current. The group gets the key for the chosen
        // field plus a matching icon and unit text; the casts expect the group to hold an "icon"
        // bitmap element and a "units" string element.
        DisplayElementGroup group = displayConfiguration.getPage(page).getGroups().get(groupIndex);
        group.setKey(DataField.getRefFromId(ID));
        DisplayElementBitmap bitmap = (DisplayElementBitmap) displayConfiguration.getPage(page).getGroups().get(groupIndex).getElement("icon");
        bitmap.setValue(RFLKTView.setIconImage(ID));
        DisplayElementString string = (DisplayElementString) displayConfiguration.getPage(page).getGroups().get(groupIndex).getElement("units");
        string.setValue(RFLKTView.setUnitTextRflkt(ID, kmUnits, metersUnits));
        String json = displayConfiguration.getPage(page).toJson().toString();
        updatePage();
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bNext:
			// Next and back only move while the index stays between 0 and pages - 1.
			if (page < pages-1){
				page ++;

                updatePage();

			}
			
			break;
			
		case R.id.bBack:
			if (page > 0){
				page --;
				updatePage();
			}
			
			break;
			
		case R.id.bt_save:
			// Edits, added pages and deleted pages are kept only in memory until this writes the
			// whole configuration to preferences.
			if (this.displayConfiguration != null) {
                SharedPreferences.Editor saveEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                saveEditor.putString(PREF_CONFIG, this.displayConfiguration.toJsonStr());
                saveEditor.apply();
			}
			
			break;
			
			
		case R.id.bt_default:
            // Reset reloads the bundled default, returns to the first page, reapplies units and
            // stores the result at once, replacing any saved layout.
            this.displayConfiguration = DisplayConfiguration.fromRawResource(getResources(), R.raw.default_display);
            pages = displayConfiguration.getVisiblePages().size();
            page = 0;
            setUnits();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_CONFIG, this.displayConfiguration.toJsonStr());
            editor.apply();
            updatePage();
			break;

        case R.id.imageButtonAdd:
            // new pages start as a copy of the first one
            DisplayPage copyPage = this.displayConfiguration.getPage(0).copy();
            // The post-increment uses the old index in the key, then moves forward: on page 1 of 2
            // the copy is keyed "page1" and page becomes 2, the new third page that updatePage
            // then shows.
            copyPage.setKey("page" + page++);
            displayConfiguration.addPage(copyPage);
            pages = displayConfiguration.getVisiblePages().size();
            updatePage();
            break;
            case R.id.imageButtonDelete:
                // Removes the page currently shown. If it was the last one the index steps back:
                // with 3 pages on page 2, 2 pages remain and page becomes 1. Because delete is
                // hidden when one page is left, the buttons cannot empty the configuration.
                displayConfiguration.removePage(displayConfiguration.getVisiblePages().get(page));
                pages = displayConfiguration.getVisiblePages().size();
                if (page >= pages) page = page - 1;
                updatePage();
                break;
		}
		
	}
	
	/**
	 * Needed after every load because unit text depends on kmUnits and metersUnits. Hidden pages
	 * are skipped, and groups whose key does not map to a field id (negative result) keep their
	 * existing text.
	 */
	public void setUnits() {
        List<DisplayPage> displayPages = displayConfiguration.getPages();
        for (DisplayPage displayPage : displayPages) {
            if (!displayPage.isHidden()) {
                List<DisplayElementGroup> groups = displayPage.getGroups();
                int count = groups.size();
                for (DisplayElementGroup group: groups) {
                    int ID = DataField.TagToID(group.getKey());
                    if (ID >= 0) {
                        DisplayElementString string = (DisplayElementString) group.getElement("units");
                        string.setValue(RFLKTView.setUnitTextRflkt(ID, kmUnits, metersUnits));
                    }
                }
            }
        }
    }
	
}
