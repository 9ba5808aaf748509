package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Event telling that the user data sent earlier is now in effect. It carries no payload.
 */
public class GCUDCPE_UserInfoInEffectPacket extends GCUDCPE_Packet {

    public GCUDCPE_UserInfoInEffectPacket(Decoder decoder) {
        super(203);
    }

    @Override
    public String toString() {
        return "GCUDCPE_UserInfoInEffectPacket []";
    }

}
