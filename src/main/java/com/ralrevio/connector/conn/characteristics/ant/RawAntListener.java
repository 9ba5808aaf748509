package com.ralrevio.connector.conn.characteristics.ant;

import com.ralrevio.connector.capabilities.ant.RawAnt;

/**
 * Listener of RawAntHelper, called on the thread that received the packet.
 */
public interface RawAntListener {

    void onRawAntPacket(RawAnt.AntPacket antPacket);

}
