/*
 * Adds a sample period to the base params for phone sensors, fixes the network type to INTERNAL,
 * and reads and writes the period under the samplePeriod key.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Android only variant of {@link ConnectionParams} for interacting with phone sensors.
 */
public abstract class InternalConnectionParams extends ConnectionParams {

    public int samplePeriod;

    /**
     * The id argument becomes the base name, and the name-derived product type is computed from
     * it.
     */
    public InternalConnectionParams(@NonNull HardwareConnectorTypes.SensorType sensorType, @Nullable String id, int samplePeriod) {
        super(HardwareConnectorTypes.NetworkType.INTERNAL, sensorType, id);
        this.samplePeriod = samplePeriod;
    }

    public InternalConnectionParams(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Required key; a missing samplePeriod throws JSONException after the base fields have
        // already been read.
        this.samplePeriod = jsonObject.getInt("samplePeriod");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = super.toJson();
        jsonObject.put("samplePeriod", samplePeriod);
        return jsonObject;
    }

    public int getSamplePeriod() {
        return samplePeriod;
    }

    @Override
    public String toString() {
        return super.toString() + " samplePeriod=" + samplePeriod;
    }
}
