/*
 * Carries one cycling power measurement in boxed fields, where null means the source left the
 * value out. CPMMS_Packet.decode fills it partly through the chained setters and partly by direct
 * field writes for the extreme and dead spot values. Readers should check has*() before trusting a
 * getter, because the getters turn absence into 0 or -1. Each rev setter stores its counter
 * together with the event time in ticks, the tick rollover period and the tick rate, so one packet
 * carries everything the CrankRevsPacket and WheelRevsPacket getters report.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmm;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

/**
 * One cycling power measurement. Every field but the time is optional: a null field was absent,
 * and has*() tells. Decoders fill it from the wire (CPMMS_Packet, CPMMW_Packet); ANT and simulated
 * devices build it with the setters, which return this packet.
 */
public class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

    public Double powerWatts;

    /**
     * The balance percent is already scaled when it arrives here: CPMMS_Packet halves the raw
     * byte, so a raw 101 is stored as 50.5.
     */
    public Float pedalPowerBalancePercent;
    /**
     * A plain boolean that stays false when no balance was set, so it means something only when
     * hasPedalPowerBalance() is true.
     */
    public boolean pedalPowerBalanceKnownLeft;

    /**
     * Kept raw in 1/32 Nm and not scaled here: 64 means 2 Nm.
     */
    public Integer accumTorque_1_32Nm;
    /**
     * Starts as UNKNOWN rather than null and changes only through setAccumTorque, so a packet
     * without torque still reports a source.
     */
    public BikeTorque.TorqueSource accumTorqueSource = BikeTorque.TorqueSource.UNKNOWN;

    /**
     * The three int fields below are only meaningful when wheelRevs is set. CPMMS_Packet passes
     * 2048 ticks per second and a 32000 ms rollover, since a uint16 tick count wraps after 65536 /
     * 2048 = 32 s.
     */
    public Long wheelRevs;
    public int wheelRevsTicks;
    public int wheelRevsTickRolloverMs;
    public int wheelRevsTicksPerSecond;

    /**
     * For the crank, CPMMS_Packet passes 1024 ticks per second, which wraps a uint16 after 65536 /
     * 1024 = 64 s, hence the 64000 ms rollover.
     */
    public Integer crankRevs;
    public int crankRevsTicks;
    public int crankRevsTickRolloverMs;
    public int crankRevsTicksPerSecond;

    /**
     * The decoder writes max and min of each pair together, so the has*() checks test only the max
     * field. Angles are unpacked as 12 bits each, so they range from 0 to 4095.
     */
    public Integer extremeForceMagnitudeMaxNewtons;
    public Integer extremeForceMagnitudeMinNewtons;

    public Double extremeTorqueMagnitudeMaxNm;
    public Double extremeTorqueMagnitudeMinNm;

    public Integer extremeAngleMaxDeg;
    public Integer extremeAngleMinDeg;

    public Integer deadSpotAngleTopDegrees;
    public Integer deadSpotAngleBottomDegrees;

    public Integer accumEnergyKj;

    /**
     * CPMMS_Packet.decode leaves these null; only the setters below fill them. Smoothness comes
     * either as one combined value or as a left and right pair.
     */
    public Float pedalSmoothnessCombined;
    public Float pedalSmoothnessLeft;
    public Float pedalSmoothnessRight;

    public Float torqueEffectivenessLeft;
    public Float torqueEffectivenessRight;

    /**
     * Reached by the implicit super() call in the wire decoders' constructors; it takes no times.
     */
    public CPMM_Packet() {
        super(2);
    }

    public CPMM_Packet(long timeMs, long upTimeMs) {
        super(2, timeMs, upTimeMs);
    }

    // ---------------------------------------------------------------------------------------
    // Setters

    public CPMM_Packet setPower(double powerWatts) {
        this.powerWatts = powerWatts;
        return this;
    }

    public CPMM_Packet setPedalPowerBalance(boolean knownLeft, float percent) {
        this.pedalPowerBalanceKnownLeft = knownLeft;
        this.pedalPowerBalancePercent = percent;
        return this;
    }

    public CPMM_Packet setAccumTorque(int accumTorque_1_32Nm, BikeTorque.TorqueSource source) {
        this.accumTorque_1_32Nm = accumTorque_1_32Nm;
        this.accumTorqueSource = source;
        return this;
    }

    /**
     * revs is a long so that a uint32 wheel count above the int range stays positive.
     */
    public CPMM_Packet setWheelRevs(long revs, int ticks, int tickRolloverMs, int ticksPerSecond) {
        this.wheelRevs = revs;
        this.wheelRevsTicks = ticks;
        this.wheelRevsTickRolloverMs = tickRolloverMs;
        this.wheelRevsTicksPerSecond = ticksPerSecond;
        return this;
    }

    /**
     * An int is enough here because the wire crank count is a uint16.
     */
    public CPMM_Packet setCrankRevs(int revs, int ticks, int tickRolloverMs, int ticksPerSecond) {
        this.crankRevs = revs;
        this.crankRevsTicks = ticks;
        this.crankRevsTickRolloverMs = tickRolloverMs;
        this.crankRevsTicksPerSecond = ticksPerSecond;
        return this;
    }

    public CPMM_Packet setPedalSmoothnessCombined(float percent) {
        this.pedalSmoothnessCombined = percent;
        return this;
    }

    public CPMM_Packet setPedalSmoothnessLeftRight(float leftPercent, float rightPercent) {
        this.pedalSmoothnessLeft = leftPercent;
        this.pedalSmoothnessRight = rightPercent;
        return this;
    }

    public CPMM_Packet setTorqueEffectiveness(float leftPercent, float rightPercent) {
        this.torqueEffectivenessLeft = leftPercent;
        this.torqueEffectivenessRight = rightPercent;
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // has

    public boolean hasPower() { return powerWatts != null; }

    public boolean hasPedalPowerBalance() { return pedalPowerBalancePercent != null; }

    public boolean hasAccumTorque() { return accumTorque_1_32Nm != null; }

    @Override
    public boolean hasWheelRevs() { return wheelRevs != null; }

    @Override
    public boolean hasCrankRevs() { return crankRevs != null; }

    public boolean hasExtremeForceMagnitudes() { return extremeForceMagnitudeMaxNewtons != null; }

    public boolean hasExtremeTorqueMagnitudes() { return extremeTorqueMagnitudeMaxNm != null; }

    public boolean hasExtremeAngles() { return extremeAngleMaxDeg != null; }

    public boolean hasDeadSpotAngleTop() { return deadSpotAngleTopDegrees != null; }

    public boolean hasDeadSpotAngleBottom() { return deadSpotAngleBottomDegrees != null; }

    public boolean hasAccumEnergy() { return accumEnergyKj != null; }

    /**
     * True for either smoothness layout; setPedalSmoothnessLeftRight sets left and right together,
     * so testing left covers the pair.
     */
    public boolean hasPedalSmoothness() { return pedalSmoothnessCombined != null || pedalSmoothnessLeft != null; }

    public boolean hasTorqueEffectiveness() { return torqueEffectivenessLeft != null; }

    // ---------------------------------------------------------------------------------------
    // get: each returns 0 (or -1 for revs) when the field is absent

    public double getPowerWatts() { return powerWatts != null ? powerWatts : 0; }

    public float getPedalPowerBalancePercent() { return pedalPowerBalancePercent != null ? pedalPowerBalancePercent : 0; }

    public boolean isPowerBalanceKnownLeft() { return pedalPowerBalanceKnownLeft; }

    public int getAccumTorque_1_32Nm() { return accumTorque_1_32Nm != null ? accumTorque_1_32Nm : 0; }

    public BikeTorque.TorqueSource getAccumTorqueSource() { return accumTorqueSource; }

    /**
     * Returns -1 rather than 0 because 0 is a real revolution count.
     */
    @Override
    public long getWheelRevs() { return wheelRevs != null ? wheelRevs : -1; }

    /**
     * Tick values are returned as stored even when the revs are absent, in which case they are 0.
     */
    @Override
    public int getWheelRevsTicks() { return wheelRevsTicks; }

    public int getWheelRevsTickRolloverMs() { return wheelRevsTickRolloverMs; }

    @Override
    public int getWheelRevsTicksPerSecond() { return wheelRevsTicksPerSecond; }

    @Override
    public int getCrankRevs() { return crankRevs != null ? crankRevs : -1; }

    @Override
    public int getCrankRevsTicks() { return crankRevsTicks; }

    public int getCrankRevsTickRolloverMs() { return crankRevsTickRolloverMs; }

    @Override
    public int getCrankRevsTicksPerSecond() { return crankRevsTicksPerSecond; }

    public int getExtremeForceMagnitudeMaxNewtons() { return extremeForceMagnitudeMaxNewtons != null ? extremeForceMagnitudeMaxNewtons : 0; }

    public int getExtremeForceMagnitudeMinNewtons() { return extremeForceMagnitudeMinNewtons != null ? extremeForceMagnitudeMinNewtons : 0; }

    public double getExtremeTorqueMagnitudeMaxNm() { return extremeTorqueMagnitudeMaxNm != null ? extremeTorqueMagnitudeMaxNm : 0; }

    public double getExtremeTorqueMagnitudeMinNm() { return extremeTorqueMagnitudeMinNm != null ? extremeTorqueMagnitudeMinNm : 0; }

    public int getExtremeAngleMaxDeg() { return extremeAngleMaxDeg != null ? extremeAngleMaxDeg : 0; }

    public int getExtremeAngleMinDeg() { return extremeAngleMinDeg != null ? extremeAngleMinDeg : 0; }

    public int getDeadSpotAngleTopDegrees() { return deadSpotAngleTopDegrees != null ? deadSpotAngleTopDegrees : 0; }

    public int getDeadSpotAngleBottomDegrees() { return deadSpotAngleBottomDegrees != null ? deadSpotAngleBottomDegrees : 0; }

    public int getAccumEnergyKj() { return accumEnergyKj != null ? accumEnergyKj : 0; }

    /**
     * When this is false but hasPedalSmoothness() is true, the left and right values hold the
     * reading instead.
     */
    public boolean isPedalSmoothnessCombinedSystem() { return pedalSmoothnessCombined != null; }

    public float getPedalSmoothnessCombined() { return pedalSmoothnessCombined != null ? pedalSmoothnessCombined : 0; }

    public float getPedalSmoothnessLeft() { return pedalSmoothnessLeft != null ? pedalSmoothnessLeft : 0; }

    public float getPedalSmoothnessRight() { return pedalSmoothnessRight != null ? pedalSmoothnessRight : 0; }

    public float getTorqueEffectivenessLeft() { return torqueEffectivenessLeft != null ? torqueEffectivenessLeft : 0; }

    public float getTorqueEffectivenessRight() { return torqueEffectivenessRight != null ? torqueEffectivenessRight : 0; }

    @Override
    public String toString() {
        // Prints only a subset of the fields; absent ones appear as null.
        return getClass().getSimpleName() + " [power=" + powerWatts + " balance=" + pedalPowerBalancePercent
                + " crankRevs=" + crankRevs + " wheelRevs=" + wheelRevs + " accumTorque=" + accumTorque_1_32Nm
                + " accumEnergyKj=" + accumEnergyKj + "]";
    }
}
