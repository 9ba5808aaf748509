/*
 * Decodes one Wi-Fi network entry, packet type 147, from four fields: a flags byte, an unsigned
 * byte id, a six-byte BSSID and an unsigned byte signal level. decodeRsp splits the flags into
 * state booleans and a security type, then passes them to the nested Rsp. Rsp's constructor
 * enforces the BSSID length and the id range. The base constructor is private, so Rsp is the only
 * subclass.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;

import java.util.Arrays;

public abstract class BWifiNetworkDataPacket extends BWifiPacket {

    public static final Logger L = new Logger("BWifiNetworkDataPacket");

    private BWifiNetworkDataPacket() {
        super(147);
    }

    public static BWifiNetworkDataPacket decodeRsp(Decoder decoder) {
        try {
            final int bitflag = decoder.uint8();
            final int id = decoder.uint8();
            final byte[] bssid = decoder.bytes(6);
            final int level = decoder.uint8();

            // Bits 0 to 3 give the connected, saved, available and bad-password states. For
            // example, flags 0x13 set bit 0, bit 1 and bit 4, which gives a connected, saved,
            // encrypted network.
            final boolean isConnected = (bitflag & 0x01) > 0;
            final boolean isSaved = (bitflag & 0x02) > 0;
            final boolean isAvailable = (bitflag & 0x04) > 0;
            final boolean badPassword = (bitflag & 0x08) > 0;

            final boolean encrypted = (bitflag & 0x10) > 0;
            final boolean weakEncrypted = (bitflag & 0x20) > 0;

            // Bit 0x20 only matters when 0x10 is set. Flags 0x30 give WEP, 0x10 gives WPA, and
            // 0x20 on its own still gives OPEN.
            final BoltWifi.BSecurityType securityType;
            if (encrypted) {
                if (weakEncrypted) {
                    securityType = BoltWifi.BSecurityType.WEP;
                } else {
                    securityType = BoltWifi.BSecurityType.WPA;
                }
            } else {
                securityType = BoltWifi.BSecurityType.OPEN;
            }

            // The length is checked here because the Rsp constructor throws AssertionError on a
            // bad length. An Error is not caught by the catch (Exception) block below, so this
            // check turns that case into a logged null.
            if (bssid.length != 6) {
                L.e("decodeRsp bssid must be length 6");
                return null;
            }

            return new BWifiNetworkDataPacket.Rsp(id, isConnected, isSaved, isAvailable,
                    badPassword, securityType, bssid, level);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static class Rsp extends BWifiNetworkDataPacket {
        public final int id;
        public final byte[] bssid;
        public final boolean isConnected;
        public final boolean isSaved;
        public final boolean isAvailable;
        public final boolean hasAuthError;
        public final BoltWifi.BSecurityType securityType;
        public final int level;

        public Rsp(int id, boolean isConnected, boolean isSaved, boolean isAvailable,
                boolean hasAuthError, BoltWifi.BSecurityType securityType, byte[] bssid, int level) {
            super();
            if (bssid.length != 6) {
                throw new AssertionError("bssid must be length 6");
            }

            // Rsp's constructor is public, so it may receive an id outside 0 to 0xFF. Such an id
            // is not rejected but is logged and replaced with 0xFF; for example, 300 becomes 255.
            if ((id < 0) || (id > 0xFF)) {
                L.e("BWifiNetworkDataPacket.Rsp id must be between 0 & 0xFF", id);
                id = 0xFF;
            }

            this.id = id;
            this.isConnected = isConnected;
            this.isSaved = isSaved;
            this.isAvailable = isAvailable;
            this.securityType = securityType;
            this.bssid = bssid;
            this.level = level;
            this.hasAuthError = hasAuthError;
        }

        /**
         * WiFi network id.
         * <p/>
         * A max 1 byte value associated to this network.
         */
        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "BWifiNetworkDataPacket.Rsp [id=" + id + ", bssid=" + Arrays.toString(bssid)
                    + ", isConnected=" + isConnected + ", isSaved=" + isSaved + ", isAvailable="
                    + isAvailable + ", hasAuthError=" + hasAuthError + ", securityType="
                    + securityType + ", level=" + level + "]";
        }
    }

}
