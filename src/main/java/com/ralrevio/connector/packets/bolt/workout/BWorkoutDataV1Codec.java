/*
 * Decodes version 1 workout data queries and their answers. A Req is eight bytes: a 16-bit workout
 * number, one-byte codes for data type and averaging type, then 16-bit lap and interval indexes
 * where 0xFFFF means unset. decodeRsp first decodes that same Req layout, which the response
 * repeats, and then reads an optional value after it. Both decoders catch their own errors and
 * return null, so decodeRsp stops early when decodeReq returns null.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

public abstract class BWorkoutDataV1Codec {

    static public class Req extends BWorkoutPacket {

        public final int mWorkoutNum;

        public final CruxDataType mCruxDataType;

        public final CruxAvgType mCruxAvgType;

        /**
         * Null when the wire value was 0xFFFF. At most one of this and mIntervalIndex is set.
         */
        public final Integer mLapIndex;

        /**
         * Null means no interval was given. On the wire this is 0xFFFF.
         */
        public final Integer mIntervalIndex;

        private Req(int workoutNum, CruxDataType cruxDataType, CruxAvgType cruxAvgType, Integer lapIndex, Integer intervalIndex) {
            super(159);

            // Decoded requests never reach this check, because decodeReq rejects the combination
            // first.
            if (lapIndex != null && intervalIndex != null) {
                Log.assert_("lap & interval index cannot both be defined");
            }

            this.mWorkoutNum = workoutNum;
            this.mCruxDataType = cruxDataType;
            this.mCruxAvgType = cruxAvgType;
            this.mLapIndex = lapIndex;
            this.mIntervalIndex = intervalIndex;
        }

        /**
         * @return the last one, avg, max or min.
         */
        public CruxAvgType getCruxAvgType() {
            return mCruxAvgType;
        }

        public CruxDataType getCruxDataType() {
            return mCruxDataType;
        }

        public int getWorkoutNum() {
            return mWorkoutNum;
        }

        public Integer getLapIndex() {
            return mLapIndex;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV1Codec.Req" +
                    " [" +
                    mCruxDataType +
                    " " +
                    mCruxAvgType +
                    " workoutNum=" +
                    mWorkoutNum +
                    " lapIndex=" +
                    mLapIndex +
                    "]";
        }
    }

    static public class Rsp extends BWorkoutPacket {

        /**
         * The request repeated in the response; it supplies every getter except getValue.
         */
        public final Req req;

        /**
         * Null when fewer than four bytes followed the request fields.
         */
        public final Double value;

        private Rsp(Req req, Double value) {
            super(159);
            this.req = req;
            this.value = value;
        }

        public CruxAvgType getCruxAvgType() {
            return req.getCruxAvgType();
        }

        public CruxDataType getCruxDataType() {
            return req.getCruxDataType();
        }

        public int getWorkoutNum() {
            return req.getWorkoutNum();
        }

        public Integer getLapIndex() {
            return req.getLapIndex();
        }

        public Double getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "BWorkoutDataV1Codec.Rsp" +
                    " [" +
                    "req=" +
                    req +
                    " value=" +
                    value +
                    "]";
        }
    }

    static public Req decodeReq(Decoder decoder) {
        try {
            int workoutNum = decoder.uint16();

            int rawCruxDataType = decoder.uint8();
            CruxDataType cruxDataType = CruxDataType.fromCode(rawCruxDataType);
            // fromCode gives null for an unknown code. That null is turned into an exception so
            // the catch below logs it and returns null.
            if (cruxDataType == null) {
                throw new Exception("Invalid cruxDataType " + rawCruxDataType);
            }

            int rawCruxAvgType = decoder.uint8();
            CruxAvgType cruxAvgType = CruxAvgType.fromCode(rawCruxAvgType);
            if (cruxAvgType == null) {
                throw new Exception("Invalid cruxAvgType " + rawCruxAvgType);
            }

            int rawLapIndex = decoder.uint16();
            // 0xFFFF marks an unset index, so a lap of 3 on the wire stays 3 but 65535 becomes
            // null.
            Integer lapIndex = (rawLapIndex == 0xFFFF) ? null : rawLapIndex;

            int rawIntervalIndex = decoder.uint16();
            Integer intervalIndex = (rawIntervalIndex == 0xFFFF) ? null : rawIntervalIndex;

            // A query targets either a lap or an interval, so a request with both set is refused
            // here.
            if (lapIndex != null && intervalIndex != null) {
                throw new Exception("lap & interval index cannot both be defined");
            }

            return new Req(workoutNum, cruxDataType, cruxAvgType, lapIndex, intervalIndex);
        } catch (Exception ex) {
            Log.e("BWorkoutDataV1Codec", "decodeReq Exception", ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    static public Rsp decodeRsp(Decoder decoder) {
        try {
            Req req = decodeReq(decoder);
            if (req == null) {
                Log.e("BWorkoutDataV1Codec", "decodeReq failed");
                return null;
            }

            Double value = null;

            // Fewer than four bytes left means a reply with no data, and value stays null.
            if (decoder.remaining() >= 4) { // data packet

                value = (double) decoder.float4();

                // For TIME, a reply may add a six-byte integer after the float. For example, with
                // ten bytes left the float is read first, six bytes then remain, and the 48-bit
                // integer replaces the float.
                if ((req.getCruxDataType() == CruxDataType.TIME) && (decoder.remaining() == 6)) {
                    value = (double) decoder.uint48();
                }
            }

            return new Rsp(req, value);
        } catch (Exception ex) {
            Log.e("BWorkoutDataV1Codec", "decodeRsp Exception", ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

}
