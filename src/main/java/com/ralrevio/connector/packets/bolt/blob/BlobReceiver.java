package com.ralrevio.connector.packets.bolt.blob;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;

/**
 * Collates streamed BlobPackets into a Blob.
 * 
 */
public abstract class BlobReceiver {

    public abstract String TAG();

    public final Array<IBlobPacket> blobPackets = new Array<IBlobPacket>();

    /**
     * The sequence expected next. It wraps from 255 back to 0 and is never reset between blobs, so
     * the next blob must continue the count.
     */
    public int expSeq = 0;

    /**
     * Starts at -1, so a first packet with a byte-range sequence is never taken as a duplicate.
     */
    public int lastSeq = -1;

    /**
     * Callback when rcvd a packet.
     * 
     * @param packet
     * @param isLast true if this is the last packet of the blob
     */
    public void onPacket(IBlobPacket packet, boolean isLast) {
    }

    /**
     * Callback when a packet with the same sequence as the previous one is received.
     * 
     * @param packet
     */
    public void onDuplicate(IBlobPacket packet) {
    }

    /**
     * Callback when a Blob is received.
     * 
     * @param blob
     */
    public abstract void onBlob(IBlob blob);

    /**
     * Callback when a packet is received out-of-sequence.
     * 
     * @param packet
     * @param expSeq
     */
    public abstract void onOutOfSequence(IBlobPacket packet, int expSeq);

    /**
     * Callback when unable to decode a collated blob.
     * 
     */
    public abstract void onBlobDecodeFailed();

    /**
     * Sequence of last packet.
     * 
     * @return the last received sequence
     */
    public int getLastSeq() {
        return lastSeq;
    }

    /**
     * Attempts to collate blobPacket into a Blob.
     * 
     * @param blobPacket
     */
    public void addPacket(IBlobPacket blobPacket) {
        int seq = blobPacket.getSequence();

        // A repeat of the last sequence is dropped without changing expSeq or the collected
        // packets.
        if (seq == lastSeq) {
            Log.w(TAG(), "addPacket duplicate sequence rcvd", seq);
            onDuplicate(blobPacket);
            return;
        }

        if (expSeq == seq) {
            lastSeq = seq;
            blobPackets.add(blobPacket);
            // Masked to one byte, so 255 + 1 gives 0, the same as the sender's sequence & 0xFF.
            expSeq = (expSeq + 1) & 0xFF;
            boolean isLast = blobPacket.isLast();
            onPacket(blobPacket, isLast);
        } else {
            // lastSeq still moves to the bad sequence, so a resend of this same packet counts as a
            // duplicate. Collected packets and expSeq are left as they were.
            lastSeq = seq;
            Log.e(TAG(), "addPacket out-of-sequence expSeq=" + expSeq, "actSeq=" + seq);
            onOutOfSequence(blobPacket, expSeq);
            return;
        }

        if (!blobPacket.isLast()) {
            return;
        }

        IBlob blob = BlobUtils.decodeBlobFromPackets(blobPackets);
        // Cleared before the callbacks, so the next blob starts empty even when decoding failed.
        blobPackets.clear();

        if (blob != null) {
            onBlob(blob);
        } else {
            Log.e(TAG(), "addPacket decodeBlobFromPackets FAILED");
            onBlobDecodeFailed();
        }
    }

}
