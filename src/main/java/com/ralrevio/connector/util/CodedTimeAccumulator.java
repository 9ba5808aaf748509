package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Utility class that accumulates elapsed device time given a coded time which rolls over.
 */
public class CodedTimeAccumulator {
    
    /**
     * Fields are read and written only while synchronized on this object, which is the ML
     * instance.
     */
    public static class MustLock {
        public long systemTimeMs = 0;
        public int deviceTimeTicks = 0;
        
        public boolean initialized;
        public long deltaDeviceTimeMs;
        public long accumDeviceTimeMs;
        public boolean valid = false;

        private MustLock() {}
    }
    
    public final MustLock ML = new MustLock();
    public final Logger L;
    public final int mTicksPerSecond;
    public final int mRolloverTimeMs;

    /**
     * Constructor.
     * @param rolloverInterval - Time taken in ms for the device time to rollover to 0
     * @param ticksPerSecond - Number of ticks per second of device time.
     * @param name - Name to use as a component of the tag in logging.
     */
    public CodedTimeAccumulator(int rolloverInterval, int ticksPerSecond, String name) {
        mRolloverTimeMs = rolloverInterval;
        mTicksPerSecond = ticksPerSecond;
        L = new Logger("CodedTimeAccumulator-" + name);
    }

    /**
     * Get delta device time in the last block of data (ms).
     * @return Delta device time in the last block of data (ms).
     */
    public long getDeltaDeviceTimeMs() {
        synchronized(ML) {
            return ML.deltaDeviceTimeMs;
        }
    }

    /**
     * Get the last raw device time in ticks that was added.
     * @return Most recent device time in ticks.
     */
    public int getDeviceTimeTicks() {
        synchronized(ML) {
            return ML.deviceTimeTicks;
        }
    }

    /**
     * Get device time accumulated since startup (ms).
     * @return Device time accumulated since startup (ms).
     */
    public long getAccumDeviceTimeMs() {
        synchronized(ML) {
            return ML.accumDeviceTimeMs;
        }
    }
    
    /**
     * Add the last coded device and system time value.
     * @param timeTicks - The current value of the timeTicks coded value.
     * @param systemTimeMs - The value of System.currentTimeMillis()
     * @return True if the added value resulted the in the accumulation of a delta device time, 
     *   false if this was the first value, or otherwise ignored.
     */
    public boolean add(final int timeTicks, final long systemTimeMs) {

        synchronized(ML) {
        
            final long deltaSystemTimeMs = systemTimeMs - ML.systemTimeMs;
            final boolean tooLongSinceLastValue = deltaSystemTimeMs > mRolloverTimeMs;
            
            // The first sample only sets the baseline. It accumulates nothing and returns false.
            if (ML.initialized == false) {
                ML.initialized = true;
                
                ML.systemTimeMs = systemTimeMs;
                ML.deviceTimeTicks = timeTicks;
                
                ML.valid = false;
            } else if (ML.deviceTimeTicks == timeTicks) {
                // Duplicate values, ignore.
                L.v("add ignoring deltaDeviceTimeRawMs 0");
                // A repeated tick value leaves the baseline system time unchanged, so a long run
                // of repeats can trip the too-long check on the next new value.
                ML.valid = false;
            } else if (tooLongSinceLastValue) {
                L.e("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
                // Restart the baseline without accumulating. deltaDeviceTimeMs keeps the value
                // from the last accepted sample.
                ML.systemTimeMs = systemTimeMs;
                ML.deviceTimeTicks = timeTicks;
                
                ML.valid = false;
            } else {   
                // Mask to 16 bits so a wrap still gives a positive tick count. For example, last
                // 65534 and now 1 gives (1 - 65534) & 0xFFFF = 3.
                final int deltaDeviceTimeTicks = (timeTicks - ML.deviceTimeTicks) & 0xFFFF;
                // Convert ticks to ms. For example, 512 ticks at 1024 ticks per second gives 500
                // ms.
                final long deltaDeviceTimeMs = Math.round(deltaDeviceTimeTicks * 1000.0 / mTicksPerSecond);
                
                final long deltaDeltasMs = Math.abs(deltaDeviceTimeMs - deltaSystemTimeMs);
                // Reject the sample when device and system deltas disagree by more than 10 s. Only
                // the baseline moves.
                final boolean bigSystemDeviceDeltasDifference = deltaDeltasMs > 10000;
                
                if (bigSystemDeviceDeltasDifference) {
                    L.e("add deltaDeltasMs too big ", deltaDeltasMs);
                    ML.systemTimeMs = systemTimeMs;
                    ML.deviceTimeTicks = timeTicks;
                    
                    ML.valid = false;
                } else {
                    ML.deltaDeviceTimeMs = deltaDeviceTimeMs;
                    ML.accumDeviceTimeMs = ML.accumDeviceTimeMs + deltaDeviceTimeMs;
                    
                    ML.systemTimeMs = systemTimeMs;
                    ML.deviceTimeTicks = timeTicks;
                    
                    ML.valid = true;
                }
            }
            return ML.valid;
        }
    }

}
