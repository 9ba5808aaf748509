/*
 * Tracks which kinds of bike data the connected device has not reported recently and tells the
 * master through the channel's broadcast data. Each device-specific page is parsed. The data types
 * it covers are removed from a shared stale set, and a per-group runnable on the handler is
 * restarted so that it adds them back once that group's stale time passes without a newer page.
 * After the set is updated, its encoded form is sent as broadcast data when the rate reducer
 * allows. The parsed page is then handed to the subclass. The set and the runnables that change it
 * are guarded by the single ML lock.
 */
package com.ralrevio.connector.conn.profiles;

import android.os.Handler;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.RateReducer;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.shimano.ANTDataPageShim;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.BATTERY_INDICATOR;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_CURRENT;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MAX;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MIN;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_CURRENT;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_MAX;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_CURRENT;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MAX;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MIN;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_CURRENT;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_MAX;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.SUSPENSION_POSITION;
import static com.ralrevio.connector.pages.shimano.ANTDataPageShimAntSlaveStatus.BikeDataType.SYSTEM_STATUS;

/**
 * Extends ANTCustomPcc with support for sending ANTDataPageShimAntSlaveStatus on the broadcast channel
 * so the master knows what data is missing / stale.
 */
public abstract class ANTCustomPccShim extends ANTCustomPcc {

    public static final Logger L = new Logger("ANTCustomPccShim");

    /**
     * Reduces the broadcast rate to ~1HZ
     */
    public final RateReducer mBroadcastRateReducer = new RateReducer(800);

    /**
     * Guards the stale bike data types, which are used by onANTDataPageDeviceSpecific() and the stale-time runnables.
     */
    public static class MustLock {
        // Filled with everything by the constructor. onANTDataPageDeviceSpecific() removes entries as pages are received.
        public final Set<ANTDataPageShimAntSlaveStatus.BikeDataType> staleBikeDataTypes =
                EnumSet.noneOf(BikeDataType.class);

        /**
         * The private constructor means only the enclosing class can create one, so ML is the only
         * instance per object and the only monitor used for the set.
         */
        private MustLock() {}
    }

    /**
     * Every read or write of staleBikeDataTypes, in the runnables and in the page callback, is
     * inside synchronized (ML); EnumSet itself is not synchronized.
     */
    public final ANTCustomPccShim.MustLock ML = new ANTCustomPccShim.MustLock();

    // ANTDataPageShimAntSlaveStatus.BikeDataType.BATTERY_INDICATOR
    public static final long BATTERY_LEVEL_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(10);

    /**
     * Posted with a 10 minute delay after each battery page; if no newer battery page cancels it
     * first, it marks the battery indicator stale again, so the next broadcast asks for it.
     */
    public final Runnable mBatteryLevelDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting BatteryLevelData");
            // The lock stops this add from interleaving with the removals and payload encoding in
            // onANTDataPageDeviceSpecific.
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BATTERY_INDICATOR);
            }
        }
    };
    // ANTDataPageShimAntSlaveStatus.BikeDataType.{FRONT,REAR}_SPEEDS_CURRENT
    public static final long CURRENT_SPEEDS_STALE_TIME_MS = TimeUnit.SECONDS.toMillis(5);

    /**
     * At 5 seconds this is the shortest timeout, so the current front and rear speeds are the
     * first types reported stale when pages stop arriving.
     */
    public final Runnable mSpeedsCurrentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SpeedsCurrentData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(FRONT_SPEEDS_CURRENT);
                ML.staleBikeDataTypes.add(REAR_SPEEDS_CURRENT);
            }
        }
    };

    // ANTDataPageShimAntSlaveStatus.BikeDataType.{FRONT,REAR}_SPEEDS_MAX
    public static final long SPEEDS_MAX_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);

    /**
     * Fires 60 minutes after the last BIKE_STATUS page, which is the only page that clears the max
     * speeds.
     */
    public final Runnable mSpeedsMaxDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SpeedsMaxData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(FRONT_SPEEDS_MAX);
                ML.staleBikeDataTypes.add(REAR_SPEEDS_MAX);
            }
        }
    };
    // ANTDataPageShimAntSlaveStatus.BikeDataType.SYSTEM_STATUS
    public static final long SYSTEM_STATUS_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Fires one minute after the last BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS page, which also
     * refreshes system status.
     */
    public final Runnable mSystemStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SystemStatusData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(SYSTEM_STATUS);
            }
        }
    };
    // ANTDataPageShimAntSlaveStatus.BikeDataType.
    // {FRONT,REAR}_ADJUSTMENT_CURRENT
    // {FRONT,REAR}_ADJUSTMENT_MIN
    // {FRONT,REAR}_ADJUSTMENT_MAX
    public static final long GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60);

    /**
     * All six adjustment types go stale together because a single GEAR_SHIFTING_ADJUSTMENT page
     * clears all six.
     */
    public final Runnable mGearShiftingAdjustmentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting GearShiftingAdjustmentData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(FRONT_ADJUSTMENT_CURRENT);
                ML.staleBikeDataTypes.add(REAR_ADJUSTMENT_CURRENT);
                ML.staleBikeDataTypes.add(FRONT_ADJUSTMENT_MIN);
                ML.staleBikeDataTypes.add(REAR_ADJUSTMENT_MIN);
                ML.staleBikeDataTypes.add(FRONT_ADJUSTMENT_MAX);
                ML.staleBikeDataTypes.add(REAR_ADJUSTMENT_MAX);
            }
        }
    };

    // ANTDataPageShimAntSlaveStatus.BikeDataType.SUSPENSION_POSITION
    public static final long SUSPENSION_POSITION_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Fires one minute after the last SUSPENSION_STATUS page.
     */
    public final Runnable mSuspensionStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SuspensionStatusData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(SUSPENSION_POSITION);
            }
        }
    };

    /**
     * The channel config is derived from the same params that supply the name. No runnable is
     * posted here, so a group whose page never arrives stays stale indefinitely.
     */
    public ANTCustomPccShim(ANTConnectionParams params, AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(deviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(params), params.getName());
        // All thirteen types start stale, so until pages arrive every broadcast reports everything
        // as missing. The runnables that also touch this set are only posted from
        // onANTDataPageDeviceSpecific, so they cannot be running yet.
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.BATTERY_INDICATOR);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_CURRENT);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MAX);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_ADJUSTMENT_MIN);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_CURRENT);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.FRONT_SPEEDS_MAX);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_CURRENT);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MAX);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_ADJUSTMENT_MIN);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_CURRENT);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.REAR_SPEEDS_MAX);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.SUSPENSION_POSITION);
        ML.staleBikeDataTypes.add(ANTDataPageShimAntSlaveStatus.BikeDataType.SYSTEM_STATUS);
    }

    @Override
    public void onANTDataPageDeviceSpecific(byte[] data) {
        // A null result means the bytes could not be parsed. The page is then dropped with no
        // stale update, no broadcast, and no subclass call.
        ANTDataPageShim shim = ANTDataPageShim.create(data);
        if (shim == null) {
            L.e("onANTDataPageDeviceSpecific create FAILED");
            return;
        }
        ANTDataPageShim.ANTDataPageShimType type = shim.getANTDataPageShimType();

        // The runnables run on this handler. Calling removeCallbacks before postDelayed restarts
        // the timer rather than stacking runs. For example, suspension pages at 0 s and 30 s make
        // the runnable fire at 90 s, not at 60 s.
        final Handler handler = getThread();
        // This stays null when the rate reducer reports too soon, and then nothing is sent for
        // this page.
        byte[] broadcastData = null;

        // Encoding happens inside the same lock as the removals, so the payload matches the set as
        // this page left it.
        synchronized (ML) {
            switch (type) {
                case GEAR_SHIFTING_ADJUSTMENT:
                    ML.staleBikeDataTypes.remove(FRONT_ADJUSTMENT_CURRENT);
                    ML.staleBikeDataTypes.remove(REAR_ADJUSTMENT_CURRENT);
                    ML.staleBikeDataTypes.remove(FRONT_ADJUSTMENT_MIN);
                    ML.staleBikeDataTypes.remove(REAR_ADJUSTMENT_MIN);
                    ML.staleBikeDataTypes.remove(FRONT_ADJUSTMENT_MAX);
                    ML.staleBikeDataTypes.remove(REAR_ADJUSTMENT_MAX);
                    handler.removeCallbacks(mGearShiftingAdjustmentDataRequiredRunnable);
                    handler.postDelayed(mGearShiftingAdjustmentDataRequiredRunnable, GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS);

                    break;
                case SUSPENSION_STATUS:
                    ML.staleBikeDataTypes.remove(SUSPENSION_POSITION);
                    handler.removeCallbacks(mSuspensionStatusDataRequiredRunnable);
                    handler.postDelayed(mSuspensionStatusDataRequiredRunnable, SUSPENSION_POSITION_STALE_TIME_MS);

                    break;
                // Only the max speeds are cleared here; current speeds come from
                // BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS.
                case BIKE_STATUS:
                    ML.staleBikeDataTypes.remove(FRONT_SPEEDS_MAX);
                    ML.staleBikeDataTypes.remove(REAR_SPEEDS_MAX);
                    handler.removeCallbacks(mSpeedsMaxDataRequiredRunnable);
                    handler.postDelayed(mSpeedsMaxDataRequiredRunnable, SPEEDS_MAX_STALE_TIME_MS);

                    break;
                // One page refreshes three groups with different timeouts: current speeds after 5
                // s, system status after 1 min, and battery after 10 min. Each group gets its own
                // runnable so each can go stale separately.
                case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                    ML.staleBikeDataTypes.remove(FRONT_SPEEDS_CURRENT);
                    ML.staleBikeDataTypes.remove(REAR_SPEEDS_CURRENT);
                    handler.removeCallbacks(mSpeedsCurrentDataRequiredRunnable);
                    handler.postDelayed(mSpeedsCurrentDataRequiredRunnable, CURRENT_SPEEDS_STALE_TIME_MS);

                    ML.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.BATTERY_INDICATOR);
                    handler.removeCallbacks(mBatteryLevelDataRequiredRunnable);
                    handler.postDelayed(mBatteryLevelDataRequiredRunnable, BATTERY_LEVEL_STALE_TIME_MS);

                    ML.staleBikeDataTypes.remove(ANTDataPageShimAntSlaveStatus.BikeDataType.SYSTEM_STATUS);
                    handler.removeCallbacks(mSystemStatusDataRequiredRunnable);
                    handler.postDelayed(mSystemStatusDataRequiredRunnable, SYSTEM_STATUS_STALE_TIME_MS);
                    break;
                // Other page types leave the set and timers unchanged, but they can still trigger
                // a broadcast and are still passed to the subclass.
                default:
                    break;
            }

            // The rate reducer is consulted on every parsed page, whatever its type. When it says
            // too soon, the current set is simply encoded on a later page.
            if (!mBroadcastRateReducer.tooSoon()) {
                broadcastData = ANTDataPageShimAntSlaveStatus.encodePayload(ML.staleBikeDataTypes);
            }
        }

        // The broadcast is set after leaving the lock, so the channel call never runs while
        // holding ML.
        if (broadcastData != null) {
            setBroadcastData(broadcastData);
        }

        // The subclass is called last and outside the lock, after the stale bookkeeping and any
        // broadcast, including for page types the switch ignores.
        onANTDataPageShim(shim);
    }

    /**
     * Receives every page that ANTDataPageShim.create could parse.
     */
    public abstract void onANTDataPageShim(ANTDataPageShim shim);

}
