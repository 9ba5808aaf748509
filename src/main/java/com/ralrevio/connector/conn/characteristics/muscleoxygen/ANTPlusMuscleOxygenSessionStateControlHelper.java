/*
 * Stores the device used for session-state control and, once it is set, registers the
 * SessionStateControlPoint capability; incoming packets are ignored and clearListeners has no
 * listeners to drop.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.SessionStateControlHelper;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceMoxy;
import com.ralrevio.connector.packets.Packet;

public class ANTPlusMuscleOxygenSessionStateControlHelper extends SessionStateControlHelper {
	
	public static final Logger L = new Logger("ANTPlusMuscleOxygenSessionStateControlHelper");
	
	/**
	 * Groups the state that may only be read or written while holding the ML monitor, here the
	 * device reference set by setControlInterface.
	 */
	public static class MustLock {
		public ANTDeviceMoxy antPlusMuscleOxygenDevice = null;

		private MustLock() {}
	}
	
	public final MustLock ML = new MustLock();
	
    // INITIALIZATION

    public ANTPlusMuscleOxygenSessionStateControlHelper(CharacteristicHelper.Observer parent) {
        super(parent);
    }

    public void setControlInterface(final ANTDeviceMoxy device) {
    	synchronized (ML) {
    		ML.antPlusMuscleOxygenDevice = device;
		}
    	
        // The capability is registered after the lock is released, so registration never runs
        // while ML is held.
        registerCapability(Capability.CapabilityType.SessionStateControlPoint); // Add SessionStateControlPoint as a valid capability
    }

    // PROCESS PACKETS

    @Override
    public void processPacket(Packet packet) {

    }

    @Override
    public void clearListeners() {

    }
}
