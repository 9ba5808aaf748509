/*
 * Decodes workout sample data that arrives as blob packets. decodeWorkoutSamplePacket wraps one
 * raw blob part in a BWorkoutSamplePacket. Once the parts form an IBlob, decodeSampleGroup turns
 * the blob bytes, gunzipped first when flagged, into a list of samples. Each sample is a relative
 * timestamp plus a map from data type to float, and the group is delta-encoded: each sample starts
 * as a copy of the one before it and only the listed values change. decodeType turns each type's
 * fixed-width raw field into a scaled float.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.util.EnumMap;

/**
 * Codec for the sample packet (taken at regular intervals during a workout).
 */
@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
public abstract class BWorkoutSampleCodec {

    public static final Logger L = new Logger("BWorkoutSamplePacket");

    /**
     * Holds one decoded sample; because values is an EnumMap keyed by data type, a sample holds at
     * most one value per type.
     */
    public static class BWorkoutSampleImplem implements BoltWorkout.BWorkoutSample {

        public final long relTimeMs;

        public final EnumMap<BoltWorkout.BWorkoutDataType, Float> values;

        public BWorkoutSampleImplem(long relTimeMs) {
            this.values = new EnumMap<>(BoltWorkout.BWorkoutDataType.class);
            this.relTimeMs = relTimeMs;
        }

        public long getRelTimeMs() {
            return relTimeMs;
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.Rsp [relTimeMs=" + relTimeMs + ", values=" + values.size() + "]";
        }
    }

    /**
     * Wraps a decoded blob part and delegates every IBlobPacket method to it, so blob-handling
     * code can reassemble it while it still travels as a workout packet.
     */
    public static class BWorkoutSamplePacket extends BWorkoutPacket implements IBlobPacket {

        public final IBlobPacket blobPart;

        public BWorkoutSamplePacket(IBlobPacket blobPart) {
            super(162);

            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @Override
        public byte[] getData() {
            return blobPart.getData();
        }

        @Override
        public int getSequence() {
            return blobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPart.isLast();
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.RspPart [" + blobPart + "]";
        }
    }

    /**
     * Returns null if bad data.
     *
     * @param isLast - true if this is the last packet of the blob
     */
    public static BWorkoutSamplePacket decodeWorkoutSamplePacket(Decoder decoder_, boolean isLast) {
        // A null from BlobUtils means the raw bytes could not be parsed, and it is passed on to
        // the caller as null.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder_, false, isLast);
        return (blobPacket != null) ? new BWorkoutSamplePacket(blobPacket) : null;
    }

    /**
     * Returns null if bad data.
     *
     * @param previousSample - previous BWorkoutSampleImplem
     * @param samplingSec   - The sampling period in seconds
     * @param isCompressed - true if blob is gzip'd
     */
    public static Array<BWorkoutSampleImplem> decodeSampleGroup(IBlob blob, BWorkoutSampleImplem previousSample, int samplingSec, boolean isCompressed) {
        // previousSample must not be null. It seeds the time and the carried-over values of the
        // first sample in the group.
        if (previousSample == null) {
            throw new AssertionError();
        }

        try {
            Array<BWorkoutSampleImplem> retval = new Array<BWorkoutSampleImplem>();

            byte[] blobBytes = blob.getData();

            Decoder decoder;

            if (isCompressed) {
                byte[] blobDecompressed = GZipHelper.decompress(blobBytes);
                L.i("decodeSampleGroup data is compressed, decompressing",
                        blobBytes.length, ">", blobDecompressed.length);
                decoder = new Decoder(blobDecompressed);
            } else {
                decoder = new Decoder(blobBytes);
            }

            // Every sample in the group is one sampling period after the one before it; with
            // samplingSec 1 and previousSample at 5000 ms, the samples land at 6000, 7000 and 8000
            // ms.
            int samplingPeriodMs = samplingSec * 1000;

            while (decoder.remaining() > 0) {
                long relTimeMs = previousSample.getRelTimeMs() + samplingPeriodMs;

                BWorkoutSampleImplem sample = new BWorkoutSampleImplem(relTimeMs);

                // Types not listed in this record keep their last value, taken from an earlier
                // sample in the group or from previousSample.
                sample.values.putAll(previousSample.values);

                // Each record is a count byte followed by that many type-code and value pairs; a
                // count of 0 yields a copy of the previous sample, one period later.
                int numValues = decoder.uint8();

                for (int i = 0; i < numValues; i++) {
                    int typeCode = decoder.uint8();
                    BoltWorkout.BWorkoutDataType type = BoltWorkout.BWorkoutDataType.fromCode(typeCode);
                    if (type != null) {
                        float value = decodeType(decoder, type);
                        sample.values.put(type, value);
                    } else {
                        // An unknown code still has its payload skipped by size, so the decoder
                        // stays aligned on the next pair; without the skip every following field
                        // would be misread.
                        int numBytes = BoltWorkout.BWorkoutDataType.getNumBytes(typeCode);
                        decoder.bytes(numBytes);
                        L.w("decodeRsp invalid typeCode", typeCode, "ignoring", numBytes, "bytes");
                    }
                }

                retval.add(sample);
                // Chains the delta decoding through the group; the caller's previousSample object
                // is only read, never modified.
                previousSample = sample;
            }

            return retval;
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the field width for the type and scales it linearly. For example, BATTERY_LOCAL raw
     * 128 gives 100*128/255 ≈ 50.2, and ELEVATION raw 0 and 0xffff give -1000 and 9000. Float
     * types are returned as read, and index types as raw integers.
     */
    public static float decodeType(Decoder decoder, BoltWorkout.BWorkoutDataType type) {
        switch (type) {
            case BATTERY_LOCAL:
                return 100f * decoder.uint8() / 0xff;
            case HEARTRATE:
                return 4.25f * decoder.uint8() / 0xff;
            case SPEED:
                return 55.6f * decoder.uint16() / 0xffff;
            case POWER_BIKE:
                return 3000f * decoder.uint16() / 0xffff; // Watts
            case CADENCE:
                return 4.25f * decoder.uint8() / 0xff;
            case SATURATED_HEMOGLOBIN:
            case POWER_BIKE_LR_BALANCE:
                return 100f * decoder.uint16() / 0xffff;                    // 0-100%
            case GPS_LAT:
            case GPS_LON:
            case ROUTE_LAT:
            case ROUTE_LON:
            case DISTANCE:
            case HEART_BEATS:
            case WORK:
                return decoder.float4();

            case GPS_HEADING:
            case ROUTE_HEADING:
                return 360f * decoder.uint8() / 0xff;
            case INTERVAL_INDEX:
            case LAP_INDEX:
            case ACTIVE:
                return decoder.uint8();
            case TEMPERATURE:
                return -60f + 120f * (decoder.uint8() / (float) 0xff);
            case GRADE:
                return -45f + 90f * (decoder.uint8() / (float) 0xff);
            case ELEVATION:
                return -1000f + 10000f * (decoder.uint16() / (float) 0xffff);
            case HEMOGLOBIN_CONCENTRATION:
                return 40f * decoder.uint16() / 0xffff;
            default:
                // AssertionError is an Error, not an Exception, so it escapes the catch in
                // decodeSampleGroup instead of becoming null.
                throw new AssertionError(type.name());
        }
    }
}
