package com.ralrevio.connector.conn.characteristics.bolt;

/**
 * Listener of BNotifHelper: the computer's answer to a notification request, 0 meaning success.
 */
public interface BNotifListener {

    void onNotifReqRsp(int notifReqId, int notifReqResult);

}
