// Stand-in for the Sony SmartExtension host library (not served by any registry): only what the
// app's smartwatch package calls.
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlTouchEvent {

    private final int action;
    private final int x;
    private final int y;

    /**
     * action: 0 press, 1 long press, 2 release; x and y in pixels of the watch screen.
     */
    public ControlTouchEvent(int action, int x, int y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
