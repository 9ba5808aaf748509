/*
 * Wraps a BluetoothAdapter so that any exception from the listed calls is printed and replaced by
 * a fallback: false, null or STATE_OFF. Callers therefore test return values instead of catching
 * exceptions.
 */
package com.ralrevio.common.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;

/**
 * BT functions through BluetoothAdapter which help get around Bluetooth exceptions.
 */
public class BTAdapter {

    public final BluetoothAdapter mBluetoothAdapter;

    public BTAdapter(BluetoothAdapter bluetoothAdapter) {
        mBluetoothAdapter = bluetoothAdapter;
    }

    public boolean disable() {
        try {
            return mBluetoothAdapter.disable();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean enable() {
        try {
            return mBluetoothAdapter.enable();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public BluetoothLeScanner getBluetoothLeScanner() {
        try {
            return mBluetoothAdapter.getBluetoothLeScanner();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public BluetoothDevice getRemoteDevice(String deviceAddress) {
        try {
            return mBluetoothAdapter.getRemoteDevice(deviceAddress);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reports STATE_OFF when the query throws, so a failed read looks the same as Bluetooth being
     * off.
     */
    public int getState() {
        try {
            return mBluetoothAdapter.getState();
        } catch (Exception e) {
            e.printStackTrace();
            return BluetoothAdapter.STATE_OFF;
        }
    }

    public boolean isEnabled() {
        try {
            return mBluetoothAdapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns null on devices with no Bluetooth adapter, so callers must check before using the
     * result.
     */
    public static BTAdapter getDefaultAdapter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter == null ? null : new BTAdapter(bluetoothAdapter);
    }
    
}
