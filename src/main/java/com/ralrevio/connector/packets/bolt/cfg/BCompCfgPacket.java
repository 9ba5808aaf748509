/*
 * Decodes one component config entry. A code byte selects a BCompCfg, and the entry then decides
 * the wire type of the value that follows. USER_PROFILE and POWER_FTP may also carry a
 * seconds-based update time after the value. The result is a packet with opcode 152 holding the
 * entry, value and time. If the payload ends right after the code, the packet carries the entry
 * with null value and null time. An unknown code, an entry with no case, or any decoding exception
 * yields null.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BCompCfg;

public class BCompCfgPacket extends BCfgPacket {
	
	public static final Logger L = new Logger("BCompCfgPacket");
	
	public final BCompCfg mBCompCfg;
	
	/**
	 * The runtime type follows the entry. uint8 and uint16 entries give an Integer, flag entries a
	 * Boolean, uint32 entries a Long, the two blob entries a byte array, TIME_FMT a String, and
	 * the others whatever the BCfgPacketUtils helpers or float4 return.
	 */
	public final Object mValue;
	
	/**
	 * This is null except for USER_PROFILE and POWER_FTP when bytes remain after their value.
	 */
	public final TimeInstant mUpdateTime;
	
	public BCompCfgPacket(BCompCfg cfg, Object value, TimeInstant updateTime) {
		super(152);
		this.mBCompCfg = cfg;
		this.mValue = value;
		this.mUpdateTime = updateTime;
	}
	
	public BCompCfg getCfgType() {
		return this.mBCompCfg;
	}
	
	public TimeInstant getUpdateTime() {
		return this.mUpdateTime;
	}
	
	public Object getValue() {
		return this.mValue;
	}
	

	@Override
	public String toString() {
		return "BCompCfgPacket [" + mBCompCfg + " " + mValue + " " + mUpdateTime + "]";
	}
	
	/**
	 * Example: a payload of the HR_MAX code followed by byte 0xB4 decodes to value 180 and a null
	 * update time. Exceptions thrown by the decoder, such as a read past the end of a short
	 * buffer, are caught, logged and turned into null.
	 */
	public static BCompCfgPacket decodeReqRspV1(Decoder decoder) {
		try {
			int code = decoder.uint8();
			
			BCompCfg cfg = BCompCfg.fromCode(code);
			
			if (cfg == null) {
				L.e("decodeReqRsp failed to decode", code);
				return null;
			}
			
			// With only the code byte present, the packet is built without a value, and the
			// null-value check below is skipped.
			if (decoder.remaining() <= 0) {
				return new BCompCfgPacket(cfg, null, null);
			}

			Object value = null;
			TimeInstant updateTime = null;

			switch (cfg) {
			
			case LIFESTYLE:
			case HEIGHT_CM:
			case HR_MAX:
			case HR_RESTING:
			case HR_ZONE_1_CEIL:
			case HR_ZONE_2_CEIL:
			case HR_ZONE_3_CEIL:
			case HR_ZONE_4_CEIL:
			case HR_BURN_RATE:
			case HR_BURST_RATE:
			case PWR_ZONE_COUNT:
			case FIRST_DAY_OF_WEEK:
			case LOG_LEVEL:
			case PHONE_BATTERY:
				value = decoder.uint8();
				break;
			
			// The update time is optional. A payload of code plus one value byte decodes with a
			// null time, and four further bytes add a time read as 32-bit seconds.
			case USER_PROFILE:
				value = Integer.valueOf(decoder.uint8());
				if (decoder.remaining() > 0) {
					updateTime = decoder.timeInstantSec32();
				}
				break;
				
			case MALE:
			case METRIC_SPEED_DISTANCE:
			case METRIC_ELEVATION:
			case METRIC_TEMPERATURE:
			case METRIC_WEIGHT:
				value = decoder.bool();
				break;
				
			case SPD_ZONE_1_CEIL:
			case SPD_ZONE_2_CEIL:
			case SPD_ZONE_3_CEIL:
			case SPD_ZONE_4_CEIL:
			case LOCATION_LAT:
			case LOCATION_LON:
				value = decoder.float4();
				break;

			case BOLT_TIME:
				value = BCfgPacketUtils.decodeTime_yyyyMMddHHmmss(decoder.stringWithLen());
				break;

			case BOLT_TIME_ZONE:
				value = BCfgPacketUtils.getTimeZone(decoder.uint16());
				break;

			case TIME_FMT:
				value = decoder.stringWithLen();
				break;
				
			case LOCALE:
				value = BCfgPacketUtils.decodeLocale(decoder.stringWithLen());
				break;
								
			case DOB:
				value = BCfgPacketUtils.decodeTime_yyyyMMdd(decoder.stringWithLen());
				break;
								
			case POWER_FTP:
				value = Integer.valueOf(decoder.uint16());
				if (decoder.remaining() > 0) {
					updateTime = decoder.timeInstantSec32();
				}
				break;

			case WEIGHT_HG:
			case PWR_ZONE_1_CEIL:
			case PWR_ZONE_2_CEIL:
			case PWR_ZONE_3_CEIL:
			case PWR_ZONE_4_CEIL:
			case PWR_ZONE_5_CEIL:
			case PWR_ZONE_6_CEIL:
			case PWR_ZONE_7_CEIL:
			case TARGET_DAILY_CALORIES:
			case TARGET_WEEKLY_CALORIES:
			case TARGET_WEEKLY_ACTIVE_TIME:
				value = decoder.uint16();
				break;
				
			case TARGET_DAILY_STEPS:
			case TARGET_WEEKLY_STEPS:
			case TARGET_DAILY_DISTANCE:
			case TARGET_WEEKLY_DISTANCE:
				value = decoder.uint32();
				break;
				
			// The earlier remaining() check ensures at least one byte is left here, so this array
			// is never empty.
			case PAIRED_ELEMNT_CFG:
				value = decoder.bytes(decoder.remaining());
				break;
				
			case AUTO_UPLOAD_MASK:
				value = decoder.bytes(decoder.remaining());
				break;	
				
			case BOLT_TIME_INFO:
				value = BCfgPacketUtils.decodeBBoltTimeInfo(decoder);
				break;
				
			// Entries with no case leave the value null, so they are rejected below even when
			// payload bytes follow the code.
			default:
				break;
			}
			
			// This check also rejects an entry whose BCfgPacketUtils helper returned null.
			if (value == null) {
				L.e("decodeReqRsp failed to decode value");
				return null;
			}
			
			return new BCompCfgPacket(cfg, value, updateTime);
			
		} catch (Exception e) {
			L.e("decodeReqRsp Exception", e);
			e.printStackTrace();
			return null;
		}
	}

}
