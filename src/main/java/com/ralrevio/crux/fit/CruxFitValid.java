/*
 * Holds the FIT invalid-value sentinels for each base type, plus helpers that turn a raw field
 * value into a nullable Java value. Each helper compares the raw int with its type's sentinel and
 * returns null on a match. Otherwise it converts, scales or masks the value.
 */
package com.ralrevio.crux.fit;

import com.garmin.fit.DateTime;

public class CruxFitValid {

    public static final int INVALID_FIELD_NUM=255; /* invalid FIELD_NUM */

    public static final int INVALID_BOOL = (0xFF);
    public static final int INVALID_BYTE = (0xFF);
    public static final int INVALID_ENUM = (0xFF);
    public static final int INVALID_SINT16 = (0x7FFF);
    public static final int INVALID_SINT32 = (0x7FFFFFFF);
    public static final int INVALID_SINT8 = (0x7F);
    public static final int INVALID_STRING = (0x0);
    public static final int INVALID_UINT16 = (0xFFFF);
    /**
     * Types ending in Z use zero as their invalid value, so the z helpers return null for 0.
     */
    public static final int INVALID_UINT16Z = (0x0);
    /**
     * As an int this constant is -1. The uint32 helpers compare against it before masking, so a
     * raw -1 means invalid rather than 4294967295.
     */
    public static final int INVALID_UINT32 = (0xFFFFFFFF);
    public static final int INVALID_UINT32Z = (0x0);
    public static final long INVALID_UINT64 = (0xFFFFFFFFFFFFFFFFL);
    public static final long INVALID_UINT64Z = (0x00);
    public static final long INVALID_SINT64 = (0x7FFFFFFFFFFFFFFFL);
    public static final int INVALID_UINT8 = (0xFF);
    public static final int INVALID_UINT8Z = (0x0);

    public static Float sint16(final int value, final float scale) {
        return value == INVALID_SINT16 ? null : value / scale;
    }

    public static Integer sint32(final int value) {
        return value == INVALID_SINT32 ? null : value;
    }

    public static Byte sint8(final int value) {
        return value == INVALID_SINT8 ? null : (byte) value;
    }

    public static Float uint16(final int value, final double scale, final double offset) {
        // Computes value / scale - offset in double before narrowing to float. With scale 5 and
        // offset 500, a raw 3000 gives 100.0.
        return value == INVALID_UINT16 ? null : (float)(value / scale - offset);
    }

    public static Integer uint16(final int value) {
        return value == INVALID_UINT16 ? null : value;
    }

    public static Float uint32(final int value, final float scale) {
        // Masking with 0xFFFFFFFFL reads the int as unsigned, so a raw -2 becomes 4294967294
        // before the division.
        return value == INVALID_UINT32 ? null : (value & 0xFFFFFFFFL) / scale;
    }

    public static Long uint32(final int value) {
        return value == INVALID_UINT32 ? null : (value & 0xFFFFFFFFL);
    }

    public static Long uint32z(final int value) {
        return value == INVALID_UINT32Z ? null : (value & 0xFFFFFFFFL);
    }

    public static Float uint8(final int value, final float scale) {
        return value == INVALID_UINT8 ? null : (float) value / scale;
    }

    public static Short uint8(final int value) {
        return value == INVALID_UINT8 ? null : (short) value;
    }

    public static Short uint8z(final int value) {
        return value == INVALID_UINT8Z ? null : (short) value;
    }

    public static DateTime validTime(final int value) {
        // The value is masked to unsigned before it is compared with DateTime.INVALID, so the
        // check covers the full 32-bit range.
        final long unsigned = value & 0xFFFFFFFFL;
        return unsigned == DateTime.INVALID ? null : new DateTime(unsigned);
    }
}
