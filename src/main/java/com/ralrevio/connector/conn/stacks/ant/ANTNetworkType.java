/*
 * Translates ANT network variants between integer codes and the connector's NetworkType enum, in
 * both directions, using switches and a linear scan of the cached constants.
 */
package com.ralrevio.connector.conn.stacks.ant;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

public enum ANTNetworkType {

    ANT_PLUS (0),
    SHIMANO (1),
    PIONEER (2);

    /**
     * values() returns a new array on each call, so caching it once spares fromCode an allocation
     * per lookup.
     */
    public static final ANTNetworkType[] VALUES = values();
    
    private final int code;
    
    /* ctor */ ANTNetworkType(int code) {
        this.code = code;
    }
    
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        switch (this) {
        case ANT_PLUS:  return HardwareConnectorTypes.NetworkType.ANT;
        case SHIMANO:   return HardwareConnectorTypes.NetworkType.ANT_SHIMANO;
        case PIONEER:   return HardwareConnectorTypes.NetworkType.ANT_PIONEER;
        default:
            Logger.assert_(name());
            return HardwareConnectorTypes.NetworkType.ANT;
        }
    }
    
    /**
     * Returns null when no constant carries the code, for example fromCode(3).
     */
    public static ANTNetworkType fromCode(int code) {
        for (ANTNetworkType type : VALUES) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    public static ANTNetworkType fromNetworkType(HardwareConnectorTypes.NetworkType networkType) {
        switch (networkType) {
        case ANT:           return ANT_PLUS;
        case ANT_SHIMANO:   return SHIMANO;
        case ANT_PIONEER:   return PIONEER;
        // Non-ANT network types have no ANT variant, so they return null without asserting.
        case BTLE:
        case SIM:
        case GPS:
        case INTERNAL:
            return null;
        default:
            // Any other type reaching here is flagged by assertion but still yields null.
            Logger.assert_(networkType);
            return null;
        }
    }
}
