package com.ralrevio.connector.util.gymconn;

/**
 * User data sent to a fitness equipment.
 */
public abstract class GymConnUserData {

    public enum FEGender {
        MALE(0),
        FEMALE(1);

        private final int code;

        FEGender(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}
