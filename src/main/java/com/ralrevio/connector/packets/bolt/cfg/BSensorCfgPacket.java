/*
 * Decodes sensor configuration packets with code 165: a one-byte configuration type, a two-byte
 * sensor id, and an optional value whose width and Java type depend on that configuration type.
 * The value is held as Object, so readers must cast it according to getCfgType().
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

/**
 * 0xA5 - Sensor configuration request/response.
 */
public class BSensorCfgPacket extends BCfgPacket {

    public static final Logger L = new Logger("BSensorCfgPacket");

    public final BoltCfg.BSensorCfg type;
    public final int sensorId;
    /**
     * Null when no bytes followed the sensor id or the type has no value case; otherwise its Java
     * type is whatever the Decoder method chosen for the type returned.
     */
    public final Object value;

    public BSensorCfgPacket(BoltCfg.BSensorCfg type, int sensorId, Object value) {
        super(165);
        this.type = type;
        this.sensorId = sensorId;
        this.value = value;
    }

    /**
     * @return the sensor cfgType
     */
    public BoltCfg.BSensorCfg getCfgType() {
        return type;
    }

    /**
     * @return the sensorId
     */
    public int getSensorId() {
        return sensorId;
    }

    /**
     * @return the value, can be null
     */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Leaves out sensorId, so packets for different sensors can log identically.
        return "BSensorCfgPacket [" + type + " " + value + "]";
    }

    /**
     * Reads, in order, a uint8 type, a uint16 sensor id and then an optional value; an unknown
     * type code is logged and returns null before the sensor id is read.
     */
    public static BSensorCfgPacket decodeReqRspV1(Decoder decoder) {
        try {
            int type = decoder.uint8();

            BoltCfg.BSensorCfg sensorCfgCode = BoltCfg.BSensorCfg.fromCode(type);
            if (sensorCfgCode == null) {
                L.e("decodeReqRspV1 failed to decode sensorCfgCode", type);
                return null;
            }

            int sensorId = decoder.uint16();
            // Once the sensor id is read, an empty remainder yields a null value for every type,
            // so a value-carrying type can still arrive without one.
            if (decoder.remaining() <= 0) {
                return new BSensorCfgPacket(sensorCfgCode, sensorId, null);
            }

            Object value = null;
            switch (sensorCfgCode) {
                case WHEEL_CIRC_MM:
                case CTF_OFFSET_HZ:
                case CHARGE_COUNT:
                    value = decoder.uint16();
                    break;
                case ODOMETER_M:
                    value = decoder.uint32();
                    break;
                case SENSOR_LOCATION:
                    value = decoder.uint8();
                    break;
                case DISPLAY_NAME:
                    value = decoder.stringWithLen();
                    break;
                case WHEEL_CIRC_AUTO_CAL:
                    value = decoder.bool();
                    break;
                case CRANK_LENGTH_M:
                    value = decoder.float4();
                    break;
                case FRONT_GEAR_CFG:
                case REAR_GEAR_CFG:
                    // Gear configurations take every remaining byte, so they must be the last
                    // field; with 5 bytes left, the value is a 5-byte array.
                    value = decoder.bytes(decoder.remaining());
                    break;
                // Types not listed leave any trailing bytes unread and keep value null.
                default:
                    // Other cfg types carry no value
                    break;
            }

            return new BSensorCfgPacket(sensorCfgCode, sensorId, value);

        } catch (Exception e) {
            // Failures are logged with a printed stack trace and return null rather than
            // propagating.
            L.e("decodeReqRspV1 Exception", e);
            e.printStackTrace();
            return null;
        }
    }
}
