/*
 * Checks a paired ANT+ heart-rate sensor two ways. One way reads PhoneSensorManager directly; the
 * other goes through the main menu's live dialogs during a recording. Each test pairs the sensor
 * in SettingsDBHelper first and removes it by its row id afterwards, so stored sensors do not
 * build up between tests. The menu test reuses RecordTabTest.bindableService and the same manual
 * service start. It then follows the devices list into the per-device dialog and searches that
 * dialog's views for the text 120.
 */
package com.altaza.ghostracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.sensors.PhoneSensorManager;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * A paired ANT+ heart-rate strap (the stand-in beats at 120 bpm) seen as the app's heart-rate
 * reading, and in the live sensor readout opened from the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsLiveTest {

    /**
     * JUnit makes a new instance for each test, so this is read fresh each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private long strap;

    @Before
    public void pairStrap() {
        // addSensor returns the new row id, which is kept for the removal in unpairStrap.
        strap = SettingsDBHelper.getInstance(app).addSensor(new SensorItem("Strap", Device.ANT, "4242", Device.HEARTRATE), 1);
    }

    @After
    public void unpairStrap() {
        SettingsDBHelper.getInstance(app).removeSensors(new long[] {strap});
    }

    @Test
    public void antStrapBeatsArriveAsTheHeartRateReading() {
        PhoneSensorManager sensors = new PhoneSensorManager(app, 1, null);
        // Three seconds of looper time let beats arrive before the reading is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(120, sensors.getBpm());
        // Ends the manager's work so nothing it started carries into the next test.
        sensors.onDestroy();
    }

    @Test
    public void menuOpensTheLiveReadoutOfTheStrap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<PhoneRecordService> service = RecordTabTest.bindableService(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.findViewById(R.id.start).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Gives the recording's sensor connection three seconds of looper time to get readings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        shadowOf(activity).clickMenuItem(R.id.show_sensors);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu item shows the devices list as a fragment tagged devices_live.
        ListView list = ((DevicesLiveDialogFragment) activity.getFragmentManager().findFragmentByTag("devices_live")).getMList();
        // One row is expected, the sensor paired in pairStrap.
        assertEquals(1, list.getAdapter().getCount());
        // performItemClick needs a row view, so the adapter builds one with no view to recycle.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        DialogFragment live = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ant_device_live");
        assertTrue(shows(live.getDialog().getWindow().getDecorView(), "120"));
        main.recreate(); // a turn of the phone: the system makes the open readout again
        shadowOf(Looper.getMainLooper()).idle();
        main.pause(); // its broadcast receivers must not outlive the test
        service.destroy();
    }

    /**
     * Searches depth first and stops at the first match; a TextView matches only if its whole text
     * equals the given text, so "120 bpm" would not match "120".
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
