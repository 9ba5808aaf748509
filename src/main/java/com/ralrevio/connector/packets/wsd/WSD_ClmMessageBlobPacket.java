/*
 * Wraps one decoded blob part of a message so that it travels as a packet of type 318 while still
 * acting as an IBlobPacket. Every interface method forwards to the wrapped part. create builds
 * that part from the decoder through BlobUtils.
 */
package com.ralrevio.connector.packets.wsd;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

public class WSD_ClmMessageBlobPacket extends WSD_Packet implements IBlobPacket {

    /**
     * This is never null when the packet is built through create, since a failed decode returns
     * before construction.
     */
    public final IBlobPacket mBlobPacket;

    public WSD_ClmMessageBlobPacket(IBlobPacket blobPacket) {
        super(318);
        mBlobPacket = blobPacket;
    }

    @Override
    public Integer getBlobId() {
        return mBlobPacket.getBlobId();
    }

    @Override
    public int getSequence() {
        return mBlobPacket.getSequence();
    }

    @Override
    public boolean isLast() {
        return mBlobPacket.isLast();
    }

    @Override
    public byte[] getData() {
        return mBlobPacket.getData();
    }

    @Override
    public String toString() {
        return "WSD_ClmMessageBlobPacket [" + mBlobPacket + "]";
    }

    //**********************************************************************
    // STATIC
    //**********************************************************************

    public static WSD_ClmMessageBlobPacket create(Decoder decoder, boolean isLast) {

        // isLast comes from the opcode: 7 passes true and 6 passes false.
        final IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);

        // A failed decode is logged here and returned as null, which WSD_Packet.create passes on
        // to its caller.
        if (blobPacket == null) {
            Log.e("WSD_ClmMessageBlobPacket", "create decodePacketFromRaw FAILED");
            return null;
        }

        return new WSD_ClmMessageBlobPacket(blobPacket);
    }
}
