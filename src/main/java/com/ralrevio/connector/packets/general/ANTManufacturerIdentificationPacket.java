/*
 * Holds the manufacturer, hardware revision and model number of an ANT+ device as an immutable
 * packet with packet code 234, built directly from already-parsed values rather than from a
 * decoder.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;
import com.ralrevio.connector.packets.Packet;

public class ANTManufacturerIdentificationPacket extends Packet {

	public final ANTPlusManufacturer mAntPlusManufacturer;

	public final int mHardwareRevision;

	public final int mModelNumber;

	/**
	 * The parameter order (revision, manufacturer, model) differs from the field order, so callers
	 * must pass them as shown here; the values are stored as given, without checks.
	 */
	public ANTManufacturerIdentificationPacket(int hardwareRevision, ANTPlusManufacturer antPlusManufacturer, int modelNumber) {
		super(234);

		mHardwareRevision = hardwareRevision;
		mAntPlusManufacturer = antPlusManufacturer;
		mModelNumber = modelNumber;
	}

	public ANTPlusManufacturer getAntPlusManufacturer() {
		return mAntPlusManufacturer;
	}

	public int getHardwareRevision() {
		return mHardwareRevision;
	}

	public int getModelNumber() {
		return mModelNumber;
	}

	@Override
	public String toString() {
		// The manufacturer is appended through StringBuilder.append(Object), so a null
		// manufacturer prints as "null" instead of failing.
		StringBuilder sb = new StringBuilder();
		sb.append("ANTManufacturerIdentificationPacket [");
		sb.append("hw=");
		sb.append(mHardwareRevision);
		sb.append(" manufac=");
		sb.append(mAntPlusManufacturer);
		sb.append(" model=");
		sb.append(mModelNumber);
		sb.append("]");
		return sb.toString();
	}

}
