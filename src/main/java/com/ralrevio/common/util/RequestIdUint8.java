/*
 * Holds one MustLock instance, constructible only from this class.
 */
package com.ralrevio.common.util;

public class RequestIdUint8 {

    public final MustLock ML = new MustLock();

    public static class MustLock {

        private MustLock() {
        }
    }
}
