/*
 * Immutable packet carrying a single instantaneous reading of one Crux data type. The constructor
 * passes packet id 283 and the timestamp to Packet and keeps the type and value. Readers reach
 * them through the CruxInstantData getters, with no unit conversion.
 */
package com.ralrevio.connector.packets.crux;

import com.ralrevio.connector.capabilities.CruxCapability;
import com.ralrevio.connector.capabilities.CruxCapability.CruxInstantData;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxInstantPacket extends Packet implements CruxCapability.CruxInstantData {
    
    public final CruxDataType mDataType;
    
    public final double mValue;
    
    public CruxInstantPacket(CruxDataType dataType, long timestamp, double value) {
        super(283, timestamp);
        this.mDataType = dataType;
        this.mValue = value;
    }
    
    @Override
    public CruxDataType getDataType() {
        return mDataType;
    }
    
    @Override
    public double getValue() {
    	return mValue;
    }
    
    @Override
    public String toString() {
        return "CruxInstantPacket [" + mDataType + " " + mValue + "]";
    }

}
