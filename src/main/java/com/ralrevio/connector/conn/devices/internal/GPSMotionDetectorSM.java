/*
 * Decides from a stream of GPS samples whether the rider is moving, using a four-state machine:
 * stopped, starting, started and stopping. Each sample passed to add goes to the current state,
 * which may swap in a new state through setState, and add then reports that state's isMoving
 * answer. Only the started state answers true, so motion is reported only after several consistent
 * samples. The current state lives in the MustLock holder, and every read or swap of it happens
 * while holding that object's monitor.
 */
package com.ralrevio.connector.conn.devices.internal;

import com.ralrevio.common.log.Logger;

/**
 * A stateful decider to determine if the rider is moving or not based solely on GPS data.
 * 
 * Encapsulates the main state machine which "decides" if the rider is moving or not based on GPS events.
 */
public class GPSMotionDetectorSM {

    public static final Logger L = new Logger("GPSMotionDetectorSM");

    /**
     * Holds the current state and is also the monitor for every access to it; field initializers
     * run before the constructor body, so this exists, already set to STOPPED, when the
     * constructor calls setState.
     */
    public final MustLock ML = new MustLock();

    /**
     * Speed thresholds chosen by accuracy: a horizontal accuracy below mHorAccM_Good selects
     * mMotionSpeedMps_Good, otherwise mMotionSpeedMps_Bad applies.
     */
    public final double mHorAccM_Good;
    public final double mMotionSpeedMps_Good;
    public final double mMotionSpeedMps_Bad;

    public GPSMotionDetectorSM(double horAccM_Good, double motionSpeedMps_Good, double motionSpeedMps_Bad) {
        setState(new State_1_Stopped(), "init");

        mHorAccM_Good = horAccM_Good;
        mMotionSpeedMps_Good = motionSpeedMps_Good;
        mMotionSpeedMps_Bad = motionSpeedMps_Bad;
    }

    /**
     * The bearing is normalised before the state sees it, and isMoving is read after add so the
     * answer reflects any transition this sample caused; setState re-enters the same monitor,
     * which Java allows for the thread already holding it.
     */
    public boolean add(double speedMps, double bearingDeg, double horAccM) {
        synchronized (ML) {
            bearingDeg = fixBearing(bearingDeg);
            ML.state.add(speedMps, bearingDeg, horAccM);
            return ML.state.isMoving();
        }
    }

    /**
     * Example with good accuracy 10 m, good speed 1.0 and bad speed 2.0: accuracy 5 m at 1.5 m/s
     * counts as moving, while accuracy 20 m at 1.5 m/s does not; accuracy exactly equal to the
     * threshold uses the bad-accuracy speed.
     */
    public final boolean isMoving(double speedMps, double horAccM) {
        if (horAccM < mHorAccM_Good) {
            return speedMps > mMotionSpeedMps_Good;
        } else {
            return speedMps > mMotionSpeedMps_Bad;
        }
    }

    /**
     * Always returns true; the new state's start time was fixed when it was constructed, not here.
     */
    public final boolean setState(State state, String reason) {
        synchronized (ML) {
            L.i("setState", ML.state, "to", state, reason);

            ML.state = state;
            L.setPrefix(state.toString());

            return true;
        }
    }

    /**
     * @param bearingA = +10
     * @param bearingB = 40
     * @return 30
     */
    public static double deltaBearing(double bearingA, double bearingB) {
        // Takes the smaller of the two wrap-around differences: for 10 and 40, fixBearing(-30) is
        // 330 and fixBearing(30) is 30, giving 30, so results lie between 0 and 180.
        return Math.min(fixBearing(bearingA - bearingB), fixBearing(bearingB - bearingA));
    }

    /**
     * @param bearingDeg = -30
     * @return bearingDeg = 330
     */
    public static double fixBearing(double bearingDeg) {
        // Output lies in 0 to 360 inclusive, because 360 itself is left unchanged; 720 becomes 360
        // and -30 becomes 330.
        while (bearingDeg > 360)
            bearingDeg -= 360;
        while (bearingDeg < 0)
            bearingDeg += 360;
        return bearingDeg;
    }

    public abstract class State {
        /**
         * Set when the state object is created, in whole seconds from the monotonic nanosecond
         * clock, so wall-clock changes do not affect state timing.
         */
        public final long startTimeSec = System.nanoTime() / 1000000000L;

        private State() {}

        public long getStateTimeSec() {
            // Truncated to whole seconds, so a state 119.9 seconds old reports 119.
            return (System.nanoTime() / 1000000000L) - startTimeSec;
        }

        public abstract void add(double speedMps, double bearingDeg, double horAccM);

        public abstract boolean isMoving();

        public abstract String toString();
    }

    /**
     * State when the rider is stopped.<br>
     * We wait for new data which indicates the rider is moving to start processing.
     */
    public class State_1_Stopped extends State {

        private State_1_Stopped() {}

        public void add(double speedMps, double bearingDeg, double horAccM) {
            if (GPSMotionDetectorSM.this.isMoving(speedMps, horAccM)) {
                setState(new State_2_Starting(bearingDeg), "moving");
            }
        }

        public boolean isMoving() {
            return false;
        }

        public String toString() {
            return "STOPPED";
        }
    }

    /**
     * State when we think the rider may be moving, but we need N events with a consistent bearing to be sure.
     */
    public class State_2_Starting extends State {
        /**
         * The sample that left STOPPED is not counted, so five further moving samples within 90
         * degrees of it are needed before STARTED.
         */
        private final static int CONSECUTIVE_REQUIRED = 5;

        /**
         * Fixed for the life of this state and never updated, so a gradual turn of more than 90
         * degrees across the samples triggers a restart.
         */
        public final double focusBearingDeg;

        public int validCount = 0;

        public State_2_Starting(double focusBearingDeg) {
            this.focusBearingDeg = focusBearingDeg;
        }

        public void add(double speedMps, double bearingDeg, double horAccM) {
            final boolean isMoving = GPSMotionDetectorSM.this.isMoving(speedMps, horAccM);

            if (isMoving) {
                final double deltaBearingDeg = deltaBearing(bearingDeg, focusBearingDeg);

                // A bearing jump does not fall back to STOPPED; it starts a fresh STARTING state
                // that takes the new bearing as its reference and resets the count to zero.
                if (deltaBearingDeg > 90) {
                    L.v("add bearing NOK", focusBearingDeg, bearingDeg, deltaBearingDeg, validCount);
                    setState(new State_2_Starting(bearingDeg), "inconsistent bearing");
                } else {
                    validCount++;

                    if (validCount >= CONSECUTIVE_REQUIRED) {
                        L.v("add bearing OK", focusBearingDeg, bearingDeg, deltaBearingDeg, validCount, "DONE");
                        setState(new State_3_Started(), "consistent bearing");
                    } else {
                        L.v("add bearing OK", focusBearingDeg, bearingDeg, deltaBearingDeg, validCount);
                    }
                }
            } else {
                setState(new State_1_Stopped(), "not moving");
            }
        }

        public boolean isMoving() {
            return false;
        }

        public String toString() {
            return "STARTING";
        }
    }

    /**
     * State when we are confident the rider is moving.
     */
    public class State_3_Started extends State {

        private State_3_Started() {}

        public void add(double speedMps, double bearingDeg, double horAccM) {
            // Leaving STARTED ignores accuracy and compares only against the good-accuracy speed,
            // so a speed that counts as moving under poor accuracy can still move the machine to
            // STOPPING.
            if (speedMps > mMotionSpeedMps_Good) {
                return; // no change
            } else {
                setState(new State_4_Stopping(), "not moving");
            }
        }

        public boolean isMoving() {
            return true;
        }

        public String toString() {
            return "STARTED";
        }
    }

    /**
     * State when we are not confident the rider is still moving.
     */
    public class State_4_Stopping extends State {
        private final static long TIMEOUT_SEC = 120;

        private State_4_Stopping() {}

        public void add(double speedMps, double bearingDeg, double horAccM) {
            if (GPSMotionDetectorSM.this.isMoving(speedMps, horAccM)) {
                setState(new State_3_Started(), "moving");
            } else {
                // The timeout is checked only when a sample arrives, so without new samples the
                // machine stays in STOPPING past 120 seconds.
                final long timeRemainingSec = TIMEOUT_SEC - getStateTimeSec();

                if (timeRemainingSec <= 0) {
                    setState(new State_1_Stopped(), "timeout");
                }
            }
        }

        public boolean isMoving() {
            return false;
        }

        public String toString() {
            return "STOPPING";
        }
    }

    /**
     * Mutable data that must hold lock to access.
     */
    public class MustLock {
        /**
         * Starts as STOPPED; replace it only through setState so the change is logged and the
         * monitor is held.
         */
        public State state = new State_1_Stopped();

        private MustLock() {}
    }
}
