/*
 * Exercises pairing from the sensors screen. Permissions, LE support and the two host packages the
 * ANT stack needs are put in place, and the add button opens the search fragment. One Bluetooth
 * scan result and repeated ANT+ broadcasts are then fed in. The search list must hold both sensors
 * as protocol:address:type strings; tapping the Bluetooth one saves it, and the screen's own list
 * must then show its name and address. The activity is torn down and the looper idled before the
 * final assertion.
 */
package com.altaza.ghostracer.sensors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.SensorSearchFragment;
import com.altaza.ghostracer.SensorsActivity;
import com.altaza.ghostracer.shared.sensors.SensorItem;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.message.ChannelId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The sensors screen's search finds a Bluetooth LE heart-rate strap (through the platform
 * scanner's shadow) and an ANT+ heart-rate strap (through the ANT stand-in); tapping one saves it
 * and the screen lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorPairingTest {

    @Test
    public void searchFindsBluetoothAndAntSensorsAndSavedOneIsListed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The phone's ANT radio service and ANT+ plugin service, host programs the ANT stack needs.
        for (String service : new String[]{"com.dsi.ant.service.socket", "com.dsi.ant.plugins.antplus"}) {
            // Each package is installed with an enabled ApplicationInfo under the same package
            // name, so a lookup by that name finds it installed and enabled.
            PackageInfo info = new PackageInfo();
            info.packageName = service;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = service;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        ActivityController<SensorsActivity> controller = Robolectric.buildActivity(SensorsActivity.class).setup();
        SensorsActivity activity = controller.get();
        // The add button opens the search; two seconds of idling let it start before any result is
        // fed in.
        activity.findViewById(R.id.addFab).performClick();
        idle(2);
        SensorSearchFragment search = activity.getSearchFragment();

        // A heart-rate strap advertising the heart-rate service (0x180D) and its name.
        byte[] advertisement = {3, 0x03, 0x0d, 0x18, 5, 0x09, 'H', 'R', 'M', '1'};
        ScanResult strap = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos());
        // Delivered to every scan callback the search registered on the shadow scanner.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, strap);
        }
        // An ANT+ heart-rate strap (device type 120), device number 4321, in range of the radio.
        for (int i = 0; i < 5; i++) {
            // Sent five times with a second of looper time after each, so each broadcast is
            // handled before the next one arrives; the payload is eight zero bytes.
            AntChannelProvider.broadcast(new ChannelId(4321, 120, 1), new byte[8]);
            idle(1);
        }

        ListView results = search.getMList();
        List<String> found = new ArrayList<>();
        // Each search row is read as a SensorItem. The Bluetooth address itself contains colons,
        // so that strap appears as "0:00:11:22:33:44:55:1", while the ANT+ strap, known by its
        // device number, appears as "1:4321:1".
        for (int i = 0; i < results.getCount(); i++) {
            SensorItem item = (SensorItem) results.getItemAtPosition(i);
            found.add(item.protocol + ":" + item.address + ":" + item.type);
        }
        assertTrue(found.toString(), found.contains("0:00:11:22:33:44:55:1"));
        assertTrue(found.toString(), found.contains("1:4321:1"));

        // indexOf finds the Bluetooth strap's row whatever order the two results were listed in.
        results.performItemClick(null, found.indexOf("0:00:11:22:33:44:55:1"), 0);
        idle(2);

        ListView saved = activity.findViewById(R.id.listView);
        List<String> listed = new ArrayList<>();
        // Footer views are not cursor rows, so they are left out of the count; each row
        // contributes its columns 1 and 3 as "name address".
        for (int i = 0; i < saved.getCount() - saved.getFooterViewsCount(); i++) {
            Cursor row = (Cursor) saved.getItemAtPosition(i);
            listed.add(row.getString(1) + " " + row.getString(3));
        }
        // The rows were copied into listed before teardown and are checked afterwards, so the
        // assertion does not touch the destroyed screen.
        controller.pause().stop().destroy();
        // The searches' shutdown finishes on the main looper.
        idle(5);
        // HRM1 is the name carried in the advertisement fed in above.
        assertTrue(listed.toString(), listed.contains("HRM1 00:11:22:33:44:55"));
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
