/*
 * Parses a motion packet in wire order: a flags byte, an activity type byte, optional fields
 * selected by the flags, then an activity-specific section built by a MAM_ActivityInfo subclass
 * chosen by activity type. Each flagged field is read even when it is not kept, because every
 * decoder call consumes the next field and the activity section must start right after them.
 * Missing counters are set to -1.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class MAM_Packet extends Packet {
    public static final Logger L = new Logger("MAM_Packet");

    public final boolean hasMotionCountInfo;

    public final boolean hasTapDetectEventCounter;

    public final ActivityType activityType;

    public final int lastMotionEventTime_1024s;

    public final int motionCount;

    public final int motionCountRollover;

    public final int tapDetectEventCounter;

    public final MAM_ActivityInfo activityInfo;

    public MAM_Packet(Decoder decoder) {
        super(103);

        // Bits 0 to 7 each mark an optional field, except bit 2, which only matters when bit 1 is
        // set and then selects an 8-bit instead of a 16-bit motion count.
        final int flags = decoder.uint8();

        final boolean b0 = (flags & 0x01) > 0;
        final boolean b1 = (flags & 0x02) > 0;
        final boolean b2 = (flags & 0x04) > 0;
        final boolean b3 = (flags & 0x08) > 0;
        final boolean b4 = (flags & 0x10) > 0;
        final boolean b5 = (flags & 0x20) > 0;
        final boolean b6 = (flags & 0x40) > 0;
        final boolean b7 = (flags & 0x80) > 0;

        this.hasMotionCountInfo = b1;
        this.hasTapDetectEventCounter = b3;

        activityType = ActivityType.fromCode(decoder.uint8());

        // Optional fields that are read and skipped
        if (b0) {
            decoder.uint8();
        }

        if (b1) {
            if (b2) {
                // 8-bit counter
                motionCount = decoder.uint8();
                // The rollover holds the wrap point for the counter's width: 255 for the 8-bit
                // form and 65535 for the 16-bit form, so a count of 250 followed by 3 has crossed
                // 255.
                motionCountRollover = 0xff;
            } else {
                // 16-bit counter
                motionCount = decoder.uint16();
                motionCountRollover = 0xffff;
            }
            // The 16-bit event time is read only with motion count info, and always after the
            // count.
            lastMotionEventTime_1024s = decoder.uint16();
        } else {
            // -1 marks the motion fields absent; hasMotionCountInfo carries the same fact.
            motionCount = -1;
            lastMotionEventTime_1024s = -1;
            motionCountRollover = -1;
        }

        if (b3) {
            tapDetectEventCounter = decoder.uint8();
        } else {
            tapDetectEventCounter = -1;
        }

        // Bits 4 to 7 carry fields this class does not keep; they are still read so the decoder
        // lands on the activity section: a uint8 each for bits 4 and 5 and a uint16 each for bits
        // 6 and 7.
        if (b4) {
            decoder.uint8();
        }

        if (b5) {
            decoder.uint8();
        }

        if (b6) {
            decoder.uint16();
        }

        if (b7) {
            decoder.uint16();
        }

        // Activity dependent data
        MAM_ActivityInfo aai = null;
        // The activity type picks the section parser; for NONE, SWIMMING and RUNNING_FILTERED only
        // an error is logged and activityInfo stays null, so callers must check it.
        switch (activityType) {
        case NONE:
            L.e("Unexpected activityType", activityType);
            break;
        case CYCLING:
        case INDOOR_CYCLING:
            aai = new MAM_CyclingInfo(activityType, decoder);
            break;
        case ELLIPTICAL:
            aai = new MAM_EllipticalInfo(activityType,decoder);
            break;
        case RUNNING:
            aai = new MAM_RunningInfo(activityType, decoder);
            break;
        case X_COUNTING:
            aai = new MAM_XCountInfo(activityType,decoder);
            break;
        case SWIMMING:
        case RUNNING_FILTERED:
            L.e("Unsupported activityType", activityType);
            break;
        }

        this.activityInfo = aai;
    }

    public MAM_ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    public int getLastMotionEventTime_1024s() {
        return lastMotionEventTime_1024s;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public int getTapDetectEventCounter() {
        return tapDetectEventCounter;
    }

    public boolean hasMotionCountInfo() {
        return hasMotionCountInfo;
    }

    public boolean hasTapDetectEventCounter() {
        return hasTapDetectEventCounter;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getMotionCountRollover() {
        return motionCountRollover;
    }

    @Override
    public String toString() {
        return "MAM_Packet [activityInfo=" + activityInfo + ", lastMotionEventTime=" + lastMotionEventTime_1024s
                + ", motionCount=" + motionCount + ", tapDetectEventCounter=" + tapDetectEventCounter + "]";
    }
}
