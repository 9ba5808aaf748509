/*
 * Carries the response code the device returned for RECEIVE_FIRMWARE_IMAGE, created by
 * DFUCPR_Packet.decode when that request code follows RESPONSE.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * Response to RECEIVE_FIRMWARE_IMAGE, sent once the whole image has arrived.
 */
public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet {

    public DFUCPR_RecieveFirmwareImagePacket(DFUCPR_RspCode rspCode) {
        super(9, rspCode);
    }

    @Override
    public String toString() {
        return "DFUCPR_RecieveFirmwareImagePacket [" + getRspCode() + "]";
    }

    /**
     * A single op code byte with no parameters, returned as a byte rather than wrapped in an
     * array.
     */
    public static byte encodeRequest() {
        return DFUCP_Packet.DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
    }

}
