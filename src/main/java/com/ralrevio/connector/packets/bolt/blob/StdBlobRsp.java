/*
 * Holds a response decoded by StdBlobReceiver.decodeStdBlobRsp. The request id, sequence and
 * result code are each one unsigned byte, and every remaining byte becomes customBytes.
 */
package com.ralrevio.connector.packets.bolt.blob;

import java.util.Arrays;

/**
 * Standard blob response.
 * 
 */
public class StdBlobRsp {

    public final int requestId;

    /**
     * The lastSeq byte echoed in the response; it has no getter and is read directly or through
     * toString.
     */
    public final int sequence;

    public final int blobResultCode;

    public final byte[] customBytes;

    public StdBlobRsp(int requestId, int sequence, int blobResultCode, byte[] customBytes) {
        this.requestId = requestId;
        this.sequence = sequence;
        this.blobResultCode = blobResultCode;
        this.customBytes = customBytes;
    }

    public byte[] getCustomBytes() {
        return customBytes;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getBlobResultCode() {
        return blobResultCode;
    }

    @Override
    public String toString() {
        return "StdBlobRsp [reqId=" + requestId + " seq=" + sequence + " " +
                StdBlobResultCode.toString(blobResultCode) + " custom=" + Arrays.toString(customBytes) + "]";
    }

}
