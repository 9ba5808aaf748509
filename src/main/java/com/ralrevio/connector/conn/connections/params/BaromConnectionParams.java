package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BaromConnectionParams extends InternalConnectionParams {
	
	/**
	 * One shared list for every instance. Arrays.asList gives a fixed-size list, so add and remove
	 * throw UnsupportedOperationException.
	 */
	public static final Collection<Capability.CapabilityType> CAPS = Arrays.asList(				
			Capability.CapabilityType.PressureCapability);

	public BaromConnectionParams(int samplePeriod) {
		// Every instance gets the fixed name BAROMETER. Only the sample period varies.
		super(HardwareConnectorTypes.SensorType.BAROM, "BAROMETER", samplePeriod);
	}
	
	/**
	 * Create an instance from a previously created & saved JSONObject created via toJson().
	 */		
	public BaromConnectionParams(JSONObject json) throws JSONException {
		super(json);
	}

	@Override
	public ProductType getProductType() {
		return ProductType.INTERNAL_BAROMETER;
	}

	@Override
	public String getId() {
		// Constant id, so all barometer params share one CapabilityStore file and compare by id
		// the same.
		return "INTERNAL_BAROMETER"; // NOTE if we ever support multiple baroms this will need changing
	}
	
	@Override
	public Collection<Capability.CapabilityType> getExpectedCapabilities() {
		return CAPS;
	}
	
	/**
	 * Return a JSONObject I can subsequently use to create a new instance.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		// Adds no fields of its own. The base JSON is enough for the JSON constructor.
		return json;
	}	
	
	@Override
	public String toString() {
		return "BaromConnectionParams [" + super.toString() + "]";
	}
}
