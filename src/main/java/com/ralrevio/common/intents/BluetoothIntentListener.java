/*
 * Tracks Bluetooth adapter state transitions and passes each one, together with the state before
 * it, to onBtleStateChanged. start registers the receiver through the base class and then seeds
 * prevState from the adapter's current state. Each ACTION_STATE_CHANGED broadcast then reports the
 * new and previous states, and the new state becomes the previous one for the next broadcast.
 */
package com.ralrevio.common.intents;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;

public abstract class BluetoothIntentListener extends GlobalIntentListener {

  public static final Logger L = new Logger("BluetoothIntentListener");

  /**
   * -1 means unknown. It stays -1 when there is no adapter, and the switch in start sets it to -1
   * for any state other than the four listed.
   */
  public int prevState = -1;

  @Override
  public void start(Context context) {
    super.start(context);

    BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
    if (btAdapter == null)
      return;

    switch (btAdapter.getState()) {
    case BluetoothAdapter.STATE_TURNING_ON:
      prevState = BluetoothAdapter.STATE_TURNING_ON;
      break;
    case BluetoothAdapter.STATE_ON:
      prevState = BluetoothAdapter.STATE_ON;
      break;
    case BluetoothAdapter.STATE_TURNING_OFF:
      prevState = BluetoothAdapter.STATE_TURNING_OFF;
      break;
    case BluetoothAdapter.STATE_OFF:
      prevState = BluetoothAdapter.STATE_OFF;
      break;
    default:
      prevState = -1;
      break;
    }
  }

  /**
   * Called whenever the Bluetooth adapter state changes.
   * 
   * @param newState
   *          the new BluetoothAdapter state
   * @param prevState
   *          the previous BluetoothAdapter state, or -1 if unknown
   */
  public abstract void onBtleStateChanged(int newState, int prevState);

  @Override
  public final void onReceive(String action, Intent intent) {
    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
      // A broadcast without EXTRA_STATE reports -1. prevState is updated only after the callback
      // returns, so the callback sees the previous state.
      int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      onBtleStateChanged(newState, prevState);
      prevState = newState;
    }
  }

  @Override
  public final void populateFilter(IntentFilter intentFilter) {
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
  }

}
