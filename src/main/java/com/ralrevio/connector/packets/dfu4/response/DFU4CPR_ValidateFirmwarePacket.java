package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * Response to VALIDATE_FIRMWARE; CRC_ERROR when the image does not match its CRC.
 */
public class DFU4CPR_ValidateFirmwarePacket extends DFU4CPR_Packet {

    public DFU4CPR_ValidateFirmwarePacket(DFU4CPR_RspCode rspCode) {
        super(21, rspCode);
    }

    @Override
    public String toString() {
        return "DFU4CPR_ValidateFirmwarePacket [" + getRspCode() + "]";
    }

    public static byte encodeRequest() {
        return DFU4CP_Packet.DFU4CP_OpCode.VALIDATE_FIRMWARE.getCode();
    }

}
