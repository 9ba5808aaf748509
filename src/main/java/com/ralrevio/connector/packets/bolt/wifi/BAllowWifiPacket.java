/*
 * Carries a single boolean saying whether Wi-Fi use is allowed, as packet type 155. decodeReqRsp
 * reads it with Decoder.bool and, if decoding throws, logs and returns null.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public class BAllowWifiPacket extends BWifiPacket {

    public static final Logger L = new Logger("BAllowWifiPacket");

    public final boolean allowed;

    public BAllowWifiPacket(boolean allowed) {
        super(155);
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public String toString() {
        return "BAllowWifiPacket [allowed=" + allowed + "]";
    }

    /**
     * The body is exactly one boolean. No other bytes are read, so any trailing bytes stay in the
     * decoder.
     */
    public static BAllowWifiPacket decodeReqRsp(Decoder decoder) {
        try {
            final boolean allowed = decoder.bool();

            return new BAllowWifiPacket(allowed);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
}
