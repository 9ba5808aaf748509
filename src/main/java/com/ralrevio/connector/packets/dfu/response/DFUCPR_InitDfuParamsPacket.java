/*
 * Holds the response code the device sent for an INIT_DFU_PARAMS request, built by
 * DFUCPR_Packet.decode, and supplies the request itself.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * Response to INIT_DFU_PARAMS.
 */
public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {

    public DFUCPR_InitDfuParamsPacket(DFUCPR_RspCode rspCode) {
        super(8, rspCode);
    }

    @Override
    public String toString() {
        return "DFUCPR_InitDfuParamsPacket [" + getRspCode() + "]";
    }

    /**
     * The request is the bare op code byte, with no parameters.
     */
    public static byte encodeRequest() {
        return DFUCP_Packet.DFUCP_OpCode.INIT_DFU_PARAMS.getCode();
    }

}
