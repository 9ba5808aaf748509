/*
 * Runs a Shimano Di2 system over ANT and keeps a set of bike data types marked stale, which is
 * encoded into the channel's broadcast payload. Each incoming page type clears the data types it
 * carries and restarts a timer on mHandler. When that timer fires, its runnable marks those types
 * stale again. After every decoded page, a posted task writes the current stale set into the
 * broadcast and then passes the page to the Parent. The set is shared between the page path and
 * the handler tasks, and every access is made while holding the lock on ML.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoAntSlaveStatusPage.BikeDataType;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPageFactory;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ANTCustomPccShimanoDi2 extends ANTCustomPcc {

    private static final Logger L = new Logger("ANTCustomPccShimanoDi2");

    /**
     * Staleness windows per data group, measured from the last page that carried it; for example,
     * a battery page at t=0 keeps BATTERY_INDICATOR clear until t=600000 ms unless another such
     * page restarts the timer.
     */
    public static final long BATTERY_LEVEL_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(10); // 10 minutes
    public static final long SYSTEM_STATUS_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1); // 1 minute
    public static final long CURRENT_SPEEDS_STALE_TIME_MS = TimeUnit.SECONDS.toMillis(5); // 5 seconds
    public static final long SPEEDS_MAX_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60); // 1 hour
    public static final long GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(60); // 1 hour
    public static final long SUSPENSION_POSITION_STALE_TIME_MS = TimeUnit.MINUTES.toMillis(1); // 1 minute

    public static interface Parent {

        public void onNewDataPage(ShimanoDataPage dataPage);

    }

    /**
     * Holder whose field is read and written only inside synchronized (ML) blocks, because EnumSet
     * itself does no locking.
     */
    private static class MustLock {

        final Set<ShimanoAntSlaveStatusPage.BikeDataType> staleBikeDataTypes =
                EnumSet.noneOf(ShimanoAntSlaveStatusPage.BikeDataType.class);

    }

    private final MustLock ML = new MustLock();

    private final Parent mParent;

    public ANTCustomPccShimanoDi2(Context context, ANTSensorConnectionParams sensorConnectionParams,
            AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, Parent parent) {
        super(context, sensorConnectionParams, deviceStateChangeReceiver, ANTChannelCfg.CHANNEL_CONFIG_SHIM);
        mParent = parent;

        // Initialize all values as stale at start of connection
        ML.staleBikeDataTypes.add(BikeDataType.BATTERY_INDICATOR);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MAX);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MIN);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_CURRENT);
        ML.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_MAX);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_CURRENT);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MAX);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MIN);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_CURRENT);
        ML.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_MAX);
        ML.staleBikeDataTypes.add(BikeDataType.SUSPENSION_POSITION);
        // After construction all thirteen types are stale, so the broadcast built after the first
        // decoded page encodes every type except those that page has just cleared.
        ML.staleBikeDataTypes.add(BikeDataType.SYSTEM_STATUS);
    }

    @Override
    protected String getPluginPrintableName() {
        return "Shimano Di2";
    }

    @Override
    protected void processDeviceTypeSpecificPage(final ANTDataPage antDataPage) {
        final ShimanoDataPage dataPage = ShimanoDataPageFactory.create(antDataPage.getDataMessagePayload());
        // An undecodable payload is logged and dropped, and neither the broadcast nor the Parent
        // is updated.
        if (dataPage == null) {
            L.e("processDeviceTypeSpecificPage ShimanoDataPageFactory.create() FAILED");
            return;
        }

        final ShimanoDataPage.Type type = dataPage.getPageType();

        L.v("processDeviceTypeSpecificPage", type, antDataPage);

        synchronized (ML) {
            switch (type) {
                // A single page of this type clears three groups (current speeds, battery, system
                // status), each with its own timer length.
                case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                    // Did the page contain current speeds data
                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_SPEEDS_CURRENT);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_SPEEDS_CURRENT);
                    // Removing before reposting keeps at most one pending timer per group, so each
                    // page pushes the deadline out instead of stacking timers; current-speed pages
                    // at t=0 s and t=3 s make the speeds stale at t=8 s, not t=5 s.
                    mHandler.removeCallbacks(mSpeedsCurrentDataRequiredRunnable);
                    mHandler.postDelayed(mSpeedsCurrentDataRequiredRunnable, CURRENT_SPEEDS_STALE_TIME_MS);
                    // Did the page contain battery level data
                    ML.staleBikeDataTypes.remove(BikeDataType.BATTERY_INDICATOR);
                    mHandler.removeCallbacks(mBatteryLevelDataRequiredRunnable);
                    mHandler.postDelayed(mBatteryLevelDataRequiredRunnable, BATTERY_LEVEL_STALE_TIME_MS);
                    // Did the page contain system status data
                    ML.staleBikeDataTypes.remove(BikeDataType.SYSTEM_STATUS);
                    mHandler.removeCallbacks(mSystemStatusDataRequiredRunnable);
                    mHandler.postDelayed(mSystemStatusDataRequiredRunnable, SYSTEM_STATUS_STALE_TIME_MS);
                    break;
                // Only max speeds are cleared here, with the one-hour window.
                case BIKE_STATUS:
                    // Did the page contain max speeds data
                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_SPEEDS_MAX);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_SPEEDS_MAX);
                    mHandler.removeCallbacks(mSpeedsMaxDataRequiredRunnable);
                    mHandler.postDelayed(mSpeedsMaxDataRequiredRunnable, SPEEDS_MAX_STALE_TIME_MS);
                    break;
                // All six adjustment values are cleared and restored together, sharing one timer.
                case GEAR_SHIFTING_ADJUSTMENT:
                    // Did the page contain shift adjustment data
                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_CURRENT);
                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_MIN);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_MIN);
                    ML.staleBikeDataTypes.remove(BikeDataType.FRONT_ADJUSTMENT_MAX);
                    ML.staleBikeDataTypes.remove(BikeDataType.REAR_ADJUSTMENT_MAX);
                    mHandler.removeCallbacks(mGearShiftingAdjustmentDataRequiredRunnable);
                    mHandler.postDelayed(mGearShiftingAdjustmentDataRequiredRunnable,
                            GEAR_SHIFTING_ADJUSTMENT_STALE_TIME_MS);
                    break;
                case SUSPENSION_STATUS:
                    // Did the page contain suspension data
                    ML.staleBikeDataTypes.remove(BikeDataType.SUSPENSION_POSITION);
                    mHandler.removeCallbacks(mSuspensionStatusDataRequiredRunnable);
                    mHandler.postDelayed(mSuspensionStatusDataRequiredRunnable, SUSPENSION_POSITION_STALE_TIME_MS);
                    break;
                // Other page types leave the stale set and timers unchanged but still go through
                // the broadcast update and reach the Parent below.
                default:
                    break;
            }
        }

        // Encoding and notifying happen under one lock, so a timer cannot change the set between
        // the two calls, and the broadcast is updated before the Parent sees the page.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ML) {
                    // The set is read as it stands when this task runs, so it also reflects any
                    // timers that fired after the page was handled.
                    setBroadcast(ShimanoAntSlaveStatusPage.encodePayload(ML.staleBikeDataTypes));
                    mParent.onNewDataPage(dataPage);
                }
            }
        });

    }

    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Timer runnables only add their types back to the set and do not call setBroadcast, so a
     * newly stale type reaches the broadcast only when the next decoded page's posted task runs.
     */
    private final Runnable mBatteryLevelDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting BatteryLevelData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.BATTERY_INDICATOR);
            }
        }
    };

    /**
     * Fires 5 s after the last BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS page.
     */
    private final Runnable mSpeedsCurrentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SpeedsCurrentData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_CURRENT);
                ML.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_CURRENT);
            }
        }
    };

    /**
     * Fires one hour after the last BIKE_STATUS page.
     */
    private final Runnable mSpeedsMaxDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SpeedsMaxData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_SPEEDS_MAX);
                ML.staleBikeDataTypes.add(BikeDataType.REAR_SPEEDS_MAX);
            }
        }
    };

    /**
     * Fires one minute after the last BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS page, which is the same
     * page that also resets the battery and current-speeds timers.
     */
    private final Runnable mSystemStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SystemStatusData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.SYSTEM_STATUS);
            }
        }
    };

    /**
     * Fires one hour after the last GEAR_SHIFTING_ADJUSTMENT page and marks all six adjustment
     * types stale together.
     */
    private final Runnable mGearShiftingAdjustmentDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting GearShiftingAdjustmentData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_CURRENT);
                ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_CURRENT);
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MIN);
                ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MIN);
                ML.staleBikeDataTypes.add(BikeDataType.FRONT_ADJUSTMENT_MAX);
                ML.staleBikeDataTypes.add(BikeDataType.REAR_ADJUSTMENT_MAX);
            }
        }
    };

    /**
     * Fires one minute after the last SUSPENSION_STATUS page.
     */
    private final Runnable mSuspensionStatusDataRequiredRunnable = new Runnable() {
        @Override
        public void run() {
            L.v("run requesting SuspensionStatusData");
            synchronized (ML) {
                ML.staleBikeDataTypes.add(BikeDataType.SUSPENSION_POSITION);
            }
        }
    };

}
