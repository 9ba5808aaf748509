/*
 * Registers and unregisters the shared receiver on the Context given to start, so the listener
 * receives system-wide broadcasts; both calls do nothing while that context is null.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class GlobalIntentListener extends IntentListener {

  @Override
  public void registerReceiver(IntentFilter filter) {
    Context context = getStartContext();
    if (context != null) {
      context.registerReceiver(mReceiver, filter);
    }
  }

  @Override
  public void unregisterReceiver() {
    Context context = getStartContext();
    if (context != null) {
      context.unregisterReceiver(mReceiver);
    }
  }

  public static void sendGlobalBroadcast(Context context, Intent intent) {
    context.sendBroadcast(intent);
  }

}
