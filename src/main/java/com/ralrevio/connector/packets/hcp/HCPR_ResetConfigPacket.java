/*
 * Response packet with no body fields: its constructor reads nothing further from the decoder and
 * only records the response code.
 */
package com.ralrevio.connector.packets.hcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * HCPR_RESETCONFIG
 */
public class HCPR_ResetConfigPacket extends HCPR_Packet {
    public HCPR_ResetConfigPacket(int responseCode, Decoder decoder) {
        super(279, responseCode);
    }

    @Override
    public String toString() {
        return "HCPR_ResetConfigPacket []";
    }
}
