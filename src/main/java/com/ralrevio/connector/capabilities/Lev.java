package com.ralrevio.connector.capabilities;

/**
 * Capability of a light electric vehicle: listeners hear when its error message code changes.
 */
public interface Lev extends Capability {

    public interface Listener {

        public void onErrorMsgCodeChanged(int errorCode);

    }

}
