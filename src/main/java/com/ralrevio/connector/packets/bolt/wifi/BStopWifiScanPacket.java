/*
 * Decodes the response to a stop-scan request: one unsigned byte mapped through
 * BoltWifi.BStopScanResult into the nested Rsp, which reports packet type 146. Both the base and
 * Rsp have private constructors, which leaves decodeRsp as the only way to create an instance.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;

public abstract class BStopWifiScanPacket extends BWifiPacket {

    public static final Logger L = new Logger("BStopWifiScanPacket");

    private BStopWifiScanPacket() {
        super(146);
    }

    /**
     * Returns null, after logging, when the byte has no BStopScanResult constant or the decoder
     * throws. A returned Rsp therefore always holds a non-null result.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            final int resultCode = decoder.uint8();

            final BoltWifi.BStopScanResult result = BoltWifi.BStopScanResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BStopWifiScanPacket {
        public final BoltWifi.BStopScanResult result;

        private Rsp(BoltWifi.BStopScanResult result) {
            super();
            this.result = result;
        }

        public BoltWifi.BStopScanResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStopWifiScanPacket.Rsp [result=" + result + "]";
        }
    }

}
