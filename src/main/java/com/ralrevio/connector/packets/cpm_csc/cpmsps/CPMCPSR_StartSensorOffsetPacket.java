/*
 * Decodes the reply to a sensor offset compensation request, choosing one of three payload layouts
 * by how many bytes remain. It also builds the one-byte request that triggers it.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;

public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet
        implements ManualZeroCalibration.ManualZeroCalibrationResult {
    
    public final int strainTicks;
    
    public final int temperatureDegC;
    
    public final int torqueOffset;
    
    public CPMCPSR_StartSensorOffsetPacket(int rspCode, Decoder decoder) {
        super(91, rspCode);
        
        // Exactly 4 bytes means a skipped byte, 2 bytes of strain ticks and 1 byte of temperature
        // (1+2+1), with no torque offset.
        if (decoder.remaining() == 4) {
        	decoder.uint8();
        	strainTicks = decoder.uint16();
        	temperatureDegC = decoder.uint8();
        	torqueOffset = -1;
        } else if (decoder.remaining() < 2) {
        	// No payload, as in a failure response: none of the values are present.
        	strainTicks = -1;
        	temperatureDegC = -1;
        	torqueOffset = -1;
        } else {
        	// With 2 or more bytes left, other than exactly 4, the first two are the torque
        	// offset; any bytes after it form a trailer.
        	torqueOffset = decoder.uint16();
        	if (decoder.remaining()>0) {
        		final int firmwareVersion = decoder.uint16();
        		// One trailer byte after the version is read and discarded so that the strain
        		// ticks and temperature that may follow are read from the right position.
        		decoder.uint8();
        		// Only these versions append strain ticks and temperature
        		if ((firmwareVersion == 508) || 
        				(firmwareVersion == 442)) {
        			strainTicks = decoder.uint16();
        			temperatureDegC = decoder.uint8();
        		} else {
        			strainTicks = -1;
        			temperatureDegC = -1;
        		}
        	} else {
        		strainTicks = -1;
    			temperatureDegC = -1;
        	}
        }
    }
    
    @Override
    public int getTemperatureDegC() {
        return temperatureDegC;
    }
    
    @Override
    public String toString() {
        return "CPMCPSR_StartSensorOffsetPacket [strainTicks=" + strainTicks + ", temperatureDegC=" + temperatureDegC
                + ", getRspCode()=" + getRspCode() + "]";
    }
    
    /**
     * The request is a single byte holding the START_SENSOR_OFFSET_COMPENSATION op code, 0x0C,
     * with no parameters.
     */
    public static byte[] encodeRequest() {
        return new byte[] {
                CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode(),
        };
    }
}
