/*
 * Decodes a map action response: an action byte, a uint32 tile id, then a result whose wire type
 * depends on the action. The abstract base holds the action and tile id. Only the nested Rsp is
 * ever built, through its private constructor from decodeRsp, with opcode 0xD4. An unknown action
 * or a decoder exception yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BMapAction;

public abstract class BMapActionCfgPacket extends BCfgPacket {
	
	public static final Logger L = new Logger("BMapActionCfgPacket");

	public static final int OPCODE_RSP = 0xD4;
	
	public final int mMapAction;
	
	/**
	 * Unlike mMapAction this field is not final, so it can be reassigned after construction.
	 */
	public long mTileId;
	
	public BMapActionCfgPacket(int mapAction, long tileId) {
		super(OPCODE_RSP);
		this.mMapAction = mapAction;
		this.mTileId = tileId;
	}

	public int getMapAction() {
		return mMapAction;
	}

	public long getTilePackId() {
		return mTileId;
	}

	public static class Rsp extends BMapActionCfgPacket {
		/**
		 * This holds a Boolean for the flag-result actions and an Integer for MAP_PACK_VERSION.
		 */
		public final Object mResult;

		private Rsp(int mapAction, long tileId, Object result) {
			super(mapAction, tileId);
			this.mResult = result;
		}

		public Object result() {
			return mResult;
		}

		@Override
		public String toString() {
			return "BMapActionCfgPacket.Rsp [" + BMapAction.toString(getMapAction()) + " " + getTilePackId() + " " + mResult
					+ "]";
		}
	}
	
	/**
	 * Example: the START_SYNC action byte, a four-byte tile id and a result byte of 1 give an Rsp
	 * with result true.
	 */
	public static Rsp decodeRsp(Decoder decoder) {
		try {
			int mapAction = decoder.uint8();
			long tileId = decoder.uint32();
			
			// Action 5 carries a uint16 result, the other known actions a boolean
			Object result = null;
			switch (mapAction) {
			case BMapAction.START_SYNC:
			case BMapAction.STOP_SYNC:
			case 2:
			case 3:
			case 4:
			case 6:
				result = decoder.bool();
				break;
			case BMapAction.MAP_PACK_VERSION:
				result = decoder.uint16();
				break;
			}
			
			// For an unknown action the tile id has already been read, but the whole response is
			// dropped.
			if (result == null) {
				L.e("decodeRsp unknown action", mapAction);
				return null;
			}
			
			return new Rsp(mapAction, tileId, result);
		} catch (Exception e) {
			L.e("decodeRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	

}
