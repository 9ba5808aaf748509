/*
 * Decodes three unsigned 16-bit values from the first six payload bytes into a time, a temperature
 * and an offset, under packet code 49.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decode;

public class CPMCPW_SpindownResultPacket extends CPMCPW_Packet {

    public final float time;

    public final float temp;

    public final int offset;

    public CPMCPW_SpindownResultPacket(byte[] bytes) {
        super(49);
        
        // The array must hold at least six bytes; a shorter array throws
        // ArrayIndexOutOfBoundsException before any field is set.
        int intTimeFormatted = Decode.uint16(bytes[0], bytes[1]);
        int intTempFormatted = Decode.uint16(bytes[2], bytes[3]);
        int offset = Decode.uint16(bytes[4], bytes[5]);
        
        // Raw values are scaled here; for example, a raw time of 2500 gives 2.5, and a raw
        // temperature of 31000 gives 310.0 - 300.0 = 10.0. A raw temperature of 0 therefore maps
        // to -300.0.
        time = (float) (intTimeFormatted / 1000.0);
        temp = (float) ((float) (intTempFormatted / 100.0) - 300.0);
        this.offset = offset;
    }

    public int getResultOffset() {
        return offset;
    }

    public float getResultTemp() {
        return temp;
    }

    public float getResultTime() {
        return time;
    }

    @Override
    public String toString() {
        return "CPMCPW_SpindownResultPacket [offset=" + offset + ", temp=" + temp + ", time=" + time + "]";
    }
}
