package com.ralrevio.connector.util;

import android.content.Context;
import android.os.PowerManager;

import com.ralrevio.common.log.Log;

/**
 * A PowerPartialWakeLock acquires & holds a partial wake lock so that the CPU remains on & the display may turn off.
 */
public class PowerPartialWakeLock {
    
    public final String mName;
    public final String mTag;
    
    public static class MustLock {
        public PowerManager.WakeLock wakeLock;

        private MustLock() {}
    }
    
    public final MustLock ML = new MustLock();

    /**
     * Constructor.
     * 
     * @param name - A name that will be associated with the wake lock.
     */
    public PowerPartialWakeLock(String name) {
        mName = name;
        mTag = "PowerPartialWakeLock-" + name;
    }

    /**
     * Creates the wake lock if needed and acquires it if not already held.
     * 
     * @return True if the wake lock is held, false if it could not be created.
     */
    public boolean acquire(Context context) {
        
        // The wake lock is created lazily on first use and then reused for every later acquire and
        // release.
        synchronized(ML) {
        
            if (ML.wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm == null) {
                    Log.e(mTag, "acquire no PowerManager");
                    return false;
                }
                // mName becomes the wake lock's tag.
                ML.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName);
                if (ML.wakeLock == null) {
                    Log.e(mTag, "acquire newWakeLock FAILED");
                    return false;
                }
            }
            // Android wake locks are reference counted by default. Skipping acquire when the lock
            // is already held keeps one release enough to free it.
            if (ML.wakeLock.isHeld()) {
                Log.v(mTag, "acquire already acquired");
                return true;
            } else {
                Log.i(mTag, "acquire");
                // No timeout is given, so the lock stays held until release is called.
                ML.wakeLock.acquire();
                return true;
            }
        }
    }
    
    public void acquire(Context context, boolean want) {
        synchronized(ML) {
            // Java monitors are reentrant, so the nested acquire and release calls can take ML
            // again while it is held here.
            if (isHeld()== want) {
                Log.v(mTag, "acquire", want, "nothing to do");
            } else {
                if (want) {
                    // A false result from acquire is dropped, and the lock simply stays unheld.
                    acquire(context);
                } else {
                    release();
                }
            }
        }
    }
    
    public boolean isHeld() {
        synchronized(ML) {
            // This is false until the first successful acquire.
            return (ML.wakeLock != null) ? ML.wakeLock.isHeld() : false;
        }
    }
    
    public void release() {
        synchronized(ML) {
            if (ML.wakeLock != null) {
                if (ML.wakeLock.isHeld() == false) {
                    Log.v(mTag, "release already released");
                } else {
                    Log.i(mTag, "release");
                    ML.wakeLock.release();
                }
            } else {
                // Calling release before any acquire only logs.
                Log.w(mTag, "release never acquired");
            }
        }
    }
}
