package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * Base of the responses of the DFU control point: the request's op code, then a response code,
 * then any data of the response.
 */
public abstract class DFUCPR_Packet extends DFUCP_Packet {

    public enum DFUCPR_RspCode {
        SUCCESS(1),
        INVALID_STATE(2),
        NOT_SUPPORTED(3),
        DATA_SIZE_EXCEEDS_LIMIT(4),
        CRC_ERROR(5),
        OPERATION_FAILED(6),
        UNKNOWN(-1);

        private final int code;

        DFUCPR_RspCode(int code) {
            this.code = code;
        }

        /**
         * Returns UNKNOWN for a code without a constant.
         */
        public static DFUCPR_RspCode fromCode(int code) {
            for (DFUCPR_RspCode rspCode : values()) {
                if (rspCode.code == code) {
                    return rspCode;
                }
            }
            return UNKNOWN;
        }
    }

    public final DFUCPR_RspCode mRspCode;

    public DFUCPR_Packet(int packetType, DFUCPR_RspCode rspCode) {
        super(packetType);
        mRspCode = rspCode;
    }

    public DFUCPR_RspCode getRspCode() {
        return mRspCode;
    }

    public boolean successfull() {
        return mRspCode == DFUCPR_RspCode.SUCCESS;
    }

    /**
     * Decodes a response after its RESPONSE op code.
     *
     * @return the packet, or null for a request that has no response packet.
     */
    public static DFUCP_Packet decode(Decoder decoder) {
        int requestCode = decoder.uint8();
        DFUCPR_RspCode rspCode = DFUCPR_RspCode.fromCode(decoder.uint8());
        DFUCP_OpCode request = DFUCP_OpCode.fromCode(requestCode);
        if (request == null) {
            L.e("decode unknown request", requestCode);
            return null;
        }
        switch (request) {
            case START_DFU:
                return new DFUCPR_StartDfuPacket(rspCode);
            case INIT_DFU_PARAMS:
                return new DFUCPR_InitDfuParamsPacket(rspCode);
            case RECEIVE_FIRMWARE_IMAGE:
                return new DFUCPR_RecieveFirmwareImagePacket(rspCode);
            case VALIDATE_FIRMWARE:
                return new DFUCPR_ValidateFirmwarePacket(rspCode);
            case REPORT_RECEIVED_IMAGE_SIZE:
                return new DFUCPR_ReportReceivedSizePacket(rspCode, decoder.remaining() >= 4 ? decoder.uint32() : 0);
            default:
                L.e("decode unexpected request", request);
                return null;
        }
    }

}
