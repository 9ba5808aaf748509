/*
 * Carries a result code and optional extra bytes that StdBlobReceiver writes into its response.
 * The three shared constants cover success, decode failure and out-of-sequence, and
 * StdBlobResultCode interprets the code for success() and toString().
 */
package com.ralrevio.connector.packets.bolt.blob;

import java.util.Arrays;

/**
 * Result from StdBlobReceiver#onBlob.
 */
public class StdBlobResult {

    public static final StdBlobResult SUCCESS = new StdBlobResult(StdBlobResultCode.SUCCESS);
    public static final StdBlobResult DECODING_ERROR = new StdBlobResult(StdBlobResultCode.DECODING_ERROR);
    public static final StdBlobResult OUT_OF_SEQUENCE = new StdBlobResult(StdBlobResultCode.OUT_OF_SEQUENCE);

    public final int blobResultCode;

    /**
     * The shown constructor always sets this to null, so encodeStdBlobRsp writes only its four
     * header bytes for these results.
     */
    public final byte[] customBytes;

    public StdBlobResult(int blobResultCode) {
        this.blobResultCode = blobResultCode;
        this.customBytes = null;
    }

    public byte[] getCustomBytes() {
        return customBytes;
    }

    public int getStdBlobResultCode() {
        return blobResultCode;
    }

    public boolean success() {
        return StdBlobResultCode.success(blobResultCode);
    }

    @Override
    public String toString() {
        return "StdBlobResult [" + StdBlobResultCode.toString(blobResultCode) + " custom=" + Arrays.toString(customBytes) + "]";
    }

}
