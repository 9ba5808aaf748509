/*
 * Describes an internal temperature sensor, told apart by an integer tempSensorType. The ID is
 * built from that number, so 3 gives "INTERNAL_TEMPERATURE_3". The sensor type is written to and
 * read back from JSON under "tempSensorType". The product type and expected capabilities are the
 * same for every instance.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class TempConnectionParams extends InternalConnectionParams {

    /**
     * A single fixed-size list shared by all instances and returned as is from
     * getExpectedCapabilities.
     */
    public final static Collection<CapabilityType> CAPS = Arrays.asList(CapabilityType.TemperatureCapability);

    public final int tempSensorType;

    public TempConnectionParams(JSONObject json) throws JSONException {
        super(json);

        try {
            tempSensorType = json.getInt("tempSensorType");
        } catch (JSONException e) {
            // Rethrows the JSONException from a missing or non-integer value unchanged, and it
            // also satisfies the final-field assignment check.
            throw sneakyThrow(e);
        }
    }

    public TempConnectionParams(int tempSensorType, int samplePeriod) {
        // Passes a fixed display name to the superclass; getId below does not use it, and builds
        // the ID from tempSensorType instead.
        super(HardwareConnectorTypes.SensorType.TEMP, "TEMPERATURE SENSOR", samplePeriod);
        this.tempSensorType = tempSensorType;
    }

    @Override
    public String getId() {
        return "INTERNAL_TEMPERATURE_" + tempSensorType;
    }

    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_TEMPERATURE;
    }

    public int getTempSensorType() {
        return tempSensorType;
    }

    @Override
    public String toString() {
        return "TempConnectionParams [" + super.toString() + "]";
    }

    @Override
    public Collection<CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        // Added on top of the superclass fields so that the JSON constructor can restore
        // tempSensorType.
        json.put("tempSensorType", tempSensorType);

        return json;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
