package com.ralrevio.connector.capabilities;

/**
 * Gps capability data.
 */
public interface Gps$Data extends Capability.Data {
}
