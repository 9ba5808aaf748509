package com.ralrevio.connector.packets.weight;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.packets.Packet;

/**
 * A weight scale control point packet: an opcode (uint8) and its data.
 */
public class WeightScaleControlPointPacket extends Packet {

    public final int opCode;

    public final byte[] data;

    public WeightScaleControlPointPacket(Decoder decoder) {
        super(321);
        opCode = decoder.uint8();
        data = decoder.copyRemaining();
    }

    public int getOpCode() {
        return opCode;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "WeightScaleControlPointPacket [opCode=" + opCode + " " + Convert.bytesToHexString(data) + "]";
    }
}
