package com.ralrevio.connector.pages.antplus.shifting;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;

/**
 * Creates an {@link ANTDataPageShifting} from raw ANT+ Electronic Shifting Device data.
 * <ul>
 * <li>0x01 - Shifting System Data Page
 * </ul>
 */
public abstract class ANTPlusShiftingDataPageFactory {

    public static final Logger L = new Logger("ANTPlusShiftingDataPageFactory");

    /**
     * Parse the raw bytes into an ANTDataPageShifting.
     * <p>
     * The 1st byte must be the DataPage number.
     * 
     * @return ANTDataPageShifting
     */
    public static ANTDataPageShifting create(byte[] payload) {
        // The payload must hold at least one byte. An empty array throws
        // ArrayIndexOutOfBoundsException here.
        int dataPageNum = Decode.uint8(payload[0]);
        ANTDataPageShifting.ANTDataPageShiftingType type = ANTDataPageShifting.ANTDataPageShiftingType.fromPageNumber(dataPageNum);
        // Unknown pages are logged and return null. The default branch returns null silently and
        // is reached only by a constant added without a case here.
        switch (type) {
        case SHIFT_SYSTEM_STATUS:
            return new ANTDataPageShiftingSystemStatus(type, payload);
        case UNKNOWN:
            L.w("Received unknown data page: " + dataPageNum);
            return null;
        default:
            return null;
        }
    }

}
