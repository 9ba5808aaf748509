/*
 * Turns the payload of a RESPONSE notification into a typed packet: decode reads the request op
 * code and the response code, then picks the subclass by request, passing any trailing data on to
 * it. Subclasses share the response code and its success test; requests not listed in the switch
 * yield null after a log line.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestDfuInfoPacket;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestProductInfoPacket;

/**
 * Base of the responses of the DFU control point: the request's op code, then a response code,
 * then any data of the response.
 */
public abstract class DFU4CPR_Packet extends DFU4CP_Packet {

    public enum DFU4CPR_RspCode {
        SUCCESS(1),
        INVALID_STATE(2),
        NOT_SUPPORTED(3),
        DATA_SIZE_EXCEEDS_LIMIT(4),
        CRC_ERROR(5),
        OPERATION_FAILED(6),
        UNKNOWN(-1);

        private final int code;

        DFU4CPR_RspCode(int code) {
            this.code = code;
        }

        /**
         * Returns UNKNOWN for a code without a constant.
         */
        public static DFU4CPR_RspCode fromCode(int code) {
            // UNKNOWN's -1 can never equal a uint8 value, so it is reached only through the
            // fallback.
            for (DFU4CPR_RspCode rspCode : values()) {
                if (rspCode.code == code) {
                    return rspCode;
                }
            }
            return UNKNOWN;
        }
    }

    public final DFU4CPR_RspCode mRspCode;

    public DFU4CPR_Packet(int packetType, DFU4CPR_RspCode rspCode) {
        super(packetType);
        mRspCode = rspCode;
    }

    public DFU4CPR_RspCode getRspCode() {
        return mRspCode;
    }

    /**
     * UNKNOWN counts as failure, like any code other than SUCCESS.
     */
    public boolean successfull() {
        return mRspCode == DFU4CPR_RspCode.SUCCESS;
    }

    /**
     * Decodes a response after its RESPONSE op code.
     *
     * @return the packet, or null for a request that has no response packet.
     */
    public static DFU4CP_Packet decode(Decoder decoder) {
        int requestCode = decoder.uint8();
        // Both header bytes are read before the request is checked, so the decoder is past them
        // even when null is returned.
        DFU4CPR_RspCode rspCode = DFU4CPR_RspCode.fromCode(decoder.uint8());
        DFU4CP_OpCode request = DFU4CP_OpCode.fromCode(requestCode);
        if (request == null) {
            L.e("decode unknown request", requestCode);
            return null;
        }
        switch (request) {
            case START_DFU:
                return new DFU4CPR_StartDfuPacket(rspCode);
            case INIT_DFU_PARAMS:
                return new DFU4CPR_InitDfuParamsPacket(rspCode);
            case RECEIVE_FIRMWARE_IMAGE:
                return new DFU4CPR_RecieveFirmwareImagePacket(rspCode);
            case VALIDATE_FIRMWARE:
                return new DFU4CPR_ValidateFirmwarePacket(rspCode);
            case REPORT_RECEIVED_IMAGE_SIZE:
                // The size is optional: with fewer than 4 bytes left it reads as 0. Example:
                // [0x07, 0x01, four size bytes] gives a SUCCESS size packet.
                return new DFU4CPR_ReportReceivedSizePacket(rspCode, decoder.remaining() >= 4 ? decoder.uint32() : 0);
            case REQUEST_DFU_INFO:
                return DFU4CP_RequestDfuInfoPacket.decodeRsp(rspCode, decoder);
            case REQUEST_PRODUCT_INFO:
                return DFU4CP_RequestProductInfoPacket.decodeRsp(rspCode, decoder);
            // Reached for ACTIVATE_AND_RESET, RESET_SYSTEM, RESPONSE and
            // PACKET_RECEIPT_NOTIFICATION.
            default:
                L.e("decode unexpected request", request);
                return null;
        }
    }

}
