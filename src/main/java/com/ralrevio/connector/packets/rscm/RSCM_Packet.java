/*
 * Holds one running speed and cadence measurement, in which each value has a matching has-flag
 * that says whether it is present. It can be filled in three ways: from nullable values, from a
 * raw byte frame, or through chained setters that set each flag as they store its value. The
 * getters and setters all synchronise on the instance.
 */
package com.ralrevio.connector.packets.rscm;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class RSCM_Packet extends Packet {

    public boolean hasCadence = false;

    public boolean hasTotalDistance = false;

    public boolean hasAccumulatedSteps = false;

    public boolean hasSpeed = false;

    public boolean hasStrideLength = false;

    public boolean hasIsRunning = false;

    public int cadenceRpm;

    public double speedMps;

    public double strideLengthMeters;

    public boolean isRunning;

    /**
     * Distance is kept in tenths of a metre.
     */
    public long totalDistance_1_10m;

    public long accumulatedSteps;

    public RSCM_Packet() {
        super(95);
    }

    /**
     * A null argument leaves its value at zero and its flag false; accumulated steps cannot be
     * given here and stay absent.
     */
    public RSCM_Packet(Integer cadenceRpm, Integer totalDistance_meters, Float speedMps, Float strideLengthMeters, Boolean isRunning) {
        super(95);
        if (cadenceRpm != null) {
            hasCadence = true;
            this.cadenceRpm = cadenceRpm;
        } else
            hasCadence = false;

        if (totalDistance_meters != null) {
            hasTotalDistance = true;
            // Converts metres to tenths, e.g. 42 m becomes 420.
            totalDistance_1_10m = totalDistance_meters * 10;
        } else {
            hasTotalDistance = false;
            totalDistance_1_10m = 0;
        }

        if (speedMps != null) {
            hasSpeed = true;
            this.speedMps = speedMps;
        } else {
            hasSpeed = false;
            this.speedMps = 0.0;
        }

        if (strideLengthMeters != null) {
            hasStrideLength = true;
            this.strideLengthMeters = strideLengthMeters;
        } else {
            hasStrideLength = false;
            this.strideLengthMeters = 0.0;
        }

        if (isRunning != null) {
            hasIsRunning = true;
            this.isRunning = isRunning;
        } else {
            hasIsRunning = false;
            this.isRunning = false;
        }
    }

    /**
     * Frame layout: flags byte, two speed bytes, one cadence byte, then an optional two-byte
     * stride length and an optional four-byte distance, so the buffer is 4 to 10 bytes long.
     */
    public RSCM_Packet(byte[] buffer) {
        super(95);
        int flags = Decode.uint8(buffer[0]);
        // Bit 0x01 marks stride length and 0x02 total distance, while 0x04 is the running state
        // itself rather than a presence bit, which is why hasIsRunning is always set true.
        hasStrideLength = (flags & 0x01) > 0;
        hasTotalDistance = (flags & 0x02) > 0;
        isRunning = (flags & 0x04) > 0;
        hasIsRunning = true;

        int insSpeed = Decode.uint16(buffer[1], buffer[2]);
        // Speed is in 1/256 m/s units: a raw 768 gives 3.0 m/s.
        speedMps = insSpeed / 256.0;

        hasSpeed = true;
        cadenceRpm = Decode.uint8(buffer[3]);

        hasCadence = true;

        // idx tracks the next unread byte; the distance field starts at 4 or at 6 depending on
        // whether stride length was present.
        int idx = 4;
        if (hasStrideLength) {
            // Java evaluates arguments left to right, so the two idx++ reads take consecutive
            // bytes in order.
            int strideLengthInt = Decode.uint16(buffer[idx++], buffer[idx++]);
            // Stride length arrives in hundredths of a metre: a raw 150 gives 1.5 m.
            strideLengthMeters = strideLengthInt / 100.0;
        }

        if (hasTotalDistance) {
            // Stored as raw tenths of a metre, with no scaling.
            totalDistance_1_10m = Decode.uint32(buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++]);
        }

    }

    public synchronized int getInstantaneousCadenceRpm() {
        return cadenceRpm;
    }

    public synchronized double getSpeedMps() {
        return speedMps;
    }

    public synchronized double getInstantaneousStrideLengthMeters() {
        return strideLengthMeters;
    }

    public synchronized long getTotalDistance_1_10m() {
        return totalDistance_1_10m;
    }

    public synchronized long getAccumulatedSteps() {
        return accumulatedSteps;
    }

    public synchronized boolean hasCadence() {
        return hasCadence;
    }

    public synchronized boolean hasSpeed() {
        return hasSpeed;
    }

    public synchronized boolean hasStrideLength() {
        return hasStrideLength;
    }

    public synchronized boolean hasTotalDistance() {
        return hasTotalDistance;
    }

    public synchronized boolean hasAccumulatedSteps() {
        return hasAccumulatedSteps;
    }

    public synchronized RSCM_Packet setCadenceRpm(int cadenceRpm) {
        this.cadenceRpm = cadenceRpm;
        hasCadence = true;
        return this;
    }

    public synchronized RSCM_Packet setSpeedMps(double speed) {
        this.speedMps = speed;
        hasSpeed = true;
        return this;
    }

    public synchronized RSCM_Packet setTotalDistance_1_10m(long distance_1_10) {
        // Keeps only the low 32 bits, e.g. -1 is stored as 4294967295.
        this.totalDistance_1_10m = (0x00000000FFFFFFFFL) & distance_1_10;
        hasTotalDistance = true;
        return this;
    }

    public synchronized RSCM_Packet setAccumulatedSteps(long accumulatedSteps) {
        this.accumulatedSteps = (0x00000000FFFFFFFFL) & accumulatedSteps;
        hasAccumulatedSteps = true;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the cadence and speed has-flags and the accumulated step count.
        return "RSCM_Packet [hasStrideLength=" + hasStrideLength + ", hasTotalDistance=" + hasTotalDistance + ", cadenceRpm=" + cadenceRpm
                + ", speedMps=" + speedMps + ", strideLengthMeters=" + strideLengthMeters + ", isRunning=" + isRunning + ", totalDistance_1_10m="
                + totalDistance_1_10m + "]";
    }

}
