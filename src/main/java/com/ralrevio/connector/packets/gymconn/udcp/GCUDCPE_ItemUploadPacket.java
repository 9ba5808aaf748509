/*
 * Decodes the payload of an item-upload event whose event code GCUDCPE_Packet.create has already
 * read, using the decoder positioned just after that code. The event code decides which one-byte
 * fields follow. Fields the event does not carry are set to -1, except errorCode, which is set to
 * 0.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;

public class GCUDCPE_ItemUploadPacket extends GCUDCPE_Packet {

    public final int eventCode;

    public final int errorCode;
    public final int numFatalIssues;
    public final int numWarningIssues;
    public final int uploadProgress;

    public GCUDCPE_ItemUploadPacket(Decoder decoder, int eventCode) throws PacketDecodingError {
        super(204);
        this.eventCode = eventCode;

        // Every branch assigns all four final fields because Java requires each to be set exactly
        // once; for example, UPLOAD_PROCESSING_FINISHED reads two bytes, the fatal count and then
        // the warning count.
        switch (eventCode) {
            case GCUDCP_EventCode.UPLOAD_ERROR: {
                errorCode = decoder.uint8();
                numFatalIssues = -1;
                numWarningIssues = -1;
                uploadProgress = -1;
                break;
            }

            case GCUDCP_EventCode.UPLOAD_ITEM_PROCESSING_PROGRESS: {
                uploadProgress = decoder.uint8();
                errorCode = 0;
                numFatalIssues = -1;
                numWarningIssues = -1;
                break;
            }

            case GCUDCP_EventCode.UPLOAD_PROCESSING_FINISHED: {
                numFatalIssues = decoder.uint8();
                numWarningIssues = decoder.uint8();
                errorCode = 0;
                uploadProgress = -1;
                break;
            }

            // Event codes that belong to the other event packet classes are rejected here instead
            // of being decoded.
            case GCUDCP_EventCode.NONE:
            case GCUDCP_EventCode.USER_INFO_IN_EFFECT_EVENT:
            case GCUDCP_EventCode.UPLOAD_ISSUE_FETCHED:
            case GCUDCP_EventCode.UPLOAD_ISSUE_FETCHING_COMPLETE:
                throw new PacketDecodingError("GCUDCPE_ItemUploadPacket unexpected opCode " + eventCode);

            default:
                errorCode = 0;
                numFatalIssues = -1;
                numWarningIssues = -1;
                uploadProgress = -1;
                break;
        }
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    @Override
    public String toString() {
        return "GCUDCPE_ItemUploadPacket []";
    }

}
