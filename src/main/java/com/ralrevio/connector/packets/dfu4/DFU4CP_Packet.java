package com.ralrevio.connector.packets.dfu4;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ReportReceivedSizePacket;

/**
 * Base of the packets of the vendor's DFU control point. A notification is a RESPONSE (the
 * request's op code, a response code and any data) or a PACKET_RECEIPT_NOTIFICATION (the image
 * bytes received so far).
 */
public abstract class DFU4CP_Packet extends Packet {

    public static final Logger L = new Logger("DFU4CP_Packet");

    /**
     * Op codes of the control point: requests, the response to a request and the receipt
     * notification of image packets.
     */
    public enum DFU4CP_OpCode {
        START_DFU(0x01),
        INIT_DFU_PARAMS(0x02),
        RECEIVE_FIRMWARE_IMAGE(0x03),
        VALIDATE_FIRMWARE(0x04),
        ACTIVATE_AND_RESET(0x05),
        RESET_SYSTEM(0x06),
        REPORT_RECEIVED_IMAGE_SIZE(0x07),
        REQUEST_DFU_INFO(0x0A),
        REQUEST_PRODUCT_INFO(0x0B),
        RESPONSE(0x10),
        PACKET_RECEIPT_NOTIFICATION(0x11);

        private final byte code;

        DFU4CP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static DFU4CP_OpCode fromCode(int code) {
            for (DFU4CP_OpCode opCode : values()) {
                if ((opCode.code & 0xFF) == code) {
                    return opCode;
                }
            }
            return null;
        }
    }

    /**
     * Image types a START_DFU request names.
     */
    public enum DFU4CP_ReqCode {
        REQ_OP_CODE_SOFTDEVICE(0x01),
        REQ_OP_CODE_BOOTLOADER(0x02),
        REQ_OP_CODE_APP(0x04);

        private final byte code;

        DFU4CP_ReqCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    public DFU4CP_Packet(int packetType) {
        super(packetType);
    }

    /**
     * @return the packet, or null for a notification that is not decoded.
     */
    public static DFU4CP_Packet create(Decoder decoder) {
        int code = decoder.uint8();
        DFU4CP_OpCode opCode = DFU4CP_OpCode.fromCode(code);
        if (opCode == null) {
            L.e("create unknown op code", code);
            return null;
        }
        switch (opCode) {
            case RESPONSE:
                return DFU4CPR_Packet.decode(decoder);
            case PACKET_RECEIPT_NOTIFICATION:
                return new DFU4CPR_ReportReceivedSizePacket(DFU4CPR_Packet.DFU4CPR_RspCode.SUCCESS, decoder.uint32());
            default:
                L.e("create unexpected op code", opCode);
                return null;
        }
    }

}
