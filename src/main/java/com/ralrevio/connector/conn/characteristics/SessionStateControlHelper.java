/*
 * Abstract base that joins a characteristic helper, built with an Observer, to the Capability
 * interface; it adds no behavior of its own.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;

public abstract class SessionStateControlHelper extends CharacteristicHelper implements Capability {

    public static final Logger L = new Logger("SessionStateControlHelper");

    public SessionStateControlHelper(Observer observer) {
        super(observer);
    }

}
