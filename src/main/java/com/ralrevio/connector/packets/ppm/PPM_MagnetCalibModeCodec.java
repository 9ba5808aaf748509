/*
 * Decodes the responses to the magnet calibration mode commands and builds the request that leaves
 * that mode. PPM_Packet.decodePage01 calls decodeRsp after reading sub-command 0x06 under command
 * 0x4C or 0x4F, and passes true for 0x4C as the ok flag. The next byte then selects EnterRsp (type
 * 289), ExitRsp (type 290) or GetRsp (type 291). The exit request's fourth byte uses the same
 * 0x01/0x02 codes that decodeRsp maps back to the saved flag.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;

public abstract class PPM_MagnetCalibModeCodec {
    private static final String TAG = "PPM_MagnetCalibModeCodec";

    public static class EnterRsp extends PPM_Packet {

        public final boolean mOk;
        /**
         * Raw pedal error code; PPM_ErrorCode turns it into a name for toString.
         */
        public final int mErrorCode;

        public EnterRsp(boolean ok, int errorCode) {
            super(289);
            mOk = ok;
            mErrorCode = errorCode;
        }
        public boolean isOk() {
            return mOk;
        }
        @Override
        public String toString() {
            return TAG + ".EnterRsp [" + mOk + " " + PPM_ErrorCode.toString(mErrorCode) + "]";
        }
    }

    public static class ExitRsp extends PPM_Packet {
        public final boolean mOk;
        public final int mErrorCode;
        /**
         * True only when the response sub-command was 0x01, exit and save.
         */
        public final boolean mSaved;

        public ExitRsp(boolean ok, int errorCode, boolean saved) {
            super(290);
            mOk = ok;
            mErrorCode = errorCode;
            mSaved = saved;
        }
        @Override
        public String toString() {
            return TAG + ".ExitRsp [" + mOk + " " + PPM_ErrorCode.toString(mErrorCode) + " saved=" + mSaved + "]";
        }
    }

    public static class GetRsp extends PPM_Packet {

        public final boolean mOk;
        public final boolean mInMagCalMode;

        public GetRsp(boolean ok, boolean inMagCalMode) {
            super(291);
            mOk = ok;
            mInMagCalMode = inMagCalMode;
        }
        public boolean isInMagCalMode() {
            return mInMagCalMode;
        }
        public boolean isOk() {
            return mOk;
        }

        @Override
        public String toString() {
            return TAG + ".GetRsp [" + mOk + " inMagCalMode=" + mInMagCalMode + "]";
        }
    }

    public static PPM_Packet decodeRsp(Decoder decoder, boolean ok) {
        // The page, command and first sub-command bytes are consumed, so 5 remain.
        if (decoder.remaining() != 5) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int subCommandCode = decoder.uint8();

        switch (subCommandCode) {
            case 0x03:
                // Any value other than exactly 1 counts as not being in calibration mode.
                boolean inMagCalMode = decoder.uint8() == 1;
                return new GetRsp(ok, inMagCalMode);
            case 0x02:
            case 0x01:
                int errorCode = decoder.uint8();
                // 0x01 means exit with saving and 0x02 means exit without saving, as in
                // encodeExitReq.
                boolean save = subCommandCode == 0x01;
                return new ExitRsp(ok, errorCode, save);
            case 0x00:
                int errorCode2 = decoder.uint8();
                return new EnterRsp(ok, errorCode2);
            default:
                Log.e(TAG, "decodeRsp invalid subCommandCode2", subCommandCode, "expect 0x00");
                return null;
        }
    }

    /**
     * Builds a fixed 8-byte frame in which only byte 3 depends on save; bytes 4 to 7 are filled
     * with 0xFF.
     */
    public static byte[] encodeExitReq(boolean save) {
        Encoder encoder = new Encoder();
        encoder.uint8(0x01); // page 0x01
        encoder.uint8(0x4A); // commandCode 0x4A (74)
        encoder.uint8(0x06); // subCommandCode1 0x06 - set cal mode sub commands
        encoder.uint8(save ? 0x01 : 0x02); // 0x01 - exit & save / 0x02 - exit & don't save
        encoder.uint8(0xFF); // 0xFF - byte 4
        encoder.uint8(0xFF); // 0xFF - byte 5
        encoder.uint8(0xFF); // 0xFF - byte 6
        encoder.uint8(0xFF); // 0xFF - byte 7
        return encoder.toByteArray();
    }
}
