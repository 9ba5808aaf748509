/*
 * Holds the manufacturer id and typed values decoded from advertising bytes. create reads a 16-bit
 * manufacturer id through Decoder. For fitness equipment only, it also reads a type byte and a
 * flags byte and turns them into three entries of an EnumMap keyed by value type. Any exception
 * during decoding is logged and turns into a null result.
 */
package com.ralrevio.connector.conn.stacks.btle;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

@SuppressWarnings("unused")
public class BTLEAdvData {

    public static final Logger L = new Logger("BTLEAdvData");

    /**
     * 0 when create was given null bytes.
     */
    public final int manufacturerId;

    public final Map<BTLEAdvDataValue.Type, BTLEAdvDataValue> advDataValues;

    @SuppressWarnings({"WeakerAccess"})
    public BTLEAdvData(int manufacturerId, Map<BTLEAdvDataValue.Type, BTLEAdvDataValue> advDataValues) {
        this.manufacturerId = manufacturerId;
        // Callers cannot change the values through this object, but the wrapper is a view of the
        // map that was passed in.
        this.advDataValues = Collections.unmodifiableMap(advDataValues);
    }

    @Override
    public String toString() {
        return "BTLEAdvData [ manufacturerId=" + manufacturerId + " advDataValues="
                + advDataValues.size() + "]";
    }

    /**
     * Null advBytes gives a non-null result with manufacturerId 0 and no values; null is returned
     * only when something in the try block throws.
     */
    public static BTLEAdvData create(HardwareConnectorTypes.SensorType sensorType, byte[] advBytes) {
        try {
            Map<BTLEAdvDataValue.Type, BTLEAdvDataValue> values = new EnumMap<>(BTLEAdvDataValue.Type.class);
            int manufacturerId = 0;
            if (advBytes != null) {
                Decoder decoder = new Decoder(advBytes);
                // The first two bytes are always the manufacturer id, whatever the sensor type.
                manufacturerId = decoder.uint16();
                if (sensorType == HardwareConnectorTypes.SensorType.FITNESS_EQUIP) {
                    // For fitness equipment, the third byte is the equipment type and the fourth
                    // byte is the flags.
                    Byte eqType = (byte) decoder.uint8();
                    byte flags = (byte) decoder.uint8();
                    BTLEAdvDataValue eqTypeValue =
                            new BTLEAdvDataValue(BTLEAdvDataValue.Type.FITNESS_EQUIP_TYPE, eqType);
                    L.v("create", eqTypeValue);
                    values.put(BTLEAdvDataValue.Type.FITNESS_EQUIP_TYPE, eqTypeValue);

                    // Bit 0 of the flags gives the QR-code value.
                    Boolean qrCodeCompatible = ((flags & 0x01) > 0);
                    BTLEAdvDataValue qrCodeValue = new BTLEAdvDataValue(
                            BTLEAdvDataValue.Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, qrCodeCompatible);
                    L.v("create", qrCodeValue);
                    values.put(BTLEAdvDataValue.Type.FITNESS_EQUIP_QR_CODE_COMPATIBLE, qrCodeValue);

                    // Bit 1 says whether bit 2 carries meaning. For example, flags 0x06 gives
                    // true, 0x02 gives false, and 0x04 gives null, because bit 1 is clear.
                    Boolean isSolicited = null;
                    if ((flags & 0x02) > 0) {
                        isSolicited = ((flags & 0x04) > 0);
                    }
                    BTLEAdvDataValue solicitedValue = new BTLEAdvDataValue(
                            BTLEAdvDataValue.Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, isSolicited);
                    L.v("create", solicitedValue);
                    values.put(BTLEAdvDataValue.Type.FITNESS_EQUIP_SOLICITED_ADVERTISE, solicitedValue);
                }
            }
            // For any other sensor type the map stays empty and only the manufacturer id is kept.
            return new BTLEAdvData(manufacturerId, values);
        } catch (Exception e) {
            L.e("create Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
