/*
 * Supplies the request byte for asking for control features, which is the value 1.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

public abstract class GCCCPR_GetControlFeaturesPacket extends GCCCPR_Packet {

    public static byte encode() {
        return 1;
    }

}
