/*
 * Activity section that reads a flags byte and then only the fields whose flag bits are set, in
 * bit order, from the decoder MAM_Packet passes on. Absent fields become null, or
 * RiderPosition.NOT_AVAILABLE for the position.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.CycleMotion.RiderPosition;

public class MAM_CyclingInfo extends MAM_ActivityInfo {

    public final Angle instantTrunkAngle;

    public final RiderPosition instantRiderPosition;

    public final Integer accumSittingTimeSec;

    public final Integer accumStandingTimeSec;

    public MAM_CyclingInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);

        // Each set bit adds a field to the stream, so flags 0x05 mean a uint16 angle followed by a
        // uint8 sitting time, with no position byte between them.
        final int flagsA = decoder.uint8();

        final boolean b0 = (flagsA & 0x01) > 0;
        final boolean b1 = (flagsA & 0x02) > 0;
        final boolean b2 = (flagsA & 0x04) > 0;
        final boolean b3 = (flagsA & 0x08) > 0;

        if (b0) {
            final int rawInstantTrunkAngle = decoder.uint16();
            // The raw uint16 is passed straight to Angle.fromDegrees, so a raw 30 becomes an angle
            // of 30 degrees.
            instantTrunkAngle = Angle.fromDegrees(rawInstantTrunkAngle);
        } else {
            instantTrunkAngle = null;
        }

        if (b1) {
            final int rawRiderPosition = decoder.uint8();
            instantRiderPosition = RiderPosition.fromCode(rawRiderPosition);
        } else {
            instantRiderPosition = RiderPosition.NOT_AVAILABLE;
        }

        if (b2) {
            // Integer boxing lets null mark an absent time while a present reading can still be 0.
            accumSittingTimeSec = decoder.uint8();
        } else {
            accumSittingTimeSec = null;
        }

        if (b3) {
            accumStandingTimeSec = decoder.uint8();
        } else {
            accumStandingTimeSec = null;
        }
    }

    @Override
    public String toString() {
        return "MAM_CyclingInfo [instantTrunkAngle=" + instantTrunkAngle + ", instantRiderPosition=" + instantRiderPosition
                + ", accumSittingTimeSec=" + accumSittingTimeSec + ", accumStandingTimeSec=" + accumStandingTimeSec
                + "]";
    }
}
