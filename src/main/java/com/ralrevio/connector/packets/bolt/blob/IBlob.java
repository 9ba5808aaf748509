package com.ralrevio.connector.packets.bolt.blob;

/**
 * A complete blob, collated from its packets. blobId is null when the packets carried no id.
 */
public interface IBlob {

    Integer getBlobId();

    byte[] getData();

}
