/*
 * Decodes the response to authorization data sent for a share site. The response is three unsigned
 * bytes: the site type code, a sequence, and the authorization result code. Rsp's constructor is
 * private, so decodeRsp is the only way to build one, and Rsp reports packet type 153. The outer
 * class holds no state and only groups the decoder with its result type.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare;

public abstract class BShareAuthDataCodec {

    public static final Logger L = new Logger("BShareAuthDataPacket");

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            final int typeCode = decoder.uint8();
            final BoltShare.BShareSiteType siteType = BoltShare.BShareSiteType.fromCode(typeCode);
            if (siteType == null) {
                L.e("decodeRsp invalid siteTypeCode", typeCode);
                return null;
            }

            // The sequence byte is kept exactly as read, with no mapping or range check.
            final int sequence = decoder.uint8();

            final int authResultCode = decoder.uint8();
            final BoltShare.BAuthResult authResult = BoltShare.BAuthResult.fromCode(authResultCode);
            if (authResult == null) {
                L.e("decodeRsp invalid authResultCode", authResultCode);
                return null;
            }

            return new Rsp(siteType, sequence, authResult);

        } catch (Exception e) {
            // Only the exception message is logged here, while the sibling decoders pass the
            // exception itself. The stack trace still goes to standard error through
            // printStackTrace.
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BSharePacket {
        public final BoltShare.BShareSiteType siteType;
        public final int sequence;
        public final BoltShare.BAuthResult result;

        private Rsp(BoltShare.BShareSiteType siteType, int sequence,
                BoltShare.BAuthResult result) {
            super(153);
            this.siteType = siteType;
            this.sequence = sequence;
            this.result = result;
        }

        public BoltShare.BAuthResult getResult() {
            return result;
        }

        public BoltShare.BShareSiteType getSiteType() {
            return siteType;
        }

        @Override
        public String toString() {
            return "BShareAuthDataPacket.Rsp [siteType=" + siteType + ", result=" + result + "]";
        }
    }
}
