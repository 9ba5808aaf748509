/*
 * Decodes the response to a start-scan request: one unsigned byte mapped through
 * BoltWifi.BStartScanResult. The base constructor is private and fixes packet type 145, so the
 * nested Rsp, which Java lets call it, is the only subclass. Rsp's own private constructor leaves
 * decodeRsp as the only way to build one.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;

public abstract class BStartWifiScanPacket extends BWifiPacket {

    public static final Logger L = new Logger("BStartWifiScanPacket");

    private BStartWifiScanPacket() {
        super(145);
    }

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            final int resultCode = decoder.uint8();
            final BoltWifi.BStartScanResult result = BoltWifi.BStartScanResult.fromCode(resultCode);
            // An unmapped result code yields null, as does any exception thrown while reading the
            // byte.
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(result);

        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BStartWifiScanPacket {
        public final BoltWifi.BStartScanResult result;

        private Rsp(BoltWifi.BStartScanResult result) {
            super();
            this.result = result;
        }

        public BoltWifi.BStartScanResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStartWifiScanPacket.Rsp [result=" + result + "]";
        }
    }
}
