/*
 * Decodes a share-site deletion packet whose body is a single unsigned byte naming the site type;
 * decodeReqRsp reads that byte, maps it through BoltShare.BShareSiteType.fromCode and wraps the
 * result in a packet of type 154.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare;

public class BDeleteShareSitePacket extends BSharePacket {

    public static final Logger L = new Logger("BDeleteShareSitePacket");

    public final BoltShare.BShareSiteType site;

    public BDeleteShareSitePacket(BoltShare.BShareSiteType site) {
        super(154);
        this.site = site;
    }

    public BoltShare.BShareSiteType getSiteType() {
        return site;
    }

    /**
     * Returns null instead of throwing when the code maps to no site type or the decoder throws,
     * so callers must null-check the result.
     */
    public static BDeleteShareSitePacket decodeReqRsp(Decoder decoder) {
        try {
            final int typeCode = decoder.uint8();

            final BoltShare.BShareSiteType site = BoltShare.BShareSiteType.fromCode(typeCode);
            if (site == null) {
                L.e("decodeReqRsp failed to decode BShareSiteType", typeCode);
                return null;
            }

            return new BDeleteShareSitePacket(site);

        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "BDeleteShareSitePacket [" + site + "]";
    }
}
