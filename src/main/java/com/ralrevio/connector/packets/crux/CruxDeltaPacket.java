/*
 * Immutable packet carrying the change in one Crux data type over an elapsed time span. The
 * constructor passes packet id 284 and the timestamp to Packet and keeps the type, the span in
 * milliseconds and the delta value. Readers reach those three through the CruxDeltaData getters.
 */
package com.ralrevio.connector.packets.crux;

import com.ralrevio.connector.capabilities.CruxCapability;
import com.ralrevio.connector.capabilities.CruxCapability.CruxDeltaData;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxDeltaPacket extends Packet implements CruxCapability.CruxDeltaData {
    
    public final CruxDataType mDataType;
    
    public final long mDeltaMs;
    
    public final double mDeltaValue;
    
    /**
     * The timestamp goes to Packet, while deltaMs is a separate duration covered by deltaValue,
     * not a point in time.
     */
    public CruxDeltaPacket(CruxDataType dataType, long timestamp, long deltaMs, double deltaValue) {
        super(284, timestamp);
        this.mDataType = dataType;
        this.mDeltaMs = deltaMs;
        this.mDeltaValue = deltaValue;
    }
    
    @Override
    public CruxDataType getDataType() {
        return mDataType;
    }
    
    @Override
    public long getDeltaMs() {
    	return mDeltaMs;
    }
    
    @Override
    public double getDeltaValue() {
    	return mDeltaValue;
    }
    
    @Override
    public String toString() {
        return "CruxDeltaPacket [" + mDataType + " deltaMs = " + mDeltaMs + " deltaValue = " + mDeltaValue + "]";
    }

}
