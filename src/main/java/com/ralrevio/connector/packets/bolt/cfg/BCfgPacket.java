/*
 * Reads the leading opcode byte of a config packet and hands the rest of the buffer to the decoder
 * for that opcode, returning a BCfgPacket subclass or null. The create method consumes the opcode
 * byte before dispatching, so every per-type decoder starts at its payload. Each shown subclass
 * passes its own fixed opcode to the Packet constructor, which need not equal the byte read here.
 * Unhandled opcodes are logged and yield null, so callers must check the result.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public abstract class BCfgPacket extends Packet {
	
	public static final Logger L = new Logger("BCfgPacket");

	public BCfgPacket(int opcode) {
		super(opcode);
	}
	
	/**
	 * The opcode is read as an unsigned byte, so values range over 0–255. Null is returned for
	 * opcode 8, for 6, 16 and 20, and for any value with no case, which goes through Log.assert_.
	 * Null is also returned whenever a per-type decoder returns null.
	 */
	public static BCfgPacket create(Decoder decoder) {
		int opcode = decoder.uint8();

		switch (opcode) {
		case 0:			return BCompCfgPacket.decodeReqRspV1(decoder);
		case 1:			return BBoltCfgPacket.decodeReqRspV1(decoder);
		case 2:			return BSensorCfgPacket.decodeReqRspV1(decoder);
		// Paired opcodes differ only in the boolean, which marks the last part of the blob; the same
		// holds for 13/14, 17/18 and 21/22.
		case 3:			return BDisplayCfgCodec.decodeSendPacketReq(decoder, false);
		case 4:			return BDisplayCfgCodec.decodeSendPacketReq(decoder, true);
		case 5:			return BDisplayCfgCodec.decodeSendPacketRsp(decoder);
		case 7:			return BDisplayCfgResetPacket.decodeRsp(decoder);
		case 9:			return BUpgradeActionPacket.decodeRsp(decoder);
		case 10:		return BPartitionInfoCfgPacket.decodeRsp(decoder);
		case 11:		return BMapActionCfgPacket.decodeRsp(decoder);
		case 12:		return BMapStatusCfgPacket.decodeRsp(decoder);
		case 13:		return BRouteInfoCodec.decodeReqPart(decoder, false);
		case 14:		return BRouteInfoCodec.decodeReqPart(decoder, true);
		case 15:		return BRouteInfoCodec.decodeRsp(decoder);
		case 17:		return BPlanIdCodec.decodeReqPart(decoder, false);
		case 18:		return BPlanIdCodec.decodeReqPart(decoder, true);
		case 19:		return BPlanIdCodec.decodeRsp(decoder);
		// A switch looks cases up by value, so listing 24–27 out of numeric order does not change
		// which decoder runs.
		case 27:		return BGetRoutesPacketV2.decodeRsp(decoder);
		case 26:		return BGetPoisPacketV2.decodeRsp(decoder);
		case 24:		return BGetAppCfgPacketV2.decodeRsp(decoder);
		case 25:		return BGetSensorCfgPacketV2.decodeRsp(decoder);
		case 21:		return CruxBoltPrefsCodec.decodeSendCruxBoltPrefsPacketReq(decoder, false);
		case 22:		return CruxBoltPrefsCodec.decodeSendCruxBoltPrefsPacketReq(decoder, true);
		case 23:		return CruxBoltPrefsCodec.decodeSendCfgSetPacketRsp(decoder);
		case 8:
			// The remaining payload bytes are logged as a readable array for opcode 8.
			L.e("create UNKNOWN_OP_CODE received", Arrays.toString(decoder.copyRemaining()));
			return null;
		case 6:
		case 16:
		case 20:
			L.e("create unexpected op code", opcode);
			return null;
		default:
			Log.assert_(opcode);
			return null;
		}
	}

}
