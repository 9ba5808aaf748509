package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * Response to VALIDATE_FIRMWARE; CRC_ERROR when the image does not match its CRC.
 */
public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {

    public DFUCPR_ValidateFirmwarePacket(DFUCPR_RspCode rspCode) {
        super(12, rspCode);
    }

    @Override
    public String toString() {
        return "DFUCPR_ValidateFirmwarePacket [" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return DFUCP_Packet.DFUCP_OpCode.VALIDATE_FIRMWARE.getCode();
    }

}
