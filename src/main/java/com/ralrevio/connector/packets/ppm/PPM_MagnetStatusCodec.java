/*
 * Queries and decodes the pedal's magnet status. encodeGetReq builds an 8-byte request under
 * command 0x5A, while the reply arrives under command 0x5C with sub-command 0x09.
 * PPM_Packet.decodePage01 routes that reply here after it has read the sub-command. GetRsp (type
 * 295) keeps the status byte, unless a file named cfg_PPM_MagnetStatusCodec_NOT_PRESENT exists at
 * the SD root, in which case the status is forced to 0.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor.MagnetStatus;

public abstract class PPM_MagnetStatusCodec {
    private static final String TAG = "PPM_MagnetStatusCodec";

    public static class GetRsp extends PPM_Packet {

        public int mStatus;

        public GetRsp(int status) {
            super(295);
            // The file check runs each time a GetRsp is built and overrides whatever status was
            // decoded.
            if (FileHelper.isSdRootFileExists("cfg_PPM_MagnetStatusCodec_NOT_PRESENT")) {
                Log.w(TAG, "GetRsp cfg_PPM_MagnetStatusCodec_NOT_PRESENT");
                mStatus = 0;
            } else {
                mStatus = status;
            }
        }

        public int getStatus() {
            return mStatus;
        }

        @Override
        public String toString() {
            return TAG + ".GetRsp [mStatus=" + PioneerPedalMonitor.MagnetStatus.toString(mStatus) + "]";
        }
    }

    public static byte[] encodeGetReq() {
        Encoder encoder = new Encoder();
        encoder.uint8(0x01); // page 0x01
        encoder.uint8(0x5A); // commandCode 0x5A (90)
        encoder.uint8(0x09); // subCommandCode1 0x09 - query magnet status
        encoder.uint8(0); // byte 3
        encoder.uint8(0xFF); // 0xFF - byte 4
        encoder.uint8(0xFF); // 0xFF - byte 5
        encoder.uint8(0xFF); // 0xFF - byte 6
        encoder.uint8(0xFF); // 0xFF - byte 7
        return encoder.toByteArray();
    }

    public static PPM_Packet decodeRsp(Decoder decoder, int subCommandCode) {
        // 5 bytes remain after the page, command and sub-command; the first is skipped and the
        // second holds the status.
        if (decoder.remaining() != 5) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        switch (subCommandCode) {
            case 0x09:
                decoder.uint8(); // unused byte
                int status = decoder.uint8();
                return new GetRsp(status);
            default:
                Log.e(TAG, "decodeRsp invalid subCommandCode", subCommandCode);
        }
        return null;
    }
}
