package com.ralrevio.connector.packets.cpm_csc.cpmm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * A cycling power measurement in the standard Bluetooth layout: flags uint16, instantaneous power
 * sint16 (W), then the fields the flags name, in flag order:
 * <ul>
 * <li>bit 0: pedal power balance uint8 (1/2 %); bit 1: the balance refers to the left pedal</li>
 * <li>bit 2: accumulated torque uint16 (1/32 Nm); bit 3: its source is the crank, else the wheel</li>
 * <li>bit 4: wheel revs uint32 and last wheel event time uint16 (1/2048 s)</li>
 * <li>bit 5: crank revs uint16 and last crank event time uint16 (1/1024 s)</li>
 * <li>bit 6: extreme force magnitudes, max and min sint16 (N)</li>
 * <li>bit 7: extreme torque magnitudes, max and min sint16 (1/32 Nm)</li>
 * <li>bit 8: extreme angles, max and min uint12 packed in 3 bytes (deg)</li>
 * <li>bit 9: top dead spot angle uint16 (deg); bit 10: bottom dead spot angle uint16 (deg)</li>
 * <li>bit 11: accumulated energy uint16 (kJ)</li>
 * </ul>
 */
public class CPMMS_Packet extends CPMM_Packet {

    public CPMMS_Packet(Decoder decoder) {
        decode(this, decoder);
    }

    public static CPMM_Packet create(Decoder decoder) {
        return new CPMMS_Packet(decoder);
    }

    static void decode(CPMM_Packet p, Decoder decoder) {
        final int flags = decoder.uint16();
        p.setPower(decoder.sint16());
        if ((flags & 0x0001) != 0) {
            p.setPedalPowerBalance((flags & 0x0002) != 0, decoder.uint8() / 2f);
        }
        if ((flags & 0x0004) != 0) {
            p.setAccumTorque(decoder.uint16(),
                    (flags & 0x0008) != 0 ? BikeTorque.TorqueSource.CRANK : BikeTorque.TorqueSource.WHEEL);
        }
        if ((flags & 0x0010) != 0) {
            final long revs = decoder.uint32();
            p.setWheelRevs(revs, decoder.uint16(), 32000, 2048);
        }
        if ((flags & 0x0020) != 0) {
            final int revs = decoder.uint16();
            p.setCrankRevs(revs, decoder.uint16(), 64000, 1024);
        }
        if ((flags & 0x0040) != 0) {
            p.extremeForceMagnitudeMaxNewtons = decoder.sint16();
            p.extremeForceMagnitudeMinNewtons = decoder.sint16();
        }
        if ((flags & 0x0080) != 0) {
            p.extremeTorqueMagnitudeMaxNm = decoder.sint16() / 32.0;
            p.extremeTorqueMagnitudeMinNm = decoder.sint16() / 32.0;
        }
        if ((flags & 0x0100) != 0) {
            final int packed = decoder.uint24();
            p.extremeAngleMaxDeg = packed & 0x0FFF;
            p.extremeAngleMinDeg = (packed >> 12) & 0x0FFF;
        }
        if ((flags & 0x0200) != 0) {
            p.deadSpotAngleTopDegrees = decoder.uint16();
        }
        if ((flags & 0x0400) != 0) {
            p.deadSpotAngleBottomDegrees = decoder.uint16();
        }
        if ((flags & 0x0800) != 0) {
            p.accumEnergyKj = decoder.uint16();
        }
    }
}
