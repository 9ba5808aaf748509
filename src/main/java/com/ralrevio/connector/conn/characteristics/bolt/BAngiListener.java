package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.connector.capabilities.bolt.BoltAngi;

/**
 * Listener of BAngiHelper: the events of the BoltAngi capability.
 */
public interface BAngiListener extends BoltAngi.Listener {

}
