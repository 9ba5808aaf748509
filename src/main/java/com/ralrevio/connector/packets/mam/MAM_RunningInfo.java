/*
 * Running section of a motion packet: a flags byte whose bits 0 to 2 select three optional field
 * groups read in order, and whose bit 7 sets isRunning without adding any bytes. Each absent value
 * is set to -1 and paired with a has flag, so callers can test either one.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_RunningInfo extends MAM_ActivityInfo {

    public final boolean isRunning;

    public final int accumSquaredJerkX;

    public final int accumSquaredJerkY;

    public final int accumSquaredJerkZ;

    public final boolean hasAccumJerk;

    public final int accumGroundContactTimeMs;

    public final boolean hasAccumGroundContactTimeMs;

    public final int accumVerticalOscillationMm;

    public final boolean hasAccumVerticalOscillation;

    public MAM_RunningInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);

        final int flagsA = decoder.uint8();

        final boolean b0 = (flagsA & 0x01) > 0;
        final boolean b1 = (flagsA & 0x02) > 0;
        final boolean b2 = (flagsA & 0x04) > 0;
        // Bits 3 to 6 are not examined, so no fields are read for them.
        final boolean b7 = (flagsA & 0x80) > 0;

        this.hasAccumJerk = b0;
        this.hasAccumGroundContactTimeMs = b1;
        this.hasAccumVerticalOscillation = b2;
        this.isRunning = b7;

        // Bit 0 brings all three jerk axes together as uint24 values, X then Y then Z; they are
        // never present separately.
        if (b0) {
            accumSquaredJerkX = decoder.uint24();
            accumSquaredJerkY = decoder.uint24();
            accumSquaredJerkZ = decoder.uint24();
        } else {
            // -1 lies outside the range of an unsigned read, so it stays distinct from any real
            // accumulated value.
            accumSquaredJerkX = -1;
            accumSquaredJerkY = -1;
            accumSquaredJerkZ = -1;
        }

        if (b1) {
            // Fields after the jerk group shift with it: with flags 0x06, ground contact time is
            // the first uint16 after the flags byte and vertical oscillation is the second.
            accumGroundContactTimeMs = decoder.uint16();
        } else {
            accumGroundContactTimeMs = -1;
        }

        if (b2) {
            accumVerticalOscillationMm = decoder.uint16();
        } else {
            accumVerticalOscillationMm = -1;
        }

    }

    public boolean hasAccumJerk() {
        return hasAccumJerk;
    }

    public boolean hasAccumGroundContactTimeMs() {
        return hasAccumGroundContactTimeMs;
    }

    public boolean hasAccumVerticalOscillation() {
        return hasAccumVerticalOscillation;
    }

    public int getAccumSquaredJerkX() {
        return accumSquaredJerkX;
    }

    public int getAccumSquaredJerkY() {
        return accumSquaredJerkY;
    }

    public int getAccumSquaredJerkZ() {
        return accumSquaredJerkZ;
    }

    public int getAccumGroundContactTimeMs() {
        return accumGroundContactTimeMs;
    }

    public int getAccumVerticalOscillationMm() {
        return accumVerticalOscillationMm;
    }

    @Override
    public String toString() {
        return "MAM_RunningInfo [isRunning=" + isRunning + ", accumSquaredJerkX=" + accumSquaredJerkX + ", accumSquaredJerkY="
                + accumSquaredJerkY + ", accumSquaredJerkZ=" + accumSquaredJerkZ + ", accumGroundContactTimeMs="
                + accumGroundContactTimeMs + ", accumVerticalOscillationMm=" + accumVerticalOscillationMm + "]";
    }
}
