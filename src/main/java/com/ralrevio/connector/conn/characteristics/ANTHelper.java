/*
 * Lets characteristic helpers send acknowledged data through their observer; the observer given to
 * the constructor must implement the nested Observer, because getObserver casts it to that type.
 */
package com.ralrevio.connector.conn.characteristics;

public abstract class ANTHelper extends CharacteristicHelper {

    public interface Observer extends CharacteristicHelper.Observer {

        boolean sendAcknowledgedData(Object o, byte[] data);
    }

    public ANTHelper(Observer observer) {
        super(observer);
    }

    @Override
    public Observer getObserver() {
        return (Observer) super.getObserver();
    }

    public boolean sendAcknowledgedData(String src, byte[] data) {
        return getObserver().sendAcknowledgedData(src, data);
    }
}
