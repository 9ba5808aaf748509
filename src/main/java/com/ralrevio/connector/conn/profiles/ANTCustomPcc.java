/*
 * Implements the ANT+ common plugin interface over a channel manager that this code owns.
 * requestAccess creates an ANTChannelManagerDevice and releaseAccess discards it; both must
 * bracket any call to setBroadcastData or sendAcknowledgedData. Received pages arrive through
 * mANTChannelManagerDeviceParent and are sent by page type to the common-page receivers, the
 * manufacturer-specific hook or the abstract device-specific hook. Subscribed receivers and the
 * channel manager sit in ML and are read or written only while holding ML's lock. Acknowledged
 * sends go through ANTCmdQueue, and their results return through onSendAcknowledgedDataResult.
 */
package com.ralrevio.connector.conn.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.devices.ant.ANTCmdQueue;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelManagerDevice;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonBattStatus;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonManufacturerInfo;
import com.ralrevio.connector.pages.antplus.ANTDataPageCommonProductInfo;
import com.ralrevio.connector.util.CmdQueue;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class ANTCustomPcc extends AntPlusCommonPcc {
	
	/**
	 * Passed to each ANTChannelManagerDevice as its log tag. TAG() is used for this class's own
	 * logging.
	 */
	public final String mLogTag;
	
	/**
	 * Receives every device state change the channel manager reports, without ML being held.
	 */
	public final AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver;

	/**
	 * Used to configure each channel manager that requestAccess creates.
	 */
	public final ANTChannelCfg mANTChannelCfg;
	
	public abstract String TAG(); 

	/**
	 * Handed to the channel manager when requestAccess creates it.
	 */
	public abstract Handler getThread();
	
	/**
	 * Every field here is read and written only inside synchronized (ML). A null field means
	 * nothing is subscribed, or no channel is held.
	 */
	public class MustLock {
		
		public IRssiReceiver rssiReceiver = null;
		public IBatteryStatusReceiver batteryStatusReceiver = null;
		public IManufacturerIdentificationReceiver manufacturerIdentificationReceiver = null;
		public IProductInformationReceiver productInformationReceiver = null;
		
		public ANTChannelManagerDevice antChannelManager = null;
		
		private MustLock() {}
		
	}
	
	public final MustLock ML = new MustLock();
	
	public ANTCustomPcc(AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, ANTChannelCfg antChannelCfg, String logTag) {
		mLogTag = logTag;
		mDeviceStateChangeReceiver = deviceStateChangeReceiver;
		mANTChannelCfg = antChannelCfg;
	}
	
	/**
	 * Reports SEARCHING whenever no channel manager is held, including before requestAccess and
	 * after releaseAccess.
	 */
	@Override
	public DeviceState getCurrentDeviceState() {
		synchronized (ML) {
			ANTChannelManagerDevice antChannelManager = ML.antChannelManager;
			return antChannelManager == null ? DeviceState.SEARCHING : antChannelManager.getDeviceState();
		}
	}
	
	@Override
	public final String getPluginPrintableName() {
		return TAG();
	}
	
	@Override
	public int getRequiredServiceVersionForBind() {
        return 0;
	}
	
	@Override
	public Intent getServiceBindIntent() {
		return null;
	}
	
	@Override
	public void handlePluginEvent(Message msg) {
		
	}
	
	/**
	 * Clearing the field lets a later requestAccess create a new manager. A second release only
	 * logs an error.
	 */
	@Override
	public void releaseAccess() {
		synchronized (ML) {
			if (ML.antChannelManager != null) {
				Log.v(TAG(), "releaseAccess");
				ML.antChannelManager.releaseAccess();
				ML.antChannelManager = null;
			} else {
				Log.e(TAG(), "releaseAccess already released");
			}
		}
	}
	
	/**
	 * Returns true without doing anything if a manager is already held. If access is refused, the
	 * new manager is dropped, so the next call tries again.
	 */
	public boolean requestAccess(Context context) {
		Log.i(TAG(), "requestAccess");
		
		synchronized (ML) {
			if (ML.antChannelManager != null) {
				Log.e(TAG(), "requestAccess already requested - forgot to call releaseAccess");
			} else {
				ML.antChannelManager = new ANTChannelManagerDevice(mANTChannelCfg, mANTChannelManagerDeviceParent, mLogTag, getThread());
				final boolean granted = ML.antChannelManager.requestAccess(context);
				if (!granted) {
					ML.antChannelManager = null;
				}
				return granted;
			}
		}
		
		return true;
	}
	
	@Override
	public final void subscribeBatteryStatusEvent(IBatteryStatusReceiver batteryStatusReceiver) {
		synchronized (ML) {
			ML.batteryStatusReceiver = batteryStatusReceiver;
		}
	}
	
	@Override
	public final void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver manufacturerIdentificationReceiver) {
		synchronized (ML) {
			ML.manufacturerIdentificationReceiver = manufacturerIdentificationReceiver;
		}
	}

	@Override
	public final void subscribeProductInformationEvent(IProductInformationReceiver productInformationReceiver) {
		synchronized (ML) {
			ML.productInformationReceiver = productInformationReceiver;
		}
	}
	
	/**
	 * Always reports success, and passing null unsubscribes.
	 */
	@Override
	public final boolean subscribeRssiEvent(IRssiReceiver rssiReceiver) {
		synchronized (ML) {
			ML.rssiReceiver = rssiReceiver;
			return true;
		}
	}
	
	public final ANTChannelManagerDevice.Parent mANTChannelManagerDeviceParent = new ANTChannelManagerDevice.Parent() {
		
		@Override
		public void onAntReceiveDataMessage(byte[] data) {
			// The first byte is the page number, read unsigned so it falls in the range 0 to 255.
			final int pageNumber = Decode.uint8(data[0]);
			
			final int pageType = ANTDataPage.ANTDataPageType.fromPageNumber(pageNumber);
			
			// Page types not listed here fall through the switch and are dropped without logging.
			switch (pageType) {
			case 1: // common page
				CommonDataPage commonDataPage = CommonDataPage.getValueFromInt(pageNumber);
				onAntReceiveCommonDataMessage(commonDataPage , data);
				break;
				
			case 3: // manufacturer specific page
				onANTDataPageManufacturerSpecific(data);
				break;

			case 0: // device specific page
				onANTDataPageDeviceSpecific(data);
				break;
				
			case 2:
			case 4:
				Log.v(TAG(), "<< ANTChannelManagerDevice onAntReceiveDataMessage (ignore)", 
						ANTDataPage.ANTDataPageType.toString(pageType), pageNumber);
				break;
			}
		}
		
		@Override
		public void onDeviceStateChanged(DeviceState deviceState) {
			Log.v(TAG(), "<< ANTChannelManagerDevice onDeviceStateChanged", deviceState);

			// Forwarded without ML held, so state changes are not serialised with the other
			// callbacks.
			mDeviceStateChangeReceiver.onDeviceStateChange(deviceState);
		}
		
		@Override
		public void onRssiUpdate(int rssi) {
			synchronized (ML) {
				if (ML.rssiReceiver != null) {
					// RSSI is passed on with a zero timestamp and no event flags.
					ML.rssiReceiver.onRssiData(0, EnumSet.noneOf(EventFlag.class), rssi);
				}
			}
		}
		
		@Override
		public void onSendAcknowledgedDataResult(Object cmdId, boolean success) {
			Log.ve(TAG(), success, "<< ANTChannelManagerDevice onANTSendAcknowledgedDataResult", success);

			// Completes the queued command that ANTCmdQueue is tracking for this cmdId.
			ANTCmdQueue.onCmdRsp(ANTCustomPcc.this, cmdId, success);
		}
	};
	
	/**
	 * Requires a held channel manager; otherwise the payload is logged and dropped.
	 */
	public void setBroadcastData(byte[] payload) {
		synchronized (ML) {
			if (ML.antChannelManager != null) {
				Log.v(TAG(), "setBroadcast", ToString.obj(payload));
				ML.antChannelManager.setBroadcastData(payload);
			} else {
				Log.e(TAG(), "setBroadcast no channel manager");
			}
		}
	}

	public boolean isAcknowledgedDataQueued(Object cmdId) {
		return ANTCmdQueue.isQueued(this, cmdId);
	}
	
	/**
	 * Returning true means only that the command was queued, not that it was delivered. The state
	 * check and the queueing happen under separate locks, so sendReq checks for a manager again
	 * before sending.
	 */
	public boolean sendAcknowledgedData(final Object cmdId, final byte[] data) {
		final String logTag = cmdId + " " + ToString.hex(data);
		
		synchronized (ML) {
			if (ML.antChannelManager == null) {
				Log.e(TAG(), "sendAcknowledgedData" + " no channel manager", logTag);
				return false;
			}

			final DeviceState deviceState = ML.antChannelManager.getDeviceState();
			
			switch (deviceState) {
			case CLOSED:
			case SEARCHING:
			case DEAD:
			case UNRECOGNIZED:
				Log.w(TAG(), "sendAcknowledgedData deviceState=" + deviceState, logTag);
				return false;
			default:
				break;
			}
		}
		
		Log.v(TAG(), ">> ANTCmdQueue sendAcknowledgedData", logTag);
		
		ANTCmdQueue.addP2(new CmdQueue.Cmd(this, cmdId, null, null, 2000, 3) {
			@Override public CmdQueue.CmdSendResult sendReq() {
				Log.v(TAG(), "<< ANTCmdQueue sendAcknowledgedData", logTag);
				
				synchronized (ML) {
					if (ML.antChannelManager == null) {
						Log.e(TAG(), "sendAcknowledgedData" + " no channel manager", logTag);
						return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
					}
					
					final ANTChannelManagerDevice.ANTSendAcknowledgedDataResult result = ML.antChannelManager.sendAcknowledgedData(cmdId, data);
		        	Log.v(TAG(), "sendAcknowledgedData", logTag, result);

		        	// Only FAIL_BUSY returns SEND_FAIL; every other failure, including CANCELLED,
		        	// returns SEND_FAIL_DONE.
		        	switch (result) {
					
					case SUCCESS:
						return CmdQueue.CmdSendResult.SENT_OK;
						
					case FAIL_NOT_CONNECTED:
						return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
						
					case FAIL_BUSY:
						// Retry
						return CmdQueue.CmdSendResult.SEND_FAIL;
						
					case CANCELLED:
						return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
						
					default:
						return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
					}
				}
			}
		});
		return true;
	}
	
	/**
	 * Called when a data page specific to this device is received.
	 */
	public abstract void onANTDataPageDeviceSpecific(byte[] data);
	
	/**
	 * Manufacturer specific data pages are ignored by default.
	 */
	public void onANTDataPageManufacturerSpecific(byte[] data) {}
	
	/**
	 * A page object is parsed only when a receiver is subscribed. Each receiver is then called
	 * with ML held, a zero timestamp and no event flags.
	 */
	public void onAntReceiveCommonDataMessage(CommonDataPage commonDataPage, byte[] data) {
		Log.v(TAG(), "onAntReceiveCommonDataMessage", commonDataPage);
		
		switch (commonDataPage) {
		
		case BATTERY_STATUS:
			synchronized (ML) {
				if (ML.batteryStatusReceiver != null) {
					final ANTDataPageCommonBattStatus page = new ANTDataPageCommonBattStatus(data);
					
					final long estTimestamp = 0;
					final int cumulativeOperatingTime = page.getCumulativeOperatingTimeSeconds();
					final BigDecimal batteryVoltage = BigDecimal.valueOf(page.getBatteryVoltage());
					final BatteryStatus batteryStatus = page.getBatteryStatus();
					final int operatingTimeResolution = page.getCumulativeOperatingTimeResolutionSeconds();
					final int numberOfBatteries = page.getNumberOfBatteries();
					final int batteryIdentifier = page.getIdentifier();
					
					ML.batteryStatusReceiver.onNewBatteryStatus(estTimestamp, EnumSet.noneOf(EventFlag.class),
							cumulativeOperatingTime, batteryVoltage, batteryStatus, operatingTimeResolution, numberOfBatteries, batteryIdentifier);
				}
			}
			break;
			
		case MANUFACTURER_IDENTIFICATION:
			synchronized (ML) {
				if (ML.manufacturerIdentificationReceiver != null) {
					final ANTDataPageCommonManufacturerInfo page = new ANTDataPageCommonManufacturerInfo(data);
					
					final long estTimestamp = 0;
					final int hardwareRev = page.getHardwareRevision();
					final int manufacturerId = page.getManufacturerId();
					final int modelNumber = page.getModelNumber();
					
					ML.manufacturerIdentificationReceiver.onNewManufacturerIdentification(estTimestamp, EnumSet.noneOf(EventFlag.class), 
							hardwareRev, manufacturerId, modelNumber);
				}
			}
			break;
			
		case PRODUCT_INFORMATION:
			synchronized (ML) {
				if (ML.productInformationReceiver != null) {
					final ANTDataPageCommonProductInfo page = new ANTDataPageCommonProductInfo(data);
					
					final long estTimestamp = 0;
					final int swRevMain = page.getSoftwareRevisionMain();
					final int swRevSupp = page.getSoftwareRevisionSupplemental();
					final long serialNumber = page.getSerialNumber();
					
					ML.productInformationReceiver.onNewProductInformation(estTimestamp, EnumSet.noneOf(EventFlag.class), 
							swRevMain, swRevSupp, serialNumber);
				}
			}
			break;

		// Other common pages are logged above and otherwise ignored.
		default:
			break;
		}
	}

}
