/*
 * Holds the immutable settings needed to open one ANT channel. Static factories build either a
 * discovery configuration for one network type, with a zero channel id, the background flag set
 * and no search timeout, or a per-sensor configuration from ANTConnectionParams. For the
 * per-sensor case the frequency and message period come from the getFrequency and getPeriod
 * lookups keyed by ANTSensorType, while the channel id is assembled from the params' device
 * number, device type and transmission type.
 */
package com.ralrevio.connector.conn.stacks.ant;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

public class ANTChannelCfg {

    /**
     * All fields are final and set once in the constructor; none is checked for null, and the
     * discovery factories pass a null search timeout.
     */
    public final ANTNetworkType mANTNetworkType;

    public final int mFrequency;

    public final ChannelId mChannelId;

    public final int mMessagePeriod;

    public final ChannelType mChannelType;

    public final int mProximity;

    public final boolean mIsBackground;

    public final LowPrioritySearchTimeout mLowPrioritySearchTimeout;

    public ANTChannelCfg(ANTNetworkType antNetworkType, int frequency,
            ChannelId channelId, int messagePeriod, ChannelType channelType, int proximity,
            boolean isBackground, LowPrioritySearchTimeout timeout) {
        this.mANTNetworkType = antNetworkType;
        this.mFrequency = frequency;
        this.mChannelId = channelId;
        this.mMessagePeriod = messagePeriod;
        this.mChannelType = channelType;
        this.mProximity = proximity;
        this.mIsBackground = isBackground;
        this.mLowPrioritySearchTimeout = timeout;
    }

    public ANTNetworkType getANTNetworkType() {
        return mANTNetworkType;
    }

    public ChannelId getChannelId() {
        return mChannelId;
    }

    public ChannelType getChannelType() {
        return mChannelType;
    }

    /**
     * Reads the device type out of the channel id, so it relies on mChannelId being non-null;
     * every factory here supplies one.
     */
    public int getDeviceType() {
        return mChannelId.getDeviceType();
    }

    public int getFrequency() {
        return mFrequency;
    }

    public LowPrioritySearchTimeout getLowPrioritySearchTimeout() {
        return mLowPrioritySearchTimeout;
    }

    public int getMessagePeriod() {
        return mMessagePeriod;
    }

    public int getProximity() {
        return mProximity;
    }

    public boolean isBackground() {
        return mIsBackground;
    }

    @Override
    public String toString() {
        // A null search timeout, as in discovery configurations, prints as "null" through string
        // concatenation.
        return "ANTChannelCfg [" + mANTNetworkType + " f=" + mFrequency + " ch=" + mChannelId
                + " per=" + mMessagePeriod + " " + mChannelType + " prox=" + mProximity + " bg="
                + mIsBackground + " " + mLowPrioritySearchTimeout + "]";
    }

    // ------------------------------------------------------------------------------------
    // Factory
    // ------------------------------------------------------------------------------------

    public static ANTChannelCfg createDiscoveryAntPlus(int proximityThreshold) {
        // The three discovery factories share the channel id, the bidirectional slave type and the
        // caller's proximity threshold, and differ only in network type, frequency and period; all
        // are marked background with a null search timeout.
        final ChannelId channelId = new ChannelId(0, 0, 0);
        return new ANTChannelCfg(ANTNetworkType.ANT_PLUS, 57, channelId,
                8192,
                ChannelType.BIDIRECTIONAL_SLAVE,
                proximityThreshold, true, null);
    }

    /**
     * Unlike the other two discovery factories this uses frequency 47 and period 5416, the same
     * pair getFrequency and getPeriod return for one of the two sensor types mapped to frequency
     * 47.
     */
    public static ANTChannelCfg createDiscoveryAntPioneer(int proximityThreshold) {
        final ChannelId channelId = new ChannelId(0, 0, 0);
        return new ANTChannelCfg(ANTNetworkType.PIONEER, 47, channelId,
                5416,
                ChannelType.BIDIRECTIONAL_SLAVE,
                proximityThreshold, true, null);
    }

    /**
     * Same frequency as the ANT_PLUS discovery factory but period 8198, the value getPeriod gives
     * the one sensor type mapped to 8198.
     */
    public static ANTChannelCfg createDiscoveryShim(int proximityThreshold) {
        final ChannelId channelId = new ChannelId(0, 0, 0);
        return new ANTChannelCfg(ANTNetworkType.SHIMANO, 57, channelId,
                8198,
                ChannelType.BIDIRECTIONAL_SLAVE,
                proximityThreshold, true, null);
    }

    public static ANTChannelCfg fromANTConnectionParams(ANTConnectionParams connParams) {
        final int deviceType = connParams.getDeviceType();
        final int deviceNumber = connParams.getDeviceNumber();
        final int transmissionType = connParams.getTransmissionType();
        // ChannelId takes device number first, then device type, then transmission type, which
        // differs from the order the params are read in; since all three are ints, swapping them
        // would still compile but build a different id.
        final ChannelId channelId = new ChannelId(
                deviceNumber, deviceType, transmissionType);

        final ANTSensorType antSensorType = connParams.getANTSensorType();

        // Example: for ANTPLUS_HEART_RATE the lookups give period 16140 and frequency 57, and the
        // result is a non-background bidirectional slave with proximity 0 and a ten-second
        // low-priority search timeout.
        final int messagePeriod = getPeriod(antSensorType);
        final int frequency = getFrequency(antSensorType);
        final ANTNetworkType antNetworkType = connParams.getANTNetworkType();
        return new ANTChannelCfg(antNetworkType, frequency, channelId,
                messagePeriod,
                ChannelType.BIDIRECTIONAL_SLAVE,
                0, // default proximity
                false, // not background
                LowPrioritySearchTimeout.TEN_SECONDS);
    }

    /**
     * Switching on a null ANTSensorType throws NullPointerException, as any enum switch does.
     * Every listed type returns 57 except the two types grouped just below, which return 47.
     */
    public static int getFrequency(ANTSensorType antSensorType) {
        switch (antSensorType) {
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_STRIDE:
            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_TYRE_PRESSURE:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_LEV:
            case SHIMANO_DI2:
                return 57;
            case ANT_PIONEER_PM_R:
            case ANT_PIONEER_PM_L:
                return 47;
            // A type missing from the list is passed to Log.assert_ and then falls back to 57, so
            // an unlisted sensor type still gets a frequency.
            default:
                Log.assert_(antSensorType);
                return 57;
        }
    }

    /**
     * Each type is listed separately even where values repeat; several types share 8192, while
     * tyre pressure is the only one given 65535.
     */
    public static int getPeriod(ANTSensorType antSensorType) {
        switch (antSensorType) {
            case ANTPLUS_BIKE_POWER:
                return 8182;
            case ANTPLUS_BIKE_CADENCE:
                return 8102;
            case ANTPLUS_BIKE_SPEED:
                return 8118;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return 8086;
            case ANTPLUS_HEART_RATE:
                return 16140;
            case ANTPLUS_STRIDE:
                return 8134;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return 8192;
            case ANTPLUS_MUSCLE_OXYGEN:
                return 8192;
            case ANTPLUS_SHIFTING:
                return 8192;
            case ANTPLUS_TYRE_PRESSURE:
                return 65535;
            case ANT_PIONEER_PM_L:
                return 5416;
            case ANT_PIONEER_PM_R:
                return 5461;
            case SHIMANO_DI2:
                return 8198;
            case ANTPLUS_BIKE_RADAR:
                return 4084;
            case ANTPLUS_LEV:
                return 8192;
            // Unlisted types go to Log.assert_ and fall back to 8192, the same period the ANT_PLUS
            // discovery configuration uses.
            default:
                Log.assert_(antSensorType);
                return 8192;
        }
    }

}
