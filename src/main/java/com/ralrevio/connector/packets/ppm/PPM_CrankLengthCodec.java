/*
 * Decodes the crank length response for command 0xDC into a GetRsp of type 294 that holds the
 * length in millimetres.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

public abstract class PPM_CrankLengthCodec {
    private static final String TAG = "PPM_CrankLengthCodec";

    public static class GetRsp extends PPM_Packet {

        public final double mCrankLengthMm;

        public GetRsp(double crankLengthMm) {
            super(294);
            mCrankLengthMm = crankLengthMm;
        }
        public double getCrankLengthMm() {
            return mCrankLengthMm;
        }

        @Override
        public String toString() {
            return TAG + ".GetRsp [" + mCrankLengthMm + "mm]";
        }
    }

    public static PPM_Packet decodeRsp(Decoder decoder) {
        // The page and command bytes are consumed, so 6 remain; only the last one carries data.
        if (decoder.remaining() != 6) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }
        // skip unused bytes
        decoder.uint8();
        decoder.uint8();
        decoder.uint8();
        decoder.uint8();
        decoder.uint8();
        int data = decoder.uint8();
        // The length is stored as tenths of a millimetre above 160 mm: a raw 50 gives (1600 + 50)
        // / 10 = 165.0 mm.
        double crankLengthMm = (1600 + data) / 10d;
        return new GetRsp(crankLengthMm);
    }
}
