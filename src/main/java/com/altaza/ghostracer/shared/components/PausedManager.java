/*
 * Tracks time spent paused during a recording, both from explicit pause() and resume() calls and
 * from auto pauses inferred from location fixes, and works out active recording time in seconds.
 * Manual and auto pause events go into two separate lists of timestamped begin and end entries.
 * getPausedTime sums the closed intervals in both lists, and getTotalTime subtracts that sum from
 * the time elapsed since mStartTime. An auto pause begins when a fix reports near-zero speed, or
 * when a runnable posted to the Handler fires AUTO_PAUSE_TIME_MS after the last fix; later fixes
 * either close that interval or delete it.
 */
package com.altaza.ghostracer.shared.components;

import android.location.Location;
import android.os.Handler;

import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.database.TrackingDatabaseHelper;

import java.util.ArrayList;

public class PausedManager {

    public boolean isAutoPaused = false;
    public boolean autoPausedEnabled = false;

    /**
     * Built with the no-argument constructor, so the auto-pause runnable runs on the looper of the
     * thread that creates this object.
     */
    private Handler handler = new Handler();
    /**
     * Manual pause (true) and resume (false) entries in order. pause() and resume() only add an
     * entry when the state changes, so the entries alternate.
     */
    private ArrayList<PauseArray> pausedArray = new ArrayList<>();
    private ArrayList<PauseArray> autoPausedArray = new ArrayList<>();

    /**
     * Static, so a value set through setAutoPauseTime applies to every instance.
     */
    private static int AUTO_PAUSE_TIME_MS = 10000;

    /**
     * Speed between two fixes above which an open auto pause is deleted rather than closed. It is
     * static and overwritten by setAutoPauseRemoveMinSpeed; the _DEFAULT constant keeps the
     * starting value.
     */
    public static float AUTO_PAUSE_REMOVE_MIN_SPEED = 0.89408F; // m/s
    public static final float AUTO_PAUSE_REMOVE_MIN_SPEED_DEFAULT = 0.89408F; // m/s
    /**
     * Compared with Location.getSpeed(), which is in m/s; a reported speed below this counts as
     * standing still.
     */
    public static final double MAX_NO_MOVEMENT_SPEED = 0.224;

    public long mStartTime;
    public boolean isPaused = true;
    private RecordService mService;

    public PausedManager(RecordService service)
    {
        mService = service;
    }

    public void setAutoPausedSettings(boolean isEnabled, int seconds, float minspeed)
    {
        setAutoPauseTime(seconds);
        setAutoPauseRemoveMinSpeed(minspeed);
        setAutoPaused(isEnabled);
    }

    /**
     * Disabling while auto paused closes the open interval, so the time already spent in it still
     * counts as paused.
     */
    public void setAutoPaused(boolean isEnabled)
    {
        autoPausedEnabled = isEnabled;
        if (!isEnabled && isAutoPaused)
        {
            stopAutoPause();
        }
    }

    public void setAutoPauseTime(int seconds) { AUTO_PAUSE_TIME_MS = seconds * 1000; }
    public void setAutoPauseRemoveMinSpeed (float speed) { AUTO_PAUSE_REMOVE_MIN_SPEED = speed; }

    public void onStart()
    {
        pausedArray.clear();
        autoPausedArray.clear();
        isPaused = false;
        isAutoPaused = false;
        mStartTime = System.currentTimeMillis() / 1000;
        runAutoPauseCheck();
    }

    public void onStartRecovered(long startTrackId)
    {
        // Reuses the stored start of the interrupted track so that elapsed time carries on from
        // it, falling back to now when the value is not positive. The lists are not cleared here
        // and no timer is armed.
        long recoveryStartTime = TrackingDatabaseHelper.getInstance(mService.getContext()).getStartTime(startTrackId);
        if (recoveryStartTime > 0)
        {
            mStartTime = recoveryStartTime;
        }
        else
        {
            mStartTime = System.currentTimeMillis() / 1000;
        }
        isPaused = false;
        isAutoPaused = false;
    }

    public void onFinished()
    {
        isPaused = true;
        if (handler != null && runnable != null)
        {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Removing the callback before posting keeps at most one pending runnable, so each call
     * restarts the countdown instead of stacking timers.
     */
    private void runAutoPauseCheck()
    {
        if (autoPausedEnabled && !isAutoPaused && !isPaused)
        {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, AUTO_PAUSE_TIME_MS);
        }
    }

    /**
     * Deletes an open begin entry instead of closing it, so that stretch counts as active time
     * rather than paused time.
     */
    private void removeLastAutoPause()
    {
        if (!autoPausedArray.isEmpty())
        {
            if (autoPausedArray.get(autoPausedArray.size() - 1).pause)
            {
                // Auto pause is last action, remove it
                autoPausedArray.remove(autoPausedArray.size() - 1);
                isAutoPaused = false;
            }
        }
    }

    private void beginAutoPause()
    {
        if (!autoPausedArray.isEmpty())
        {
            if (autoPausedArray.get(autoPausedArray.size() - 1).pause)
            {
                // Already auto paused, nothing to do
                return;
            }
        }

        autoPausedArray.add(this.new PauseArray((System.currentTimeMillis() / 1000), true));
        isAutoPaused = true;
    }

    /**
     * Adds an end entry only when the last entry is a begin, so the closed interval is counted as
     * paused.
     */
    private void stopAutoPause()
    {
        if (autoPausedArray.get(autoPausedArray.size() - 1).pause)
        {
            autoPausedArray.add(this.new PauseArray((System.currentTimeMillis() / 1000), false));
            isAutoPaused = false;
        }
    }

    public void onDestroy()
    {
        isPaused = true;
        if (handler != null && runnable != null)
        {
            handler.removeCallbacks(runnable);
        }
        mService = null;
    }

    public void reset()
    {
        pausedArray.clear();
    }

    /**
     * Returns true only when this call switches from running to paused. An open auto pause is
     * closed in the same second, so its time is not counted twice.
     */
    public boolean pause()
    {
        if(!isPaused)
        {
            long currentPause = (System.currentTimeMillis() / 1000);
            pausedArray.add( this.new PauseArray(currentPause, true));
            isPaused = true;
            if (isAutoPaused)
            {
                stopAutoPause();
            }
            return true;
        }
        return false;
    }

    public boolean resume()
    {
        if (isPaused)
        {
            long currentPause = (System.currentTimeMillis() / 1000);
            pausedArray.add( this.new PauseArray(currentPause, false));
            isPaused = false;
            // Re-arms the no-fix countdown. A runnable that fired while paused did nothing,
            // because it checks isPaused.
            runAutoPauseCheck();
            return true;
        }
        return false;
    }

    /**
     * Counts only closed intervals, meaning a begin entry directly followed by an end entry.
     * Example: [pause 160, resume 190, pause 200] gives 30, and the open pause at 200 is left to
     * getTotalTime.
     */
    public long getPausedTime()
    {
        long timePaused = 0;
        int arrayLength = pausedArray.size();
        for (int i = 0; i < arrayLength - 1; i++)
        {
            if (pausedArray.get(i).pause && !pausedArray.get(i + 1).pause)
            {
                // Completed pause interval, add its length
                long timeChange = pausedArray.get(i +1).timeStamp - pausedArray.get(i).timeStamp;
                timePaused += timeChange;
            }
        }

        arrayLength = autoPausedArray.size();
        for (int i = 0; i < arrayLength - 1; i++)
        {
            if (autoPausedArray.get(i).pause && !autoPausedArray.get(i + 1).pause)
            {
                // Completed pause interval, add its length
                long timeChange = autoPausedArray.get(i +1).timeStamp - autoPausedArray.get(i).timeStamp;
                timePaused += timeChange;
            }
        }
        return timePaused;
    }

    /**
     * While paused, elapsed time runs only up to the latest entry rather than to now, which covers
     * the open interval that getPausedTime skips. Example: start 100, pause 160, resume 190, now
     * 250 gives 250 - 100 - 30 = 120 seconds.
     */
    public int getTotalTime()
    {
        long recordingTime;
        if (isPaused && pausedArray.size() > 0)
        {
            recordingTime = getLastPause() - mStartTime - getPausedTime();
        }
        else if (isAutoPaused && autoPausedArray.size() > 0)
        {
            recordingTime = getLastAutoPause() - mStartTime - getPausedTime();
        }
        else
        {
            recordingTime = (System.currentTimeMillis() / 1000) - mStartTime - getPausedTime();
        }
        return (int) recordingTime;
    }

    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (!isAutoPaused && !isPaused) {
                beginAutoPause();
            }
        }
    };

    public void onLocationChanged(Location location)
    {
        boolean locationNotAccurate = false;

        if (isAutoPaused)
        {
            Location previousLocation = mService.getPreviousLocation();

            if (previousLocation != null)
            {
                float meters = location.distanceTo(previousLocation);
                // Both times are cut to whole seconds before subtracting, so two fixes in the same
                // second give 0. The division then yields Infinity, or NaN when the distance is
                // also 0, and NaN fails the comparison below.
                float timeDiff = (float)((location.getTime() / 1000) - (previousLocation.getTime() / 1000));
                float currentSpeed = meters / timeDiff;
                Conversions.MetersToSpeed(currentSpeed , false, false);
                // Example: 10 m over 5 s is 2 m/s, which is above the 0.89408 default, so the open
                // auto pause is deleted.
                if (currentSpeed > AUTO_PAUSE_REMOVE_MIN_SPEED)
                { // Moving fast enough between fixes, undo the last auto pause
                    locationNotAccurate = false;
                    removeLastAutoPause();
                }
                else
                {
                    locationNotAccurate = true;
                }
            }
            else
            {
                locationNotAccurate = true;
            }

            // Reached when movement between the fixes was too slow or could not be measured. With
            // a reported speed, only a speed above MAX_NO_MOVEMENT_SPEED closes the pause; without
            // one, the pause is closed anyway.
            if (locationNotAccurate && location.hasSpeed())
            {
                if (location.getSpeed() > MAX_NO_MOVEMENT_SPEED)
                {
                    stopAutoPause();
                }
            }
            else if (locationNotAccurate)
            {
                stopAutoPause();
            }
            else if (location.hasSpeed() && location.getSpeed() < MAX_NO_MOVEMENT_SPEED)
            {
                // The pause was just deleted, but this fix still reports near-zero speed, so a new
                // pause opens from now.
                beginAutoPause();
            }
        }
        else if (location.hasSpeed() && autoPausedEnabled && !isPaused)
        {
            if (location.getSpeed() < MAX_NO_MOVEMENT_SPEED)
            {
                beginAutoPause();
            }
        }

        // Only arms the timer when not auto paused, so an auto-paused recording waits for fixes
        // rather than a timeout.
        runAutoPauseCheck();
    }

    public class PauseArray
    {
        long timeStamp;
        boolean pause;
        public PauseArray(long timeStamp, boolean pause)
        {
            this.timeStamp = timeStamp;
            this.pause = pause;
        }
    }

    /**
     * Reads the last manual entry; an empty list makes get throw IndexOutOfBoundsException.
     */
    public long getLastPause()
    {
        return pausedArray.get(pausedArray.size() - 1).timeStamp;
    }

    private long getLastAutoPause()
    {
        return autoPausedArray.get(autoPausedArray.size() - 1).timeStamp;
    }
}
