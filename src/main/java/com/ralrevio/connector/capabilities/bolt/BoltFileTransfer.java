package com.ralrevio.connector.capabilities.bolt;

import java.io.File;

/**
 * This class describes a file transfer to the Bolt.
 */
public abstract class BoltFileTransfer {

    /**
     * Kind of transfer; getType and getBoltFileTransferType both return this enum.
     */
    public enum BoltFileTransferType {
        PULL,
        PULL_DELTA,
        PUSH,
        PUSH_DELTA,
        TWO_WAY_MD5,
        DELETE
    }

    /**
     * Names the transfer kind; getBoltFileTransferType returns the same type.
     */
    public abstract BoltFileTransferType getType();

    public abstract String getRemotePath();

    /**
     * Return a File on Local Device.
     */
    public abstract File getLocalFile();

    /**
     * Return a File Size in Bytes.
     */
    public abstract long getLocalFileSize();

    /**
     * Return BoltFileTransferType.
     */
    public abstract BoltFileTransferType getBoltFileTransferType();
}
