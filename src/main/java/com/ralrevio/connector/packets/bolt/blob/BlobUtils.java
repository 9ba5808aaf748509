package com.ralrevio.connector.packets.bolt.blob;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

/**
 * Utils to generate & decode streamed packets.
 * 
 */
public abstract class BlobUtils {

	public static final Logger L = new Logger("BlobUtils");

	/**
	 * Decode packets into blob.
	 * 
	 * @param blobPackets
	 * @return the blob or null
	 */
	public static IBlob decodeBlobFromPackets(Array<IBlobPacket> blobPackets) {
		try {
			Encoder encoder = new Encoder();

			// An empty list yields no start packet, and so no blob.
			IBlobPacket start = blobPackets.getFirst();
			if (start == null) {
				L.e("decodeBlobFromPackets blobPackets empty");
				return null;
			}

			Integer blobId = start.getBlobId();
			// Checking starts from the first packet's own sequence, so a blob need not begin at 0.
			int expSeq = start.getSequence();

			for (IBlobPacket packet : blobPackets) {
				Integer actId = packet.getBlobId();

				// Every packet must carry the first packet's id. Two null ids count as a match.
				if (actId == null && blobId == null) {
					// ok
				} else if (actId == null || blobId == null) {
					L.e("decodeBlob different ids", actId, blobId);
					return null;
				} else if (!actId.equals(blobId)) {
					L.e("decodeBlob different ids", actId, blobId);
					return null;
				}

				int actSeq = packet.getSequence();
				if (actSeq == expSeq) {
					// Wraps the same way as the sender, so 255 is followed by 0.
					expSeq = (expSeq + 1) & 0xFF;
				} else {
					L.e("decodeBlob out-of-sequence expSeq=", expSeq, "actSeq=", actSeq);
					return null;
				}

				encoder.bytes(packet.getData());
			}

			// Payloads are joined in list order, so the packets must already be in sequence order.
			return new Blob(blobId, encoder.toByteArray());
		} catch (Exception e) {
			L.e("decodeBlob Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decode a blob packet from raw bytes.
	 * 
	 * @param decoder
	 * @param hasId - true if packet has an id.
	 * @param isLast - true if this is the last packet of the blob.
	 * @return the packet or null
	 */
	public static IBlobPacket decodePacketFromRaw(Decoder decoder, boolean hasId, boolean isLast) {
		try {
			Integer blobId = null;

			if (hasId) {
				// When present, the id byte comes before the sequence byte.
				blobId = decoder.uint8();
			}

			int sequence = decoder.uint8();
			// Everything after the sequence byte is payload, and it may be empty.
			byte[] data = decoder.copyRemaining();
			return new BlobPacket(blobId, sequence, isLast, data);
		} catch (Exception e) {
			L.e("decodeBlobPacket Exception", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Split bytes into blob packets.
	 * 
	 * @param packetBytes
	 * @param id - if NOT null then add to the specified id.
	 * @param initSequence - sequence for first packet.
	 * @param middleHeader - header applied to all packets except last packet.
	 * @param lastHeader - header applied to the last packet.
	 * @param maxPacketSize
	 * @return the packets, empty if maxPacketSize is too small
	 */
	public static Array<byte[]> encodeBlobToPackets(byte[] packetBytes, Integer id, int initSequence, int middleHeader, int lastHeader, int maxPacketSize) {
		Decoder decoder = new Decoder(packetBytes);
		int sequence = initSequence;
		// One header byte, an optional id byte and a sequence byte. For example, maxPacketSize 20
		// with an id leaves 17 payload bytes per packet.
		int headerLen = (id != null) ? 3 : 2;
		int maxChunkLen = maxPacketSize - headerLen;
		if (maxChunkLen <= 0) {
			L.e("encodeBlobToPackets invalid maxPacketSize=" + maxPacketSize, "headerLen=" + headerLen);
			return new Array<byte[]>();
		}

		Array<byte[]> packets = new Array<byte[]>();
		// Empty packetBytes give no packets at all, not one empty last packet.
		while (decoder.remaining() > 0) {
			int chunkLen = Math.min(maxChunkLen, decoder.remaining());

			byte[] bytes = decoder.bytes(chunkLen);

			Encoder encoder = new Encoder();
			// Remaining is checked after the chunk is taken, so only the final chunk gets
			// lastHeader.
			if (decoder.remaining() == 0) {
				encoder.uint8(lastHeader);
			} else {
				encoder.uint8(middleHeader);
			}
			if (id != null) {
				encoder.uint8(id);
			}
			// Only the low byte is sent. initSequence 254 over three packets gives 254, 255, 0.
			encoder.uint8(sequence & 0xFF);
			sequence++;
			encoder.bytes(bytes);
			packets.add(encoder.toByteArray());
		}

		return packets;
	}
}
