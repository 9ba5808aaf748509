/*
 * Holds the response code for INIT_DFU_PARAMS, produced by DFU4CPR_Packet.decode, and builds the
 * two-byte request.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * Response to INIT_DFU_PARAMS.
 */
public class DFU4CPR_InitDfuParamsPacket extends DFU4CPR_Packet {

    public DFU4CPR_InitDfuParamsPacket(DFU4CPR_RspCode rspCode) {
        super(16, rspCode);
    }

    @Override
    public String toString() {
        return "DFU4CPR_InitDfuParamsPacket [" + getRspCode() + "]";
    }

    /**
     * @param initPhase 0 before the init data packet, 1 after it.
     */
    public static byte[] encodeRequest(byte initPhase) {
        Encoder encoder = new Encoder();
        // Example: initPhase 1 gives the request [0x02, 0x01], the op code then the phase byte.
        encoder.uint8(DFU4CP_Packet.DFU4CP_OpCode.INIT_DFU_PARAMS.getCode());
        encoder.uint8(initPhase);
        return encoder.toByteArray();
    }

}
