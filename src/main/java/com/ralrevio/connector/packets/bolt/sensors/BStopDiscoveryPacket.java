/*
 * Decodes the stop-discovery reply, which carries no fields: decodeRsp reads nothing from the
 * decoder and returns a new empty Rsp.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class BStopDiscoveryPacket extends BSensorPacket {

    public static final Logger L = new Logger("StopDiscoveryPacket");

    public BStopDiscoveryPacket() {
        super(169);
    }

    public static class Rsp extends BStopDiscoveryPacket {
        @Override
        public String toString() {
            return "StopDiscoveryPacket.Rsp []";
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            // The decoder is left untouched, so any bytes after the opcode remain unread.
            return new Rsp();
        }

        catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
