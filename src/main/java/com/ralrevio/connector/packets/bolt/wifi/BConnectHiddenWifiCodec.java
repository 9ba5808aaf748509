/*
 * Decodes the response to a hidden-network connect request, which arrives wrapped in a standard
 * blob response. decodeRsp first lets StdBlobReceiver parse the blob envelope. Only when the
 * blob's result code counts as success does it read one unsigned byte from the custom bytes and
 * map it to a BoltWifi.BConnectResult. Rsp keeps both the envelope and that result, and reports
 * packet type 219.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

public abstract class BConnectHiddenWifiCodec {

    public static final Logger L = new Logger("BConnectHiddenWifiCodec");

    public static Rsp decodeRsp(Decoder decoder) {
        // There is no try/catch in this method, so exceptions from either decoder reach the caller
        // instead of becoming null.
        final StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(decoder);
        if (stdBlobRsp != null) {
            BoltWifi.BConnectResult connectResult = null;
            if (StdBlobResultCode.success(stdBlobRsp.getBlobResultCode())) {
                // Packet specific part
                Decoder customDecoder = new Decoder(stdBlobRsp.getCustomBytes());
                final int connectResultCode = customDecoder.uint8();

                connectResult = BoltWifi.BConnectResult.fromCode(connectResultCode);
                if (connectResult == null) {
                    L.e("decodeRsp invalid connectResultCode", connectResultCode);
                    return null;
                }
            }

            // For a non-success blob the Rsp is still returned, with connectResult left null.
            // Readers must therefore check the blob result code before using getConnectResult.
            return new Rsp(stdBlobRsp, connectResult);

        } else {
            L.e("decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    public static class Rsp extends BWifiPacket {
        public final StdBlobRsp stdBlobRsp;
        public final BoltWifi.BConnectResult connectResult;

        public Rsp(StdBlobRsp stdBlobRsp, BoltWifi.BConnectResult connectResult) {
            super(219);
            this.stdBlobRsp = stdBlobRsp;
            this.connectResult = connectResult;
        }

        public BoltWifi.BConnectResult getConnectResult() {
            return connectResult;
        }

        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "BConnectHiddenWifiCodec.Rsp [stdBlobRsp=" + stdBlobRsp + " connectResult="
                    + connectResult + "]";
        }
    }
}
