/*
 * Carries the response code for START_DFU from DFU4CPR_Packet.decode and builds the request naming
 * the image type to flash.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * Response to START_DFU.
 */
public class DFU4CPR_StartDfuPacket extends DFU4CPR_Packet {

    public DFU4CPR_StartDfuPacket(DFU4CPR_RspCode rspCode) {
        super(20, rspCode);
    }

    @Override
    public String toString() {
        return "DFU4CPR_StartDfuPacket [" + getRspCode() + "]";
    }

    /**
     * The op code, then the type of the image to flash.
     */
    public static byte[] encodeRequest(DFU4CP_Packet.DFU4CP_ReqCode reqCode) {
        Encoder encoder = new Encoder();
        // Example: REQ_OP_CODE_APP yields the two bytes [0x01, 0x04]; reqCode must not be null,
        // since its code is read.
        encoder.uint8(DFU4CP_Packet.DFU4CP_OpCode.START_DFU.getCode());
        encoder.uint8(reqCode.getCode());
        return encoder.toByteArray();
    }

}
