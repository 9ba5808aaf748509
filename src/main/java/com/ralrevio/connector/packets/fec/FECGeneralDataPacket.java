/*
 * Decodes the FE-C general data page after FECPacket.create has read the page number, reading the
 * fields in page order and keeping elapsed time and distance as raw rolling counts.
 */
package com.ralrevio.connector.packets.fec;

import com.ralrevio.common.codecs.Decoder;

/**
 * General FE data page: equipment type, elapsed time (1/4 s, rolls over at 64 s), distance (m,
 * rolls over at 256 m) and speed (0.001 m/s, 0xFFFF when invalid).
 */
public class FECGeneralDataPacket extends FECPacket {

    /**
     * Codes are the low five bits of the type byte; codes not listed map to UNKNOWN, whose -1
     * can't match a masked value.
     */
    public enum FECEquipmentType {
        GENERAL(16),
        TREADMILL(19),
        ELLIPTICAL(20),
        ROWER(22),
        CLIMBER(23),
        NORDIC_SKIER(24),
        TRAINER(25),
        UNKNOWN(-1);

        private final int code;

        FECEquipmentType(int code) {
            this.code = code;
        }

        public boolean isTrainer() {
            return this == TRAINER;
        }

        public static FECEquipmentType fromCode(int code) {
            for (FECEquipmentType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public final FECEquipmentType mEquipmentType;
    public final int mElapsedTime1_4Sec;
    public final int mDistanceM;
    public final Double mSpeedMps;

    public FECGeneralDataPacket(Decoder decoder) {
        super(235);
        // Masking keeps the low five bits; example: 0x39 & 0x1F is 25, giving TRAINER.
        mEquipmentType = FECEquipmentType.fromCode(decoder.uint8() & 0x1F);
        // A raw byte, 0 to 255 quarter seconds before it wraps.
        mElapsedTime1_4Sec = decoder.uint8();
        mDistanceM = decoder.uint8();
        int speed = decoder.uint16();
        // Example: raw 5000 becomes 5.0 m/s; 0xFFFF becomes null.
        mSpeedMps = (speed != 0xFFFF) ? speed / 1000.0 : null;
    }

    public FECEquipmentType getFECEquipmentType() {
        return mEquipmentType;
    }

    public int getElapsedTime1_4Sec() {
        return mElapsedTime1_4Sec;
    }

    public int getDistanceM() {
        return mDistanceM;
    }

    /**
     * @return the speed, or null when the equipment reports none.
     */
    public Double getSpeedMps() {
        return mSpeedMps;
    }

    @Override
    public String toString() {
        return "FECGeneralDataPacket [" + mEquipmentType + " time=" + mElapsedTime1_4Sec + " dist=" + mDistanceM + " speed="
                + mSpeedMps + "]";
    }

}
