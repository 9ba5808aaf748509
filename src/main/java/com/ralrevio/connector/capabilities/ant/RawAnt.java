package com.ralrevio.connector.capabilities.ant;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Capability of a device that passes on the raw ANT data it receives.
 */
public interface RawAnt extends Capability {

    /**
     * An ANT Packet.
     */
    public interface AntPacket extends Capability.Data {
    }

}
