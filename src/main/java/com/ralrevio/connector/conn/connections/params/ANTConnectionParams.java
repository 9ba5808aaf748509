/*
 * Holds the settings that identify one ANT sensor connection: its ANTSensorType, device number and
 * transmission type, built either from values or from JSON written by toJson. Most queries
 * delegate to ANTSensorType, which maps the type to its network, sensor and product types,
 * capabilities and a stored key. toJson and the JSON constructor round-trip the three fields under
 * the same names, on top of the superclass fields. Equality, hashing and the short name use only
 * the type and device number, so two params differing only in transmission type are equal.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class ANTConnectionParams extends ConnectionParams {

    public final ANTSensorType mANTSensorType;
    public final int mDeviceNumber;
    public final int mTransmissionType;

    /**
     * The short name comes from a static helper fed with the arguments, because the superclass
     * call must run before these fields are set; heart rate with device 12345 gives "HRM:12345".
     */
    public ANTConnectionParams(ANTSensorType antSensorType, int deviceNumber, int transmissionType) {
        super(antSensorType.getNetworkType(), antSensorType.getSensorType(),
                getShortName(antSensorType, deviceNumber)); // Create shortname based on final values
        mANTSensorType = antSensorType;
        mDeviceNumber = deviceNumber;
        mTransmissionType = transmissionType;
    }

    public ANTConnectionParams(JSONObject json) throws JSONException {
        super(json);
        // Any Throwable raised while reading, including the JSONException for a missing key, is
        // rethrown unchanged; writing "throw rethrow(...)" tells Java the catch block never
        // completes, so the final fields still count as definitely assigned.
        try {
            String antSensorTypeKey = json.getString("antSensorTypeSerialized");
            ANTSensorType antSensorType = ANTSensorType.fromKey(antSensorTypeKey);
            // fromKey returns null for a key no constant produces, so an unknown stored type fails
            // here instead of leaving a null field.
            if (antSensorType == null) {
                throw new JSONException("Invalid antSensorTypeKey " + antSensorTypeKey);
            } else {
                mANTSensorType = antSensorType;
            }

            mDeviceNumber = json.getInt("deviceNumber");

            int transmissionType = 0;
            // A missing or non-integer transmissionType makes getInt throw; the catch keeps 0, so
            // JSON written without this field still loads.
            try {
                transmissionType = json.getInt("transmissionType");
            } catch (JSONException e) {
                // optional field, defaults to 0
            }
            mTransmissionType = transmissionType;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ANTConnectionParams other = (ANTConnectionParams) obj;
        // Sensor types are enum constants, so identity comparison is enough; transmission type is
        // not compared, matching hashCode.
        if (mANTSensorType != other.mANTSensorType) {
            return false;
        }
        if (mDeviceNumber != other.mDeviceNumber) {
            return false;
        }
        return true;
    }

    public ANTNetworkType getANTNetworkType() {
        return getANTSensorType().getANTNetworkType();
    }

    public ANTSensorType getANTSensorType() {
        return mANTSensorType;
    }

    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    public int getDeviceType() {
        return mANTSensorType.getDeviceType();
    }

    @Override
    public String getId() {
        // For heart rate with device 12345 this is the network type's key followed by
        // "-ANTPLUS_HEART_RATE_SENSOR-12345"; unlike the short name it uses the persisted key.
        return getNetworkType().getKey() + "-" + mANTSensorType.getKey() + "-" + getDeviceNumber();
    }

    @Override
    public ProductType getProductType() {
        return mANTSensorType.getProductType();
    }

    public int getTransmissionType() {
        return mTransmissionType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mANTSensorType.hashCode();
        result = prime * result + mDeviceNumber;
        return result;
    }

    public boolean isPreDiscoveryEnabled() {
        // ANT+ types return true and the Shimano and Pioneer types return false; a constant not
        // listed logs an assertion and also returns false.
        switch (mANTSensorType) {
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
            return true;

        case SHIMANO_DI2:
        case ANT_PIONEER_PM_L:
        case ANT_PIONEER_PM_R:
            break;

        default:
            Log.assert_(mANTSensorType);
            break;
        }
        return false;
    }

    @Override
    public boolean isCruxBased() {
        // A true result from the superclass wins; otherwise the answer depends on the sensor type.
        if (super.isCruxBased()) {
            return true;
        }

        switch (mANTSensorType) {
        case ANTPLUS_BIKE_CADENCE:
        case ANTPLUS_BIKE_SPEED:
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
        case ANTPLUS_HEART_RATE:
        case ANTPLUS_STRIDE:
        case ANTPLUS_FITNESS_EQUIPMENT:
        case ANTPLUS_MUSCLE_OXYGEN:
        case ANTPLUS_SHIFTING:
        case ANTPLUS_TYRE_PRESSURE:
        case SHIMANO_DI2:
            // These types count as Crux based only while a marker file exists, for example
            // "/sdcard/cfg_ANTConnectionParams_Crux_HRM" for heart rate; the path uses
            // getSimpleName, so renaming the class changes it.
            return FileHelper.isFile("/sdcard/cfg_" + ANTConnectionParams.class.getSimpleName() +
                    "_Crux_" + mANTSensorType.getShortName());

        // Power, Pioneer, radar and LEV types are always Crux based, with no file check.
        case ANTPLUS_BIKE_POWER:
        case ANT_PIONEER_PM_L:
        case ANT_PIONEER_PM_R:
        case ANTPLUS_BIKE_RADAR:
        case ANTPLUS_LEV:
            return true;

        default:
            return false;
        }
    }

    @Override
    public String toString() {
        return "ANTConnectionParams [" + mANTSensorType.getShortName() + ":" + mDeviceNumber + ":" +
                mTransmissionType + "]";
    }

    @Override
    public Collection getExpectedCapabilities() {
        return mANTSensorType.getExpectedCapabilities();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();

        // The sensor type is stored by its key string, which the JSON constructor resolves back
        // through ANTSensorType.fromKey.
        result.put("antSensorTypeSerialized", mANTSensorType.getKey());
        result.put("deviceNumber", mDeviceNumber);
        result.put("transmissionType", mTransmissionType);

        return result;
    }

    public static String getShortName(ANTSensorType antSensorType, int deviceNumber) {
        return antSensorType.getShortName() + ":" + deviceNumber;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked, so the
        // original Throwable propagates as is, neither declared nor wrapped.
        throw (T) thrown;
    }

}
