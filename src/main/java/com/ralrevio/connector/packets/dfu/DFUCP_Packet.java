package com.ralrevio.connector.packets.dfu;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;

/**
 * Base of the packets of the Nordic DFU control point. A notification is a RESPONSE (the
 * request's op code, a response code and any data) or a PACKET_RECEIPT_NOTIFICATION (the image
 * bytes received so far).
 */
public abstract class DFUCP_Packet extends Packet {

    public static final Logger L = new Logger("DFUCP_Packet");

    /**
     * Op codes of the control point: requests, the response to a request and the receipt
     * notification of image packets.
     */
    public enum DFUCP_OpCode {
        START_DFU(0x01),
        INIT_DFU_PARAMS(0x02),
        RECEIVE_FIRMWARE_IMAGE(0x03),
        VALIDATE_FIRMWARE(0x04),
        ACTIVATE_AND_RESET(0x05),
        RESET_SYSTEM(0x06),
        REPORT_RECEIVED_IMAGE_SIZE(0x07),
        RESPONSE(0x10),
        PACKET_RECEIPT_NOTIFICATION(0x11);

        private final byte code;

        DFUCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static DFUCP_OpCode fromCode(int code) {
            for (DFUCP_OpCode opCode : values()) {
                if ((opCode.code & 0xFF) == code) {
                    return opCode;
                }
            }
            return null;
        }
    }

    public DFUCP_Packet(int packetType) {
        super(packetType);
    }

    /**
     * @return the packet, or null for a notification that is not decoded.
     */
    public static DFUCP_Packet create(Decoder decoder) {
        int code = decoder.uint8();
        DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(code);
        if (opCode == null) {
            L.e("create unknown op code", code);
            return null;
        }
        switch (opCode) {
            case RESPONSE:
                return DFUCPR_Packet.decode(decoder);
            case PACKET_RECEIPT_NOTIFICATION:
                return new DFUCPR_ReportReceivedSizePacket(DFUCPR_Packet.DFUCPR_RspCode.SUCCESS, decoder.uint32());
            default:
                L.e("create unexpected op code", opCode);
                return null;
        }
    }

}
