/*
 * Maps each supported ANT sensor kind to its properties: radio network, device type number,
 * product and sensor type, expected capabilities, a stored key and a short display name. Each
 * property is a switch over the constants whose default, except in getExpectedCapabilities, logs
 * an assertion and returns a fallback, so a new constant needs a case in every switch. The static
 * from methods go the other way, from a network plus device type number or from a stored key back
 * to a constant, returning null when nothing matches. For every constant,
 * fromDeviceType(getANTNetworkType(), getDeviceType()) returns that same constant.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;

import java.util.EnumSet;
import java.util.Set;

public enum ANTSensorType {
    ANTPLUS_BIKE_CADENCE,
    ANTPLUS_BIKE_POWER,
    ANTPLUS_BIKE_SPEED,
    ANTPLUS_COMBINED_BIKE_SPEED_CADENCE,
    ANTPLUS_HEART_RATE,
    ANTPLUS_STRIDE,
    ANTPLUS_FITNESS_EQUIPMENT,
    ANTPLUS_MUSCLE_OXYGEN,
    ANTPLUS_SHIFTING,
    ANTPLUS_TYRE_PRESSURE,
    SHIMANO_DI2,
    ANT_PIONEER_PM_L,
    ANT_PIONEER_PM_R,
    ANTPLUS_BIKE_RADAR,
    ANTPLUS_LEV,
    /**
     * The lone semicolon ends the constant list, so a new constant can go above it with a trailing
     * comma.
     */
    ; // keep me here

    private static final String TAG = "ANTSensorType";

    /**
     * values() returns a fresh array on each call; this one is built once and scanned by fromKey.
     */
    public static final ANTSensorType VALUES[] = ANTSensorType.values();
    
    public ANTNetworkType getANTNetworkType() {
        // Shimano and Pioneer constants get their own networks and every other listed constant is
        // ANT+; fromDeviceType uses this network to pick which reverse table to search.
        switch (this) {
        case SHIMANO_DI2:
            return ANTNetworkType.SHIMANO;

        case ANT_PIONEER_PM_L:
        case ANT_PIONEER_PM_R:
            return ANTNetworkType.PIONEER;

        case ANTPLUS_BIKE_CADENCE:
        case ANTPLUS_BIKE_POWER:
        case ANTPLUS_BIKE_SPEED:
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
        case ANTPLUS_HEART_RATE:
        case ANTPLUS_STRIDE:
        case ANTPLUS_FITNESS_EQUIPMENT:
        case ANTPLUS_MUSCLE_OXYGEN:
        case ANTPLUS_SHIFTING:
        case ANTPLUS_TYRE_PRESSURE:
        case ANTPLUS_BIKE_RADAR:
        case ANTPLUS_LEV:
            return ANTNetworkType.ANT_PLUS;

        default:
            Log.assert_(this);
            return ANTNetworkType.ANT_PLUS;
        }
    }

    public int getDeviceType() {
        // Each number here must match the reverse table for the constant's network: ANT+ numbers
        // in fromANTDeviceTypeAntPlus, 0x01 in fromANTDeviceTypeShim, 0x40 and 0x41 in
        // fromANTDeviceTypeAntPioneer. Lookup always goes through the network, so 0x01 searched
        // under ANT_PLUS gives null, not SHIMANO_DI2.
        switch (this) {
        case ANTPLUS_BIKE_CADENCE:
            return 0x7a;

        case ANTPLUS_BIKE_POWER:
            return 0x0b;

        case ANTPLUS_BIKE_SPEED:
            return 0x7b;

        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            return 0x79;

        case ANTPLUS_HEART_RATE:
            return 0x78;

        case ANTPLUS_STRIDE:
            return 0x7c;

        case ANTPLUS_FITNESS_EQUIPMENT:
            return 0x11;

        case ANTPLUS_MUSCLE_OXYGEN:
            return 0x1f;

        case ANTPLUS_SHIFTING:
            return 0x22;

        case ANTPLUS_TYRE_PRESSURE:
            return 0x30;

        case SHIMANO_DI2:
            return 0x01;

        case ANT_PIONEER_PM_R:
            return 0x40;

        case ANT_PIONEER_PM_L:
            return 0x41;

        case ANTPLUS_BIKE_RADAR:
            return 0x28;

        case ANTPLUS_LEV:
            return 0x14;

        default:
            Log.assert_(this);
            // A 0 result comes only from an unlisted constant, after the assertion is logged.
            return 0; // Didn't find a valid mapping
        }
    }

    public Set getExpectedCapabilities() {
        // A new EnumSet is built on each call, so a caller may change the returned set without
        // affecting anyone else.
        Set<CapabilityType> expectedCapabilities = EnumSet.noneOf(CapabilityType.class);

        // DeviceInfo is added for every constant, so fitness equipment, which adds nothing more,
        // still expects exactly one capability.
        expectedCapabilities.add(CapabilityType.DeviceInfo);

        switch (this) {
        case ANTPLUS_BIKE_CADENCE:
            expectedCapabilities.add(CapabilityType.CrankRevs);
            break;

        case ANTPLUS_BIKE_POWER:
            expectedCapabilities.add(CapabilityType.BikePower);
            break;

        case ANTPLUS_BIKE_SPEED:
            expectedCapabilities.add(CapabilityType.WheelRevs);
            break;

        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            expectedCapabilities.add(CapabilityType.CrankRevs);
            expectedCapabilities.add(CapabilityType.WheelRevs);
            break;

        case ANTPLUS_HEART_RATE:
            expectedCapabilities.add(CapabilityType.Heartrate);
            break;

        case ANTPLUS_STRIDE:
            expectedCapabilities.add(CapabilityType.RunSteps);
            break;

        case ANTPLUS_FITNESS_EQUIPMENT:
            break;

        case ANTPLUS_MUSCLE_OXYGEN:
            expectedCapabilities.add(CapabilityType.SaturatedHemoglobin);
            expectedCapabilities.add(CapabilityType.HemoglobinConcentration);
            expectedCapabilities.add(CapabilityType.SessionStateControlPoint);
            break;

        case ANTPLUS_TYRE_PRESSURE:
            expectedCapabilities.add(CapabilityType.TyrePressure);
            break;
            
        // Shimano and ANT+ shifting share Battery plus GearSelection, as they share one sensor
        // type.
        case SHIMANO_DI2:
        case ANTPLUS_SHIFTING:
            expectedCapabilities.add(CapabilityType.Battery);
            expectedCapabilities.add(CapabilityType.GearSelection);
            break;

        case ANT_PIONEER_PM_R:
        case ANT_PIONEER_PM_L:
            expectedCapabilities.add(CapabilityType.PioneerPedalMonitor);
            break;

        case ANTPLUS_BIKE_RADAR:
            expectedCapabilities.add(Capability.CapabilityType.BikeRadar);
            break;

        case ANTPLUS_LEV:
            expectedCapabilities.add(CapabilityType.Lev);
            break;
            
        // An unlisted constant gets only DeviceInfo, with no assertion logged.
        default:
            break;
        }

        return expectedCapabilities;
    }

    public ProductType getProductType() {
        // Both Pioneer sides map to one product type; an unlisted constant logs an assertion and
        // falls back to the generic heart-rate product.
        switch (this) {
        case ANTPLUS_BIKE_CADENCE:
            return ProductType.GENERIC_BIKE_CADENCE;

        case ANTPLUS_BIKE_POWER:
            return ProductType.GENERIC_BIKE_POWER;

        case ANTPLUS_BIKE_SPEED:
            return ProductType.GENERIC_BIKE_SPEED;

        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            return ProductType.GENERIC_BIKE_SPEED_CADENCE;

        case ANTPLUS_HEART_RATE:
            return ProductType.GENERIC_HEARTRATE;

        case ANTPLUS_STRIDE:
            return ProductType.GENERIC_FOOTPOD;

        case ANTPLUS_FITNESS_EQUIPMENT:
            return ProductType.GENERIC_FITNESS_EQUIPMENT;

        case ANTPLUS_MUSCLE_OXYGEN:
            return ProductType.GENERIC_MUSCLE_OXYGEN;

        case SHIMANO_DI2:
            return ProductType.SHIMANO_DI2;

        case ANT_PIONEER_PM_L:
        case ANT_PIONEER_PM_R:
            return ProductType.PIONEER_PM;

        case ANTPLUS_TYRE_PRESSURE:
            return ProductType.GENERIC_TYRE_PRESSURE;

        case ANTPLUS_SHIFTING:
            return ProductType.GENERIC_GEAR_SELECTION;
            
        case ANTPLUS_BIKE_RADAR:
            return ProductType.GENERIC_BIKE_RADAR;
            
        case ANTPLUS_LEV:
            return ProductType.GENERIC_LEV;
            
        default:
            Log.assert_(this);
            return ProductType.GENERIC_HEARTRATE;
        }
    }

    public String getKey() {
        // These strings are written to JSON by ANTConnectionParams.toJson, read back by fromKey
        // and used in ANTConnectionParams.getId, so changing one stops saved params with the old
        // key from loading. Several differ from the constant name, e.g. ANTPLUS_STRIDE is stored
        // as "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR".
        switch (this) {
        case ANTPLUS_BIKE_CADENCE:
            return "ANTPLUS_BIKE_CADENCE_SENSOR";

        case ANTPLUS_BIKE_POWER:
            return "ANTPLUS_BIKE_POWER_SENSOR";

        case ANTPLUS_BIKE_SPEED:
            return "ANTPLUS_BIKE_SPEED_SENSOR";

        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            return "ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR";

        case ANTPLUS_HEART_RATE:
            return "ANTPLUS_HEART_RATE_SENSOR";

        case ANTPLUS_STRIDE:
            return "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR";

        case ANTPLUS_FITNESS_EQUIPMENT:
            return "ANTPLUS_FITNESS_EQUIPMENT";

        case ANTPLUS_MUSCLE_OXYGEN:
            return "ANTPLUS_MUSCLE_OXYGEN_SENSOR";

        case SHIMANO_DI2:
            return "SHIMANO_DI2_SENSOR";

        case ANTPLUS_TYRE_PRESSURE:
            return "ANTPLUS_TYRE_PRESSURE";

        case ANTPLUS_SHIFTING:
            return "ANTPLUS_SHIFTING_SENSOR";

        case ANT_PIONEER_PM_L:
            return "ANT_PIONEER_PM_L";

        case ANT_PIONEER_PM_R:
            return "ANT_PIONEER_PM_R";
            
        case ANTPLUS_BIKE_RADAR:
            return "ANTPLUS_BIKE_RADAR";
            
        case ANTPLUS_LEV:
            return "ANTPLUS_LEV";
            
        default:
            Log.assert_(this);
            return "";
        }
    }
    
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        // Goes through the ANT network type, so each constant yields whatever general network type
        // its ANT network maps to.
        return getANTNetworkType().getNetworkType();
    }

    public HardwareConnectorTypes.SensorType getSensorType() {
        // Both Pioneer sides and ANT+ power give BIKE_POWER, and Shimano and ANT+ shifting give
        // GEAR_SELECTION, so the sensor type alone cannot tell these apart.
        switch (this) {
        case ANTPLUS_BIKE_CADENCE:
            return HardwareConnectorTypes.SensorType.BIKE_CADENCE;

        case ANTPLUS_BIKE_POWER:
        case ANT_PIONEER_PM_L:
        case ANT_PIONEER_PM_R:
            return HardwareConnectorTypes.SensorType.BIKE_POWER;

        case ANTPLUS_BIKE_SPEED:
            return HardwareConnectorTypes.SensorType.BIKE_SPEED;

        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;

        case ANTPLUS_HEART_RATE:
            return HardwareConnectorTypes.SensorType.HEARTRATE;

        case ANTPLUS_STRIDE:
            return HardwareConnectorTypes.SensorType.FOOTPOD;

        case ANTPLUS_FITNESS_EQUIPMENT:
            return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;

        case ANTPLUS_MUSCLE_OXYGEN:
            return HardwareConnectorTypes.SensorType.MUSCLE_OXYGEN;

        case SHIMANO_DI2:
        case ANTPLUS_SHIFTING:
            return HardwareConnectorTypes.SensorType.GEAR_SELECTION;

        case ANTPLUS_TYRE_PRESSURE:
            return HardwareConnectorTypes.SensorType.TYRE_PRESSURE;
            
        case ANTPLUS_BIKE_RADAR:
            return HardwareConnectorTypes.SensorType.BIKE_RADAR;
            
        case ANTPLUS_LEV:
            return HardwareConnectorTypes.SensorType.LEV;
            
        default:
            Log.assert_(this);
            return HardwareConnectorTypes.SensorType.HEARTRATE;
        }
    }

    public String getShortName() {
        // These feed ANTConnectionParams' short name, its toString and its marker file path; all
        // listed names differ, and an unlisted constant yields "ERR" after an assertion.
        switch (this) {
        case ANTPLUS_BIKE_CADENCE:
            return "CAD";

        case ANTPLUS_BIKE_POWER:
            return "PM";

        case ANTPLUS_BIKE_SPEED:
            return "SPD";

        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            return "SPD_CAD";

        case ANTPLUS_HEART_RATE:
            return "HRM";

        case ANTPLUS_STRIDE:
            return "FOOT";

        case ANTPLUS_FITNESS_EQUIPMENT:
            return "FE";

        case ANTPLUS_MUSCLE_OXYGEN:
            return "MOXY";

        case ANTPLUS_SHIFTING:
            return "SHIFT";

        case ANTPLUS_TYRE_PRESSURE:
            return "TYRE";

        case SHIMANO_DI2:
            return "DI2";

        case ANT_PIONEER_PM_L:
            return "PIONEER-L";

        case ANT_PIONEER_PM_R:
            return "PIONEER-R";
            
        case ANTPLUS_BIKE_RADAR:
            return "RADAR";
            
        case ANTPLUS_LEV:
            return "LEV";
            
        default:
            Log.assert_(this);
            return "ERR";
        }
    }

    public boolean isExpectedCapability(CapabilityType capType) {
        // Builds the whole capability set afresh, then tests membership, so each call costs a new
        // EnumSet.
        return getExpectedCapabilities().contains(capType);
    }

    public static ANTSensorType fromANTDeviceTypeAntPioneer(int antDeviceType) {
        // Only the right and left numbers map; 0xFF logs an unknown warning and any other value an
        // invalid warning, both returning null.
        switch (antDeviceType) {
        case 0x40: // Right
            return ANT_PIONEER_PM_R;

        case 0x41: // Left
            return ANT_PIONEER_PM_L;
            
        case 0xFF: // UNKNOWN
            Log.w(TAG, "fromANTDeviceTypeAntPioneer unknown", antDeviceType);
            return null;

        default:
            Log.w(TAG, "fromANTDeviceTypeAntPioneer invalid", antDeviceType);
            return null;
        }
    }

    public static ANTSensorType fromANTDeviceTypeAntPlus(int antDeviceType) {
        // The inverse of getDeviceType for the ANT+ constants; any other number, such as Shimano's
        // 0x01 or Pioneer's 0x40, logs a warning and returns null.
        switch (antDeviceType) {
        case 0x78:
            return ANTPLUS_HEART_RATE;

        case 0x7A:
            return ANTPLUS_BIKE_CADENCE;

        case 0x0B:
            return ANTPLUS_BIKE_POWER;

        case 0x7B:
            return ANTPLUS_BIKE_SPEED;

        case 0x79:
            return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;

        case 0x7C:
            return ANTPLUS_STRIDE;

        case 0x11:
            return ANTPLUS_FITNESS_EQUIPMENT;

        case 0x1F:
            return ANTPLUS_MUSCLE_OXYGEN;

        case 0x22:
            return ANTPLUS_SHIFTING;

        case 0x30:
            return ANTPLUS_TYRE_PRESSURE;
            
        case 0x28:
            return ANTPLUS_BIKE_RADAR;
            
        case 0x14:
            return ANTPLUS_LEV;
            
        default:
            Log.w(TAG, "fromANTDeviceTypeAntPlus unexpected", antDeviceType);
            return null;
        }
    }

    public static ANTSensorType fromANTDeviceTypeShim(int antDeviceType) {
        // 0xFFFF and every value other than 0x01 both return null, differing only in the warning
        // text.
        switch (antDeviceType) {
        case 0xFFFF:
            Log.w(TAG, "fromANTDeviceTypeShim unknown", antDeviceType);
            return null;

        case 0x01:
            return ANTSensorType.SHIMANO_DI2;

        default:
            Log.w(TAG, "fromANTDeviceTypeShim invalid", antDeviceType);
            return null;
        }
    }

    public static ANTSensorType fromDeviceType(ANTNetworkType antNetworkType, int antDeviceType) {
        // Callers must handle null: each table returns null for an unmapped number, and an
        // unlisted network logs an assertion and returns null. SHIMANO with 0x01 gives
        // SHIMANO_DI2, while ANT_PLUS with 0x01 gives null.
        switch (antNetworkType) {
        case ANT_PLUS:
            return fromANTDeviceTypeAntPlus(antDeviceType);

        case SHIMANO:
            return fromANTDeviceTypeShim(antDeviceType);

        case PIONEER:
            return fromANTDeviceTypeAntPioneer(antDeviceType);

        default:
            Log.assert_(antNetworkType);
            return null;
        }
    }

    public static ANTSensorType fromKey(String key) {
        // Linear scan comparing each constant's key with equals, so a null or unknown key returns
        // null rather than throwing.
        for (ANTSensorType antSensorType : VALUES) {
            if (antSensorType.getKey().equals(key))
                return antSensorType;
        }
        return null;
    }

}
