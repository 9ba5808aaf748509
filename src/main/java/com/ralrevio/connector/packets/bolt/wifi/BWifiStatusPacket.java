/*
 * Decodes the Wi-Fi status response and builds the matching status request. decodeRsp expects the
 * decoder to be past the WIFI_STATE opcode, which BWifiPacket.create consumes, and turns the next
 * four bytes into an immutable Rsp. encodeReq gives the single opcode byte sent to ask for that
 * status.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

/**
 * Defines a set of Bolt WIFI STATUS packets.
 */
public abstract class BWifiStatusPacket extends BWifiPacket {

    public static final Logger L = new Logger("BWifiStatusPacket");

    private BWifiStatusPacket() {
        super(148);
    }

    static public BWifiStatusPacket decodeRsp(Decoder decoder) {
        try {
            // Four unsigned bytes follow in order: flags, hardware state, connection state and
            // level.
            int flags = decoder.uint8();
            int hwState = decoder.uint8();
            int connectionState = decoder.uint8();
            int level = decoder.uint8();
            // Bit 0x02 of flags sets isAllowed and bit 0x01 sets isScanning. Flags 0x03 gives both
            // true, and 0x01 gives allowed false and scanning true.
            return new Rsp((flags & 0x02) > 0, hwState, connectionState, (flags & 0x01) > 0, level);
        } catch (Exception ex) {
            L.e("decode Exception", ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The request is just the WIFI_STATE opcode, 0x04, with no payload.
     */
    static public byte encodeReq() {
        return (byte) BWifiPacket.OpCode.WIFI_STATE.getCode();
    }

    public static class Rsp extends BWifiStatusPacket {
        public final boolean isAllowed;
        public final int hwState;
        public final int connState;
        public final boolean isScanning;
        public final int level;

        public Rsp(boolean allowed, int hwState, int connState, boolean scanning, int level) {
            isAllowed = allowed;
            this.hwState = hwState;
            this.connState = connState;
            isScanning = scanning;
            this.level = level;
        }

        @Override
        public String toString() {
            return "BWifiStatusPacket.Rsp" +
                    " [allowed=" +
                    isAllowed +
                    " connState=" +
                    connState +
                    " hwState=" +
                    hwState +
                    " scanning=" +
                    isScanning +
                    " level=" +
                    level +
                    "]";
        }

        public int getConnectionState() {
            return connState;
        }

        public boolean isScanning() {
            return isScanning;
        }
    }

}
