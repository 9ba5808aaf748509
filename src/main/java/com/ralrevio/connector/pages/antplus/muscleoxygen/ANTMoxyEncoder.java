/*
 * Builds the eight-byte muscle oxygen command page that carries one command together with a time
 * converted to ANT+ form.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.util.ant.ANTTime;

public abstract class ANTMoxyEncoder {

    /**
     * The bytes are written in this order: page number 16, command code, reserved 0xFF, signed
     * timezone offset, then the four-byte ANT+ time, both times derived by ANTTime from the given
     * instant.
     */
    public static byte[] encodeCommandReq(ANTMoxyCommandId cmdId, TimeInstant timestamp) {
        long antPlusTime = ANTTime.toAntPlusTime(timestamp.asMs());
        int antPlusTimezoneOffset = ANTTime.toAntPlusTimezoneOffset(timestamp);

        Encoder encoder = new Encoder();

        encoder.uint8(ANTMoxyPageType.COMMANDS.getPageNumber());
        encoder.uint8(cmdId.getCode());
        encoder.uint8(0xFF); // reserved
        encoder.int8(antPlusTimezoneOffset);
        encoder.uint32(antPlusTime);

        return encoder.toByteArray();
    }

}
