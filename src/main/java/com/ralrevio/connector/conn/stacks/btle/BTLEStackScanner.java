/*
 * Finds Bluetooth LE sensors by running an Android LE scan and passing each named advertiser whose
 * sensor type can be worked out to a Parent callback. create picks one of three nested scanners by
 * SDK level. Each scanner owns one ScanCallback, and both startDiscovery and stopDiscovery hand
 * that same object to the platform scanner, so a stop only cancels a scan started by the same
 * instance. Each result is typed first from its advertised service UUIDs and, if none is known,
 * from its device name through onScanResultNameOnly. The 23 and 26 variants also check location
 * permission and location services before scanning, and the 26 variant adds service filters when a
 * config file exists or a display is off.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLEService.BTLEServiceType;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Parent and the factory shared by the SDK variants; the scan logic itself lives in the
 * nested subclasses.
 */
public abstract class BTLEStackScanner {

    /**
     * Supplied by the owner of the scanner: it gives the Context used for permission, location and
     * display lookups, and it receives every discovery.
     */
    public interface Parent {

        @NonNull
        Context getContext();

        /**
         * Called once per accepted scan result, so the same device can be reported many times.
         * btleAdvPacket is null for name-only discoveries and when the scan record has no raw
         * bytes.
         */
        void onDiscoveryResult(@NonNull String deviceName,
                               @NonNull BluetoothDevice btDevice,
                               int rssi,
                               @NonNull SensorType sensorType,
                               @Nullable BTLEAdvData btleAdvPacket);

    }

    /**
     * Set once in the constructor and never replaced; getParent returns this same reference.
     */
    @NonNull
    public final Parent parent;

    /**
     * Private, so only the nested variants can extend this class and callers must go through
     * create.
     */
    private BTLEStackScanner(@NonNull Parent parent) {
        this.parent = parent;
    }

    @NonNull
    public Parent getParent() {
        return parent;
    }

    /**
     * Reports the outcome as a code instead of throwing; SUCCESS means only that startScan
     * returned without an exception.
     */
    public abstract @NonNull DiscoveryResultCode startDiscovery();

    /**
     * Returns nothing; every failure, including a missing adapter or scanner, is only logged.
     */
    public abstract void stopDiscovery();

    /**
     * Checks run from the highest level down, so the newest matching variant wins. For example,
     * SDK 24 fails the 26 test and gets Sdk23, and SDK 22 falls through to Sdk21.
     */
    public static BTLEStackScanner create(@NonNull Parent parent) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 26) {
            return new Sdk26(parent);

        } else if (sdkInt >= 23) {
            return new Sdk23(parent);

        } else {
            return new Sdk21(parent);
        }
    }

    /**
     * @return a collection of filters needed to scan for all known, BLE services including apps.
     */
    @NonNull
    public static List<ScanFilter> getAllScanFilters() {
        // Builds one filter per BTLEServiceType value, so the list length equals the number of
        // VALUES. The platform reports a device when it matches any filter in the list.
        List<ScanFilter> scanFilters = new ArrayList<>();

        // ScanFilter compares only the UUID bits set in the mask. Each filter therefore matches
        // any service UUID that agrees with its type's UUID at those bits, and every filter uses
        // this same mask.
        ParcelUuid allAppUuidMask = ParcelUuid.fromString("00001111-0000-0000-0000-000000000000");

        for (int btleServiceType : BTLEServiceType.VALUES) {
            String uuidStr = BTLEServiceType.getUuidStr(btleServiceType);

            ScanFilter.Builder sfb = new ScanFilter.Builder();
            // The UUID string comes from BTLEServiceType.getUuidStr; ParcelUuid.fromString throws
            // if that string is not a valid UUID.
            sfb.setServiceUuid(ParcelUuid.fromString(uuidStr), allAppUuidMask);
            ScanFilter scanFilter = sfb.build();

            scanFilters.add(scanFilter);
        }

        return scanFilters;
    }

    /**
     * Fallback typing when service UUIDs give no answer. A device is reported only if
     * ProductType.fromName recognises the name and that product has a sensor type; otherwise it is
     * dropped without a log. No advert data is parsed here, so null is passed on.
     */
    public static void onScanResultNameOnly(@NonNull Parent parent,
                                            @NonNull BluetoothDevice device,
                                            @NonNull String deviceName,
                                            int rssi) {
        // NB No services encoded so we'll attempt to decode from name instead
        ProductType productType = ProductType.fromName(deviceName);
        if (productType != null) {
            SensorType sensorType = productType.getSensorType();
            if (sensorType != null) {
                Log.v(TAG, "onScanResultNameOnly", deviceName, rssi);
                parent.onDiscoveryResult(deviceName, device, rssi, sensorType, null);
            }
        }
    }

    /**
     * Used by the outer static methods; each nested class shadows it with its own tag.
     */
    private static final String TAG = "BTLEStackScanner";

    /**
     * Variant for SDK levels below 23. It performs no permission or location-service checks and
     * always scans without filters.
     */
    public static class Sdk21 extends BTLEStackScanner {

        private static final String TAG = "BTLEStackScanner.Sdk21";

        private Sdk21(@NonNull Parent parent) {
            super(parent);
        }

        /**
         * Must be the very instance passed to both startScan and stopScan, because the platform
         * identifies the scan by its callback.
         */
        public final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                // If a scan is already running, the scanner restarts by stopping and starting
                // again. The code returned by startDiscovery is ignored here, so a failed restart
                // shows only in the log.
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    Log.i(TAG, "onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode), "restarting");
                    stopDiscovery();
                    startDiscovery();
                } else {
                    Log.e(TAG, "onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Each missing piece ends processing of this result; the later steps rely on
                // result, record, name and device all being non-null.
                if (result == null) {
                    Log.e(TAG, "onScanResult result null");
                    return;
                }

                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    Log.e(TAG, "onScanResult scanRecord null", result);
                    return;
                }

                String deviceName = scanRecord.getDeviceName();
                // Unnamed advertisers are skipped silently, before either the UUID or the name
                // path runs, so a device is never reported without a name.
                if (deviceName == null) {
                    return;
                }

                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    Log.e(TAG, "onScanResult Device null", result);
                    return;
                }

                int rssi = result.getRssi();

                // A record without service UUIDs can still be typed by name, so it goes to the
                // fallback instead of being dropped.
                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null) {
                    Log.v(TAG, "onScanResult ServiceUuids null", result);
                    // NB No services encoded so we'll attempt to decode from name instead
                    onScanResultNameOnly(getParent(), device, deviceName, rssi);
                    return;
                }

                // The UUIDs were present but none mapped to a known sensor type, so the name is
                // tried instead.
                SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);
                if (sensorType == null) {
                    // NB No known services encoded so we'll attempt to decode from name instead
                    onScanResultNameOnly(getParent(), device, deviceName, rssi);
                    return;
                }

                // Raw advert bytes are parsed for the chosen sensor type. If the bytes are
                // missing, the device is still reported, with null advert data.
                byte[] bytes = scanRecord.getBytes();
                BTLEAdvData btleAdvPacket = null;
                if (bytes != null) {
                    btleAdvPacket = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, bytes);
                }

                // Only ALL_MATCHES results are passed on. That is the ScanSettings default and the
                // builder here does not change it; any other callback type is logged as an error
                // and dropped.
                switch (callbackType) {
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        Log.v(TAG, "onScanResult ALL_MATCHES", deviceName, rssi);
                        getParent().onDiscoveryResult(deviceName, device, rssi, sensorType, btleAdvPacket);
                        return;

                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                    case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    default:
                        Log.e(TAG, "onScanResult unexpected callbackType", callbackType);
                        return;
                }
            }
        };

        /**
         * The checks run in order: a missing or disabled adapter gives HARDWARE_NOT_ENABLED, a
         * missing LE scanner gives FAILED, and an exception from startScan gives FAILED.
         */
        @Override
        public @NonNull DiscoveryResultCode startDiscovery() {
            Log.i(TAG, "startDiscovery");

            BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.e(TAG, "startDiscovery no adapter");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            if (!adapter.isEnabled()) {
                Log.w(TAG, "startDiscovery not enabled");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            ScanSettings.Builder ssb = new ScanSettings.Builder();
            // Balanced mode is the only setting changed; the other ScanSettings fields keep their
            // defaults.
            ssb.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings scanSettings = ssb.build();

            // An empty filter list makes the scan unfiltered, so every advertiser reaches
            // onScanResult and the typing there does all the filtering.
            List<ScanFilter> scanFilters = new ArrayList<>();

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.e(TAG, "startDiscovery no scanner");
                return DiscoveryResultCode.FAILED;
            }

            // Any exception from startScan, for example a SecurityException, is turned into FAILED
            // rather than passed to the caller.
            try {
                scanner.startScan(scanFilters, scanSettings, mScanCallback);
                return DiscoveryResultCode.SUCCESS;

            } catch (Exception e) {
                Log.e(TAG, "startDiscovery Exception", e);
                e.printStackTrace();
                return DiscoveryResultCode.FAILED;
            }
        }

        /**
         * Unlike startDiscovery, this does not check isEnabled; it only needs an adapter and a
         * scanner to pass the callback to stopScan.
         */
        @Override
        public void stopDiscovery() {
            BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.e(TAG, "stopDiscovery no adapter");
                return;
            }

            Log.i(TAG, "stopDiscovery");

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.e(TAG, "stopDiscovery no scanner");
                return;
            }

            try {
                scanner.stopScan(mScanCallback);
            } catch (Exception e) {
                Log.e(TAG, "stopDiscovery Exception", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Variant for SDK levels 23 to 25. It adds location-permission and location-service checks
     * that can refuse the scan before it starts.
     */
    @TargetApi(23)
    public static class Sdk23 extends BTLEStackScanner {

        private static final String TAG = "BTLEStackScanner.Sdk23";

        private Sdk23(@NonNull Parent parent) {
            super(parent);
        }

        /**
         * Same flow as the Sdk21 callback; a restart on ALREADY_STARTED runs this variant's checks
         * again.
         */
        public final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    Log.i(TAG, "onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode), "restarting");
                    stopDiscovery();
                    startDiscovery();
                } else {
                    Log.e(TAG, "onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result == null) {
                    Log.e(TAG, "onScanResult result null");
                    return;
                }

                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    Log.e(TAG, "onScanResult scanRecord null", result);
                    return;
                }

                String deviceName = scanRecord.getDeviceName();
                if (deviceName == null) {
                    return;
                }

                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    Log.e(TAG, "onScanResult Device null", result);
                    return;
                }

                int rssi = result.getRssi();

                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null) {
                    Log.v(TAG, "onScanResult ServiceUuids null", result);
                    // NB No services encoded so we'll attempt to decode from name instead
                    onScanResultNameOnly(getParent(), device, deviceName, rssi);
                    return;
                }

                SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);
                if (sensorType == null) {
                    // NB No known services encoded so we'll attempt to decode from name instead
                    onScanResultNameOnly(getParent(), device, deviceName, rssi);
                    return;
                }

                byte[] bytes = scanRecord.getBytes();
                BTLEAdvData btleAdvPacket = null;
                if (bytes != null) {
                    btleAdvPacket = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, bytes);
                }

                switch (callbackType) {
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        Log.v(TAG, "onScanResult ALL_MATCHES", deviceName, rssi);
                        getParent().onDiscoveryResult(deviceName, device, rssi, sensorType, btleAdvPacket);
                        return;

                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                    case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    default:
                        Log.e(TAG, "onScanResult unexpected callbackType", callbackType);
                        return;
                }
            }
        };

        /**
         * The order matters for callers: hardware problems are reported before permission
         * problems, and permission problems before disabled location services. For example, a
         * disabled adapter gives HARDWARE_NOT_ENABLED even when permission is also missing.
         */
        @Override
        public @NonNull DiscoveryResultCode startDiscovery() {
            Log.i(TAG, "startDiscovery");

            BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.e(TAG, "startDiscovery no adapter");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            if (!adapter.isEnabled()) {
                Log.w(TAG, "startDiscovery not enabled");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            // Guards the API-23 calls below when this class is used on an older device; it logs an
            // assertion and reports FAILED instead of crashing.
            if (Build.VERSION.SDK_INT < 23) {
                Log.assert_("SDK=" + Build.VERSION.SDK_INT);
                return DiscoveryResultCode.FAILED;
            }

            Context context = getParent().getContext();

            // Either location permission is enough, since hasAny passes when at least one of the
            // two is granted.
            if (!PermissionChecker.hasAny(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.e(TAG, "startDiscovery insufficient permissions");
                return DiscoveryResultCode.INSUFFICIENT_PERMISSIONS;
            }

            // Even with permission granted, disabled location services stop the scan with their
            // own result code, so the caller can tell the two cases apart.
            if (!BTLEChecker.isLocationServiceForBtleOk(context)) {
                Log.e(TAG, "startDiscovery location services disabled");
                return DiscoveryResultCode.LOCATION_SERVICES_DISABLED;
            }

            ScanSettings.Builder ssb = new ScanSettings.Builder();
            ssb.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings scanSettings = ssb.build();

            // As in Sdk21, the scan is unfiltered and onScanResult decides which devices to
            // report.
            List<ScanFilter> scanFilters = new ArrayList<>();

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.e(TAG, "startDiscovery no scanner");
                return DiscoveryResultCode.FAILED;
            }

            try {
                scanner.startScan(scanFilters, scanSettings, mScanCallback);
                return DiscoveryResultCode.SUCCESS;

            } catch (Exception e) {
                Log.e(TAG, "startDiscovery Exception", e);
                e.printStackTrace();
                return DiscoveryResultCode.FAILED;
            }
        }

        /**
         * The SDK guard sits after the adapter lookup, so a missing adapter is logged first even
         * on an old device.
         */
        @Override
        public void stopDiscovery() {
            BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.e(TAG, "stopDiscovery no adapter");
                return;
            }

            Log.i(TAG, "stopDiscovery");

            if (Build.VERSION.SDK_INT < 23) {
                Log.assert_("SDK=" + Build.VERSION.SDK_INT);
                return;
            }

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.e(TAG, "stopDiscovery no scanner");
                return;
            }

            try {
                scanner.stopScan(mScanCallback);
            } catch (Exception e) {
                Log.e(TAG, "stopDiscovery Exception", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Variant for SDK 26 and above. It adds, on top of the Sdk23 checks, a choice between an
     * unfiltered scan and one filtered by service UUID.
     */
    @TargetApi(26)
    public static class Sdk26 extends BTLEStackScanner {

        private static final String TAG = "BTLEStackScanner.Sdk26";

        /**
         * Read once, when the instance is built, from whether the named file exists on the SD
         * root. Creating or deleting the file later has no effect on an existing instance.
         */
        public final boolean mScanFiltersEnabled =
                FileHelper.isSdRootFileExists("cfg_BTLEStackScanner_scanFiltersEnabled");

        /**
         * May be null if the system service lookup returns null; startDiscovery then treats every
         * display as on.
         */
        public final DisplayManager mDisplayManager;

        private Sdk26(@NonNull Parent parent) {
            super(parent);
            // The parent's Context must already be available here, because the display service is
            // looked up during construction.
            mDisplayManager = (DisplayManager) getParent().getContext().getSystemService(Context.DISPLAY_SERVICE);
        }

        /**
         * Same flow as the other variants. A restart on ALREADY_STARTED samples the display state
         * again and may therefore choose different filters.
         */
        public final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    Log.i(TAG, "onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode), "restarting");
                    stopDiscovery();
                    startDiscovery();
                } else {
                    Log.e(TAG, "onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result == null) {
                    Log.e(TAG, "onScanResult result null");
                    return;
                }

                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    Log.e(TAG, "onScanResult scanRecord null", result);
                    return;
                }

                String deviceName = scanRecord.getDeviceName();
                if (deviceName == null) {
                    return;
                }

                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    Log.e(TAG, "onScanResult Device null", result);
                    return;
                }

                int rssi = result.getRssi();

                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null) {
                    Log.v(TAG, "onScanResult ServiceUuids null", result);
                    // No services encoded so we'll attempt to decode from name instead
                    onScanResultNameOnly(getParent(), device, deviceName, rssi);
                    return;
                }

                SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);
                if (sensorType == null) {
                    // No known services encoded so we'll attempt to decode from name instead
                    onScanResultNameOnly(getParent(), device, deviceName, rssi);
                    return;
                }

                byte[] bytes = scanRecord.getBytes();
                BTLEAdvData btleAdvPacket = null;
                if (bytes != null) {
                    btleAdvPacket = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, bytes);
                }

                switch (callbackType) {
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        Log.v(TAG, "onScanResult ALL_MATCHES", deviceName, rssi);
                        getParent().onDiscoveryResult(deviceName, device, rssi, sensorType, btleAdvPacket);
                        return;

                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                    case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    default:
                        Log.e(TAG, "onScanResult unexpected callbackType", callbackType);
                        return;
                }
            }
        };

        /**
         * The preconditions and their order are the same as in Sdk23; only the filter choice after
         * them differs.
         */
        @Override
        public @NonNull DiscoveryResultCode startDiscovery() {
            Log.i(TAG, "startDiscovery");

            BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.e(TAG, "startDiscovery no adapter");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            if (!adapter.isEnabled()) {
                Log.w(TAG, "startDiscovery not enabled");
                return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
            }

            // Guards the API-26 path on older devices by logging an assertion and returning
            // FAILED.
            if (Build.VERSION.SDK_INT < 26) {
                Log.assert_("SDK=" + Build.VERSION.SDK_INT);
                return DiscoveryResultCode.FAILED;
            }

            Context context = getParent().getContext();

            if (!PermissionChecker.hasAny(context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.e(TAG, "startDiscovery insufficient permissions");
                return DiscoveryResultCode.INSUFFICIENT_PERMISSIONS;
            }

            if (!BTLEChecker.isLocationServiceForBtleOk(context)) {
                Log.e(TAG, "startDiscovery location services disabled");
                return DiscoveryResultCode.LOCATION_SERVICES_DISABLED;
            }

            ScanSettings.Builder ssb = new ScanSettings.Builder();
            ssb.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings scanSettings = ssb.build();

            // True if any one display reports STATE_OFF. For example, with two displays where only
            // the second is off, the loop stops at the second display and screenOff is true. The
            // state is sampled only here, so a later screen change does not affect a running scan.
            boolean screenOff = false;
            if (mDisplayManager != null) {
                Display[] displays = mDisplayManager.getDisplays();
                if (displays != null) {
                    for (Display display : displays) {
                        if (display.getState() == Display.STATE_OFF) {
                            screenOff = true;
                            break;
                        }
                    }
                }
            }

            // With the flag false and every display on, the scan is unfiltered. With the flag true
            // or any display off, getAllScanFilters is used, so devices advertising no matching
            // service UUID are never delivered and the name fallback is not reached for them.
            Log.d(TAG, "startDiscovery screenOff=", screenOff, " scanFiltersEnabled=", mScanFiltersEnabled);

            // Service filters are used when enabled by config or while any display is off
            List<ScanFilter> scanFilters = (!mScanFiltersEnabled && !screenOff) ? new ArrayList<ScanFilter>() : getAllScanFilters();

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.e(TAG, "startDiscovery no scanner");
                return DiscoveryResultCode.FAILED;
            }

            // The filter list chosen above is passed with the same callback that stopDiscovery
            // later cancels.
            try {
                scanner.startScan(scanFilters, scanSettings, mScanCallback);
                return DiscoveryResultCode.SUCCESS;

            } catch (Exception e) {
                Log.e(TAG, "startDiscovery Exception", e);
                e.printStackTrace();
                return DiscoveryResultCode.FAILED;
            }
        }

        /**
         * This mirrors Sdk23: it logs, checks the SDK level, then stops the scan tied to
         * mScanCallback.
         */
        @Override
        public void stopDiscovery() {
            BTAdapter adapter = BTAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.e(TAG, "stopDiscovery no adapter");
                return;
            }

            Log.i(TAG, "stopDiscovery");

            // The SDK guard returns without stopping; on a device below 26, start fails the same
            // way, so no scan from this instance can be running.
            if (Build.VERSION.SDK_INT < 26) {
                Log.assert_("SDK=" + Build.VERSION.SDK_INT);
                return;
            }

            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.e(TAG, "stopDiscovery no scanner");
                return;
            }

            try {
                scanner.stopScan(mScanCallback);
            } catch (Exception e) {
                Log.e(TAG, "stopDiscovery Exception", e);
                e.printStackTrace();
            }
        }
    }

}
