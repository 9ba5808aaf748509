/*
 * Base type for pedal monitor response packets, and the entry point that turns one 8-byte frame
 * into one of them. decode reads the page byte and sends page 0x01 frames to decodePage01.
 * decodePage01 reads the command code and, for some commands, a sub-command byte before handing
 * the same decoder to the matching codec. Any other page goes to PPM_PedalMonitorCodec. Each codec
 * checks its own remaining byte count, and an unknown page-01 command or sub-command is logged and
 * yields null.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

public abstract class PPM_Packet extends Packet {

    public PPM_Packet(int packetType) {
        super(packetType);
    }

    public static PPM_Packet decode(Decoder decoder) {
        if (decoder.remaining() != 8) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }
        int page = decoder.uint8();

        switch (page) {
            case 0x01:
                return decodePage01(decoder);
            default:
                // The page byte has already been consumed, so the decoder is reset before
                // PPM_PedalMonitorCodec takes the frame.
                decoder.reset();
                return PPM_PedalMonitorCodec.decode(decoder);
        }
    }

    public static PPM_Packet decodePage01(Decoder decoder) {
        if (decoder.remaining() != 7) {
            Log.e(TAG, "decodePage01 invalid packet");
            return null;
        }
        int commandCode = decoder.uint8();

        switch (commandCode) {
            case 0x4C: // set sensor mode
            case 0x4F: // get sensor mode
                // True for the set command 0x4C; the sub-codecs receive it as their ok or set
                // flag.
                boolean set = commandCode == 0x4C;
                int subCommandCode1 = decoder.uint8();
                switch (subCommandCode1) {
                    case 0x06: // cal mode sub commands
                        return PPM_MagnetCalibModeCodec.decodeRsp(decoder, set);
                    case 0xF1: // sensor mode
                        return PPM_SensorModeCodec.decodeRsp(decoder, set);
                    default:
                        Log.e(TAG, "decodePage01 unexpected subCommandCode1", subCommandCode1);
                        return null;
                }
            case 0x5C: // magnet status / auto zero mode
                // The sub-command is read here and passed in as an argument, so the sub-codecs do
                // not read it again.
                int subCommandCode = decoder.uint8();
                switch (subCommandCode) {
                    case 0x09:
                        return PPM_MagnetStatusCodec.decodeRsp(decoder, subCommandCode);
                    case 0x0C:
                    case 0x0D:
                        return PPM_AutoZeroModeCodec.decodeRsp(decoder, subCommandCode);
                    default:
                        Log.e(TAG, "decodePage01 invalid subCommandCode", subCommandCode);
                        return null;
                }
            case 0xDC: // get crank length
                return PPM_CrankLengthCodec.decodeRsp(decoder);
            case 0xAC: // manual zero
            case 0xAF:
                boolean clearZero = commandCode == 0xAC;
                return PPM_ManualZeroCodec.decodeRsp(decoder, clearZero);
            case 0xEC: // force preview
                return PPM_ForcePreviewCodec.decodeRsp(decoder);
            default:
                Log.e(TAG, "decodePage01 unexpected commandCode", commandCode);
                return null;
        }
    }

    /**
     * TAG is a compile-time constant, so the methods above can use it even though it is declared
     * last.
     */
    private static final String TAG = "PPM_Packet";
}
