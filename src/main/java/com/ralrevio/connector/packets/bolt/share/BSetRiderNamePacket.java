/*
 * Decodes a rider name packet of type 190. decodeReqRsp reads a 16-bit unsigned id, then one
 * unsigned byte, then a string read with stringWithLen, in that order.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public class BSetRiderNamePacket extends BSharePacket {

    public static final Logger L = new Logger("BSetRiderLocationPacket");

    public final int id;
    public final String name;
    public final int count;

    public BSetRiderNamePacket(int id, String name, int count) {
        super(190);
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public static BSetRiderNamePacket decodeReqRsp(Decoder decoder) {
        try {
            final int id = decoder.uint16();
            final int index = decoder.uint8();
            final String name = decoder.stringWithLen();
            // The single byte read into index is passed as the constructor's count argument. As a
            // result, getCount returns the value of the byte that sits between the id and the
            // name.
            return new BSetRiderNamePacket(id, name, index);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "BSetRiderNamePacket [id=" + id + ", name=" + name + ", count=" + count + "]";
    }
}
