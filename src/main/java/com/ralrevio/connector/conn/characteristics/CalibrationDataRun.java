/*
 * Holds three quadratic curve-fit coefficients and converts them to and from a byte record made of
 * a type code of 1 followed by the three values as 4-byte floats. getData builds the record for
 * index 0, and fromData parses it back. fromData returns null for any other type code or on a
 * decoding error.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl.CalibrationData;
import com.ralrevio.connector.util.QuadraticCurveFitter.CurveParams;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CalibrationDataRun implements CalibrationData {

    public static final Logger L = new Logger("RunCalibrationData");

    ///////////////////////////
    // CalibrationData
    ///////////////////////////

    public final float mA, mB, mC;

    public CalibrationDataRun(float a, float b, float c) {
        mA = a;
        mB = b;
        mC = c;
    }

    @Override
    public byte[] getData(int index) {
        // Only index 0 carries data, and any other index returns null. The record is 13 bytes: one
        // type byte plus three little-endian floats in a, b, c order.
        if (index == 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // type code of the curve fit params
                baos.write(1);

                baos.write(Encode.float4_LE(mA));
                baos.write(Encode.float4_LE(mB));
                baos.write(Encode.float4_LE(mC));

                return baos.toByteArray();
            } catch (Exception e) {
                L.e("getData", e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return new StringBuilder("RunningCalibration [mA=").append(mA).append(", mB=").append(mB).append(", mC=").append(mC).append("]").toString();
    }

    public static CalibrationDataRun fromCurveParams(CurveParams p) {
        // The double coefficients are narrowed to float, so any precision beyond float is lost
        // before encoding.
        return new CalibrationDataRun((float) p.getA(), (float) p.getB(), (float) p.getC());
    }

    /**
     * Decode the calibration information as it would be passed into getData.
     * 
     * @return null if the information could not be decoded, or on unsupported types
     */
    public static CalibrationDataRun fromData(byte[] data) {
        try {
            Decoder decoder = new Decoder(data);

            // Only type 1 is understood. The three floats after the type byte are read, and any
            // bytes beyond them are ignored.
            final int type = decoder.uint8();
            if (type == 1) {
                float a = decoder.float4();
                float b = decoder.float4();
                float c = decoder.float4();

                return new CalibrationDataRun(a, b, c);
            } else {
                L.e("fromData unexpected type code", type, "only GROUND_CONTACT_TIME_CODE supported", 1);
                return null;
            }
        } catch (Exception e) {
            // Any exception while decoding is logged together with the raw bytes, and the method
            // then returns null.
            L.e("fromData", e.getMessage(), Arrays.toString(data));
            e.printStackTrace();
        }

        return null;
    }

}
