package com.ralrevio.connector.packets.bolt.blob;

/**
 * A blob collated by BlobUtils: the payloads of its packets joined in sequence order.
 */
public class Blob implements IBlob {

    public final Integer blobId;

    public final byte[] data;

    public Blob(Integer blobId, byte[] data) {
        this.blobId = blobId;
        this.data = data;
    }

    @Override
    public Integer getBlobId() {
        return blobId;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Blob [id=" + blobId + " data=" + data.length + "]";
    }

}
