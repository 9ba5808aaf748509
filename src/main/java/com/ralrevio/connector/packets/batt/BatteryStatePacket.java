/*
 * Bundles per-component battery levels and voltages with a battery count, all supplied by the
 * caller, and summarizes them by scanning each map for its weakest entry. Both scans walk the
 * map's key array and skip null values, so a component may appear in one map without the other.
 * toString runs both scans on every call.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.common.util.ReadOnlyMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Battery.BatteryLevel;
import com.ralrevio.connector.capabilities.Battery.Data;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.packets.Packet;

public class BatteryStatePacket extends Packet implements Battery.Data {

    public final int mBatteryCount;
    public final ReadOnlyMap<SensorComponent, Battery.BatteryLevel> mBatteryLevels;
    public final ReadOnlyMap<SensorComponent, Float> mBatteryVoltages;

    public BatteryStatePacket(int batteryCount, ReadOnlyMap<SensorComponent, Battery.BatteryLevel> batteryLevels, ReadOnlyMap<SensorComponent, Float> batteryVoltages) {
        super(206);

        mBatteryCount = batteryCount;
        mBatteryLevels = batteryLevels;
        mBatteryVoltages = batteryVoltages;
    }

    /**
     * Keeps the current pick until isLowerLevel on it returns true for a candidate, then switches
     * to that candidate; an empty map or all-null values yields UNKNOWN rather than null.
     */
    public Battery.BatteryLevel getLowestBatteryLevel() {
        Battery.BatteryLevel batteryLevel = null;

        ReadOnlyArray<SensorComponent> keys = mBatteryLevels.keys();

        for (int i = 0, z = keys.size(); i < z; i++) {
            SensorComponent sensorComponent = keys.getNonNull(i);
            Battery.BatteryLevel candidate = mBatteryLevels.get(sensorComponent);
            if (candidate != null) {
                if ((batteryLevel == null) || batteryLevel.isLowerLevel(candidate)) {
                    batteryLevel = candidate;
                }
            }
        }

        return (batteryLevel != null) ? batteryLevel : Battery.BatteryLevel.UNKNOWN;
    }

    /**
     * Returns the smallest voltage, e.g. 3.9 and 3.7 give 3.7, or null when no component has a
     * voltage, so callers must check before unboxing.
     */
    public Float getLowestBatteryVoltage() {
        Float voltage = null;

        ReadOnlyArray<SensorComponent> keys = mBatteryVoltages.keys();

        for (int i = 0, z = keys.size(); i < z; i++) {
            SensorComponent sensorComponent = keys.getNonNull(i);
            Float candidate = mBatteryVoltages.get(sensorComponent);
            if (candidate != null) {
                if ((voltage == null) || (voltage > candidate)) {
                    voltage = candidate;
                }
            }
        }

        return voltage;
    }

    @Override
    public String toString() {
        return "BatteryStatePacket [" + getLowestBatteryLevel() + " " + getLowestBatteryVoltage() + "V]";
    }
}
