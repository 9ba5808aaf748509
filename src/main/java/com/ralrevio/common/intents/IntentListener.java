/*
 * Base for listeners that wrap a single BroadcastReceiver. start stores the context, asks the
 * subclass for the filter actions and registers the receiver; stop unregisters it and clears the
 * context. mContext doubles as the running flag, so a repeated start or stop is ignored. The
 * receiver forwards only intents that have a non-null action and arrive while the listener is
 * running.
 */
package com.ralrevio.common.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class IntentListener {

	public Context mContext;

	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null)
				dispatchOnReceive(action, intent);
		}
	};

	public void start(Context context) {
		if (mContext == null) {
			// Set before registerReceiver is called, because subclasses read it back through
			// getStartContext in order to register.
			mContext = context;
			IntentFilter intentFilter = new IntentFilter();
			populateFilter(intentFilter);
			registerReceiver(intentFilter);
		}
	}

	public void stop() {
		if (mContext != null) {
			unregisterReceiver();
			mContext = null;
		}
	}

	public final boolean isRunning() {
		return mContext != null;
	}

	public abstract void registerReceiver(IntentFilter intentFilter);

	public abstract void unregisterReceiver();

	public abstract void populateFilter(IntentFilter intentFilter);

	public abstract void onReceive(String action, Intent intent);

	public Context getStartContext() {
		return mContext;
	}

	public final void dispatchOnReceive(String action, Intent intent) {
		if (isRunning())
			onReceive(action, intent);
	}

}
