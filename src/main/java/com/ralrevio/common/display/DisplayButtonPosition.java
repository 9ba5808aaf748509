/*
 * Lists the six button ids that DisplayButtonCfg.getButtonFunction accepts.
 */
package com.ralrevio.common.display;

public abstract class DisplayButtonPosition {

    public static final int[] VALUES = { 2, 1, 8, 4, 16, 0 };

}
