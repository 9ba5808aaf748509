/*
 * Integer codes for stopped, recording and paused; STOPPED is 0, the default of an unset int.
 */
package com.altaza.ghostracer.shared;

public class State {
    public static final int STOPPED = 0;
    public static final int RECORDING = 1;
    public static final int PAUSED = 2;
}
