/*
 * Declares button input. Button actions and positions are enumerated, and listeners receive button
 * input data samples.
 */
package com.ralrevio.connector.capabilities;

public interface ButtonInput extends Capability {

    public enum ButtonAction {

        PRESS,

        DOWN,

        UP,

        LONG_PRESS,

        LONG_PRESS_CONTINUE,

        DOUBLE_PRESS

    }

    public enum ButtonPosition {

        LEFT_1,

        LEFT_2,

        RIGHT_1,

        RIGHT_2,

        CENTER,
    }

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onButtonInputData(Data data);

    }

}
