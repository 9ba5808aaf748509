/*
 * Declares the battery capability. BatteryLevel maps integer codes to levels through a SparseArray
 * built once at class load, and that build step rejects duplicate codes. Any code without a level
 * maps to UNKNOWN. isLowerLevel orders the known levels, and listeners receive battery data
 * samples.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface Battery extends Capability {

    public enum BatteryLevel {

        CRITICAL(0),

        LOW(1),

        GOOD(2),

        UNKNOWN(255),

        ;

        public static final BatteryLevel[] VALUES = BatteryLevel.values();

        /**
         * Filled by the static block below, which relies on VALUES and this field already being
         * initialised above it.
         */
        private static SparseArray<BatteryLevel> CODE_LOOKUP = new SparseArray<BatteryLevel>();

        static {
            for (BatteryLevel batteryLevel : BatteryLevel.VALUES) {
                // Two constants sharing a code would make class initialisation fail with this
                // error instead of silently overwriting an entry.
                if (CODE_LOOKUP.indexOfKey(batteryLevel.code) >= 0) throw new AssertionError("Non unique code " + batteryLevel.code);
                CODE_LOOKUP.put(batteryLevel.code, batteryLevel);
            }
        }

        private final int code;

        BatteryLevel(int code) {
            this.code = code;
        }

        /**
         * Codes that name no level give UNKNOWN.
         */
        public static BatteryLevel fromCode(int code) {
            // A code with no level maps to UNKNOWN, so fromCode(1) gives LOW and fromCode(7) gives
            // UNKNOWN.
            return CODE_LOOKUP.get(code, UNKNOWN);
        }

        /**
         * Returns true when other ranks below this level in the order CRITICAL, LOW, GOOD. For
         * example, GOOD.isLowerLevel(LOW) is true and LOW.isLowerLevel(GOOD) is false. UNKNOWN
         * treats every argument, itself included, as lower.
         */
        public boolean isLowerLevel(BatteryLevel other) {
            switch (this) {
                case CRITICAL:
                    return false;
                case GOOD:
                    switch (other) {
                        case CRITICAL:
                        case LOW:
                            return true;
                        default:
                            return false;
                    }
                case LOW:
                    switch (other) {
                        case CRITICAL:
                            return true;
                    }
                    // Reached when LOW is compared with LOW, GOOD or UNKNOWN, and falls through to
                    // return false.
                    break;
                case UNKNOWN:
                    return true;
            }
            return false;
        }

    }

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onBatteryData(Data batteryData);

    }

}
