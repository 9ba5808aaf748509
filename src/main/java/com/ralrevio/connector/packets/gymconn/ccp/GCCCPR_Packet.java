/*
 * Abstract base for control-point response packets that holds a named logger.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

import com.ralrevio.common.log.Logger;

public abstract class GCCCPR_Packet extends GCCCP_Packet {

    public static final Logger L = new Logger("GCCCPR_Packet");

}
