/*
 * Holds one chunk of a streamed blob: an optional blob id, a sequence number that
 * BlobUtils.decodePacketFromRaw reads as one unsigned byte, a last-chunk flag and the payload;
 * BlobReceiver collates chunks through the IBlobPacket getters.
 */
package com.ralrevio.connector.packets.bolt.blob;

public class BlobPacket implements IBlobPacket {

	/**
	 * Null when the packet carried no id; StdBlobReceiver.addPacket rejects such packets.
	 */
	public Integer blobId;

	public final int sequence;

	public final boolean isLast;

	public final byte[] data;

	public BlobPacket(Integer blobId, int sequence, boolean isLast, byte[] data) {
		this.blobId = blobId;
		this.sequence = sequence;
		this.isLast = isLast;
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
	public int getSequence() {
		return sequence;
	}

	@Override
	public boolean isLast() {
		return isLast;
	}

	@Override
	public String toString() {
		return "BBlobPacket [seq=" + sequence + " last=" + isLast + " data=" + data.length + "]";
	}

}
