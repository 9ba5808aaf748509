/*
 * Drives BtleWahooSearch against Robolectric's Bluetooth shadows. Setup grants the scan, connect
 * and location permissions, declares LE support, switches the adapter on and makes a watch
 * companion service unbindable. One test starts a search, feeds a scan result into every scan
 * callback the search registered, and checks the single SensorItem that was collected. The other
 * test toggles Bluetooth through state broadcasts and checks whether the connector is still
 * discovering on BTLE. Each test destroys the search and then idles the main looper.
 */
package com.altaza.ghostracer.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.altaza.ghostracer.shared.sensors.SensorItem;
import com.ralrevio.connector.HardwareConnectorTypes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The search used below Android 14 goes through the sensor SDK's scanner: a heart-rate strap it
 * hears is reported as a Bluetooth heart-rate sensor with its Bluetooth address, and Bluetooth coming on restarts
 * only a search still asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class BtleWahooSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp; the tests take remote devices, the LE scanner and the on/off state from it.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is on before each test, so startSearch runs with Bluetooth available.
        shadowOf(adapter).setEnabled(true);
        // No watch companion app is installed, so its service cannot be bound.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.timex.TimexConnected",
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
    }

    @Test
    public void sdkSearchReportsHeartRateStrapWithItsAddress() {
        // Filled by the callback below; onNewCapabilityFound is left empty because this test only
        // counts found sensors.
        final List<SensorItem> found = new ArrayList<>();
        BtleWahooSearch search = new BtleWahooSearch(app, new SensorSearchResult() {
            @Override
            public void onSensorFound(SensorItem sensorItem) {
                found.add(sensorItem);
            }

            @Override
            public void onNewCapabilityFound(int protocol, String address, int type) {
            }
        });
        search.startSearch();
        // Two seconds of looper time let the search run the start-up it posted, so its scan
        // callbacks are registered with the shadow scanner before the result is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, 0x0d, 0x18, 5, 0x09, 'H', 'R', 'M', '1'};
        ScanResult strap = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos());
        // Every callback registered on the shadow scanner gets the result, as the platform would
        // deliver it; if the search had not started scanning, the loop would do nothing and found
        // would stay empty.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, strap);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        search.destroy();
        // The connector's shutdown finishes on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // One item for one result; joining protocol, address and type in one string shows all
        // three when the assertion fails.
        assertEquals(1, found.size());
        assertEquals("0 00:11:22:33:44:55 1", found.get(0).protocol + " " + found.get(0).address + " " + found.get(0).type);
    }

    /** Bluetooth going off drops the search; coming on again restarts it, unless it was stopped. */
    @Test
    public void bluetoothComingOnRestartsOnlyASearchStillAskedFor() {
        // A null result listener is enough here, since only the connector's discovering state is
        // checked.
        BtleWahooSearch search = new BtleWahooSearch(app, null);
        search.startSearch();
        bluetooth(false);
        bluetooth(true);
        // mHardwareConnector is read directly to see whether the on broadcast resumed BTLE
        // discovery.
        assertTrue(search.mHardwareConnector.isDiscovering(HardwareConnectorTypes.NetworkType.BTLE));
        // After stopSearch, the same off-and-on cycle must leave BTLE discovery off.
        search.stopSearch();
        bluetooth(false);
        bluetooth(true);
        assertFalse(search.mHardwareConnector.isDiscovering(HardwareConnectorTypes.NetworkType.BTLE));
        search.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void bluetooth(boolean on) {
        // The shadow adapter's state changes before the broadcast, so anything that reads the
        // adapter while handling it sees the same state the broadcast announces.
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // The broadcast is delivered on the main looper; idling for two seconds also runs any
        // restart the receiver posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
