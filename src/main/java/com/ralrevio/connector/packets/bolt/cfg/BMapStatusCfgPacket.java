/*
 * Decodes a map tile-pack status: a uint32 tile id, three single bytes and an optional uint32
 * flags field. The values are packed into a BMapTilePackStatus held by a packet with opcode 0xD5.
 * A decoder exception is logged and yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BMapTilePackStatus;

public class BMapStatusCfgPacket extends BCfgPacket {
	
	public static final Logger L = new Logger("BMapStatusCfgPacket");

	public static final int OPCODE = 0xD5;
	
	public final BMapTilePackStatus mStatus;

	/**
	 * The parameter order here (total, downloaded, control) differs from the wire order, and the
	 * values are forwarded in this order to BMapTilePackStatus.
	 */
	public BMapStatusCfgPacket(long tileId, int totalSize, int downloadedSize, byte control, Long flags) {
		super(OPCODE);
		this.mStatus = new BMapTilePackStatus(tileId, totalSize, downloadedSize, control, flags);
	}

	public BMapTilePackStatus getStatus() {
		return mStatus;
	}
	
	@Override
	public String toString() {
		return "BMapStatusCfgPacket [" + mStatus + "]";
	}

	public static BMapStatusCfgPacket decodeRsp(Decoder decoder) {
		try {
			long tileId = decoder.uint32();
			int totalSize = decoder.uint8();
			// On the wire, control sits between total size and downloaded size. The constructor
			// call below passes them by name in its own order.
			byte control = (byte) decoder.uint8();
			int downloadedSize = decoder.uint8();
			
			Long flags = null;
			// After the seven fixed bytes (4+1+1+1), any remaining byte triggers a four-byte read.
			// With nothing left, flags stays null.
			if (decoder.remaining() > 0) {
				flags = decoder.uint32();
			}
			
			return new BMapStatusCfgPacket(tileId, totalSize, downloadedSize, control, flags);
			
		} catch (Exception e) {
			L.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}

}
