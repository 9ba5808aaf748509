package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Kind of a fitness equipment.
 */
public interface FEType extends Capability {

    public interface Data extends Capability.Data {

    }

    public enum FETypeModelCode {
        TREADMILL(0),
        INDOOR_BIKE(1),
        ROWER(2),
        ELLIPTICAL(3),
        STAIR_CLIMBER(4);

        private final int code;

        FETypeModelCode(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static FETypeModelCode fromCode(int code) {
            for (FETypeModelCode type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

}
