/*
 * Abstract base for helpers that drive a firmware upgrade control point; the constructor accepts
 * only the two firmware control point types it checks and throws for any other. The notify methods
 * fetch the upgrade listeners from the observer and post the progress or failure callbacks to a
 * handler. postInterupt posts the observer's interrupt the same way. Subclasses supply packet
 * processing, connection handling, cancellation and the in-progress check.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

public abstract class FCP_Helper extends ControlPointHelper {

	public static final Logger L = new Logger("FCP_Helper");
	
	/**
	 * Callbacks and interrupts from this class are posted to this handler, so they run after the
	 * notify method has returned.
	 */
	public final Handler mCallbackHandler = Handler.main("FCP_Helper");

	public interface Observer extends ControlPointHelper.Observer {

		abstract void interrupt(String label);
		
		Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();
	}

	public final FCP_Helper.Observer mFcpObserver;

	public FCP_Helper(Observer observer, BTLECharacteristic.Type cpType) {
		super(observer, cpType);
		this.mFcpObserver = observer;
		// Any other control point type is rejected after the base constructor has run, so no
		// instance is returned for it.
		if (!cpType.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT) && 
				!cpType.equals(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT)) {
			throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
		}
	}

	@Override
	public FCP_Helper.Observer getObserver() {
		return mFcpObserver;
	}

	public void notifyFirmwareDownloadProgressChanged(int progress, boolean finished) {
		// Only progress values divisible by 5 are logged, such as 0, 5 and 10; listeners still get
		// every value.
		if ((progress % 5) == 0) {
			L.v("notifyFirmwareDownloadProgressChanged", progress, finished);
		}

		// The collection is fetched now but iterated only when the posted runnable runs; an empty
		// one skips posting.
		final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
		if (listeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {

			@Override
			public void run() {
				for (FirmwareUpgrade.Listener listener : listeners) {
					listener.onFirmwareDownloadProgressChanged(progress, finished);
				}
			}
		});
	}

	public void notifyFirmwareFlashProgressChanged(int progress, boolean finished) {
		if ((progress % 5) == 0) {
			L.v("notifyFirmwareFlashProgressChanged", progress, finished);
		}

		final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
		if (listeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {

			@Override
			public void run() {
				for (FirmwareUpgrade.Listener listener : listeners) {
					listener.onFirmwareFlashProgressChanged(progress, finished);
				}
			}
		});
	}

	public void notifyFirmwareUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult reason) {
		L.v("notifyFirmwareUpgradeFailed", reason);

		final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
		if (listeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {

			@Override
			public void run() {
				for (FirmwareUpgrade.Listener listener : listeners) {
					listener.onFirmwareUpgradeFailed(reason);
				}
			}
		});
	}

	public abstract void processPacket(Packet packet);

	public abstract void onDeviceConnected();

	public abstract void onDeviceNotConnected();

	/**
	 * Cancels the firmware upgrade if one is in progress.
	 */
	public abstract void cancelFirmwareUpgrade();

	public abstract boolean isFirmwareUpgradeInProgress();

	/**
	 * Queues the interrupt so the observer receives it on the callback handler after the caller
	 * returns; the label is logged both when queued and when run.
	 */
	public void postInterupt(final String label) {
		L.i("postInterupt queuing", label);
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				L.i("postInterupt actioning", label);
				mFcpObserver.interrupt(label);
			}
		});
	}
}
