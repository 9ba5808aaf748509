/*
 * Response to the enable request, reached from WSDR_Packet.create on cmdType 2. It keeps only the
 * response code, under type 316.
 */
package com.ralrevio.connector.packets.wsd;

import com.ralrevio.common.codecs.Decoder;

public class WSDR_EnableClmTypesPacket extends WSDR_Packet {

    public WSDR_EnableClmTypesPacket(int rspCode, Decoder decoder) {
        super(316, rspCode);
    }
    @Override
    public String toString() {
        return "WSDR_EnableClmTypesPacket [" +  getRspCode() + "]";
    }
}
