/*
 * Describes a connection on the SIM network type, identified by a product type and a string ID.
 * The direct constructor fixes the RSSI at -55. The JSON constructor reads the same "ProductType"
 * and "ID" keys that toJson writes, so a saved connection can be rebuilt from its JSON. equals and
 * hashCode both combine the superclass state with the ID and the product type.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMConnectionParams extends ConnectionParams {

    public static final Logger L = new Logger("SIMConnectionParams");

    public final ProductType mProductType;

    public final String mID;

    /**
     * Starts at -1 and is read by none of equals, hashCode, toString or toJson, so it does not
     * survive a JSON round trip.
     */
    public int mAntId = -1;

    public SIMConnectionParams(HardwareConnectorTypes.SensorType sensorType, ProductType productType, String id) {
        super(HardwareConnectorTypes.NetworkType.SIM, sensorType, id);

        mProductType = productType;
        mID = id;

        // Only this constructor sets the RSSI; a connection rebuilt from JSON keeps whatever the
        // superclass constructor sets.
        setRssi(-55);
    }

    public SIMConnectionParams(JSONObject json) throws JSONException {
        super(json);

        try {
            // Reads the constant name that toJson writes; Enum.valueOf throws
            // IllegalArgumentException for a name that is not a ProductType.
            mProductType = Enum.valueOf(ProductType.class, json.getString("ProductType"));
            mID = json.getString("ID");
        } catch (JSONException e) {
            // Rethrows the same JSONException unchanged. The throw statement tells the compiler
            // that the final fields need not be assigned on this path.
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;
        SIMConnectionParams other = (SIMConnectionParams) o;
        if (!mID.equals(other.mID)) return false;
        return mProductType == other.mProductType;
    }

    @Override
    public String getId() {
        return mID;
    }

    @Override
    public ProductType getProductType() {
        return mProductType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Uses the same fields as equals, so two equal objects always get the same hash.
        result = prime * result + mID.hashCode();
        result = prime * result + mProductType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SIMConnectionParams [" + mProductType + " id=" + mID + "]";
    }

    @Override
    public Collection<CapabilityType> getExpectedCapabilities() {
        // Expected capabilities depend only on the product type, not on the ID or sensor type.
        return BTLEProductCapabilityLookup.getCapabilities(mProductType);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        json.put("ProductType", mProductType.name());
        json.put("ID", mID);

        return json;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
