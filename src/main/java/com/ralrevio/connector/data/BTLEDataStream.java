package com.ralrevio.connector.data;

import com.ralrevio.common.codecs.Crc16;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks over data streamed to a device.
 */
public abstract class BTLEDataStream {

    public static int computeCRC16(byte[] data) {
        return new Crc16().addBytes(data).finish();
    }

    /**
     * @return the 32-byte SHA-256 digest of the data
     */
    public static byte[] computeHash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
