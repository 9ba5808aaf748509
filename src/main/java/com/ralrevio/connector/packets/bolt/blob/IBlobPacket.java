package com.ralrevio.connector.packets.bolt.blob;

/**
 * One chunk of a streamed blob. blobId is null when the chunk was decoded without an id byte.
 */
public interface IBlobPacket {

    Integer getBlobId();

    int getSequence();

    boolean isLast();

    byte[] getData();

}
