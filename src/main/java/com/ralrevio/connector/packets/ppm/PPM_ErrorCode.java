/*
 * Turns a pedal error code into a name for log output, as the response packets' toString methods
 * use it.
 */
package com.ralrevio.connector.packets.ppm;

public abstract class PPM_ErrorCode {
    public static String toString(int errorCode) {
        switch (errorCode) {
            case 0x00: return "NO_ERROR";
            case 0x01: return "PARAMETER";
            case 0x02: return "BATTERY";
            case 0x03: return "ZERO";
            case 0x04: return "ZERO_RANGE";
            case 0x06: return "NOISE";
            case 0x07: return "LOAD_WITHOUT_ZERO";
            case 0x08: return "LOAD_OUT_OF_RANGE";
            case 0x0A: return "NO_RSP_FROM_SUB";
            case 0x0B: return "NOT_SUPPORTED";
            case 0x0C: return "OTHER";
            case 0x0D: return "TEMP_RAPID_CHANGE";
            // Unlisted codes such as 0x05 or 0x09 print with their decimal value, so 5 becomes
            // UNKNOWN_5.
            default: return "UNKNOWN_" + errorCode;
        }
    }
}
