/*
 * Holds the network type, sensor type and device name that all sensor connection params share, and
 * converts them to and from JSON. toJson writes the base keys and subclasses extend it. The static
 * deserialize picks the subclass from the stored network type, and for internal sensors from the
 * sensor type, then hands it the same JSON object. The latest signal strength and the uptime it
 * was recorded at live in two static maps keyed by the params, so both rely on equals and
 * hashCode, which use only network and sensor type.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimum parameters required to establish a sensor connection.
 */
public abstract class ConnectionParams {

    /**
     * Latest RSSI per params, shared across all instances; because keys compare by network and
     * sensor type only, params that differ just in name share one entry.
     */
    public static final ConcurrentHashMap<ConnectionParams, Integer> RSSI_DBM = new ConcurrentHashMap<>();

    /**
     * Uptime in milliseconds at which each params' RSSI was last stored by setRssi; getRssiAgeMs
     * reads it.
     */
    public static final ConcurrentHashMap<ConnectionParams, Long> RSSI_TIMES_MS = new ConcurrentHashMap<>();

    public static final Logger L = new Logger("ConnectionParams");

    @NonNull
    public final HardwareConnectorTypes.NetworkType mNetworkType;

    @NonNull
    public final HardwareConnectorTypes.SensorType mSensorType;

    @Nullable
    public final String mName;

    /**
     * Parsed from the device name, and null when the constructor was given no name.
     */
    @Nullable
    public final ProductType mProductTypeFromName;

    @Nullable
    public final ProductType mProductTypeFromSensorType;

    /**
     * Neither written by toJson nor read by the JSON constructor, so it is false after a round
     * trip through serialize and deserialize.
     */
    public boolean mCruxBased = false;

    /**
     * Return these params as JSON. Subclasses add their own member vars.
     *
     * @return these params as JSON.
     */
    public JSONObject toJson() throws JSONException {
        // Subclass overrides call this first and add their own keys to the returned object;
        // deserialize later reads them back through the matching JSON constructor.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("networkType", getNetworkType().name());
        jsonObject.put("sensorType", getSensorType().name());
        jsonObject.put("deviceName", getName());
        return jsonObject;
    }

    public ConnectionParams(@NonNull HardwareConnectorTypes.NetworkType networkType, @NonNull HardwareConnectorTypes.SensorType sensorType, @Nullable String name) {
        mNetworkType = networkType;

        // A null name becomes the empty string so getName can stay non-null, and no product type
        // is derived from it then.
        if (name != null) {
            mName = name;
            mProductTypeFromName = ProductType.fromName(name);
        } else {
            mName = "";
            mProductTypeFromName = null;
        }
        // The name-derived product type must be set before this step because it may override the
        // advertised sensor type; the sensor-derived product type is then computed from the fixed
        // type, not the advertised one.
        mSensorType = fixSensorType(sensorType, mProductTypeFromName);
        mProductTypeFromSensorType = ProductType.fromSensorType(mSensorType);
    }

    public ConnectionParams(JSONObject jsonObject) throws JSONException {
        try {
            // All keys are required; a missing key or an unknown enum name is logged and rethrown
            // as JSONException. The stored sensor type is used as is, without fixSensorType, since
            // toJson wrote the already fixed value.
            mNetworkType = HardwareConnectorTypes.NetworkType.valueOf(HardwareConnectorTypes.NetworkType.class, jsonObject.getString("networkType"));
            mSensorType = HardwareConnectorTypes.SensorType.valueOf(HardwareConnectorTypes.SensorType.class, jsonObject.getString("sensorType"));
            mProductTypeFromSensorType = ProductType.fromSensorType(mSensorType);

            // The device name must be present in the JSON here, unlike the other constructor,
            // which accepts null.
            mName = jsonObject.getString("deviceName");
            mProductTypeFromName = ProductType.fromName(mName);
        } catch (Exception e) {
            L.e("construct", e);
            e.printStackTrace();
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so params of different subclasses are never equal even with the same
        // network and sensor type.
        if (getClass() != obj.getClass()) return false;

        ConnectionParams other = (ConnectionParams) obj;

        // Name and subclass fields are ignored: two params of the same class with the same network
        // and sensor type are equal and share RSSI entries.
        if (mNetworkType != other.mNetworkType) {
            return false;
        } else if (mSensorType != other.mSensorType) {
            return false;
        }

        return true;
    }


    @NonNull
    public Collection<CapabilityType> getCapabilities(Context context) {
        // populate receives a fresh set on each call rather than the subclass's expected
        // collection, which may be a fixed-size list.
        HashSet<CapabilityType> caps = new HashSet<>(getExpectedCapabilities());
        CapabilityStore.populate(context, this, caps); // fill in all the caps
        return caps;
    }

    public abstract Collection<CapabilityType> getExpectedCapabilities();

    @NonNull
    public final String getName() {
        return mName;
    }

    @NonNull
    public final HardwareConnectorTypes.NetworkType getNetworkType() {
        return mNetworkType;
    }

    @Nullable
    public final ProductType getProductTypeFromName() {
        return mProductTypeFromName;
    }

    @Nullable
    public ProductType getProductTypeFromSensorType() {
        return mProductTypeFromSensorType;
    }

    @NonNull
    public abstract ProductType getProductType();

    public final int getRssi() {
        Integer rssi = RSSI_DBM.get(this);
        // 0 when no RSSI has been recorded for these or equal params.
        return rssi != null ? rssi : 0;
    }

    public final long getRssiAgeMs() {
        Long rssiAgeMs = RSSI_TIMES_MS.get(this);
        // Long.MAX_VALUE when never set, so it compares larger than any finite age limit;
        // otherwise the time elapsed since the stored uptime.
        return rssiAgeMs == null ? Long.MAX_VALUE : TimePeriod.upTimeElapsedMs(rssiAgeMs);
    }

    @NonNull
    public final HardwareConnectorTypes.SensorType getSensorType() {
        return mSensorType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, which keeps the static RSSI maps consistent.
        result = prime * result + mNetworkType.hashCode();
        result = prime * result + mSensorType.hashCode();
        return result;
    }

    /**
     * Return true if this connection params is a Crux based connection.
     *
     * @return true if Crux based.
     */
    public boolean isCruxBased() {
        return mCruxBased;
    }

    /**
     * Return this class as JSON.
     *
     * @return this class as JSON.
     */
    @Nullable
    public final String serialize() {
        try {
            final String json = toJson().toString();
            L.i("serialize", json);
            return json;
        } catch (JSONException e) {
            L.es("serialize", e.getMessage());
            return null;
        }
    }

    public final boolean setRssi(int rssi) {
        L.v("setRssi", rssi);
        // Compared before storing; a first call with 0 returns false because getRssi already
        // reports 0 when nothing is stored. The timestamp is refreshed even when the value is
        // unchanged.
        boolean rssiChanged = getRssi() != rssi;
        RSSI_DBM.put(this, rssi);
        RSSI_TIMES_MS.put(this, TimePeriod.upTimeMs());
        return rssiChanged;
    }

    @Override
    public String toString() {
        return getName() + " " + mSensorType;
    }

    /**
     * Return in instance of this class from JSON.
     *
     * @param json previous serialized from an object of this class.
     * @return a new object of this type.
     */
    @Nullable
    public static ConnectionParams deserialize(String json) {
        try {
            // Text that is not valid JSON is logged and yields null, like any failure in the
            // JSONObject overload.
            return deserialize(new JSONObject(json));
        } catch (JSONException e) {
            L.es("deserialize", e.getMessage());
            return null;
        }
    }

    /**
     * Some devices advertise under one {@link HardwareConnectorTypes.SensorType} but should be treated as a different {@link HardwareConnectorTypes.SensorType}.<br>
     * {@link ConnectionParams} normalizes it here.
     *
     * @param advertisedSensorType the sensor type the device advertised.
     * @param understoodProductType the product type understood by Android Connector.
     * @return the sensor type Android Connector should use, which may differ from the one the device advertises.
     */
    public static HardwareConnectorTypes.SensorType fixSensorType(@NonNull HardwareConnectorTypes.SensorType advertisedSensorType, @Nullable ProductType understoodProductType) {
        // Example: a device whose name maps to WAHOO_KICKR is treated as FITNESS_EQUIP whatever it
        // advertised; a null or unlisted product type keeps the advertised type.
        if (understoodProductType != null) {
            switch (understoodProductType) {
                case WAHOO_RPM:
                    return HardwareConnectorTypes.SensorType.BIKE_CADENCE;
                case WAHOO_RPM_SPEED:
                    return HardwareConnectorTypes.SensorType.BIKE_SPEED;
                case WAHOO_KICKR:
                case WAHOO_KICKR_SNAP:
                    return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
                case TACX_NEO:
                    return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
                default:
                    break;
            }
        }
        return advertisedSensorType;
    }

    /**
     * Return in instance of this class from JSON.
     *
     * @param jsonObject previous serialized from an object of this class.
     * @return a new object of this type.
     */
    @Nullable
    public static ConnectionParams deserialize(JSONObject jsonObject) {
        try {
            // Enum.valueOf throws on an unknown name rather than returning null; that exception is
            // caught below and the method returns null.
            final HardwareConnectorTypes.NetworkType networkType = HardwareConnectorTypes.NetworkType.valueOf(HardwareConnectorTypes.NetworkType.class, jsonObject.getString("networkType"));
            if (networkType == null) {
                Log.e("ConnectionParams", "networkType is null");
                return null;
            }
            switch (networkType) {
                // All three ANT variants map to ANTConnectionParams.
                case ANT:
                case ANT_PIONEER:
                case ANT_SHIMANO:
                    return new ANTConnectionParams(jsonObject);
                case BTLE:
                    return new BTLEConnectionParams(jsonObject);
                case SIM:
                    return new SIMConnectionParams(jsonObject);
                case INTERNAL:
                    // Internal sensors have several params subclasses, so the sensor type picks
                    // one; any other internal sensor type is asserted and yields null.
                    final HardwareConnectorTypes.SensorType sensorType = HardwareConnectorTypes.SensorType.valueOf(HardwareConnectorTypes.SensorType.class, jsonObject.getString("sensorType"));
                    if (sensorType == null) {
                        Log.e("ConnectionParams", "sensorType is null");
                        return null;
                    }
                    switch (sensorType) {
                        case ACCEL:
                            return new AccelConnectionParams(jsonObject);
                        case BAROM:
                            return new BaromConnectionParams(jsonObject);
                        case TEMP:
                            return new TempConnectionParams(jsonObject);
                        default:
                            Log.assert_(sensorType);
                            return null;
                    }
                case GPS:
                    return new GPSConnectionParams(jsonObject);
                // Unhandled network types are asserted; the exception thrown next is caught below,
                // so the method returns null.
                default:
                    Log.assert_(networkType);
                    throw null;
            }
        } catch (Exception e) {
            L.es("deserialize", e.getMessage());
            return null;
        }
    }

    /**
     * Returns the unique-for-the-gadget-type id for these params.
     *
     * @return a non-null Id.
     */
    @NonNull
    public abstract String getId();
}
