/*
 * Decodes event packets: create reads one byte as the event code and dispatches to the subclass
 * that parses the remaining bytes from the same decoder. GCUDCP_EventCode lists the known codes
 * and gives readable names for logs and errors.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class GCUDCPE_Packet extends GCUDCP_Packet {

    public abstract static class GCUDCP_EventCode {
        public static final int NONE = 0x00;
        public static final int USER_INFO_IN_EFFECT_EVENT = 0x01;
        public static final int UPLOAD_ERROR = 0x0B;
        public static final int UPLOAD_PROCESSING_FINISHED = 0x0C;
        public static final int UPLOAD_ITEM_PROCESSING_PROGRESS = 0x0D;
        public static final int UPLOAD_ISSUE_FETCHED = 0x29;
        public static final int UPLOAD_ISSUE_FETCHING_COMPLETE = 0x2A;

        /**
         * Returns the constant's name; for an unlisted code it calls Logger.assert_ with the code
         * and returns an empty string.
         */
        public static String toString(int eventCode) {
            switch (eventCode) {
                case NONE:
                    return "NONE";
                case USER_INFO_IN_EFFECT_EVENT:
                    return "USER_INFO_IN_EFFECT_EVENT";
                case UPLOAD_ERROR:
                    return "UPLOAD_ERROR";
                case UPLOAD_PROCESSING_FINISHED:
                    return "UPLOAD_PROCESSING_FINISHED";
                case UPLOAD_ITEM_PROCESSING_PROGRESS:
                    return "UPLOAD_ITEM_PROCESSING_PROGRESS";
                case UPLOAD_ISSUE_FETCHED:
                    return "UPLOAD_ISSUE_FETCHED";
                case UPLOAD_ISSUE_FETCHING_COMPLETE:
                    return "UPLOAD_ISSUE_FETCHING_COMPLETE";
                default:
                    Logger.assert_(eventCode);
                    return "";
            }
        }
    }

    public GCUDCPE_Packet(int opCode) {
        super(opCode);
    }

    /**
     * The decoder must be positioned at the event-code byte, and the chosen subclass keeps reading
     * from the position this read leaves.
     */
    public static GCUDCPE_Packet create(Decoder decoder) throws PacketDecodingError {
        int eventCode = decoder.uint8();
        switch (eventCode) {
            case GCUDCP_EventCode.UPLOAD_PROCESSING_FINISHED:
            case GCUDCP_EventCode.UPLOAD_ITEM_PROCESSING_PROGRESS:
            case GCUDCP_EventCode.UPLOAD_ERROR:
                return new GCUDCPE_ItemUploadPacket(decoder, eventCode);
            case GCUDCP_EventCode.UPLOAD_ISSUE_FETCHED:
            case GCUDCP_EventCode.UPLOAD_ISSUE_FETCHING_COMPLETE:
                return new GCUDCPE_UploadIssuesPacket(decoder, eventCode);
            case GCUDCP_EventCode.USER_INFO_IN_EFFECT_EVENT:
                return new GCUDCPE_UserInfoInEffectPacket(decoder);
            // NONE is a known code but carries no event, so it fails as a decoding error.
            case GCUDCP_EventCode.NONE:
                throw new PacketDecodingError("GCUDCPE_Packet unexpected eventCode " + eventCode);
            // An unknown code raises AssertionError instead of PacketDecodingError, after toString
            // has passed it to Logger.assert_, so callers that catch only PacketDecodingError will
            // not see it.
            default:
                throw new AssertionError(GCUDCP_EventCode.toString(eventCode));
        }
    }

}
