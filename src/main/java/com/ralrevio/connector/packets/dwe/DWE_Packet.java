package com.ralrevio.connector.packets.dwe;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Display environmental data: barometric pressure and temperature, each optional.
 * <p>
 * Layout: flags uint8 (bit 0 pressure present, bit 1 temperature present), then pressure uint32
 * in 0.1 N/m2 and temperature sint16 in 0.01 degC.
 */
public class DWE_Packet extends Packet {

    public final Double pressureNpM2;

    public final Double temperatureDegC;

    public DWE_Packet(Decoder decoder) {
        super(144);
        final int flags = decoder.uint8();
        pressureNpM2 = (flags & 0x01) != 0 ? decoder.uint32() / 10.0 : null;
        temperatureDegC = (flags & 0x02) != 0 ? decoder.sint16() / 100.0 : null;
    }

    public DWE_Packet(long timeMs, long upTimeMs, Double pressureNpM2, Double temperatureDegC) {
        super(144, timeMs, upTimeMs);
        this.pressureNpM2 = pressureNpM2;
        this.temperatureDegC = temperatureDegC;
    }

    /** @return null if the packet has no pressure */
    public Double getPressureNpM2() {
        return pressureNpM2;
    }

    /** @return null if the packet has no temperature */
    public Double getTemperatureDegC() {
        return temperatureDegC;
    }

    @Override
    public String toString() {
        return "DWE_Packet [pressureNpM2=" + pressureNpM2 + " temperatureDegC=" + temperatureDegC + "]";
    }
}
