/*
 * Base class for every peripheral reply to a CPMCPW control-point request, and the factory that
 * turns a raw reply into the right subclass. decode reads the echoed opcode byte and then the
 * response code byte. It returns null for an unsupported or unlisted opcode and reads one more
 * byte on success. It then hands the same decoder to a subclass constructor, which reads any
 * payload that follows. Each subclass passes its own packet type up through CPMCPW_Packet and
 * stores the response code here, so getRspCode and success work on every reply.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class CPMCPWR_Packet extends CPMCPW_Packet {
	public static final Logger L = new Logger("CPMCPWR_Packet");
	
	/**
	 * Response code taken from the second reply byte; it is never null when the packet is built
	 * through decode, because fromCode falls back to UNSPECIFIED_ERROR.
	 */
	public final CPMCPWR_RspCode mResponseCode;
	
	public CPMCPWR_Packet(int packetType, CPMCPWR_RspCode responseCode) {
		super(packetType);
		mResponseCode = responseCode;
	}
	
	public CPMCPWR_RspCode getRspCode() {
		return mResponseCode;
	}
	
	/**
	 * True only for SUCCESS; every other code, including TRAINER_ERROR, counts as a failure.
	 */
	public boolean success() {
		return mResponseCode.success();
	}
	
	/**
	 * The read order is fixed: opcode, then response code, then one extra byte only when the code
	 * is SUCCESS. Subclass constructors expect the decoder to sit at the start of their payload.
	 * They still run for failure codes other than OPCODE_NOT_SUPPORTED.
	 */
	public static CPMCPWR_Packet decode(Decoder decoder) throws Packet.PacketDecodingError {
		final CPMCPW_OpCode cpmcpw_opCode = CPMCPW_OpCode.fromCode(decoder.uint8());
		final CPMCPWR_RspCode rspCode = CPMCPWR_RspCode.fromCode(decoder.uint8());

		// This is the only response code that stops decoding early; the caller gets null instead
		// of a packet.
		if (rspCode == CPMCPWR_RspCode.OPCODE_NOT_SUPPORTED) {
			L.w("decode OPCODE_NOT_SUPPORTED");
			return null;
		}
		
		// The top bit of that byte is masked off before the lookup and the result is thrown away,
		// so a value with no matching code only produces a log line.
		if (rspCode.success()) {
			// consume the response metadata byte
			CPMCPWR_RspCode.fromCode(decoder.uint8() & 0x7F);
		}
		
		// Replies without a payload get constructors that take no decoder; the rest read their
		// fields from the current decoder position.
		switch (cpmcpw_opCode) {
		case TRAINER_SET_RESISTANCE_MODE:
			return new CPMCPWR_SetModeResPacket(rspCode, decoder);
		case TRAINER_SET_STANDARD_MODE:
			return new CPMCPWR_SetModeStdPacket(rspCode, decoder);
		case TRAINER_SET_ERG_MODE:
			return new CPMCPWR_SetModeErgPacket(rspCode, decoder);
		case TRAINER_SET_SIM_MODE:
			return new CPMCPWR_SetModeSimPacket(rspCode);
		case TRAINER_SET_FTP_MODE:
			return new CPMCPWR_SetModeFtpPacket(rspCode, decoder);
		case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
			return new CPMCPWR_SetRollingResistancePacket(rspCode);
		case TRAINER_SET_C:
			return new CPMCPWR_SetWindResistancePacket(rspCode);
		case TRAINER_SET_GRADE:
			return new CPMCPWR_SetGradePacket(rspCode);
		case TRAINER_SET_WIND_SPEED:
			return new CPMCPWR_SetWindSpeedPacket(rspCode);
		case TRAINER_SET_WHEEL_CIRCUMFERENCE:
			return new CPMCPWR_SetWheelCircumferencePacket(rspCode);
		case TRAINER_READ_MODE:
			return new CPMCPWR_ReadModePacket(rspCode, decoder);
		case TRAINER_INIT_SPINDOWN:
			return new CPMCPWR_InitSpindownPacket(rspCode);
		case TRAINER_INIT_BRAKE_ON_SPINDOWN:
			return new CPMCPWR_InitSpindownBrakeOnPacket(rspCode);
		case TRAINER_READ_MODEL_BRAKE_STRENGTH:
			return new CPMCPWR_ReadModelBrakeStrengthPacket(rspCode, decoder);
		case TRAINER_READ_BRAKE_STRENGTH_FACTOR:
			return new CPMCPWR_ReadBrakeStrengthFactorPacket(rspCode, decoder);
		case TRAINER_READ_CALIBRATION_CAPABILITIES:
			return new CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket(rspCode, decoder);
		case READ_DEVICE_INFO:
			return new CPMCPWR_ReadDeviceInfoPacket(rspCode, decoder);
		case TRAINER_SET_BRAKE_STRENGTH_FACTOR:
			return new CPMCPWR_SetBrakeStrengthFactorPacket(rspCode, decoder);
		case TRAINER_SET_FEATURE_ENABLED_STATE:
			return new CPMCPWR_SetTrainerFeatureEnabledPacket(rspCode, decoder);
		case TRAINER_READ_FEATURE_ENABLED_STATE:
			return new CPMCPWR_ReadTrainerFeatureEnabledPacket(rspCode, decoder);
		// Any opcode not listed above is logged and yields null, the same result as an unsupported
		// opcode.
		default:
			L.e("create unexpected inner op code", cpmcpw_opCode);
			return null;
		}
	}

	/**
	 * CPMCPWR_ResponseCode Codes.
	 * 
	 * These define the response code byte for all CPMCPW packets returned by a peripheral in response to a CPMCPW
	 * request packet.
	 */
	public enum CPMCPWR_RspCode {
		/**
		 * Reserved for Rsp Code, not to be used
		 */
		RESERVED(0x00),
		/**
		 * Successful control point response
		 */
		SUCCESS(0x01),
		/**
		 * Operation Code not supported
		 */
		OPCODE_NOT_SUPPORTED(0x02),
		/**
		 * Unspecified error
		 */
		UNSPECIFIED_ERROR(0x03),
		/**
		 * Authentication Failed.
		 */
		AUTHENTICATE_FAILED(0x04),
		/**
		 * Calibration Error
		 */
		CALIBRATION_ERROR(0x05),
		/**
		 * Base value for trainer specific error codes.
		 */
		TRAINER_ERROR(0x40);

		/**
		 * Stored as a signed byte; all defined codes are below 0x80, so the cast keeps their
		 * values unchanged.
		 */
		private final byte mCode;

		private CPMCPWR_RspCode(int responseCode) {
			mCode = (byte) responseCode;
		}

		public byte getCode() {
			return mCode;
		}

		public boolean success() {
			return this == CPMCPWR_RspCode.SUCCESS;
		}
		
		/**
		 * Cached once, because values() returns a new array on each call.
		 */
		private static final CPMCPWR_RspCode[] VALUES = CPMCPWR_RspCode.values();

		/**
		 * @return the matching CPMCPWR_RspCode (defaults to UNSPECIFIED_ERROR)
		 */
		public static CPMCPWR_RspCode fromCode(int code) {
			// Linear scan over the seven constants that compares the int with the widened byte
			// code, so only an exact match counts; for example, 0x41 does not match TRAINER_ERROR
			// (0x40).
			for (CPMCPWR_RspCode x : VALUES) {
				if (x.getCode() == code)
					return x;
			}
			// An unknown code is logged rather than rejected, so decode carries on and treats the
			// reply as an ordinary failure.
			L.e("Unrecognized code " + code);
			return CPMCPWR_RspCode.UNSPECIFIED_ERROR;
		}
	}

}
