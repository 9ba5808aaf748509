/*
 * Turns 8-byte pedal monitor frames into typed packet objects. decode checks the length, reads the
 * first byte as a selector and passes the other seven bytes to one of three payload decoders, or
 * returns a coasting packet or null. Each selector from 0xF0 to 0xF8 fixes both a blob id (0, 1 or
 * 2) and which of the three payload layouts follows. The three payload packets of one blob divide
 * its data: packet 0 carries torque, cadence, efficiency and norm bytes 0–2, packet 1 carries norm
 * bytes 3–5 and tan bytes 0–3, and packet 2 carries tan bytes 4–10.
 */
package com.ralrevio.connector.packets.ppm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

public abstract class PPM_PedalMonitorCodec {

    private static final String TAG = "PPM_PedalMonitorCodec";

    /**
     * Decoded form of the first payload layout; the blob id and norm bytes are final, while
     * torque, cadence and efficiency can be replaced later through setValues.
     */
    public static class PPM_PayloadPacket0 extends PPM_Packet {

        public final int mBlobId;

        /**
         * Torque in newton metres, already scaled from the raw 16-bit field by 1/256, so it ranges
         * from 0 to about 255.996.
         */
        public double mTorqueNm;

        public int mCadenceRpm;

        public int mEfficiencyPercent;

        public final int mNormByte0;

        public final int mNormByte1;

        public final int mNormByte2;

        /**
         * Holds whatever is passed as the constructor's last argument; decodePayloadPacket0 passes
         * the raw torque high byte here, not the scaled value.
         */
        public int mTorque2;

        public PPM_PayloadPacket0(int blobId, double torqueNm, int cadenceRpm, int efficiencyPercent, int normByte0, int normByte1, int normByte2,
                int torque2) {
            // Each packet class passes its own distinct code to PPM_Packet: 296 here, and 297, 298
            // and 299 for the other three classes in this codec.
            super(296);
            mBlobId = blobId;
            mTorqueNm = torqueNm;
            mCadenceRpm = cadenceRpm;
            mEfficiencyPercent = efficiencyPercent;
            mNormByte0 = normByte0;
            mNormByte1 = normByte1;
            mNormByte2 = normByte2;
            mTorque2 = torque2;
        }

        public int getBlobId() {
            return mBlobId;
        }

        public int getCadenceRpm() {
            return mCadenceRpm;
        }

        public int getEfficiencyPercent() {
            return mEfficiencyPercent;
        }

        public int getNormByte0() {
            return mNormByte0;
        }

        public int getNormByte1() {
            return mNormByte1;
        }

        public int getNormByte2() {
            return mNormByte2;
        }

        public int getTorque2() {
            return mTorque2;
        }

        public double getTorqueNm() {
            return mTorqueNm;
        }

        /**
         * Overwrites only the three mutable measurements; the blob id and norm bytes stay as
         * decoded.
         */
        public void setValues(double torqueNm, int cadenceRpm, int efficiencyPercent) {
            mTorqueNm = torqueNm;
            mCadenceRpm = cadenceRpm;
            mEfficiencyPercent = efficiencyPercent;
        }

        @Override
        public String toString() {
            // Appends .0 to the blob id, so the three packet kinds of blob 1 print as 1.0, 1.1 and
            // 1.2.
            return "PPM_PayloadPacket0 [" + mBlobId + ".0 " + mTorqueNm + "Nm " + mCadenceRpm + "rpm " + mEfficiencyPercent + "%]";
        }
    }

    /**
     * Second payload layout: the last three norm bytes followed by the first four tan bytes, all
     * kept as read.
     */
    public static class PPM_PayloadPacket1 extends PPM_Packet {

        public final int mBlobId;

        public final int mNormByte3;

        public final int mNormByte4;

        public final int mNormByte5;

        public final int mTanByte0;

        public final int mTanByte1;

        public final int mTanByte2;

        public final int mTanByte3;

        public PPM_PayloadPacket1(int blobId, int normByte3, int normByte4, int normByte5, int tanByte0, int tanByte1, int tanByte2, int tanByte3) {
            super(297);
            mBlobId = blobId;
            mNormByte3 = normByte3;
            mNormByte4 = normByte4;
            mNormByte5 = normByte5;
            mTanByte0 = tanByte0;
            mTanByte1 = tanByte1;
            mTanByte2 = tanByte2;
            mTanByte3 = tanByte3;
        }

        public int getBlobId() {
            return mBlobId;
        }

        public int getNormByte3() {
            return mNormByte3;
        }

        public int getNormByte4() {
            return mNormByte4;
        }

        public int getNormByte5() {
            return mNormByte5;
        }

        public int getTanByte0() {
            return mTanByte0;
        }

        public int getTanByte1() {
            return mTanByte1;
        }

        public int getTanByte2() {
            return mTanByte2;
        }

        public int getTanByte3() {
            return mTanByte3;
        }

        @Override
        public String toString() {
            return "PPM_PayloadPacket1 [" + mBlobId + ".1]";
        }
    }

    /**
     * Third payload layout, holding tan bytes 4 to 10, which completes the eleven tan bytes begun
     * in PPM_PayloadPacket1.
     */
    public static class PPM_PayloadPacket2 extends PPM_Packet {

        public final int mBlobId;

        public final int mTanByte4;

        public final int mTanByte5;

        public final int mTanByte6;

        public final int mTanByte7;

        public final int mTanByte8;

        public final int mTanByte9;

        public final int mTanByte10;

        public PPM_PayloadPacket2(int blobId, int tanByte4, int tanByte5, int tanByte6, int tanByte7, int tanByte8, int tanByte9, int tanByte10) {
            super(298);
            mBlobId = blobId;
            mTanByte4 = tanByte4;
            mTanByte5 = tanByte5;
            mTanByte6 = tanByte6;
            mTanByte7 = tanByte7;
            mTanByte8 = tanByte8;
            mTanByte9 = tanByte9;
            mTanByte10 = tanByte10;
        }

        public int getBlobId() {
            return mBlobId;
        }

        public int getTanByte10() {
            return mTanByte10;
        }

        public int getTanByte4() {
            return mTanByte4;
        }

        public int getTanByte5() {
            return mTanByte5;
        }

        public int getTanByte6() {
            return mTanByte6;
        }

        public int getTanByte7() {
            return mTanByte7;
        }

        public int getTanByte8() {
            return mTanByte8;
        }

        public int getTanByte9() {
            return mTanByte9;
        }

        @Override
        public String toString() {
            return "PPM_PayloadPacket2 [" + mBlobId + ".2]";
        }
    }

    /**
     * Carries no data; the selector 0xF9 on its own produces it.
     */
    public static class PPM_CoastingPacket extends PPM_Packet {

        public PPM_CoastingPacket() {
            super(299);
        }

        @Override
        public String toString() {
            return "PPM_CoastingPacket []";
        }
    }

    /**
     * Returns null both when the frame is not exactly 8 bytes and when the selector is outside
     * 0xF0–0xF9, so callers must check for null.
     */
    public static PPM_Packet decode(Decoder decoder) {
        if (decoder.remaining() != 8) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }
        decoder.reset();

        int blobId = 0;
        // The selector picks both blob and layout: subtracting 0xF0 gives a value whose quotient
        // by three is the blob id and whose remainder is the layout, e.g. 0xF4 gives 4, so blob 1
        // and layout 1.
        int blobByte0 = decoder.uint8();
        switch (blobByte0) {
        case 0xF0:
            blobId = 0;
            return decodePayloadPacket0(blobId, decoder);
        case 0xF1:
            blobId = 0;
            return decodePayloadPacket1(blobId, decoder);
        case 0xF2:
            blobId = 0;
            return decodePayloadPacket2(blobId, decoder);

        case 0xF3:
            blobId = 1;
            return decodePayloadPacket0(blobId, decoder);
        case 0xF4:
            blobId = 1;
            return decodePayloadPacket1(blobId, decoder);
        case 0xF5:
            blobId = 1;
            return decodePayloadPacket2(blobId, decoder);

        case 0xF6:
            blobId = 2;
            return decodePayloadPacket0(blobId, decoder);
        case 0xF7:
            blobId = 2;
            return decodePayloadPacket1(blobId, decoder);
        case 0xF8:
            blobId = 2;
            return decodePayloadPacket2(blobId, decoder);

        // The seven bytes after a coasting selector are not read.
        case 0xF9:
            return new PPM_CoastingPacket();

        // Any other selector, including values below 0xF0 and 0xFA to 0xFF, is dropped without
        // logging.
        default:
            return null;
        }
    }

    /**
     * Reads the seven bytes after the selector in fixed order: torque low byte, torque high byte,
     * cadence, efficiency, then three norm bytes; returns null unless exactly seven remain.
     */
    public static PPM_PayloadPacket0 decodePayloadPacket0(int blobId, Decoder decoder) {
        if (decoder.remaining() != 7) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int torqueLsb = decoder.uint8();
        int torqueMsb = decoder.uint8();
        // Cadence and efficiency are kept as single raw bytes with no scaling.
        int cadenceRpm = decoder.uint8();
        int efficiencyPercent = decoder.uint8();

        int normByte0 = decoder.uint8();
        int normByte1 = decoder.uint8();
        int normByte2 = decoder.uint8();

        // Little-endian 16-bit torque: low byte 0x80 and high byte 0x02 give 0x0280 = 640, which
        // divided by 256 is 2.5 Nm.
        int torque = (torqueLsb & 0xFF) + ((torqueMsb & 0xFF) << 8);
        double torqueNm = torque / 256.0;

        return new PPM_PayloadPacket0(blobId, torqueNm, cadenceRpm, efficiencyPercent, normByte0, normByte1, normByte2, torqueMsb);
    }

    /**
     * Same seven-byte length rule as decodePayloadPacket0; the bytes are passed on unchanged, in
     * read order.
     */
    public static PPM_PayloadPacket1 decodePayloadPacket1(int blobId, Decoder decoder) {
        if (decoder.remaining() != 7) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int normByte3 = decoder.uint8();
        int normByte4 = decoder.uint8();
        int normByte5 = decoder.uint8();
        int tanByte0 = decoder.uint8();

        int tanByte1 = decoder.uint8();
        int tanByte2 = decoder.uint8();
        int tanByte3 = decoder.uint8();

        return new PPM_PayloadPacket1(blobId, normByte3, normByte4, normByte5, tanByte0, tanByte1, tanByte2, tanByte3);
    }

    /**
     * Reads the last seven tan bytes in order and, like the other layouts, returns null unless
     * exactly seven bytes remain after the selector.
     */
    public static PPM_PayloadPacket2 decodePayloadPacket2(int blobId, Decoder decoder) {
        if (decoder.remaining() != 7) {
            Log.e(TAG, "decode invalid packet");
            return null;
        }

        int tanByte4 = decoder.uint8();
        int tanByte5 = decoder.uint8();
        int tanByte6 = decoder.uint8();
        int tanByte7 = decoder.uint8();

        int tanByte8 = decoder.uint8();
        int tanByte9 = decoder.uint8();
        int tanByte10 = decoder.uint8();

        return new PPM_PayloadPacket2(blobId, tanByte4, tanByte5, tanByte6, tanByte7, tanByte8, tanByte9, tanByte10);
    }

}
