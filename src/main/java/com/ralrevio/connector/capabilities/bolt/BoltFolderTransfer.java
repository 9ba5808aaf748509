package com.ralrevio.connector.capabilities.bolt;

/**
 * This class describes a folder transfer to the Bolt.
 */
public abstract class BoltFolderTransfer {

}
