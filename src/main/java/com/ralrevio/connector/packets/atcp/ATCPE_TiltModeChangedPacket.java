/*
 * Decodes the tilt-mode-changed event from one unsigned byte, which is mapped through
 * KickrAdvanced.TiltMode.fromCode. The packet id is 269.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.capabilities.KickrAdvanced.TiltMode;

public class ATCPE_TiltModeChangedPacket extends ATCPE_Packet {

	public final KickrAdvanced.TiltMode mTiltMode;

	public ATCPE_TiltModeChangedPacket(Decoder decoder, ATCP_EventCode eventCode) throws PacketDecodingError {
		super(269, eventCode);
		int tiltModeCode = decoder.uint8();
		
		KickrAdvanced.TiltMode mode = KickrAdvanced.TiltMode.fromCode(tiltModeCode);
	
		// A null lookup result aborts construction with PacketDecodingError, which propagates out
		// of ATCPE_Packet.create. A constructed event therefore always holds a non-null mode.
		if (mode == null) {
            throw new PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);
        }
	
		mTiltMode = mode;
	}

	public KickrAdvanced.TiltMode getTiltMode() {
		return mTiltMode;
	}

	@Override
	public String toString() {
		return "ATCPE_TiltModeChangedPacket [" + mTiltMode + "]";
	}

}
