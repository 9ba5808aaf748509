/*
 * Decodes the pairing response, which carries a sensor id, a pair flag and a
 * BoltSensor.BPairResult. decodeRsp reads a 16-bit sensor id, a boolean and an 8-bit result code,
 * in that order, and maps the code through BPairResult.fromCode. An unknown code, or any exception
 * while reading, returns null after logging.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;

public abstract class BPairSensorPacket extends BSensorPacket {

    public static final Logger L = new Logger("BPairSensorPacket");

    @SuppressWarnings("ConstantConditions")
    public static BPairSensorPacket.Rsp decodeRsp(Decoder decoder) {
        try {

            int sensorId = decoder.uint16();
            boolean pair = decoder.bool();

            int resultCode = decoder.uint8();
            // A null from fromCode is rejected just below, so an Rsp built by decodeRsp never
            // holds a null result.
            BoltSensor.BPairResult result = BoltSensor.BPairResult.fromCode(resultCode);
            if (result == null) {
                L.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(sensorId,pair,result);

        }

        catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public BPairSensorPacket() {
        super(171);
    }

    /**
     * Its fields are set only in the constructor, and each is readable both directly and through a
     * getter.
     */
    public static class Rsp extends BPairSensorPacket {

        public final int sensorId;
        public final boolean pair;
        public final BoltSensor.BPairResult result;

        public Rsp(int sensorId, boolean pair, BoltSensor.BPairResult result) {
            this.sensorId = sensorId;
            this.pair = pair;
            this.result = result;
        }

        public BoltSensor.BPairResult getResult() {
            return result;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isPair() {
            return pair;
        }

        @Override
        public String toString() {
            return "BPairSensorPacket.Rsp [sensorId=" + sensorId + ", pair=" + pair + ", result=" + result+ "]";
        }

    }

}
