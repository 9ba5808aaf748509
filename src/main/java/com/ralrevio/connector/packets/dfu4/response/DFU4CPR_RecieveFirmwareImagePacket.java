/*
 * Keeps the device's response code for RECEIVE_FIRMWARE_IMAGE, made by DFU4CPR_Packet.decode, and
 * gives the request's op code.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * Response to RECEIVE_FIRMWARE_IMAGE, sent once the whole image has arrived.
 */
public class DFU4CPR_RecieveFirmwareImagePacket extends DFU4CPR_Packet {

    public DFU4CPR_RecieveFirmwareImagePacket(DFU4CPR_RspCode rspCode) {
        super(18, rspCode);
    }

    @Override
    public String toString() {
        return "DFU4CPR_RecieveFirmwareImagePacket [" + getRspCode() + "]";
    }

    /**
     * Returns the lone op code byte 0x03, not an array as the START_DFU and INIT_DFU_PARAMS
     * requests do.
     */
    public static byte encodeRequest() {
        return DFU4CP_Packet.DFU4CP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
    }

}
