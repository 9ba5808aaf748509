package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Extrapolates a device time from a coded 16-bit timestamp. The time starts out in system clock, and the
 * accumulated device ticks are then added on top of it.
 */
public class WFTimestamp3 {

    public final Logger L;
    
    /**
     * System time of last device time
     */
    public long lastSystemTimeMs;
    
    /**
     * Accumulated measured device ticks
     */
    public long accumDeviceTimeTicks = 0;
    
    /**
     * The timestamp (in system clock) of the device time when last rollover occurred
     */
    public long lastRolloverSystemTimeMs = 0;
    
    /**
     * The extrapolated timestamp. Starts out in system clock, and then a common conversion is used to
     * convert the 16 bit timestamp. 
     */
    public long currentDeviceTimeMs = 0;
    
    /**
     * The last device timestamp. Used to calculate the delta
     */
    public int lastDeviceTimeTicks = 0;

    /**
     * The system time in ms of the first update
     */
    public long firstSystemTimeMs;

    public final int ticksPerSecond;

    public final int rolloverTimeMs;

    /**
     * The change in the extrapolated device time in the last measured update.
     */
    public long lastDeviceTimeDeltaMs;

    /**
     * Counts restarts, including the first update.
     */
    public long overflowCount = 0;

    /**
     * True if the timestamp was restarted because this is the first value or too long has passed since the last value.
     */
    public boolean overflowOccurred = true;
    
    /**
     * @param rolloverInterval - Time taken in ms for the device time to rollover to 0
     * @param ticksPerSecond - Number of ticks per second of device time.
     * @param name - Used in logging.
     */
    public WFTimestamp3(final int rolloverInterval, final int ticksPerSecond, String name) {
        rolloverTimeMs = rolloverInterval;
        this.ticksPerSecond = ticksPerSecond;
        L = new Logger("WFTimestamp3-" + name);
    }
    
    /**
     * @return The extrapolated device time in ms, based on the system clock.
     */
    public long getCurrentDeviceTimeMs() {
        return currentDeviceTimeMs;
    }
    
    public boolean updateTimestamp(int curDeviceTimeTicks, long currentSystemTimeMs) {
        
        final long deltaSystemTimeMs = currentSystemTimeMs - lastSystemTimeMs;
        
        // Zero means no update yet. A first update at system time 0 would leave it 0, and the next
        // update would restart again.
        final boolean isFirstTimeUsed = firstSystemTimeMs == 0;
        // The gap is measured from the previous update of either kind, because lastSystemTimeMs is
        // set on every call.
        final boolean tooLongSinceLastValue = deltaSystemTimeMs > rolloverTimeMs;
        
        // If first time through or its been over a rollover period, clear the measured value
        if (isFirstTimeUsed || tooLongSinceLastValue) {
            // Restart from the current system time.
            lastRolloverSystemTimeMs = currentSystemTimeMs;
            // After a restart, device time equals system time. Ticks are counted from this sample,
            // since lastDeviceTimeTicks is overwritten below.
            currentDeviceTimeMs = lastRolloverSystemTimeMs;
            
            accumDeviceTimeTicks = 0;
            lastDeviceTimeTicks = 0;
            
            // True means this update restarted rather than measured. lastDeviceTimeDeltaMs keeps
            // its previous value.
            overflowOccurred = true;
            overflowCount++;
            
            if (isFirstTimeUsed) {
                firstSystemTimeMs = currentSystemTimeMs;
            }
            
            if (tooLongSinceLastValue) {
                L.w("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
            }
        } else {
            // Measured.
        
            // Calc the delta since the last measured delta
            final int deltaDeviceTimeTicks = (curDeviceTimeTicks - lastDeviceTimeTicks) & 0xFFFF;
            
            // The delta is masked to 16 bits, so a rollover gives a positive count. For example,
            // last 65535 and now 2 gives 3 ticks.
            final long deltaDeviceTimeMs = Math.round((deltaDeviceTimeTicks * 1000.0) / ticksPerSecond);

            // Add it to an accumulator
            accumDeviceTimeTicks += deltaDeviceTimeTicks;
            
            // Calc elapsed accumulated device time
            final long deviceTimeAccumMs = Math.round((accumDeviceTimeTicks * 1000.0) / ticksPerSecond);
            
            // Add the device time accumulated to the rollover time
            final long newDeviceTimeMs = lastRolloverSystemTimeMs + deviceTimeAccumMs;
            
            // This is the difference of rounded totals rather than the rounded tick delta, so
            // rounding does not drift. At 3 ticks per second, one tick per update gives totals
            // 333, 667 and 1000 and deltas 333, 334 and 333.
            lastDeviceTimeDeltaMs = newDeviceTimeMs - currentDeviceTimeMs;
            currentDeviceTimeMs = newDeviceTimeMs;
            
            overflowOccurred = false;
        }
        
        // Note the value changed
        final boolean valueChanged = (curDeviceTimeTicks != lastDeviceTimeTicks);
        
        // Keep the current time so that can be determined whether to start over in the next update.
        lastSystemTimeMs = currentSystemTimeMs;
        // Keep the current device time being used to calculate the delta since last update. 
        lastDeviceTimeTicks = curDeviceTimeTicks;
        // Compares raw ticks. After a restart the comparison is against 0, so this is true unless
        // the ticks are 0.
        return valueChanged;
    }

    public long getLastDeviceTimeDeltaMs() {
        return lastDeviceTimeDeltaMs;
    }

    @Override
    public String toString() {
        return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + overflowCount
                + "]";
    }
    
    
}
