/*
 * Connection params for the built-in accelerometer, passing a sample period to
 * InternalConnectionParams and reporting a fixed ID, product type and single expected capability.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelConnectionParams extends InternalConnectionParams {

    /**
     * Arrays.asList gives a fixed-size list shared by every instance, so callers of
     * getExpectedCapabilities cannot add or remove entries.
     */
    public static final Collection CAPS = Arrays.asList(Capability.CapabilityType.Accelerometer);
    
    public AccelConnectionParams(int samplePeriod) {
        super(HardwareConnectorTypes.SensorType.ACCEL, "ACCELEROMETER", samplePeriod);
    }

    public AccelConnectionParams(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String getId() {
        // The ID ignores the sample period, so all accelerometer params share one ID.
        return "INTERNAL_ACCELEROMETER";
    }

    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_ACCELEROMETER;
    }

    @Override
    public Collection getExpectedCapabilities() {
        return CAPS;
    }
    
    @Override
    public JSONObject toJson() throws JSONException {
        // Adds no fields, so the JSON constructor needs only what the superclass reads.
        return super.toJson();
    }

    @Override
    public String toString() {
        return "AccelConnectionParams [" + super.toString() + "]";
    }

}
