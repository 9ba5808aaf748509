/*
 * Walks the RFLKT page editor step by step under Robolectric, idling the main looper after each
 * click so that the posted work has run before a result is read. A tap on the first slot of the
 * page layout opens the data-field dialog fragment, and a list click chooses a field for that
 * slot. The save button then stores the page as JSON in the default shared preferences under
 * RFLKTActivity.PREF_CONFIG. The first test parses that JSON back and has a new PhoneSensorManager
 * reload it. The second saves a simulated RFLKT in the settings database and starts a
 * PhoneRecordService, then reads the display configuration through reflection on the service's
 * private fields.
 */
package com.altaza.ghostracer.wahoo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.altaza.ghostracer.DataFieldDialog;
import com.altaza.ghostracer.PhoneRecordService;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.SensorsActivity;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.sensors.PhoneSensorManager;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorItem;
import com.altaza.ghostracer.shared.view.DataField;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElementGroup;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceRflkt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * With no RFLKT saved the editor offers the sensors screen; a field chosen for a slot of an RFLKT page on the editor's screen is saved, and the phone's
 * sensor manager reloads the saved pages for the display; during a recording the saved page and its values reach a saved
 * simulated RFLKT.
 */
@RunWith(RobolectricTestRunner.class)
public class RflktEditorTest {

    @Test
    public void fieldChosenOnThePageIsSavedAndReloadedForTheDisplay() {
        // setup() takes the activity all the way to resumed, so the prompt for a missing RFLKT is
        // already the latest dialog.
        RFLKTActivity activity = Robolectric.buildActivity(RFLKTActivity.class).setup().get();
        // No RFLKT is saved yet: the editor offers the sensors screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work runs only on the main looper, so the started intent is not
        // there until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so it can be checked only once.
        assertEquals(SensorsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        RelativeLayout page = activity.findViewById(R.id.rflktLayout);
        // The first child of the page layout is the slot whose pick is checked against page 0,
        // group 0 of the saved configuration.
        page.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by its tag "dataFieldDialog". The list position passed to the
        // click is CADENCE's index among DATA_FIELDS keys, so the dialog's list must follow that
        // key order.
        DataFieldDialog dialog = (DataFieldDialog) activity.getSupportFragmentManager().findFragmentByTag("dataFieldDialog");
        ((AlertDialog) dialog.getDialog()).getListView()
                .performItemClick(null, DataField.DATA_FIELDS.indexOfKey(DataField.CADENCE), 0);
        // The chosen field reaches the slot's button only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The reference string from getRefFromId is both the button's label and the group key in
        // the saved configuration.
        String cadence = DataField.getRefFromId(DataField.CADENCE);
        assertEquals(cadence, ((Button) page.getChildAt(0)).getText().toString());

        // No idle follows, so the save must have written the preference before performClick
        // returns.
        activity.findViewById(R.id.bt_save).performClick();

        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString(RFLKTActivity.PREF_CONFIG, null);
        // Page 0, group 0 of the parsed configuration is the first slot of the layout.
        assertEquals(cadence, DisplayConfiguration.fromJson(saved).getPage(0).getGroups().get(0).getKey());
        // What PhoneRecordService does when the setting changes during a recording.
        PhoneSensorManager sensorManager = new PhoneSensorManager(RuntimeEnvironment.getApplication(), 0, null);
        // Reloads the saved pages the way the recording service does. The test passes here as long
        // as nothing throws.
        sensorManager.wahooUpdateDisplayConfig();
        // Releases what the sensor manager set up, so nothing outlives the test.
        sensorManager.onDestroy();
    }

    @Test
    public void savedPageReachesTheSimulatedDisplayDuringARecording() {
        Application app = RuntimeEnvironment.getApplication();
        // A display sensor is saved with the simulated RFLKT's connection ID. The returned row id
        // is kept so that the finally block can remove it again.
        long rflkt = SettingsDBHelper.getInstance(app).addSensor(new SensorItem("RFLKT+", Device.BLUETOOTH, SIMDeviceRflkt.CP.getId(), Device.DISPLAY), 1);
        // The permission and the battery state are set before the service is created, so both are
        // in place when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // ACTION_BATTERY_CHANGED is sticky, so a later registration gets level 80 of scale 100 at
        // once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // create() followed by startCommand(0, 1) starts the recording with the intent given to
        // buildService.
        ServiceController<PhoneRecordService> recording = Robolectric.buildService(PhoneRecordService.class,
                new Intent(app, PhoneRecordService.class)).create().startCommand(0, 1);
        try {
            // An RFLKT is saved, so no prompt needs to be dismissed before the slot is tapped.
            RFLKTActivity activity = Robolectric.buildActivity(RFLKTActivity.class).setup().get();
            ((RelativeLayout) activity.findViewById(R.id.rflktLayout)).getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DataFieldDialog dialog = (DataFieldDialog) activity.getSupportFragmentManager().findFragmentByTag("dataFieldDialog");
            ((AlertDialog) dialog.getDialog()).getListView()
                    .performItemClick(null, DataField.DATA_FIELDS.indexOfKey(DataField.DISTANCE), 0);
            activity.findViewById(R.id.bt_save).performClick();
            // Five seconds of looper time let the running service connect the simulated RFLKT and
            // push the saved page to it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            // These are private fields read by name: sensorManager, then wahooManager, then rflkt.
            // Renaming any of them breaks the test.
            Object sensors = ReflectionHelpers.getField(recording.get(), "sensorManager");
            Rflkt display = ReflectionHelpers.getField(ReflectionHelpers.getField(sensors, "wahooManager"), "rflkt");
            DisplayElementGroup slot = display.getDisplayConfiguration().getPage(0).getGroups().get(0);
            assertEquals(DataField.getRefFromId(DataField.DISTANCE), slot.getKey());
            // The slot's "value" element shows 0.00 because no distance has been covered during
            // the recording.
            assertEquals("0.00", ((DisplayElementString) slot.getElement("value")).getValue());
        } finally {
            // This runs even when an assertion fails, so neither the service nor the saved sensor
            // leaks into later tests.
            recording.destroy();
            SettingsDBHelper.getInstance(app).removeSensors(new long[]{rflkt});
        }
    }
}
