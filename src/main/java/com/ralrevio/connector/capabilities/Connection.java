/*
 * Declares connection tracking. Listeners get each state change as an old and new pair, plus
 * signal strength readings as a raw integer.
 */
package com.ralrevio.connector.capabilities;

public interface Connection extends Capability {

    public enum State {

        CONNECTING,

        CONNECTED,

        DISCONNECTING,

        DISCONNECTED,

    }

    public interface Listener {

        public void onStateChanged(State oldState, State newState);

        public void onRssi(int rssi);

    }

}
