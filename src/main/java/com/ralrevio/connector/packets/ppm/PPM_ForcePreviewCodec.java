/*
 * Decodes the force preview response for command 0xEC into an Rsp of type 286, holding radial and
 * tangential forces as the raw values divided by ten.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

public abstract class PPM_ForcePreviewCodec {
    private static final String TAG = "PPM_ForcePreviewCodec";

    public static class Rsp extends PPM_Packet {

        public final double mRadialForce;
        public final double mTangentialForce;

        public Rsp(double radialForce, double tangentialForce) {
            super(286);
            mRadialForce = radialForce;
            mTangentialForce = tangentialForce;
        }

        @Override
        public String toString() {
            return TAG + ".Rsp [ rad=" + mRadialForce + " tan=" + mTangentialForce + "]";
        }
    }

    public static Rsp decodeRsp(Decoder decoder) {
        // After the page and command bytes, 6 bytes remain: two are skipped, then two 16-bit raw
        // forces follow.
        if (decoder.remaining() != 6) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }
        // skip unused bytes
        decoder.uint8();
        decoder.uint8();

        double radialForce = decoder.uint16();
        // Raw values are tenths, so 1234 becomes 123.4; a raw 0xFFFF is not scaled and is reported
        // as 0.
        if (radialForce != 0xFFFF) {
            radialForce /= 10.0;
        } else {
            radialForce = 0;
        }

        double tangentialForce = decoder.uint16();
        // The tangential force follows the same rule as the radial one.
        if (tangentialForce != 0xFFFF) {
            tangentialForce /= 10.0;
        } else {
            tangentialForce = 0;
        }

        return new Rsp(radialForce, tangentialForce);
    }
}
