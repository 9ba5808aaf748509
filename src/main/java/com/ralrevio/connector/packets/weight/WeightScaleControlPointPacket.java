package com.ralrevio.connector.packets.weight;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Indication of a weight scale's control point: the op code it answers, then a response code.
 */
public class WeightScaleControlPointPacket extends Packet {

    public final int mOpCode;

    public final int mRspCode;

    public WeightScaleControlPointPacket(Decoder decoder) {
        super(300);
        mOpCode = decoder.uint8();
        mRspCode = decoder.remaining() > 0 ? decoder.uint8() : -1;
    }

    @Override
    public String toString() {
        return "WeightScaleControlPointPacket [opCode=" + mOpCode + " rspCode=" + mRspCode + "]";
    }

}
