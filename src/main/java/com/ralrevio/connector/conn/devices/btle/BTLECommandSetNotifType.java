package com.ralrevio.connector.conn.devices.btle;

/**
 * What a client characteristic configuration write asks for: notifications, indications or
 * neither.
 */
public enum BTLECommandSetNotifType {

    NOTIF,

    INDIC,

    DISABLE;

    public boolean isEnabled() {
        return this != DISABLE;
    }
}
