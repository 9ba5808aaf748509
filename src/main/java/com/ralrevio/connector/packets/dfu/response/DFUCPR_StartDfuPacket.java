/*
 * Carries the device's response code for START_DFU, as built by DFUCPR_Packet.decode, and gives
 * the request's op code byte.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * Response to START_DFU.
 */
public class DFUCPR_StartDfuPacket extends DFUCPR_Packet {

    public DFUCPR_StartDfuPacket(DFUCPR_RspCode rspCode) {
        super(11, rspCode);
    }

    @Override
    public String toString() {
        return "DFUCPR_StartDfuPacket [" + getRspCode() + "]";
    }

    /**
     * Only the op code byte, with no parameters.
     */
    public static byte encodeRequest() {
        return DFUCP_Packet.DFUCP_OpCode.START_DFU.getCode();
    }

}
