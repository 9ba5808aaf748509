/*
 * Wraps a platform GATT descriptor with its known type, which BTLECharacteristic.getDescriptor
 * looks up by UUID. The only type builds its UUID from code 0x2902 with the same base UUID helper
 * the characteristics use.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Wraps a BluetoothGattDescriptor of a known type.
 */
public class BTLEDescriptor {

    public enum Type {

        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902);

        private final UUID uuid;

        Type(int code) {
            this.uuid = BTLECharacteristic.uuidFromCode(code);
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    private final BluetoothGattDescriptor mRawDescriptor;

    private final Type mType;

    public BTLEDescriptor(BluetoothGattDescriptor rawDescriptor, Type type) {
        mRawDescriptor = rawDescriptor;
        mType = type;
    }

    public BluetoothGattDescriptor getRawDescriptor() {
        return mRawDescriptor;
    }

    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        // Read from the raw descriptor, not from the type.
        return mRawDescriptor.getUuid();
    }

    @Override
    public String toString() {
        return "BTLEDescriptor [" + mType + "]";
    }
}
