/*
 * Sets the first data field on the SmartWatch 2 setup screen to the field with key 2. It then runs
 * the recording service and the watch extension service together while run200m feeds the location
 * manager. The registration must carry EXTENSION_KEY. The control stored for the host named in the
 * start intent must use the smart_watch_main layout, show the field's name as its first title and
 * show "18.0" as its first value. The GPS provider is enabled and the location permission granted
 * beforehand; both services are destroyed at the end.
 */
package com.altaza.ghostracer.smartwatch;

import static com.altaza.ghostracer.RecordTabTest.bindableService;
import static com.altaza.ghostracer.RecordTabTest.run200m;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.altaza.ghostracer.PhoneRecordService;
import com.altaza.ghostracer.R;
import com.altaza.ghostracer.SmartWatch2;
import com.altaza.ghostracer.shared.view.DataField;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A field set on the SmartWatch 2 setup screen is drawn with the recording's value by the
 * extension's control, which the stand-in host registers and starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.altaza.ghostracer") // its clock reads are the looper's clock
public class SmartWatch2Test {

    @Test
    public void theControlDrawsTheFieldSetOnTheSetupScreenWithTheRecordingsValue() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_activity", 0).commit(); // riding
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Clicking the spinner opens a list dialog; the position chosen is wherever key 2 sits in
        // DATA_FIELDS, so the test does not depend on the order of the fields.
        SmartWatch2 setup = Robolectric.buildActivity(SmartWatch2.class).setup().get();
        setup.findViewById(R.id.spinner1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, DataField.DATA_FIELDS.indexOfKey(2), 0); // speed
        shadowOf(Looper.getMainLooper()).idle();

        // Both services are created and started with start id 1, and the looper is idled before
        // the run so their start-up work has already happened.
        ServiceController<PhoneRecordService> service = bindableService(app).create().startCommand(0, 1);
        ServiceController<WatchExtensionService> host = Robolectric.buildService(WatchExtensionService.class,
                new Intent().putExtra("host_package", "watch.host")).create().startCommand(0, 1);
        WatchExtensionService extension = host.get();
        shadowOf(Looper.getMainLooper()).idle();
        run200m(lm);
        // One second of looper time after the run lets the control draw the values it has
        // received.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(WatchExtensionService.EXTENSION_KEY, extension.registration.getAsString("extension_key"));
        ControlExtension control = extension.controls.get("watch.host");
        assertEquals(R.layout.smart_watch_main, control.layout);
        assertEquals(DataField.DATA_FIELDS.get(2).getName(app), control.texts.get(R.id.title1));
        // The first value slot holds the field's value as plain text, with no unit.
        assertEquals("18.0", control.texts.get(R.id.value1));
        host.destroy();
        service.destroy();
    }
}
