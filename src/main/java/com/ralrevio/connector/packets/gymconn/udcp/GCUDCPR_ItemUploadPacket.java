/*
 * Decodes responses to item-upload requests and builds the request bytes for starting, cancelling
 * and checking an upload. The constructor receives the request opcode being answered and reads
 * only the fields that this opcode's response carries. Absent fields default to -1, except the
 * error code, which defaults to 0, and the item type, which defaults to null.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadItem;

public class GCUDCPR_ItemUploadPacket extends GCUDCPR_Packet {

    public final int mOpCode;

    public final Integer mItemType;
    public final int mUploadErrorCode;
    public final int mChunkSequenceNumber;
    public final int mUploadItemProcessingProgress;
    public final int mFatalUploadIssues;
    public final int mWarningUploadIssues;

    public GCUDCPR_ItemUploadPacket(int opCode, int rspCode, Decoder decoder) throws PacketDecodingError {
        super(199, rspCode);
        mOpCode = opCode;

        final Integer itemType;
        int uploadErrorCode = 0;
        int chunkSequenceNumber = -1;
        int uploadItemProcessingProgress = -1;
        int fatalUploadIssues = -1;
        int warningUploadIssues = -1;

        // Layouts by opcode are as follows: 31 and 33 carry a two-byte item type and an error
        // byte, 32 a chunk sequence byte and an error byte, 35 only the item type, and 36 progress
        // followed by the fatal and warning issue counts.
        switch (opCode) {
            case 31:
            case 33:
                itemType = decoder.uint16();
                uploadErrorCode = decoder.uint8();
                break;
            case 32:
                itemType = null;
                chunkSequenceNumber = decoder.uint8();
                uploadErrorCode = decoder.uint8();
                break;
            case 35:
                itemType = decoder.uint16();
                break;
            case 36:
                itemType = null;
                uploadItemProcessingProgress = decoder.uint8();
                fatalUploadIssues = decoder.uint8();
                warningUploadIssues = decoder.uint8();
                break;
            // Opcodes that belong to other response classes are rejected.
            case 0:
            case 1:
            case 11:
            case 51:
            case 52:
                // this should never happen
                throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid opCode " + opCode);
            // Unlisted opcodes read nothing beyond the shared header and keep the defaults.
            default:
                itemType = null;
        }

        mItemType = itemType;
        mUploadErrorCode = uploadErrorCode;
        mChunkSequenceNumber = chunkSequenceNumber;
        mUploadItemProcessingProgress = uploadItemProcessingProgress;
        mFatalUploadIssues = fatalUploadIssues;
        mWarningUploadIssues = warningUploadIssues;
    }

    public int getError() {
        return mUploadErrorCode;
    }

    public Integer getItemType() {
        return mItemType;
    }

    public int getOpCode() {
        return mOpCode;
    }

    public int getProcessingProgress() {
        return mUploadItemProcessingProgress;
    }

    public int getSeqNumber() {
        return mChunkSequenceNumber;
    }

    @Override
    public String toString() {
        return "GCUDCPR_ItemUploadPacket []";
    }

    /**
     * Builds the start-upload request: opcode 31, a two-byte item type, a two-byte vendor and a
     * one-byte format id, six bytes in all.
     */
    public static byte[] encodeBeginUploadReq(FEUserDataControlPoint.FEUploadItem user) {
        Encoder encoder = new Encoder();
        encoder.uint8(31);
        encoder.uint16(user.getItemType());
        encoder.uint16(user.getVendor());
        encoder.uint8(user.getItemFormatID());
        return encoder.toByteArray();
    }

    /**
     * The cancel and status requests are just their one-byte opcodes, 35 and 36, which match the
     * opcodes this class decodes in responses.
     */
    public static byte encodeCancelReq() {
        return 35;
    }

    public static byte encodeGetUploadProcessingStatusReq() {
        return 36;
    }

}
