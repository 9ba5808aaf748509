/*
 * Maps a numeric component code to the part of the shifting system that sent it, from the whole
 * system through the derailleurs and shifters.
 */
package com.ralrevio.connector.pages.antplus.shifting;

/**
 * Flags indicating the network device from which information is being transmitted.
 * 
 */
public enum ANTPlusShiftingComponentType {
    
    SYSTEM(0x00),
    FRONT_DERAILLEUR(0x01),
    REAR_DERAILLEUR(0x02),
    LEFT_SHIFTER(0x03),
    RIGHT_SHIFTER(0x04),
    EXTENSION_SHIFTER_ONE(0x05),
    LEFT_EXTENSION_SHIFTER_ONE(0x06),
    RIGHT_EXTENSION_SHIFTER_ONE(0x07),
    EXTENSION_SHIFTER_TWO(0x08),
    LEFT_EXTENSION_SHIFTER_TWO(0x09),
    RIGHT_EXTENSION_SHIFTER_TWO(0x0A),
    UNKNOWN(0x0F);
    
    private static final ANTPlusShiftingComponentType[] VALUES = values();
    
    private final int mCode;
    
    private ANTPlusShiftingComponentType(int code) {
        mCode = code;
    }
    
    /**
     * Returns null, not UNKNOWN, for a code without a constant: 0x0B gives null while 0x0F gives
     * UNKNOWN, so callers must check for null.
     */
    public static ANTPlusShiftingComponentType fromCode(int code) {
        for (ANTPlusShiftingComponentType type : VALUES) {
            if (type.mCode == code) return type;
        }
        return null;
    }

}
