package com.ralrevio.connector.capabilities.ant;

import com.ralrevio.connector.capabilities.Capability;

/**
 * An ANT Packet.
 */
public interface RawAnt$AntPacket extends Capability.Data {
}
