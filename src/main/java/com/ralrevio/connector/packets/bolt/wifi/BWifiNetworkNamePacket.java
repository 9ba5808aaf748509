/*
 * Decodes a Wi-Fi network's name as packet type 151: an unsigned byte id followed by a string read
 * with stringWithLen, wrapped in the nested Rsp. The base constructor is private, so Rsp is the
 * only subclass.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public abstract class BWifiNetworkNamePacket extends BWifiPacket {

    public static final Logger L = new Logger("BWifiNetworkNamePacket");

    private BWifiNetworkNamePacket() {
        super(151);
    }

    public static BWifiNetworkNamePacket decodeRsp(Decoder decoder) {
        // The packet is assigned inside the try and returned after it, so only a fully decoded Rsp
        // is returned. Any decoder exception is logged and gives null.
        final BWifiNetworkNamePacket packet;

        try {
            final int wifiId = decoder.uint8();
            final String ssid = decoder.stringWithLen();

            packet = new Rsp(wifiId, ssid);

        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }

        return packet;
    }

    public static class Rsp extends BWifiNetworkNamePacket {
        public final int id;
        public final String ssid;

        public Rsp(int id, String ssid) {
            super();
            this.id = id;
            this.ssid = ssid;
        }

        public int getId() {
            return id;
        }

        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            return "BWifiNetworkNamePacket.Rsp [id=" + id + ", ssid=" + ssid + "]";
        }
    }

}
