/*
 * Decodes a cycling speed and cadence measurement into optional wheel and crank revolution counts,
 * each with its last-event time in 1/1024 s ticks. Which values are present depends on the flag
 * byte. Absent values are stored as null and reported as -1 by the getters. Two more constructors
 * build the same packet from values already decoded, with or without explicit timestamps.
 */
package com.ralrevio.connector.packets.cpm_csc.cscm;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

public class CSCM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {
    
    /**
     * Boxed types let null mean the sensor did not report this value; hasCrankRevs and
     * hasWheelRevs test exactly that.
     */
    public final Integer mCrankRevs;
    
    public final Integer mCrankRevsTicks_1_1024Sec;
    
    public final Long mWheelRevs;
    
    public final Integer mWheelRevsTicks_1_1024Sec;
    
    public CSCM_Packet(long packetTimestampMs, long connectorTimestampMs, Integer crankRevs, Integer crankRevsTicks_1_1024Sec, Long wheelRevs, Integer wheelRevsTicks_1_1024Sec) {
        super(3, packetTimestampMs, connectorTimestampMs);
        
        this.mCrankRevs = crankRevs;
        this.mCrankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
        
        this.mWheelRevs = wheelRevs;
        this.mWheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
    }
    
    public CSCM_Packet(Integer crankRevs, Integer crankRevsTicks_1_1024Sec, Long wheelRevs, Integer wheelRevsTicks_1_1024Sec) {
        super(3);
        
        this.mCrankRevs = crankRevs;
        this.mCrankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
        
        this.mWheelRevs = wheelRevs;
        this.mWheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
    }
    
    public CSCM_Packet(Decoder decoder) {
        super(3);

        // Bit 0 marks wheel data and bit 1 marks crank data. For flags 0x03, both are read: 4+2
        // wheel bytes, then 2+2 crank bytes, for 10 bytes after the flag byte.
        final int cSCSensorFlags = decoder.uint8();
        
        final boolean hasWheelData = (cSCSensorFlags & 1) > 0;
        final boolean hasCrankData = (cSCSensorFlags & 2) > 0;
        
        // Wheel fields must be read before crank fields, because that is their order in the
        // payload; swapping the blocks would misread both.
        if (hasWheelData) {
            this.mWheelRevs = decoder.uint32();
            this.mWheelRevsTicks_1_1024Sec = decoder.uint16();
        } else {
            this.mWheelRevs = null;
            this.mWheelRevsTicks_1_1024Sec = null;
        }
        
        if (hasCrankData) {
            this.mCrankRevs = decoder.uint16();
            this.mCrankRevsTicks_1_1024Sec = decoder.uint16();
        } else {
            this.mCrankRevs = null;
            this.mCrankRevsTicks_1_1024Sec = null;
        }
    }
    
    @Override
    public int getCrankRevs() {
        // The mask keeps the count in the unsigned 16-bit range even when a caller passes a
        // negative value, so -1 can only mean "absent".
        return mCrankRevs != null ? mCrankRevs & 0xFFFF : -1;
    }

    @Override
    public int getCrankRevsTicks() {
        return mCrankRevsTicks_1_1024Sec != null ? mCrankRevsTicks_1_1024Sec : -1;
    }

    @Override
    public long getWheelRevs() {
        // Widening to long with a 32-bit mask keeps counts at or above 2^31 positive; a stored -1
        // becomes 4294967295, not the "absent" marker.
        return mWheelRevs != null ? mWheelRevs & 0xFFFFFFFFL : -1;
    }

    @Override
    public int getWheelRevsTicks() {
        return mWheelRevsTicks_1_1024Sec != null ? mWheelRevsTicks_1_1024Sec: -1;
    }

    @Override
    public boolean hasCrankRevs() {
        return mCrankRevs != null;
    }
    
    @Override
    public boolean hasWheelRevs() {
        return mWheelRevs != null;
    }
    
    @Override
    public String toString() {
        return "CSCM_Packet [crankRevs=" + mCrankRevs + ", crankRevsTicks_1_1024Sec=" + mCrankRevsTicks_1_1024Sec + ", wheelRevs=" + mWheelRevs + ", wheelRevsTicks_1_1024Sec="
                + mWheelRevsTicks_1_1024Sec + "]";
    }

    /**
     * Matches the 1/1024 s unit of the stored event ticks, so a caller dividing a tick difference
     * by this value gets seconds: 512 ticks give 0.5 s.
     */
    @Override
    public int getCrankRevsTicksPerSecond() {
        return 1024;
    }

    @Override
    public int getWheelRevsTicksPerSecond() {
        return 1024;
    }
}
