/*
 * Builds the fixed sensor-mode request for the pedal monitor and decodes its replies. encodeGetReq
 * needs no input, while decodeRsp reads a selector byte and either reports the current mode in a
 * GetRsp or confirms a mode change in a SetRsp. For a SetRsp, the error code is taken from the
 * reply only when the caller's ok flag is false.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor.SensorMode;

public abstract class PPM_SensorModeCodec {

    private static final String TAG = "PPM_SensorModeCodec";

    public static class SetRsp extends PPM_Packet {

        public final int mErrorCode;

        public final int mSensorMode;

        public SetRsp(int errorCode, int sensorMode) {
            super(293);
            mErrorCode = errorCode;
            mSensorMode = sensorMode;
        }

        @Override
        public String toString() {
            return TAG + ".SetRsp [" + PPM_ErrorCode.toString(mErrorCode) + " " + SensorMode.toString(mSensorMode) + "]";
        }
    }

    public static class GetRsp extends PPM_Packet {

        public final boolean mOk;

        public final int mSensorMode;

        public GetRsp(boolean ok, int sensorMode) {
            super(292);
            mOk = ok;
            mSensorMode = sensorMode;
        }

        public int getSensorMode() {
            return mSensorMode;
        }

        @Override
        public String toString() {
            return TAG + ".GetRsp [" + mOk + " " + PioneerPedalMonitor.SensorMode.toString(mSensorMode) + "]";
        }
    }

    /**
     * Returns the same eight bytes on every call; nothing in them depends on state.
     */
    public static byte[] encodeGetReq() {
        Encoder encoder = new Encoder();
        encoder.uint8(1);
        encoder.uint8(0x4A);

        encoder.uint8(0xF1);
        encoder.uint8(0x00);
        encoder.uint8(0xFF);
        encoder.uint8(0xFF);
        encoder.uint8(0xFF);
        encoder.uint8(0xFF);
        return encoder.toByteArray();
    }

    /**
     * Expects exactly five bytes but reads only the first two; a selector other than 0 to 3 yields
     * null.
     */
    public static PPM_Packet decodeRsp(Decoder decoder, boolean ok) {
        if (decoder.remaining() != 5) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int getSet = decoder.uint8();

        switch (getSet) {
        case 0:
            int sensorMode = decoder.uint8();
            return new GetRsp(ok, sensorMode);
        // For set replies the mode comes from the selector, not from the frame: 3 gives mode 0, 1
        // gives mode 2 and 2 gives mode 1.
        case 3:
            int errorCode;
            // When ok is true the second byte is still consumed so the read position matches, but
            // it is discarded and the error code is set to 0.
            if (ok) {
                errorCode = 0;
                decoder.uint8();
            } else {
                errorCode = decoder.uint8();
            }
            return new SetRsp(errorCode, 0);
        case 1:
            if (ok) {
                errorCode = 0;
                decoder.uint8();
            } else {
                errorCode = decoder.uint8();
            }
            return new SetRsp(errorCode, 2);
        case 2:
            if (ok) {
                errorCode = 0;
                decoder.uint8();
            } else {
                errorCode = decoder.uint8();
            }
            return new SetRsp(errorCode, 1);
        default:
            return null;
        }
    }

}
