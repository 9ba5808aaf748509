// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.message;

/**
 * Reads numbers out of ANT message bytes, which are little-endian.
 */
public class MessageUtils {

    /**
     * The unsigned little-endian number in length bytes from offset.
     */
    public static long numberFromBytes(byte[] data, int offset, int length) {
        long number = 0;
        for (int i = length - 1; i >= 0; i--) {
            number = (number << 8) | (data[offset + i] & 0xFF);
        }
        return number;
    }

    /**
     * The bits of value under mask, shifted down by shift.
     */
    public static int numberFromBits(int value, int mask, int shift) {
        return (value & mask) >>> shift;
    }

    public static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static boolean booleanFromNumber(int number) {
        return number != 0;
    }
}
