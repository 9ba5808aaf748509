package com.ralrevio.connector.packets.bolt;

import com.ralrevio.connector.packets.Packet;

/**
 * Base of the Bolt packet families. Each subclass passes its own packet type.
 */
public abstract class BPacket extends Packet {

    public BPacket(int packetType) {
        super(packetType);
    }

}
