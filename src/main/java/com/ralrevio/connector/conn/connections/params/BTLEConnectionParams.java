package com.ralrevio.connector.conn.connections.params;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BTLEConnectionParams object is BTLE specific info which is used to establish a connection via
 * the HardwareConnector.
 * 
 */
public class BTLEConnectionParams extends ConnectionParams {

    /**
     * Shared by every instance of this class for its log output.
     */
    public static final Logger L = new Logger("BTLEConnectionParams");

    /**
     * Holds state that may only be read or written while holding the ML monitor. The private
     * constructor means only BTLEConnectionParams can create one.
     */
    public static class MustLock {
        /**
         * The advertising data received during BTLE scanning.
         */
        public BTLEAdvData advData;

        private MustLock() {}
    }

    /**
     * Part of equals, hashCode, getId and toJson, so two params for different devices never
     * compare equal.
     */
    public final BluetoothDevice mBluetoothDevice;
    public final MustLock ML = new MustLock();

    public BTLEConnectionParams(String sensorName, BluetoothDevice bluetoothDevice,
            HardwareConnectorTypes.SensorType sensorType) {
        super(HardwareConnectorTypes.NetworkType.BTLE, sensorType, sensorName);
        this.mBluetoothDevice = bluetoothDevice;
    }

    /**
     * Create an instance from a previously created & saved JSONObject created via toJson().
     * 
     * @param json
     */
    public BTLEConnectionParams(JSONObject json) throws JSONException {
        // The base fields are read from the same object first. This constructor only adds the
        // device address.
        super(json);
        try {
            // Reads the key that toJson writes. A missing key throws JSONException, which is
            // rethrown unchecked below.
            String deviceAddress = json.getString("bluetoothDevice");
            if (deviceAddress == null)
                deviceAddress = "";
            // getRemoteDevice rejects a string that is not a well-formed Bluetooth address with
            // IllegalArgumentException. That exception is not caught here.
            this.mBluetoothDevice = BTAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
        } catch (JSONException e) {
            // Written as "throw" so the constructor visibly ends here and the final field needs no
            // assignment on this path.
            throw sneakyThrow(e);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    public Collection<Capability.CapabilityType> getExpectedCapabilities() {
        // The result comes from the shared cache in BTLEProductCapabilityLookup. It already has
        // feature-gated types removed.
        return BTLEProductCapabilityLookup.getCapabilities(getProductType());
    }

    @Override
    public String getId() {
        // Also names the CapabilityStore preferences file, so changing this format orphans stored
        // capabilities.
        return "BTLE-" + mBluetoothDevice.getAddress();
    }

    @Override
    public ProductType getProductType() {
        // A type derived from the advertised name takes precedence. The sensor type is only a
        // fallback.
        ProductType productTypeFromName = getProductTypeFromName();
        if (productTypeFromName != null)
            return productTypeFromName;

        return getProductTypeFromSensorType();
    }

    public String getBtleAdvName() {
        return getName();
    }

    /**
     * Hashed on the base params and the BluetoothDevice.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes in the same device that equals compares, keeping equal objects' hashes equal.
        result = prime * result + mBluetoothDevice.hashCode();
        return result;
    }

    /**
     * Return true if the other object is logically the same (as opposed to being the same object,
     * which is what == would indicate).
     * <p>
     * Two objects are equivalent if their base params are equal, their classes match and their
     * BluetoothDevices match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { // optimization
            return true;
        }

        if (!super.equals(obj))
            return false;

        // Exact class match rather than instanceof, so a subclass instance is never equal to a
        // BTLEConnectionParams.
        if (getClass() != obj.getClass())
            return false;

        final BTLEConnectionParams other = (BTLEConnectionParams) obj;
        if (!mBluetoothDevice.equals(other.mBluetoothDevice))
            return false;

        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public String toString() {
        String address;
        // Any exception from reading the address is swallowed, so toString itself never fails on
        // it and prints ERR instead.
        try {
            address = mBluetoothDevice.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
            address = "ERR";
        }
        return "BTLEConnectionParams [" + super.toString() + " " + address + "]";
    }

    /**
     * Return a JSONObject I can subsequently use to create a new instance.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // The key must stay "bluetoothDevice" to match the JSON constructor.
        json.put("bluetoothDevice", mBluetoothDevice.getAddress());
        return json;
    }

    public void setAdvData(BTLEAdvData advData) {
        L.v("setAdvData", advData);
        // Writers and readers of advData must both hold ML.
        synchronized (ML) {
            ML.advData = advData;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is not checked at runtime, so the original checked exception
        // propagates as is. The declared return type is never produced.
        throw (T) thrown;
    }
}
