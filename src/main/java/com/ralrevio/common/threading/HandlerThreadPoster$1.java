/*
 * Abstract Poller base with a zero poll interval and a null name.
 */
package com.ralrevio.common.threading;

public abstract class HandlerThreadPoster$1 extends Poller {

    protected HandlerThreadPoster$1() {
        super(0, null);
    }
}
