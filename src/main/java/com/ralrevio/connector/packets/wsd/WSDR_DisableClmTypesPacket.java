/*
 * Response to the disable request, reached from WSDR_Packet.create on cmdType 3. It keeps only the
 * response code, under type 315.
 */
package com.ralrevio.connector.packets.wsd;

import com.ralrevio.common.codecs.Decoder;

public class WSDR_DisableClmTypesPacket extends WSDR_Packet {

    public WSDR_DisableClmTypesPacket(int rspCode, Decoder decoder) {
        super(315, rspCode);
    }

    @Override
    public String toString() {
        return "WSDR_DisableClmTypesPacket [" + getRspCode() + "]";
    }
}
