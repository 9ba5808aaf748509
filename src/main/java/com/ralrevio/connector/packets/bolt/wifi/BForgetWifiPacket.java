/*
 * Decodes the response to forgetting a saved Wi-Fi network: an unsigned byte for the network id,
 * then a result code mapped through BoltWifi.BForgetResult. The abstract base stores the network
 * id and fixes packet type 150. The nested Rsp passes the id up through that constructor and adds
 * the result.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;

public abstract class BForgetWifiPacket extends BWifiPacket {

    public static final Logger L = new Logger("BForgetWifiPacket");

    public final int wifiNetworkId;

    public BForgetWifiPacket(int wifiNetworkId) {
        super(150);
        this.wifiNetworkId = wifiNetworkId;
    }

    public int getWifiNetworkId() {
        return wifiNetworkId;
    }

    /**
     * Returns null when the result code is unmapped or the decoder throws. By that point the id
     * byte has already been consumed.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            final int wifiNetworkId = decoder.uint8();

            final int resultCode = decoder.uint8();
            final BoltWifi.BForgetResult result = BoltWifi.BForgetResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(wifiNetworkId, result);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BForgetWifiPacket {
        public final BoltWifi.BForgetResult result;

        /**
         * The constructor is private, so decodeRsp is the only way to create an Rsp.
         */
        private Rsp(int wifiNetworkId, BoltWifi.BForgetResult result) {
            super(wifiNetworkId);
            this.result = result;
        }

        public BoltWifi.BForgetResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BForgetWifiPacket.Rsp [wifiNetworkId=" + getWifiNetworkId() + ", result="
                    + result + "]";
        }
    }
}
