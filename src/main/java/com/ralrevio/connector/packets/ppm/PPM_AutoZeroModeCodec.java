/*
 * Decodes the pedal's auto-zero responses, which PPM_Packet.decodePage01 routes here under command
 * 0x5C once it has read the sub-command byte. Sub-command 0x0D yields an empty SetRsp (type 288),
 * and 0x0C yields a GetRsp (type 287) that records whether auto-zero is supported and whether it
 * is on.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

public abstract class PPM_AutoZeroModeCodec {
    private static final String TAG = "PPM_AutoZeroModeCodec";

    public static class GetRsp extends PPM_Packet {

        public final boolean mAutoZeroSupport;
        public final boolean mAutoZero;

        public GetRsp(boolean autoZeroSupport, boolean autoZero) {
            super(287);
            mAutoZeroSupport = autoZeroSupport;
            mAutoZero = autoZero;
        }
        public boolean isInAutoZeroMode() {
            return mAutoZero;
        }
        public boolean isAutoZeroModeSupported() {
            return mAutoZeroSupport;
        }

        @Override
        public String toString() {
            return TAG + ".GetRsp [autoZeroSupport=" + mAutoZeroSupport + " autoZero=" + mAutoZero + "]";
        }
    }

    public static class SetRsp extends PPM_Packet {
        public SetRsp() {
            super(288);
        }

        @Override
        public String toString() {
            return TAG + ".SetRsp []";
        }
    }

    public static PPM_Packet decodeRsp(Decoder decoder, int subCommandCode) {
        // In an 8-byte frame the page, command and sub-command bytes are already consumed, leaving
        // 5.
        if (decoder.remaining() != 5) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }
        switch (subCommandCode) {
            case 0x0D:
                return new SetRsp();
            case 0x0C:
                // Only the first two flags of the next byte are used: entry 0 is support and entry
                // 1 is the current mode.
                boolean[] mask = decoder.flags();
                // byte 0
                boolean autoZeroSupport = mask[0];
                boolean autoZero = mask[1];
                return new GetRsp(autoZeroSupport, autoZero);
            default:
                // An unknown sub-command falls through to the null return after logging.
                Log.e(TAG, "decodeRsp invalid subCommandCode", subCommandCode);
        }
        return null;
    }
}
