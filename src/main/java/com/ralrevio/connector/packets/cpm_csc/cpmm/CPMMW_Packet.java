package com.ralrevio.connector.packets.cpm_csc.cpmm;

import com.ralrevio.common.codecs.Decoder;

/**
 * A cycling power measurement from a legacy device (see FCP_HelperManager.isLegacyCpmmDevice). Its
 * fields are decoded in the layout of {@link CPMMS_Packet}; the class tells the two sources apart.
 */
public class CPMMW_Packet extends CPMM_Packet {

    public CPMMW_Packet(Decoder decoder) {
        CPMMS_Packet.decode(this, decoder);
    }

    public static CPMM_Packet create(Decoder decoder) {
        return new CPMMW_Packet(decoder);
    }
}
