/*
 * Registers the FESensorInput capability as soon as the device connects, without reading or
 * parsing anything. processPacket ignores every packet, and the helper keeps no listeners to
 * clear.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Helper for the GymConn sensor input : CapabilityType.FESensorInput
 */
public class FESensorInputHelper extends ControlPointHelper implements Capability {

    public static final Logger L = new Logger("FESensorInputHelper");

    public FESensorInputHelper(Observer observer, BTLECharacteristic.Type ccpCharType) {
        super(observer, ccpCharType);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Packet Processing
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDeviceConnected() {
        // The superclass hook runs before registration, so whatever connection handling it does
        // comes before the capability is registered.
        super.onDeviceConnected();
        registerCapability(CapabilityType.FESensorInput);
    }

    /**
     * Empty because this helper keeps no listener set.
     */
    @Override
    public void clearListeners() {
    }
}
