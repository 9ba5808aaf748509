/*
 * Decodes the body of an ATCP event after the type byte has already been consumed. create reads
 * one event code byte and looks it up in ATCP_EventCode. It then hands the same decoder to the
 * matching subclass constructor, which reads the rest of the payload. Unknown codes are logged and
 * yield null rather than an exception. A PacketDecodingError thrown by a subclass, such as the
 * tilt mode event, propagates to the caller.
 */
package com.ralrevio.connector.packets.atcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

/**
 * The Advanced Tilt Control Protocol <b>EVENTS</b>.
 * 
 * AdvancedTilt_Event = { uint8 packet_type = 0xFD uint8 event_code }
 * 
 */
public abstract class ATCPE_Packet extends ATCP_Packet {
	public final static Logger L = new Logger("ATCPE_Packet");

	public static enum ATCP_EventCode {
		HUB_HEIGHT_CHANGED(0x01),
		WHEEL_BASE_CHANGED(0x02),
		TARGET_TILT_CHANGED(0x32),
		TILT_MODE_CHANGED(0x33),
		CURRENT_TILT_CHANGED(0x34),
        TILT_LIMITS_CHANGED(0x35),
        TILT_LIMITS_AVAILABLE(0x36);

		/**
		 * Cached once because values() returns a new array on each call. fromCode scans this array
		 * in order and returns null when no constant matches, for example 0x03.
		 */
		public static final ATCP_EventCode[] VALUES = values();
		private final int code;
		private ATCP_EventCode(int code) { this.code = code; }
		public static ATCP_EventCode fromCode(int value) {
			for (ATCP_EventCode code : VALUES) { if (code.code == value) return code; }
			return null;
		}
	}

	public final ATCP_EventCode mEventCode;

	public ATCPE_Packet(int packetId, ATCP_EventCode eventCode) {
		super(packetId);
		mEventCode = eventCode;
	}

	public static ATCPE_Packet create(Decoder decoder) throws PacketDecodingError {
		int eventCode = decoder.uint8();

		ATCP_EventCode code = ATCP_EventCode.fromCode(eventCode);

		if (code == null) {
			L.e("create invalid event code", eventCode);
			return null;
		}
		switch (code) {
			case HUB_HEIGHT_CHANGED:
				return new ATCPE_HubHeightChangedPacket(decoder, code);
			case WHEEL_BASE_CHANGED:
				return new ATCPE_WheelBaseChangedPacket(decoder, code);
			case TARGET_TILT_CHANGED:
				return new ATCPE_TargetTiltChangedPacket(decoder, code);
			case TILT_MODE_CHANGED:
				return new ATCPE_TiltModeChangedPacket(decoder, code);
			case CURRENT_TILT_CHANGED:
				return new ATCPE_TiltChangedPacket(decoder, code);
			case TILT_LIMITS_CHANGED:
				return new ATCPE_TiltLimitsChangedPacket(decoder, code);
			case TILT_LIMITS_AVAILABLE:
				return new ATCPE_TiltLimitsAvailablePacket(decoder, code);
			// All seven constants have a case above, so this branch is reached only if a constant
			// is added without a matching case.
			default:
                Logger.assert_("Unexpected event code " + code);
                return null;
		}
	}

}
