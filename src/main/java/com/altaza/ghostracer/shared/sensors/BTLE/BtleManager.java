/*
 * Keeps one BtleDevice per stored device, keyed by database id, and starts its connection through
 * the Bluetooth adapter found at construction. Each BtleDevice is given the manager itself. The
 * getters expose the context, adapter and listener the manager was built with. onDestroy tears
 * down every device and drops the listener and context, so the manager is not used again.
 */
package com.altaza.ghostracer.shared.sensors.BTLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorListener;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Connects Bluetooth LE sensors through the platform's GATT client, one BtleDevice per stored
 * device. Readings go to the sensor listener given at construction.
 */
public class BtleManager implements Manager {

    private Context mContext;
    private SensorListener sensorListener;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Keyed by the device's database id.
     */
    private final HashMap<Long, BtleDevice> btleDevices = new HashMap<>();

    public BtleManager(Context context, SensorListener sensorListener) {
        mContext = context;
        this.sensorListener = sensorListener;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public SensorListener getSensorListener() {
        return sensorListener;
    }

    /**
     * Without a Bluetooth adapter the device is kept but never connects.
     */
    @Override
    public Device addDevice(Device device) {
        // Removing first disconnects any earlier BtleDevice with the same id, so adding a device
        // twice leaves one connection, not two.
        removeDevice(device);
        BtleDevice btleDevice = new BtleDevice(this, device);
        btleDevices.put(device.id, btleDevice);
        if (bluetoothAdapter != null) {
            btleDevice.connect(bluetoothAdapter);
        } else {
            Timber.w("no bluetooth adapter for %s", device.name);
        }
        return device;
    }

    @Override
    public void removeDevice(Device device) {
        // The lookup is by id, so a different Device object with the same id removes the same
        // entry. An unknown id does nothing.
        BtleDevice btleDevice = btleDevices.remove(device.id);
        if (btleDevice != null) {
            btleDevice.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        for (BtleDevice btleDevice : btleDevices.values()) {
            btleDevice.onDestroy();
        }
        btleDevices.clear();
        sensorListener = null;
        mContext = null;
    }
}
