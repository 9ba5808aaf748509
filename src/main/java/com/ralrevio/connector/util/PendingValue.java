/*
 * Holds a pending value until confirm promotes it, or a given value, to confirmed and clears
 * pending.
 */
package com.ralrevio.connector.util;

public class PendingValue {
    
    public Object confirmed;
    public Object pending;
    
    public synchronized void confirm() {
        confirmed = pending;
        pending = null;
    }
    
    public synchronized void confirm(Object value) {
        confirmed = value;
        pending = null;
    }
    
    public synchronized Object getConfirmed() {
        return confirmed;
    }

}
