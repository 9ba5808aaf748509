/*
 * Decodes a bike configuration response whose body is a validity bitmap followed by optional
 * fields, and builds the matching two-byte get-requests. An empty body leaves every field at its
 * unknown or null value; otherwise the bitmap decides which bytes are read. getEventType maps the
 * stored opcode and response success to a small event number.
 */
package com.ralrevio.connector.packets.bcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeBrakeLocation;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeShiftingCfgType;

public class BCPR_BikeConfigPacket extends BCPR_Packet {

    public final CruxBikeGearCfg mGearCfgFront;
    public final CruxBikeGearCfg mGearCfgRear;
    public final int mBrakeLocation;
    public final int mShiftingCfgType;
    public final int mOpCode;

    public BCPR_BikeConfigPacket(int opCode, int responseCode, Decoder decoder) {
        super(307, responseCode);

        mOpCode = opCode;

        // BCPR_Packet.create has already consumed the opcode and response code, so zero remaining
        // bytes means the body carries no config at all.
        if (decoder.remaining() == 0) {
            Log.d("BCPR_BikeConfigPacket", "no config data with response code: " + BCPR_Packet.getRspCodeStr(responseCode));
            mGearCfgFront = null;
            mGearCfgRear = null;
            mBrakeLocation = CruxKickrBikeBrakeLocation.UNKNOWN;
            mShiftingCfgType = CruxKickrBikeShiftingCfgType.UNKNOWN;
        }
        else {
            // Bits 0, 1 and 2 flag shifting, front gear and rear gear data, while bit 7 holds the
            // brake side itself with no validity bit. E.g. 0x81 reads one more byte for the
            // shifting type and sets LEFT; 0x06 reads nothing more and sets RIGHT.
            int bitmap = decoder.uint8();        // bitmap specifying which params are valid

            boolean isShiftingCfgValid = (bitmap & (1 << 0)) > 0;
            boolean isFrontGearCfgValid = (bitmap & (1 << 1)) > 0;
            boolean isRearGearCfgValid = (bitmap & (1 << 2)) > 0;
            if ((bitmap & (1 << 7)) > 0) {     // bit 7: brake location
                mBrakeLocation = CruxKickrBikeBrakeLocation.LEFT;
            }
            else
            {
                mBrakeLocation = CruxKickrBikeBrakeLocation.RIGHT;
            }

            // shifter config type is an enum so instead of using validity bit just have sentinel value to mark its invalid
            if (isShiftingCfgValid) {
                // This is the only byte read after the bitmap, so any bytes that follow stay
                // unconsumed in the decoder.
                mShiftingCfgType = decoder.uint8();
            } else {
                mShiftingCfgType = CruxKickrBikeShiftingCfgType.UNKNOWN;
            }

            // gear config data is not decoded
            if (isFrontGearCfgValid) {
                 mGearCfgFront = null;
            }
            else {
                mGearCfgFront = null;
            }
            if (isRearGearCfgValid) {
                 mGearCfgRear = null;
            }
            else {
                mGearCfgRear = null;
            }
        }
    }

/// BRAKE LOCATION MESSAGE DEFINITIONS ///

    public static byte[] encodeGetBrakeLocation() {
        Encoder encoder = new Encoder();
        // The leading 1 equals the opcode that BCPR_Packet.create routes back to this class; the
        // second value selects the field, 0 here for brake location.
        encoder.uint8(1);
        encoder.uint8_latch(0);

        return encoder.toByteArray();
    }

    public int getBrakeLocation() {
        return mBrakeLocation;
    }

/// GEAR CONFIG FRONT MESSAGE DEFNINITIONS ///

    public static byte[] encodeGetGearCfgFront() {
        Encoder encoder = new Encoder();
        encoder.uint8(1);
        // 2 equals the front gear mask 1 << 1 tested in the constructor.
        encoder.uint8_latch(2);

        return encoder.toByteArray();
    }

    public CruxBikeGearCfg getGearCfgFront() {
        return mGearCfgFront;
    }

/// GEAR CONFIG REAR MESSAGE DEFINITIONS ///

    public static byte[] encodeGetGearCfgRear() {
        Encoder encoder = new Encoder();
        encoder.uint8(1);
        // 4 equals the rear gear mask 1 << 2.
        encoder.uint8_latch(4);

        return encoder.toByteArray();
    }

    public CruxBikeGearCfg getGearCfgRear() {
        return mGearCfgRear;
    }

/// SHIFTING CONFIG TYPE MESSAGE DEFINITIONS ///

    public static byte[] encodeGetShiftingCfgTypeConfig() {
        Encoder encoder = new Encoder();
        encoder.uint8(1);
        // 1 equals the shifting mask 1 << 0.
        encoder.uint8_latch(1);

        return encoder.toByteArray();
    }

    public int getShiftingCfgType() {
        return mShiftingCfgType;
    }

/// PACKET ///
    @Override
    public String toString() {
        return "BCPR_BikeConfigPacket [" +
                "brakeLoc=" + CruxKickrBikeBrakeLocation.toString(mBrakeLocation) + " " +
                "shiftType=" + CruxKickrBikeShiftingCfgType.toString(mShiftingCfgType) + " " +
                "frontGear=" + mGearCfgFront + " " +
                "rearGear=" + mGearCfgRear + " " +
                "opCode=" + mOpCode + "]";
    }

/// Event Type from above OpCode

    public int getEventType() {
        // Opcode 1 gives 3 on success and 4 otherwise, and opcode 2 gives 1 or 2. Any other opcode
        // logs an error and returns 0, although create only builds this class for opcodes 1 and 2.
        switch (mOpCode) {
            case 1:
                return success() ? 3 : 4;
            case 2:
                return success() ? 1 : 2;
            default:
                Log.e("BCPR_BikeConfigPacket", "getEventType invalid opCode");
                return 0;
        }
    }
}
