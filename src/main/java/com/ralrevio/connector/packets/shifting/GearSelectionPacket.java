/*
 * Holds the front and rear gear states decoded elsewhere and hands either one back by gear type;
 * the packet type passed to the base class is fixed at 208.
 */
package com.ralrevio.connector.packets.shifting;

import com.ralrevio.connector.capabilities.GearSelection.GearStatus;
import com.ralrevio.connector.capabilities.GearSelection.GearType;
import com.ralrevio.connector.packets.Packet;

@SuppressWarnings("unused")
public class GearSelectionPacket extends Packet {

	public final GearStatus mGearStatusFront;

	public final GearStatus mGearStatusRear;

	public GearSelectionPacket(GearStatus gearStatusFront, GearStatus gearStatusRear) {
		super(208);
		mGearStatusFront = gearStatusFront;
		mGearStatusRear = gearStatusRear;
	}

	/**
	 * Picks the stored state by gear position; a null gearType fails with a NullPointerException
	 * at the switch, and a constant with no case reaches the AssertionError.
	 */
	public GearStatus getStatus(GearType gearType) {
		switch (gearType) {
		case FRONT:
			return mGearStatusFront;
		case REAR:
			return mGearStatusRear;
		default:
			throw new AssertionError(gearType.name());
		}
	}

	@Override
	public String toString() {
		return "GearSelectionPacket{" + "front=" + mGearStatusFront + ", rear=" + mGearStatusRear + '}';
	}
}
