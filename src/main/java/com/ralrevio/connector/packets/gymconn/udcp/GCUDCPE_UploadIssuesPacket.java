/*
 * Decodes upload-issue events, which are either one fetched issue with its index or the end of an
 * issue fetch with a status byte. For a fetched issue, the bytes after the index go to
 * UploadIssue, which parses location, type and level plus an optional additional-info block chosen
 * through UploadIssueAdditionalInfoType. mUploadIssuesPacketType records which case occurred. It
 * is 2 for a fetched issue, otherwise the completion status byte, which is refused if it equals 2,
 * so the two cases stay distinct.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadItemIssue;

public class GCUDCPE_UploadIssuesPacket extends GCUDCPE_Packet {

    public final int eventCode;

    /**
     * Index of the fetched issue, or -1 for a fetch-complete event.
     */
    public final int mIssueIndex;

    public final int mUploadIssuesPacketType;

    /**
     * Null unless the event is UPLOAD_ISSUE_FETCHED.
     */
    public final FEUserDataControlPoint.FEUploadItemIssue mFEUploadItemIssue;

    public GCUDCPE_UploadIssuesPacket(Decoder decoder, int eventCode) throws PacketDecodingError {
        super(205);
        this.eventCode = eventCode;

        // These defaults hold for the fetch-complete case, which carries no issue and no index.
        UploadIssue feUploadItemIssue = null;
        // Boxed so the default branch can leave it null and the check after the switch can reject
        // it.
        final Integer uploadIssuesPacketTypeEnum;
        int issueIndex = -1;

        switch (eventCode) {
            case GCUDCPE_Packet.GCUDCP_EventCode.NONE:
            case GCUDCPE_Packet.GCUDCP_EventCode.USER_INFO_IN_EFFECT_EVENT:
            case GCUDCP_EventCode.UPLOAD_ERROR:
            case GCUDCP_EventCode.UPLOAD_ITEM_PROCESSING_PROGRESS:
            case GCUDCP_EventCode.UPLOAD_PROCESSING_FINISHED:
                throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket unexpected eventCode " + eventCode);
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ISSUE_FETCHED:
                issueIndex = decoder.uint8();
                // Every remaining byte belongs to the issue, so this must be the last read from
                // the shared decoder.
                final byte[] feUploadItemIssueBytes = decoder.copyRemaining();

                feUploadItemIssue = new UploadIssue(feUploadItemIssueBytes);
                uploadIssuesPacketTypeEnum = UploadIssuesPacketTypeEnum.UPLOAD_ISSUES_FETCHED;
                break;
            case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ISSUE_FETCHING_COMPLETE:
                final int fetchErrorCode = decoder.uint8();

                // A status equal to the fetched marker would make this event look the same as a
                // fetched issue, so it is refused.
                if (fetchErrorCode == UploadIssuesPacketTypeEnum.UPLOAD_ISSUES_FETCHED) {
                    throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid fetchErrorCode " + fetchErrorCode);
                }
                uploadIssuesPacketTypeEnum = fetchErrorCode;
                break;
            // Unlisted event codes end up as null here and are rejected just below.
            default:
                uploadIssuesPacketTypeEnum = null;
        }
        if (uploadIssuesPacketTypeEnum == null) {
            throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid UploadIssuesPacketTypeEnum");
        }
        mIssueIndex = issueIndex;
        mUploadIssuesPacketType = uploadIssuesPacketTypeEnum;
        mFEUploadItemIssue = feUploadItemIssue;
    }

    public int getUploadIssuesPacketType() {
        return mUploadIssuesPacketType;
    }

    public FEUserDataControlPoint.FEUploadItemIssue getUploadItemIssue() {
        return mFEUploadItemIssue;
    }

    @Override
    public String toString() {
        return "GCUDCPE_UploadIssuesPacket []";
    }

    // Maps an upload issue type to its simple category
    public static int getFEUploadIssueTypeSimple(int issueType) {
        // Groups the types as follows: 0 stays 0, 1 and 2 give 1, 11 to 13 give 2, and 21 to 24,
        // 31 to 40 and 51 to 53 give 3, so for example 37 returns 3. Any other value is passed to
        // Logger.assert_ and returns 0.
        switch (issueType) {
            case 0:
                return 0;
            case 1:
            case 2:
                return 1;
            case 11:
            case 12:
            case 13:
                return 2;
            case 21:
            case 22:
            case 23:
            case 24:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 51:
            case 52:
            case 53:
                return 3;
            default:
                Logger.assert_(issueType);
                return 0;
        }
    }

    /**
     * Parses one issue from its own byte array: a two-byte location index, then one byte each for
     * location length, issue type and level, then an optional additional-info code with its
     * fields.
     */
    public static class UploadIssue implements FEUserDataControlPoint.FEUploadItemIssue {

        public final int issueLocationDataIndex;
        public final int issueLocationDataLength;
        public final int uploadIssueType;
        public final int uploadIssueTypeSimple;
        public final int issueLevel;

        public final Integer additionalInfoMinimumValue;
        public final Integer additionalInfoMaximumValue;
        public final Integer additionalInfoMinimumLength;
        public final Integer additionalInfoMaximumLength;

        public UploadIssue(byte[] code) throws PacketDecodingError {
            final Decoder decoder = new Decoder(code);
            issueLocationDataIndex = decoder.uint16();
            issueLocationDataLength = decoder.uint8();
            uploadIssueType = decoder.uint8();
            // The simple category is computed while decoding, so an unmapped type yields 0 instead
            // of failing.
            uploadIssueTypeSimple = getFEUploadIssueTypeSimple(uploadIssueType);
            issueLevel = decoder.uint8();

            // Each limit stays null unless the additional-info code supplies it.
            Integer additionalInfoMinimumValue = null;
            Integer additionalInfoMaximumValue = null;
            Integer additionalInfoMinimumLength = null;
            Integer additionalInfoMaximumLength = null;

            final int remaining = decoder.remaining();
            // With no bytes after the level there is no additional info, and all four limits stay
            // null.
            if (remaining > 0) {
                final int additionalInfoCode = decoder.uint8();
                final UploadIssueAdditionalInfoType additionalInfoType = UploadIssueAdditionalInfoType.fromCode(additionalInfoCode);
                // An unknown additional-info code fails decoding, because the layout of the
                // remaining bytes cannot be known.
                if (additionalInfoType == null) {
                    throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect additionalInfo " + additionalInfoCode);
                }
                switch (additionalInfoType) {
                    case MIN_VAL:
                        // Value limits arrive as four-byte unsigned numbers and are divided by
                        // 1000 with integer division before the cast to int; for example, 2500
                        // becomes 2.
                        additionalInfoMinimumValue = (int) (decoder.uint32() / 1000);
                        break;
                    case MAX_VAL:
                        additionalInfoMaximumValue = (int) (decoder.uint32() / 1000);
                        break;
                    case VAL_RANGE:
                        additionalInfoMinimumValue = (int) (decoder.uint32() / 1000);
                        additionalInfoMaximumValue = (int) (decoder.uint32() / 1000);
                        break;
                    case MIN_LEN:
                        additionalInfoMinimumLength = decoder.uint16();
                        break;
                    case MAX_LEN:
                        additionalInfoMaximumLength = decoder.uint16();
                        break;
                    case LEN_RANGE:
                        additionalInfoMinimumLength = decoder.uint16();
                        additionalInfoMaximumLength = decoder.uint16();
                        break;
                    // The NULL code reads nothing more and leaves all limits null.
                    case NULL:
                        break;
                }
            }
            this.additionalInfoMinimumValue = additionalInfoMinimumValue;
            this.additionalInfoMaximumValue = additionalInfoMaximumValue;
            this.additionalInfoMinimumLength = additionalInfoMinimumLength;
            this.additionalInfoMaximumLength = additionalInfoMaximumLength;
        }
    }

    /**
     * Holds only the status value that marks a fetched issue, which the decode path and the
     * completion check both use.
     */
    private static class UploadIssuesPacketTypeEnum {
        static final int UPLOAD_ISSUES_FETCHED = 0x02;
    }

    public enum UploadIssueAdditionalInfoType {
        NULL(0),
        MIN_VAL(1),
        MAX_VAL(2),
        VAL_RANGE(3),
        MIN_LEN(4),
        MAX_LEN(5),
        LEN_RANGE(6);

        /**
         * Built once in the static block from every constant as a map from code to constant;
         * fromCode returns null for any code not in the table.
         */
        private static SparseArray<UploadIssueAdditionalInfoType> CODE_LOOKUP = new SparseArray<UploadIssueAdditionalInfoType>();

        static {
            for (UploadIssueAdditionalInfoType v : UploadIssueAdditionalInfoType.values()) {
                // A duplicate code stops class initialisation with an AssertionError.
                if (CODE_LOOKUP.indexOfKey(v.code) >= 0) {
                    throw new AssertionError("Non unique code " + v.code);
                }
                CODE_LOOKUP.put(v.code, v);
            }
        }

        private final int code;

        private UploadIssueAdditionalInfoType(int code) {
            this.code = code;
        }

        public static UploadIssueAdditionalInfoType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
