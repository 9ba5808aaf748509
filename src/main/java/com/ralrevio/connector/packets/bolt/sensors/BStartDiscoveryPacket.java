/*
 * Decodes the discovery-start reply into a DiscoveryResult that holds one result code for the BTLE
 * stack and one for the ANT stack. decodeRsp reads and maps the BTLE code byte before reading the
 * ANT byte. An unknown code at either step, or any exception, returns null after logging.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

public abstract class BStartDiscoveryPacket extends BSensorPacket {

    public static final Logger L = new Logger("BStartDiscoveryPacket");

    public BStartDiscoveryPacket() {
        super(168);
    }

    public static class Rsp extends BStartDiscoveryPacket {

        /**
         * Never null when built by decodeRsp, and both of its codes have already been mapped.
         */
        public final DiscoveryResult result;

        public Rsp(DiscoveryResult result) {
            this.result = result;
        }

        public DiscoveryResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStartDiscoveryPacket.Rsp [result=" + result + "]";
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int btleResultCode = decoder.uint8();
            DiscoveryResult.DiscoveryResultCode btleResult = DiscoveryResult.DiscoveryResultCode.fromCode(btleResultCode);
            if (btleResult == null) {
                L.e("decodeRsp invalid btleResultCode", btleResultCode);
                return null;
            }
            // The ANT byte is read only after the BTLE code has mapped, so a bad BTLE code stops
            // decoding before the second byte is read.
            int antResultCode = decoder.uint8();
            DiscoveryResult.DiscoveryResultCode antResult = DiscoveryResult.DiscoveryResultCode.fromCode(antResultCode);
            if (antResult == null) {
                L.e("decodeRsp invalid antResultCode", antResultCode);
                return null;
            }
            DiscoveryResult result = new DiscoveryResult(btleResult, antResult);
            return new Rsp(result);
        }

        catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
