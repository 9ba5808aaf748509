/*
 * Decodes the response to a Wi-Fi connect request as three unsigned bytes: the network id, a
 * sequence, and a connect result code mapped through BoltWifi.BConnectResult.fromCode. Only
 * decodeRsp can build the nested Rsp, whose constructor is private, and Rsp reports packet type
 * 149.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;

public abstract class BConnectWifiCodec {

    public static final Logger L = new Logger("BConnectWifiPacket");

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            final int id = decoder.uint8();

            final int sequence = decoder.uint8();

            final int connectResultCode = decoder.uint8();
            // An unmapped result code returns null before any Rsp is built, so a returned Rsp
            // never has a null result.
            final BoltWifi.BConnectResult connectResult = BoltWifi.BConnectResult
                    .fromCode(connectResultCode);
            if (connectResult == null) {
                L.e("decodeRsp invalid connectResultCode", connectResultCode);
                return null;
            }

            return new Rsp(id, sequence, connectResult);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BWifiPacket {
        public final int wifiId;
        public final int sequence;
        public final BoltWifi.BConnectResult result;

        /**
         * wifiId is exposed through getWifiNetworkId. sequence is stored but has no getter and is
         * left out of toString.
         */
        private Rsp(int wifiId, int sequence, BoltWifi.BConnectResult result) {
            super(149);
            this.wifiId = wifiId;
            this.sequence = sequence;
            this.result = result;
        }

        public BoltWifi.BConnectResult getResult() {
            return result;
        }

        public int getWifiNetworkId() {
            return wifiId;
        }

        @Override
        public String toString() {
            return "BConnectWifiPacket.Rsp [wifiId=" + wifiId + ", result=" + result + "]";
        }
    }
}
