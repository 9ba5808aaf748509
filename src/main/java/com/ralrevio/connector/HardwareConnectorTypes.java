/*
 * Declares the network transports and sensor kinds the connector deals with. NetworkType pairs
 * each transport with a unique integer code, checked when the class loads, and a string key equal
 * to its name. SensorType is a plain list with no codes.
 */
package com.ralrevio.connector;

import android.util.SparseArray;

public class HardwareConnectorTypes {

    //----------------------------------------
    // Type-safe enumeration for various network types supported
    //----------------------------------------
    public enum NetworkType {
        BTLE(0, "BTLE"),
        ANT(1, "ANT"),
        GPS(2, "GPS"),
        SIM(3, "SIM"),
        INTERNAL(4, "INTERNAL"),
        ANT_SHIMANO(5, "ANT_SHIMANO"),
        ANT_PIONEER(6, "ANT_PIONEER"),
        ;

        public final static NetworkType[] VALUES = values();

        private final static SparseArray<NetworkType> CODE_LOOKUP = new SparseArray<>();

        private final int code;

        private final String key;

        NetworkType(int code, String key) {
            this.code = code;
            this.key = key;
        }

        public boolean isSim() {
            return this == SIM;
        }

        /**
         * ANT_SHIMANO counts as ANT here, but ANT_PIONEER does not. Both constants answer false to
         * isBtle and isSim.
         */
        public boolean isAnt() {
            return this == ANT || this == ANT_SHIMANO;
        }

        public boolean isAntShimano() {
            return this == ANT_SHIMANO;
        }

        public boolean isBtle() {
            return this == BTLE;
        }

        public String getKey() {
            return key;
        }

        static {
            // The static block runs after every constant and CODE_LOOKUP exist. A duplicated code
            // aborts class loading with an AssertionError.
            for (final NetworkType networkType : VALUES) {
                if (CODE_LOOKUP.indexOfKey(networkType.code) < 0) {
                    CODE_LOOKUP.put(networkType.code, networkType);
                } else {
                    throw new AssertionError("Non unique code");
                }
            }
        }
    }

    //-----------------------------------------
    // Type-safe enumeration for various sensor types
    //-----------------------------------------
    public enum SensorType {
        BIKE_POWER,
        BIKE_SPEED,
        BIKE_CADENCE,
        BIKE_SPEED_CADENCE,
        FOOTPOD,
        HEARTRATE,
        DISPLAY,
        GPS,
        BOLT,
        BAROM,
        TEMP,
        ACCEL,
        ANCS,
        FITNESS_EQUIP,
        MUSCLE_OXYGEN,
        GEAR_SELECTION,
        BIKE_RADAR,
        TYRE_PRESSURE,
        DFU,
        HEADWIND,
        LEV,
        ;
    }

}
