/*
 * Activity section for X_COUNTING: a flags byte selects up to three uint16 accumulated times and a
 * uint8 orientation code, read in bit order. Absent times are -1 and an absent orientation is
 * null; the has methods test the times for a non-negative value instead of storing flags.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.XMotion.DeviceOrientation;

public class MAM_XCountInfo extends MAM_ActivityInfo {
            
    public final int accumMovingTime_1024s;

    public final int accumCorrectPosTime_1024s;

    public final int accumIncorrectPosTime_1024s;

    public final DeviceOrientation deviceOrientation;
    
    public MAM_XCountInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);

        final int flagsA = decoder.uint8();

        // Decode.flagSet is given the masks 1, 2, 4 and 8, which are bits 0 to 3 of the flags
        // byte.
        final boolean b0 = Decode.flagSet(flagsA,1);
        final boolean b1 = Decode.flagSet(flagsA,2);
        final boolean b2 = Decode.flagSet(flagsA,4);
        final boolean b3 = Decode.flagSet(flagsA,8);

        if (b0) {
            accumMovingTime_1024s = decoder.uint16();
        } else {
            accumMovingTime_1024s = -1;
        }
        
        if (b1) {
            accumCorrectPosTime_1024s = decoder.uint16();
        } else {
            accumCorrectPosTime_1024s = -1;
        }
        
        if (b2) {
            accumIncorrectPosTime_1024s = decoder.uint16();
        } else {
            accumIncorrectPosTime_1024s = -1;
        }
        
        if (b3) {
            // The orientation byte comes last, so with flags 0x09 it directly follows the moving
            // time.
            deviceOrientation = DeviceOrientation.fromCode(decoder.uint8());
        } else {
            deviceOrientation = null;
        }
    }

    public int getAccumMovingTime_1024s() {
        return accumMovingTime_1024s;
    }

    public int getAccumCorrectPosTime_1024s() {
        return accumCorrectPosTime_1024s;
    }

    public int getAccumIncorrectPosTime_1024s() {
        return accumIncorrectPosTime_1024s;
    }

    public DeviceOrientation getDeviceOrientation() {
        return deviceOrientation;
    }
    
    /**
     * A present reading of 0 still counts as present, since only the -1 marker fails the test; the
     * same holds for the other two has methods.
     */
    public boolean hasAccumMovingTime() {
        return (accumMovingTime_1024s >= 0);
    }
    
    public boolean hasAccumCorrectPosTime() {
        return (accumCorrectPosTime_1024s >= 0);
    }
    
    public boolean hasAccumIncorrectPosTime() {
        return (accumIncorrectPosTime_1024s >= 0);
    }

    @Override
    public String toString() {
        return "MAM_XCountInfo [accumMovingTime_1024s=" + accumMovingTime_1024s + ", accumCorrectPosTime_1024s="
                + accumCorrectPosTime_1024s + ", accumIncorrectPosTime_1024s=" + accumIncorrectPosTime_1024s
                + ", deviceOrientation=" + deviceOrientation + "]";
    }
    
}
