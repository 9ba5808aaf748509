/*
 * Decodes the manual zero response for commands 0xAC and 0xAF into an Rsp of type 285, which also
 * serves as the PioneerPedalMonitor calibration result. The radial and tangential values are
 * passed on as raw 16-bit integers without scaling.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor.ManualZeroCalibrationResult;

public abstract class PPM_ManualZeroCodec {
    private static final String TAG = "PPM_ManualZeroCodec";

    public static class Rsp extends PPM_Packet implements PioneerPedalMonitor.ManualZeroCalibrationResult {

        public final int mErrorCode;
        public final int mRadialValue;
        public final int mTangentialValue;

        public Rsp(int errorCode, int radialValue, int tangentialValue) {
            super(285);
            mErrorCode = errorCode;
            mRadialValue = radialValue;
            mTangentialValue = tangentialValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Only objects of exactly the same class compare equal; the superclass equals is not
            // consulted, so the three fields alone decide.
            if (o == null || getClass().equals(o.getClass()) == false) return false;

            Rsp rsp = (Rsp) o;

            if (mErrorCode != rsp.mErrorCode) return false;
            if (mRadialValue != rsp.mRadialValue) return false;
            return mTangentialValue == rsp.mTangentialValue;

        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual multiplier of 31: error 0, radial 10 and
            // tangential 20 give (0 * 31 + 10) * 31 + 20 = 330.
            int result = mErrorCode;
            result = 31 * result + mRadialValue;
            result = 31 * result + mTangentialValue;
            return result;
        }

        @Override
        public String toString() {
            return TAG + ".Rsp [ " + PPM_ErrorCode.toString(mErrorCode) + " rad=" + mRadialValue + " tan=" + mTangentialValue + "]";
        }
    }

    public static Rsp decodeRsp(Decoder decoder, boolean ok) {
        if (decoder.remaining() != 6) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }
        decoder.uint8(); // unused byte
        int errorCode = decoder.uint8();
        // When the caller's flag is set, which PPM_Packet passes for command 0xAC, the received
        // error code is discarded and reported as 0, NO_ERROR.
        if (ok) errorCode = 0;
        int radialValue = decoder.uint16();
        int tangentialValue = decoder.uint16();
        return new Rsp(errorCode, radialValue, tangentialValue);
    }
}
