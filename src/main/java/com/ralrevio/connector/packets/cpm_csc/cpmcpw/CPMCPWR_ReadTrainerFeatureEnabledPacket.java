/*
 * Reply reporting whether one trainer feature is enabled (packet type 197); the payload is a
 * feature code byte followed by a boolean.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrCfg.KickrFeature;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadTrainerFeatureEnabledPacket extends CPMCPWR_Packet {

	public KickrFeature kickrFeature;
	
	public boolean isEnabled;
	
	public CPMCPWR_ReadTrainerFeatureEnabledPacket(CPMCPWR_RspCode responseCode, Decoder decoder) throws Packet.PacketDecodingError {
		super(197, responseCode);
		final int kickrFeatureCode = decoder.uint8();
		// Both fields are read before the code is checked, so the decoder has consumed the payload
		// even when the constructor throws.
		isEnabled = decoder.bool();
		
		final KickrFeature kf = KickrFeature.fromCode(kickrFeatureCode);
		// An unknown feature code fails the whole decode with PacketDecodingError, which
		// propagates out of CPMCPWR_Packet.decode.
		if (kf == null) {
			throw new Packet.PacketDecodingError("Invalid kickrFeatureCode " + kickrFeatureCode);
		}
		kickrFeature = kf;
	}

	/**
	 * @return the isEnabled
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 * @return the kickrFeature
	 */
	public KickrFeature getKickrFeature() {
		return kickrFeature;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadTrainerFeatureEnabledPacket [kickrFeature=" + kickrFeature + ", isEnabled=" + isEnabled + "]";
	}
	
}
