/*
 * Decodes a rider location packet of type 189. Its body is read in this order: a 16-bit unsigned
 * id, a timestamp obtained through timeMsAsSec32, and then two four-byte floats for latitude and
 * longitude.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public class BSetRiderLocationPacket extends BSharePacket {

    public static final Logger L = new Logger("BSetRiderLocationPacket");

    public final int id;
    public final long timeMs;
    public final float lat;
    public final float lon;

    public BSetRiderLocationPacket(int id, long timeMs, float lat, float lon) {
        super(189);
        this.id = id;
        this.timeMs = timeMs;
        this.lat = lat;
        this.lon = lon;
    }

    public int getId() {
        return id;
    }

    public float getLat() {
        return lat;
    }

    public long getLocationTimeMs() {
        return timeMs;
    }

    public float getLon() {
        return lon;
    }

    @Override
    public String toString() {
        return "BSetRiderLocationPacket [" + id + " " + timeMs + " " + lat + " " + lon + "]";
    }

    /**
     * The order of reads must match the wire layout exactly, because each Decoder call consumes
     * bytes in sequence. Swapping the lat and lon reads would silently exchange the coordinates.
     * Any decoder exception is logged and turned into a null return.
     */
    public static BSetRiderLocationPacket decodeReqRsp(Decoder decoder) {
        try {
            final int id = decoder.uint16();
            final long timeMs = decoder.timeMsAsSec32();
            final float lat = decoder.float4();
            final float lon = decoder.float4();
            return new BSetRiderLocationPacket(id, timeMs, lat, lon);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
