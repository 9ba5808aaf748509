package com.ralrevio.connector.conn.characteristics;

/**
 * Common type of the listeners a helper keeps for its capability.
 */
public interface CapabilityListener {

}
