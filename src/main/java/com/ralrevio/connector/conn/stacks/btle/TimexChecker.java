/*
 * Binds to an external Android service, registers a reply Messenger with it and asks it for a
 * Bluetooth address, then turns a valid reply into a BluetoothDevice and reports it through the
 * abstract onTimexDiscovered with a fixed name. startDiscovery binds and, only if binding
 * succeeds, keeps the context and starts a poller (period argument 1000) that re-reports the
 * stored device on each tick. stopDiscovery unregisters, unbinds, clears the context and device
 * and stops the poller. The stored context is the only "started" flag, so a start is ignored until
 * a stop has run.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;

public abstract class TimexChecker {
	
	public static final Logger L = new Logger("TimexChecker");
	
	public Context mContext;
	
	public BluetoothDevice mTimexDevice;
	
	/**
	 * Handed to the service as replyTo on every message, so the service's replies arrive in
	 * IncomingHandler.
	 */
	public final Messenger mIncomingMessenger = new Messenger(new IncomingHandler("Timex"));
	
	/**
	 * Nothing is reported until message 113 has stored a device; after that the same device is
	 * reported again on every tick until stopDiscovery clears it.
	 */
	public final RunPoller mPoller = RunPoller.main(1000, "TimexChecker", new Runnable() {
		@Override
		public void run() {
			if (mTimexDevice != null) {
				onTimexDiscovered("RUNx50 abcd", mTimexDevice);
			}
		}
	});

	public class IncomingHandler extends Handler {
		
		public IncomingHandler(String n) {
			super(n);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// A 112 from the service tears this client down exactly like a local stop, including
			// sending 112 back while the service Messenger is still set.
			case 112: // IDE_BTS_MSG_UNREGISTER_CLIENT
				L.i("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
				stopDiscovery();
				break;
				
			case 113: // IDE_BTS_MSG_GET_ADDRESS
				L.i("handleMessage IDE_BTS_MSG_GET_ADDRESS");
				try {
					Bundle b = msg.getData();
					final String addr = b.getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
					// checkBluetoothAddress returns false for null or malformed strings, so a
					// missing address stores and reports nothing; any other failure is caught
					// below and also leaves the device unchanged.
					if (BluetoothAdapter.checkBluetoothAddress(addr) == true) {
						// Stored so the poller keeps re-reporting this device after this one-off
						// reply.
						mTimexDevice = BTAdapter.getDefaultAdapter().getRemoteDevice(addr);
						onTimexDiscovered("RUNx50 abcd", mTimexDevice);
					}
				} catch (Exception ex) {
					L.e("handleMessage Exception", ex.getMessage());
					ex.printStackTrace();
				}
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Set in onServiceConnected and nulled in onServiceDisconnected; stopDiscovery sends its
	 * unregister message only while it is non-null.
	 */
	public Messenger mTimexConnectedService = null;

	public final ServiceConnection mTimexConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			L.i("onServiceConnected");
			mTimexConnectedService = new Messenger(service);
			try {
				// Message 111 goes out before 113, both with the same replyTo. The address arrives
				// later and asynchronously in IncomingHandler. If the first send throws, the
				// address request is skipped.
				Message msg = Message.obtain(null, 111);
				msg.replyTo = mIncomingMessenger;
				mTimexConnectedService.send(msg);
				
				msg = Message.obtain(null, 113); // IDE_BTS_MSG_GET_ADDRESS
				msg.replyTo = mIncomingMessenger;
				mTimexConnectedService.send(msg);
			} catch (RemoteException e) {
				L.e("onServiceConnected RemoteException", e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			L.e("onServiceDisconnected");
			// Only the Messenger is dropped. mContext stays set, so a later stopDiscovery still
			// unbinds but sends no unregister message.
			mTimexConnectedService = null;
		}
	};
	
	public TimexChecker() {
    }

	public abstract void onTimexDiscovered(String name, BluetoothDevice device);

	public void startDiscovery(Context context) {
		if (mContext != null) {
			L.i("startDiscovery already started");
		} else {
			boolean result = false;
			Intent mServiceIntent = new Intent();
			mServiceIntent.setComponent(new ComponentName("com.timex.TimexConnected",
					"com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
			mServiceIntent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
			try {
				result = context.bindService(mServiceIntent, mTimexConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception ex) {
				L.e("startDiscovery Exception", ex.getMessage());
				ex.printStackTrace();
			}
			// On failure mContext stays null, so startDiscovery can be called again. The unbind
			// attempt has any exception logged and swallowed.
			if (result == true) {
				L.i("startDiscovery bindService OK");
				mContext = context;
				mPoller.start();
			} else {
				L.w("startDiscovery bindService NOK");
				try {
					context.unbindService(mTimexConnection);
				} catch (Exception ex) {
					L.e("startDiscovery unbindService Exception", ex.getMessage());
				}
			}
		}
	}

	public void stopDiscovery() {
		if (mContext != null) {
			if (mTimexConnectedService != null) {
				try {
					Message msg = Message.obtain(null, 112); // IDE_BTS_MSG_UNREGISTER_CLIENT
					msg.replyTo = mIncomingMessenger;
					mTimexConnectedService.send(msg);
				} catch (RemoteException e) {
					L.e("stopDiscovery RemoteException", e.getMessage());
					e.printStackTrace();
				}
			}
			L.i("stopDiscovery OK");
			// Must run before mContext is nulled, because mContext is the only reference to the
			// context that did the binding.
			mContext.unbindService(mTimexConnection);
			mContext = null;
			mTimexDevice = null;
			mPoller.stop();
		} else {
			L.i("stopDiscovery already stopped");
		}
	}

}
