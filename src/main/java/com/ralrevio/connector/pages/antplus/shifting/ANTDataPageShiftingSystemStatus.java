package com.ralrevio.connector.pages.antplus.shifting;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection.GearType;

/**
 * 0x01 - Shifting System Data Page
 * <ul>
 * Payload:
 * <li>byte[0] = Page Number
 * <li>byte[1] = n/a
 * <li>byte[2] = n/a
 * <li>byte[3] = n/a
 * <li>byte[4] = bits [0-4] Elec Shifting Rear Current Gear, bits [5-7] Elec Shifting Front Current Gear
 * <li>byte[5] = bits [0-4] Elec Shifting Number of Rear Gears, bits [5-7] Elec Shifting Number of Front Gears
 * <li>byte[6] = 0xFF - Reserved
 * <li>byte[7] = 0xFF - Reserved
 * </ul>
 */
@SuppressWarnings("unused")
public class ANTDataPageShiftingSystemStatus extends ANTDataPageShifting {

    /**
     * One Decoder per thread, reused through reset() so each page avoids an allocation. It is
     * thread-local because the decoder keeps its read position, and parsers on different threads
     * must not share it.
     */
    public static final ThreadLocal<Decoder> DECODERS = new ThreadLocal<Decoder>() {
        @Override
        public Decoder initialValue() {
            return new Decoder(new byte[0]);
        }
    };

    public final int mCurrentGearFront;

    public final int mCurrentGearRear;

    public final int mTotalGearsFront;

    public final int mTotalGearsRear;

    public ANTDataPageShiftingSystemStatus(ANTDataPageShiftingType pageType, byte[] payload) {
        super(pageType);

        Decoder decoder = DECODERS.get();
        decoder.reset(payload);
        decoder.uint8();
        decoder.uint8();
        decoder.uint8();
        int currentGear = decoder.uint8();
        int totalGears = decoder.uint8();

        // Each byte packs two fields: the low 5 bits (0-31) are rear and the top 3 bits (0-7) are
        // front. For example, 0x43 = 0100 0011 gives rear 3 and front 2.
        mCurrentGearRear = MessageUtils.numberFromBits(currentGear, 0x0000001F, 0);
        mCurrentGearFront = MessageUtils.numberFromBits(currentGear, 0x000000E0, 5);
        mTotalGearsRear = MessageUtils.numberFromBits(totalGears, 0x0000001F, 0);
        mTotalGearsFront = MessageUtils.numberFromBits(totalGears, 0x000000E0, 5);
    }

    @Override
    public ANTDataPageShiftingType getPageType() {
        return ANTDataPageShiftingType.SHIFT_SYSTEM_STATUS;
    }

    public int getCurrentGear(GearType gearType) {
        switch (gearType) {
        case FRONT:
            // An all-ones field (7 for front, 31 for rear) is reported as -1 rather than as a gear
            // number.
            return mCurrentGearFront == 0x07 ? -1 : mCurrentGearFront;
        case REAR:
            return mCurrentGearRear == 0x1F ? -1 : mCurrentGearRear;
        default:
            // Only FRONT and REAR are handled. Any other type asserts and yields -1.
            Logger.assert_(gearType);
            return -1;
        }
    }

    /**
     * Totals are returned raw with no sentinel mapping: 0-7 for front and 0-31 for rear.
     */
    public int getTotalNumberOfGears(GearType gearType) {
        switch (gearType) {
        case FRONT:
            return mTotalGearsFront;
        case REAR:
            return mTotalGearsRear;
        default:
            Logger.assert_(gearType);
            return 0;
        }
    }

}
