/*
 * Abstract base for control-point packets, where every instance passes 0 to the Packet base
 * constructor.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class GCCCP_Packet extends Packet {

    public static final Logger L = new Logger("GCCCP_Packet");

    protected GCCCP_Packet() {
        super(0);
    }

}
