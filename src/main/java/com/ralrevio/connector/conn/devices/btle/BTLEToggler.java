/*
 * Turns the Bluetooth adapter off and back on. toggleOffOn takes the ML lock, rejects the call if
 * a toggle is already running or Bluetooth is off, and registers a receiver for adapter state
 * broadcasts. It then disables the adapter and sets isToggling. When the receiver sees STATE_OFF
 * it schedules a re-enable after mToggleDelayMs on the main handler. On STATE_ON it clears
 * isToggling and unregisters itself. The receiver is therefore only listening while a toggle is in
 * progress.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;

/**
 * Small class used to toggle bluetooth off and back on.
 */
public class BTLEToggler {

    public final Logger L;

    /**
     * The main-thread handler runs both the delayed toggle request and the delayed re-enable.
     */
    public final Handler mHandler = Handler.main("BTLEToggler");

    public Context mContext;

    /**
     * This is the time between the adapter reporting STATE_OFF and the call to enable().
     */
    public final int mToggleDelayMs;

    /**
     * isToggling is read and written only inside synchronized (ML). This lets one toggle run at a
     * time across threads.
     */
    public final MustLock ML = new MustLock();

    public class MustLock {
        public boolean isToggling;

        private MustLock() {
        }
    }

    public BTLEToggler(Context context, int toggleDelayMs, String tag) {
        mContext = context;
        mToggleDelayMs = toggleDelayMs;
        L = new Logger(tag);
    }

    public final void register() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Android throws IllegalArgumentException when the receiver is not registered. This lets
     * unregister be called whether or not register ran.
     */
    public final void unregister() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver not registered
        }
    }

    /**
     * The boolean result of the delayed toggle is discarded, so a rejected toggle only shows up in
     * the log.
     */
    public void toggleOffOn(int delayMs) {
        L.i("toggle delay", delayMs);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                toggleOffOn();
            }
        }, delayMs);
    }

    /**
     * This returns true only when disable() was accepted. It returns false if a toggle is already
     * running, Bluetooth is off, or disable() is refused.
     */
    public boolean toggleOffOn() {
        L.i("toggle");

        synchronized (ML) {
            if (ML.isToggling) {
                L.e("toggle called whilst already toggling");
                return false;
            }

            BTAdapter btAdapter = BTAdapter.getDefaultAdapter();

            if (!btAdapter.isEnabled()) {
                L.e("toggle called whilst BT is off");
                return false;
            }

            // The receiver is registered before disable() so that the STATE_OFF broadcast cannot
            // be missed.
            register();

            if (btAdapter.disable()) {
                L.i("toggle disabling bluetooth");
                ML.isToggling = true;
                return true;
            } else {
                L.e("toggle btAdapter.disable() returned false");
                // No STATE_OFF will come, so the receiver is removed and isToggling stays false.
                unregister();
                return false;
            }
        }
    }

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields Integer.MIN_VALUE, which falls to the default branch and
                // is logged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        L.i("onReceive STATE_ON");

                        synchronized (ML) {
                            ML.isToggling = false;
                        }

                        unregister();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        L.i("onReceive STATE_OFF");

                        // Switch bluetooth back on once the toggle delay has passed
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                BTAdapter btAdapter = BTAdapter.getDefaultAdapter();

                                // The adapter is enabled only if it is still off. Anything that
                                // already turned it on is left alone.
                                if (!btAdapter.isEnabled()) {
                                    if (btAdapter.enable()) {
                                        L.i("enabling bluetooth");
                                    } else {
                                        L.e("btAdapter.enable() return false");
                                    }
                                } else {
                                    L.e("Unexpected state after STATE_OFF delay");
                                }
                            }
                        }, mToggleDelayMs);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        L.i("onReceive STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        L.i("onReceive STATE_TURNING_OFF");
                        break;
                    default:
                        L.e("onReceive UNKNWON_STATE", state);
                        break;
                }
            }
        }
    };


}
