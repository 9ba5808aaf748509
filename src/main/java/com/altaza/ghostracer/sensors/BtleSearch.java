/*
 * Runs a filtered low-latency Bluetooth LE scan and turns each advertisement into a SensorItem for
 * the result listener. startSearch builds one filter per entry in SERVICES and starts the scan.
 * The callback maps the first entry of SERVICES that the device advertises to the matching entry
 * of TYPES. The scanning flag blocks a second start, and stopSearch or a failed scan clears it.
 * destroy stops the scan and drops the listener, after which results are ignored.
 */
package com.altaza.ghostracer.sensors;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorItem;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Bluetooth LE search through the platform scanner. Only sensors that advertise one of the
 * standard sensor services are reported, with protocol 0 and their Bluetooth address.
 */
public class BtleSearch implements DeviceSearch {

    /**
     * Standard service UUIDs and the sensor type each one is reported as: heart rate 1, speed and
     * cadence 3, power 5, running speed and cadence 7.
     */
    private static final ParcelUuid[] SERVICES = {
            ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
            ParcelUuid.fromString("00001816-0000-1000-8000-00805f9b34fb"),
            ParcelUuid.fromString("00001818-0000-1000-8000-00805f9b34fb"),
            ParcelUuid.fromString("00001814-0000-1000-8000-00805f9b34fb")
    };
    /**
     * This array runs parallel to SERVICES: TYPES[i] is the type for SERVICES[i], so the two
     * arrays must keep the same order and length.
     */
    private static final int[] TYPES = {Device.HEARTRATE, Device.SPEEDCADENCE, Device.POWER, Device.STEP_CADENCE};

    private final BluetoothManager bluetoothManager;
    private SensorSearchResult sensorSearchResult;
    private BluetoothLeScanner scanner;
    private boolean scanning = false;

    public BtleSearch(BluetoothManager bluetoothManager, SensorSearchResult sensorSearchResult) {
        this.bluetoothManager = bluetoothManager;
        this.sensorSearchResult = sensorSearchResult;
    }

    /**
     * Does nothing while Bluetooth is off; the caller's permission checks come first.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void startSearch() {
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A call while a scan is running returns here, so the callback is never registered twice.
        if (scanning || adapter == null || !adapter.isEnabled()) {
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // The scanner reports a device if it matches any one filter, so advertising a single
        // listed service is enough.
        List<ScanFilter> filters = new ArrayList<>();
        for (ParcelUuid service : SERVICES) {
            filters.add(new ScanFilter.Builder().setServiceUuid(service).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, scanCallback);
        scanning = true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void stopSearch() {
        if (scanning && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    @Override
    public void destroy() {
        stopSearch();
        // With the listener cleared, any result delivered after stopping returns early in the
        // callback.
        sensorSearchResult = null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (sensorSearchResult == null || record == null || record.getServiceUuids() == null) {
                return;
            }
            int type = Device.UNKOWN;
            // The loop ends at the first match in SERVICES order. A device that advertises the
            // services at indexes 0 and 2 therefore gets TYPES[0].
            for (int i = 0; i < SERVICES.length && type == Device.UNKOWN; i++) {
                if (record.getServiceUuids().contains(SERVICES[i])) {
                    type = TYPES[i];
                }
            }
            String address = result.getDevice().getAddress();
            // A device that advertises no name is listed under its address.
            String name = record.getDeviceName() != null ? record.getDeviceName() : address;
            sensorSearchResult.onSensorFound(new SensorItem(name, Device.BLUETOOTH, address, type));
        }

        @Override
        public void onScanFailed(int errorCode) {
            Timber.w("btle scan failed, code %d", errorCode);
            // Resetting the flag lets a later startSearch try again.
            scanning = false;
        }
    };
}
