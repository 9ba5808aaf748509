package com.ralrevio.connector.packets.tyrepressure;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.crux.sensor.CruxSensorLocation;
import com.ralrevio.crux.sensor.CruxTyrePressureAlarmState;

/*
Tyre Pressure (Main Data Page)
Byte	Description	Values
0	Bits 0-3: Tyre Sensor Location
Bits 4-7: Alarm
Bits 0-3: Location
0: Missing
1: Front
2: Rear
>2: Reserved

1	Manufacturer Specific: Alarm Last Cleared (LSB)	
2	Manufacturer Specific: Alarm Last Cleared (MSB)
3	Manufacturer Specific: Low Pressure Threshold Max (LSB)
4	Manufacturer Specific: Low Pressure Threshold Max (MSB)	
5	Tyre Pressure (millibar), signed; a negative value means no pressure is available
 */


public class ANTTyrePressureMainPacket extends ANTTyrePressurePacket implements TyrePressure.Data {

    public final int mLocation;
    public final int mAlarm;
    public final double mPressure_N_m2; // pressure in Newtons per square meter

    public ANTTyrePressureMainPacket(int location, int alarm, double pressure_N_m2) {
        super(272);
        mLocation = location; // @see CruxSensorLocation
        mAlarm = alarm; // @see CruxTyrePressureAlarmState
        mPressure_N_m2 = pressure_N_m2;
    }

    public double getPressure() {
        return mPressure_N_m2;
    }

    @Override
    public String toString() {
        return "ANTTyrePressureMainPacket [" +
                CruxSensorLocation.toString(mLocation) + " " +
                CruxTyrePressureAlarmState.toString(mAlarm) + " " +
                mPressure_N_m2 + "]";
    }

    //******************************************************************************************
    // STATIC
    //******************************************************************************************

    public static ANTTyrePressureMainPacket create(Decoder decoder) {
        // Any decode failure, such as a payload shorter than 7 bytes, is logged and yields null,
        // so callers must check for null.
        try {
            final int byteLocationAlarm = decoder.uint8();  /* byte 0 */
            // Bytes 1 to 4 are read only to advance the decoder so the pressure is taken from byte
            // 5.
            final int unused_alarmLastCleared = decoder.uint8();
            final int unused_alarmLastCleared2 = decoder.uint8();
            final int unused_lowPressThresholdMax = decoder.uint8();  /* byte 3 */
            final int unused_lowPressThresholdMax2 = decoder.uint8();
            final int pressure_millibar = decoder.sint16();  /* byte 5 */

            final int location;
            // Low nibble: wire location 1 becomes 4 and 2 becomes 12. Missing (0) and reserved
            // values all become 255. These are the codes passed to CruxSensorLocation.toString.
            switch (byteLocationAlarm & 0x0F) {
                case 1: location = CruxSensorLocation.FRONT_WHEEL; break;
                case 2: location = CruxSensorLocation.REAR_WHEEL; break;
                default: location = CruxSensorLocation.UNKNOWN; break;
            }

            final int alarm;
            // byteLocationAlarm is a uint8, so the high nibble is 0 to 15. Values 0 to 2 pass
            // through and 3 to 15 all collapse to 3.
            switch (byteLocationAlarm >> 4) {
                case 0: alarm = CruxTyrePressureAlarmState.NONE; break;
                case 1: alarm = CruxTyrePressureAlarmState.LOW_PRESSURE; break;
                case 2: alarm = CruxTyrePressureAlarmState.HIGH_PRESSURE; break;
                default: alarm = CruxTyrePressureAlarmState.INVALID; break;
            }


            // A negative reading means no pressure and is stored as -1 unconverted. Otherwise 1
            // millibar is 100 N/m², e.g. 3000 mbar is 300000 N/m².
            final double pressure_N_m2 = (pressure_millibar >= 0) ? Pressure.millibar_to_NpM2(pressure_millibar) : -1;
            return new ANTTyrePressureMainPacket(location, alarm, pressure_N_m2);
        } catch (Exception e) {
            Log.e("ANTTyrePressureMainPacket", "Exception", e);
        }
        return null;
    }
}
