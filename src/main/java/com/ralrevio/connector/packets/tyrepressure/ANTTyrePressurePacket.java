package com.ralrevio.connector.packets.tyrepressure;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

/**
 * Base of the data pages of an ANT tyre pressure sensor. create() reads the page number and hands
 * the rest of the page to the page's decoder.
 */
public abstract class ANTTyrePressurePacket extends Packet {

    public static final int PAGE_MAIN_DATA = 0x01;

    public ANTTyrePressurePacket(int packetType) {
        super(packetType);
    }

    /**
     * @return the packet, or null for a page that is not decoded here or bad data.
     */
    public static ANTTyrePressurePacket create(Decoder decoder) {
        final int page = decoder.uint8();
        switch (page) {
            case PAGE_MAIN_DATA:
                return ANTTyrePressureMainPacket.create(decoder);
            default:
                Log.v("ANTTyrePressurePacket", "create page not decoded", page);
                return null;
        }
    }

}
