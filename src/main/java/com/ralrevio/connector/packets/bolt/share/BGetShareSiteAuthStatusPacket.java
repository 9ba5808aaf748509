/*
 * Decodes the response that reports a share site's authorization status. The response is two
 * unsigned bytes, the site type code and then the status code, and each is mapped through its
 * BoltShare enum lookup. The outer class is abstract and has a private constructor, so the nested
 * Rsp, which Java lets call that constructor, is the only subclass. Every instance carries packet
 * type 156.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare;

public abstract class BGetShareSiteAuthStatusPacket extends BSharePacket {

    public static final Logger L = new Logger("BGetShareSiteAuthStatusPacket");

    private BGetShareSiteAuthStatusPacket() {
        super(156);
    }

    /**
     * Bytes are read in a fixed order, site type before status. An unmapped code for either one,
     * or any decoder exception, yields null. This means the status byte is never read when the
     * site type is unknown.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            final int typeCode = decoder.uint8();
            final BoltShare.BShareSiteType siteType = BoltShare.BShareSiteType.fromCode(typeCode);
            if (siteType == null) {
                L.e("decodeRsp invalid typeCode", typeCode);
                return null;
            }

            final int statusCode = decoder.uint8();
            final BoltShare.BAuthStatus status = BoltShare.BAuthStatus.fromCode(statusCode);
            if (status == null) {
                L.e("decodeRsp invalid statusCode", statusCode);
                return null;
            }

            return new Rsp(siteType, status);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BGetShareSiteAuthStatusPacket {
        public final BoltShare.BShareSiteType siteType;
        public final BoltShare.BAuthStatus status;

        public Rsp(BoltShare.BShareSiteType siteType, BoltShare.BAuthStatus status) {
            this.siteType = siteType;
            this.status = status;
        }

        public BoltShare.BShareSiteType getSiteType() {
            return siteType;
        }

        public BoltShare.BAuthStatus getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "BGetShareSiteAuthStatusPacket.Rsp [siteType=" + siteType + ", status=" + status
                    + "]";
        }
    }
}
