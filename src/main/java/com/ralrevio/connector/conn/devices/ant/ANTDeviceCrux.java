/*
 * Wraps one ANT channel for a sensor decoded by a CruxSensor, feeding each received data page both
 * to that sensor and, when enabled, to the helper pipeline as raw packets. The anonymous
 * ANTCustomPcc receives pages on the device thread. The CruxSensor reports back through
 * mCruxSensorParent with events, decoded packets and acknowledged-data requests. The sensor's ANT+
 * manufacturer is held in ML under its lock, restored from preferences at construction, and
 * otherwise learned from the first manufacturer identification packet and then persisted. A known
 * Pioneer manufacturer or a Pioneer sensor type turns on Pioneer packet decoding and the pedal
 * monitor helper.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.ant.RawAntHelper;
import com.ralrevio.connector.conn.characteristics.crux.CruxBikeRadarHelper;
import com.ralrevio.connector.conn.characteristics.crux.CruxCapabilityHelper;
import com.ralrevio.connector.conn.characteristics.crux.CruxHelper;
import com.ralrevio.connector.conn.characteristics.crux.CruxLevHelper;
import com.ralrevio.connector.conn.characteristics.crux.CruxManualZeroCalibrationHelper;
import com.ralrevio.connector.conn.characteristics.pioneer.PioneerPedalMonitorHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.ant.RawAntPacket;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;
import com.ralrevio.connector.packets.ppm.PPM_Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.atomic.AtomicInteger;

public class ANTDeviceCrux extends ANTDevice {

	/**
	 * Global switch checked by checkRegisterPioneerPedalMonitorHelper; while false no
	 * PioneerPedalMonitorHelper is registered, even for Pioneer sensor types.
	 */
	public static boolean sEnablePioneerPm = false;

	public final String TAG;
	public final boolean mLogPackets;
	public final boolean mEnableRawAnt;
	public final CruxSensor mCruxSensor;
	public final ANTCustomPcc mANTCustomPcc;

	/**
	 * Every read or write of ML.manufacturer in this class happens inside synchronized (ML).
	 */
	public final MustLock ML = new MustLock();

	public ANTDeviceCrux(Context context, ANTConnectionParams antSensorConnectionParams, BaseDevice.Observer observer, String name,
			boolean preDiscoveryEnabled) {
		super(context, antSensorConnectionParams, observer, preDiscoveryEnabled);
		this.TAG = "ANTDeviceCrux:" + name;

		final ANTChannelCfg channelCfg = ANTChannelCfg.fromANTConnectionParams(antSensorConnectionParams);
		// The callbacks below read mCruxSensor, which is only assigned further down in this
		// constructor.
		this.mANTCustomPcc = new ANTCustomPcc(mDeviceStateChangeReceiver, channelCfg, name) {

			@Override
			public String toString() {
				return TAG;
			}

			@Override
			public String TAG() {
				return TAG;
			}

			@Override
			public Handler getThread() {
				return ANTDeviceCrux.this.getThread();
			}

			@Override
			public void onANTDataPageDeviceSpecific(byte[] data) {
				final long upTimeMs = TimePeriod.upTimeMs();
				if (mLogPackets)
					Log.v(TAG, "<< PCC onANTDataPageDeviceSpecific", upTimeMs, ToString.hex(data));

				// The same page also goes to checkHandlePioneerData, which drops it unless the
				// manufacturer is Pioneer.
				mCruxSensor.addPacketAnt(upTimeMs, data);
				checkHandlePioneerData(data);

				if (mEnableRawAnt) {
					final ANTConnectionParams acp = getANTSensorConnectionParams();
					processPacket(new RawAntPacket(acp, data));
				}
			}

			@Override
			public void onANTDataPageManufacturerSpecific(byte[] data) {
				// 0xFA pages are not logged
				if (mLogPackets && data[0] != -6)
					Log.v(TAG, "<< PCC onANTDataPageManufacturerSpecific", ToString.hex(data));

				checkHandlePioneerData(data);

				if (mEnableRawAnt) {
					final ANTConnectionParams acp = getANTSensorConnectionParams();
					processPacket(new RawAntPacket(acp, data));
				}
			}

			@Override
			public void onAntReceiveCommonDataMessage(AntPlusCommonPcc.CommonDataPage page, byte[] data) {
				super.onAntReceiveCommonDataMessage(page, data);
				final long upTimeMs = TimePeriod.upTimeMs();
				if (mLogPackets)
					Log.v(TAG, "<< PCC onAntReceiveCommonDataMessage", upTimeMs, ToString.hex(data));

				mCruxSensor.addPacketAnt(upTimeMs, data);

				if (mEnableRawAnt) {
					final ANTConnectionParams acp = getANTSensorConnectionParams();
					processPacket(new RawAntPacket(acp, data));
				}
			}

		};

		int deviceType = channelCfg.getDeviceType();
		// mCruxSensorParent is a field initializer, so it already holds its value here: instance
		// initializers run right after super() and before the rest of the constructor body.
		this.mCruxSensor = new CruxSensor("DontCare", deviceType, mCruxSensorParent);
		// Both debug switches are fixed for the object's lifetime by whether the named marker
		// files exist on the SD root.
		this.mLogPackets = FileHelper.isSdRootFileExists("cfg_ANTDeviceCrux_LogPackets");
		this.mEnableRawAnt = FileHelper.isSdRootFileExists("cfg_ANTDeviceCrux_EnableRawAnt");

		final Prefs prefs = getManufacturerPrefs(getContext());
		final String key = getManufacturerKey(antSensorConnectionParams);
		// With no stored entry the default is INVALID's code, which becomes null below, so the
		// first type-234 packet will fill it in.
		final ANTPlusManufacturer manufacturer = ANTPlusManufacturer.fromCode(prefs.getInt(key, ANTPlusManufacturer.INVALID.getCode()));
		ML.manufacturer = (manufacturer == ANTPlusManufacturer.INVALID) ? null : manufacturer;
		Log.v(TAG, "ANTDeviceCrux manufacturer", ML.manufacturer);

		final ANTSensorType antSensorType = antSensorConnectionParams.getANTSensorType();
		switch (antSensorType) {
		case ANT_PIONEER_PM_R:
		case ANT_PIONEER_PM_L:
		    // For Pioneer power meter types an interrupt lasting 10000 ms is registered; its
		    // object exists only to give a readable name such as
		    // "InitialConnectionBlock-ANT_PIONEER_PM_L".
		    registerInterrupt(new Object() {
                @Override
                public String toString() {
                    return "InitialConnectionBlock-" + antSensorType;
                }
            }, 10000L);
		    break;
		default:
			break;
		}
	}

	@Override
	public void init() {
		super.init();
		final ANTHelper.Observer observer = getHelperObserver();

		registerHelper(new CruxCapabilityHelper(mCruxSensor, observer));
		// Registers the pedal monitor here when the sensor type or the cached manufacturer is
		// already Pioneer; otherwise processPacket tries again once the manufacturer is learned.
		checkRegisterPioneerPedalMonitorHelper();
		registerHelper(new RawAntHelper(observer));
	}

	@Override
	public void processPacket(Packet packet) {
		int packetType = packet.getPacketType();

		// 234: ANT manufacturer identification packet
		if (packetType == 234) {
			synchronized (ML) {
				// Only the first identification is kept; later 234 packets, or one arriving after
				// a value was restored from preferences, leave the manufacturer and the stored
				// entry as they are.
				if (ML.manufacturer == null) {
					ANTManufacturerIdentificationPacket p = (ANTManufacturerIdentificationPacket) packet;
					ML.manufacturer = p.getAntPlusManufacturer();

					final ANTConnectionParams antSensorConnectionParams = getANTSensorConnectionParams();
					final Prefs prefs = getManufacturerPrefs(getContext());
					final String key = getManufacturerKey(antSensorConnectionParams);
					prefs.putInt(key, ML.manufacturer.getCode());

					checkRegisterPioneerPedalMonitorHelper();
				}
			}
		}

		// Every packet, including the identification packet, still goes on to the base class
		// afterwards.
		super.processPacket(packet);
	}

	@Override
	public String TAG() {
		return TAG;
	}

	@Override
	public void onPoll(long pollTimeSec) {
		super.onPoll(pollTimeSec);

		// The sensor is polled with uptime rather than the supplied pollTimeSec.
		mCruxSensor.onPoll(TimePeriod.upTimeMs());
	}

	@Override
	public void onSensorConnectionStateChanged(SensorConnectionState sensorConnectionState) {
		super.onSensorConnectionStateChanged(sensorConnectionState);

		mCruxSensor.setConnectionState(sensorConnectionState);
	}

	@Override
	public void requestAccess(Context context) {
		final boolean ok = mANTCustomPcc.requestAccess(context);
		// The PCC reports only a boolean, so any failure is passed on as OTHER_FAILURE together
		// with the PCC's current device state.
		final RequestAccessResult requestAccessResult = ok ? RequestAccessResult.SUCCESS
				: RequestAccessResult.OTHER_FAILURE;
		final DeviceState initialDeviceState = mANTCustomPcc.getCurrentDeviceState();

		Log.ve(TAG, ok, "requestAccess", ToString.ok(ok), initialDeviceState);
		onRequestAccessResult(mANTCustomPcc, requestAccessResult, initialDeviceState);
	}

	@Override
	public boolean sendAcknowledgedData(Object acknowledgeUid, byte[] broadcastData) {
		return mANTCustomPcc.sendAcknowledgedData(acknowledgeUid, broadcastData);
	}

	public final CruxSensor.Parent mCruxSensorParent = new CruxSensor.Parent() {

		// Counter giving each acknowledged send a distinct uid: "TAG:0", "TAG:1", and so on.
		public final AtomicInteger mAckNum = new AtomicInteger();

		@Override
		public void onCruxEvent(int cruxEventId, int arg1, Object arg2) {
			ANTDeviceCrux.this.onCruxEvent(cruxEventId, arg1, arg2);
		}

		@Override
		public void onPacket(Packet packet) {
			processPacket(packet);
		}

		// The sensor is reached over ANT only, so BTLE read and write requests are logged as
		// errors and refused with false.
		@Override
		public boolean onSendBtleWriteData(BTLECharacteristic.Type type, byte[] data) {
			Log.e(TAG, "onSendBtleWriteData unexpected", type, ToString.toSmallString(data));
			return false;
		}

		@Override
		public boolean onSendBtleReadData(BTLECharacteristic.Type type) {
			Log.e(TAG, "onSendBtleReadData unexpected", type);
			return false;
		}

		@Override
		public void onSendAntAckData(byte[] data) {
			final String tag = "TAG:" + mAckNum.getAndIncrement();
			// The send result is not passed back to the sensor.
			sendAcknowledgedData(tag, data);
		}

	};

	/**
	 * Checks to see if data is from a Pioneer and if so handles it.
	 */
	public final void checkHandlePioneerData(byte[] data) {
	    // Holding ML while processPacket runs is allowed because Java monitors are reentrant: a
	    // nested type-234 packet takes the same lock again without blocking.
	    synchronized (ML) {
    	    if (ML.manufacturer != ANTPlusManufacturer.PIONEER) {
                return;
    	    }

			// The decoder is reset to this page before every decode, so no state carries over from
			// earlier pages; a null result means the page is not a Pioneer packet and is dropped.
			Decoder decoder = sDecoderRef.get();
			decoder.reset(data);
			PPM_Packet ppm_packet = PPM_Packet.decode(decoder);

			if (ppm_packet == null) {
				return;
			}

			processPacket(ppm_packet);
	    }
	}

	/**
     * Checks to see if a Pioneer Pedal Monitor sensor is plugged and if so registers a corresponding PioneerPedalMonitorHelper.
     */
    public final void checkRegisterPioneerPedalMonitorHelper() {
        // The flag is tested once without the lock for a quick exit, then again under the lock.
        if (!sEnablePioneerPm) {
            return; // Pioneer PM support has not been enabled
        }
        
        synchronized (ML) {
            if (!sEnablePioneerPm) {
                return; // Pioneer PM support has not been enabled
            }
            
    		// Looking up and registering under the same lock keeps the helper to a single
    		// instance, although init and processPacket can both call this method.
    		if (getCharacteristicHelper(PioneerPedalMonitorHelper.class) != null) {
    			return; // Already registered
    		}
    		
    		final ANTSensorType antSensorType = getANTSensorConnectionParams().getANTSensorType();
    		final boolean isPioneerManufacturer = ML.manufacturer != null && ML.manufacturer == ANTPlusManufacturer.PIONEER;
    		final boolean isPioneerSensorType = ((antSensorType == ANTSensorType.ANT_PIONEER_PM_L) || (antSensorType == ANTSensorType.ANT_PIONEER_PM_R));
    		
    		// Either condition is enough, so a Pioneer sensor type gets the helper even before its
    		// manufacturer is known.
    		if (isPioneerSensorType || isPioneerManufacturer) {
    			Log.v(TAG, "checkRegisterPioneerPedalMonitorHelper isPioneerManufacturer=" + isPioneerManufacturer, "isPioneerSensorType="+ isPioneerSensorType);
    			registerHelper(new PioneerPedalMonitorHelper(antSensorType, getHelperObserver()));
    		}  
        }
	}

	public final void onCruxEvent(int cruxEventId, int arg1, Object arg2) {
		// Each registered CruxHelper receives every event before any new helper is added below, so
		// a helper created for event 4 does not see the event that created it.
		for (CharacteristicHelper ch : mHelpers.values()) {
			if (ch instanceof CruxHelper) {
				((CruxHelper) ch).onCruxEvent(cruxEventId, arg1, arg2);
			}
		}

		switch (cruxEventId) {
		case 4: // new capability
			onCruxEventNewCapability(arg1);
			break;
		}
	}

	public final void onCruxEventNewCapability(int newCapability) {
		// Capabilities other than 2, 6 and 7 register nothing here.
		switch (newCapability) {
		case 2: // manual zero calibration
			registerHelper(new CruxManualZeroCalibrationHelper(mCruxSensor, getHelperObserver()));
			break;
		case 6: // "BikeRadar",
			registerHelper(new CruxBikeRadarHelper(mCruxSensor, getHelperObserver()));
			break;
		case 7: // "LEV",
			registerHelper(new CruxLevHelper(mCruxSensor, getHelperObserver()));
			break;
		}
	}

	public static String getManufacturerKey(ANTConnectionParams antSensorConnectionParams) {
		// No separator is used: device type 11 and device number 1234 give "Manufacturer-111234".
		return "Manufacturer-" + antSensorConnectionParams.getDeviceType() + antSensorConnectionParams.getDeviceNumber();
	}

	public static Prefs getManufacturerPrefs(Context context) {
		return new Prefs(context, "ANTDeviceCrux-Manufacturer");
	}

	/**
	 * The private constructor means only this class can create the lock object.
	 */
	public static class MustLock {
		public ANTPlusManufacturer manufacturer = null;

		private MustLock() {
		}
	}
}
