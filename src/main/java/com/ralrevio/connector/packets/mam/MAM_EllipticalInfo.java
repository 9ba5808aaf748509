/*
 * Activity section with one optional field: flag bit 0 decides whether a uint16 speed follows the
 * flags byte.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_EllipticalInfo extends MAM_ActivityInfo {

    public final double speedMps;

    public final boolean hasSpeed;

    public MAM_EllipticalInfo(ActivityType activityType, Decoder decoder) {
        super(activityType);

        final int flagsA = decoder.uint8();

        final boolean b0 = (flagsA & 0x01) > 0;

        hasSpeed = b0;

        if (b0) {
            final int rawSpeed = decoder.uint16();
            // The raw value has eight fractional bits, so 640 / 256.0 gives 2.5; without the flag,
            // speedMps is -1 and hasSpeed is false.
            speedMps = (rawSpeed) / 256.0;
        }else {
            speedMps = -1;
        }
    }

    @Override
    public String toString() {
        return "MAM_EllipticalInfo [speedMps=" + speedMps + "]";
    }
}
