/*
 * Defines a lifestyle enum whose constants carry integer codes, from sedentary at 0 up to
 * extra_active at 4, and converts a code back to its constant.
 */
package com.ralrevio.common.datatypes;

public class CalorieHelper {
    
    public enum Lifestyle {
        extra_active(4), 
        lightly_activity(1), 
        moderatetely_active(2), 
        sedentary(0), 
        very_active(3);

        final int code;

        Lifestyle(int code) {
            this.code = code;
        }

        public int getCode() { return code; }

        /**
         * Scans every constant in turn and returns null for any code outside 0 to 4, so callers
         * must check the result.
         */
        public static Lifestyle fromCode(int code) {
            for (Lifestyle value : values()) {
                if (value.getCode() == code)
                    return value;
            }
            return null;
        }
    }
  
}
