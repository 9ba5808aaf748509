/*
 * Static helpers for raw BLE scan data. getAdvDataFromScanRecord walks the length-prefixed fields
 * of a scan record and hands the data of the first field with type byte 0xFF to
 * BTLEAdvData.create. The UUID helpers reduce each 128-bit service UUID to its 16-bit code and map
 * the codes to a SensorType in a fixed order of priority.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.os.ParcelUuid;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public abstract class BTLEScanRecord {

    public static BTLEAdvData getAdvDataFromScanRecord(HardwareConnectorTypes.SensorType sensorType, byte[] scanRecord) {
        // Each field is a length byte followed by that many bytes, the first of which is the type.
        // Example: bytes 03 FF 12 34 give length 3 and type 0xFF, so the copied range 2 to 4
        // yields 12 34.
        int index = 0;
        while (index < scanRecord.length) {
            int fieldLength = scanRecord[index];
            // Stops at a zero length byte, at a field that would reach past the array, and at
            // length bytes above 127, which are negative as a signed byte.
            if (fieldLength <= 0 || index + fieldLength >= scanRecord.length)
                break;
            if (scanRecord[index + 1] == (byte) 0xFF)
                return BTLEAdvData.create(sensorType, Arrays.copyOfRange(scanRecord, index + 2, index + fieldLength + 1));
            // Skips the length byte plus the field it describes.
            index += fieldLength + 1;
        }
        // Returned when no field has type 0xFF.
        return null;
    }

    /**
     * Uses chars 4 to 8 of the uuid string (xxxxXXXX-0000-1000-8000-00805f9b34fb), which hold the 16 bit uuid
     *
     * @param uuid 128 bit uuid
     * @return 16 bit uuid
     */
    public static int getUuidCode(UUID uuid) {
        // Example: 0000180d-0000-1000-8000-00805f9b34fb gives the substring 180d, which parses to
        // 0x180D.
        return Integer.parseInt(uuid.toString().substring(4, 8), 16);
    }

    public static HardwareConnectorTypes.SensorType getSensorTypeFromServiceUuids(Collection<ParcelUuid> parcelUuids) {
        List<Integer> serviceUuidCodes = new ArrayList<>();
        for (ParcelUuid p : parcelUuids) {
            serviceUuidCodes.add(getUuidCode(p.getUuid()));
        }
        return getSensorTypeFromServiceUuidCodes(serviceUuidCodes);
    }

    public static HardwareConnectorTypes.SensorType getSensorTypeFromServiceUuidCodes(Collection<Integer> serviceUuids) {
        // The first matching code in this chain wins. For example, a device that lists both 0x180D
        // and 0x1816 is reported as HEARTRATE.
        if (serviceUuids.contains(0x180D)) {
            return HardwareConnectorTypes.SensorType.HEARTRATE;
        } else if (serviceUuids.contains(0x1816)) {
            return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
        } else if (serviceUuids.contains(0x1818)) {
            return HardwareConnectorTypes.SensorType.BIKE_POWER;
        } else if (serviceUuids.contains(0xEE02)) {
            return HardwareConnectorTypes.SensorType.DISPLAY;
        } else if (serviceUuids.contains(0x1814)) {
            return HardwareConnectorTypes.SensorType.FOOTPOD;
        } else if (serviceUuids.contains(0xEE06)) {
            // Bolt is only reported when one of these features is enabled
            if (Features.isEnabled(16) || Features.isEnabled(24)) {
                return HardwareConnectorTypes.SensorType.BOLT;
            }
        } else if (serviceUuids.contains(0xEE07)) {
            return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
        } else if (serviceUuids.contains(0xEE0A)) {
            return HardwareConnectorTypes.SensorType.DFU;
        } else if (serviceUuids.contains(0x1826)) {
            // Fitness equipment may advertise the Fitness Machine service 1826
            return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
        }
        // Reached when no code matches. It is also reached when 0xEE06 matched but neither feature
        // is enabled, because the else-if chain then skips every later code.
        return null;
    }
}
