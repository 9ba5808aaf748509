/*
 * Collects device information (name, manufacturer, model, revisions, system id and serial number)
 * from incoming packets. Each value is stored in a Prefs store under the info type's name, and
 * registered listeners are told through the callback handler. On connection the helper registers
 * the DeviceInfo capability and queues BTLE reads of the hardware revision, then the serial
 * number. The serial number is saved only once its packet has arrived, and for some product types
 * only once the hardware revision packet has arrived too; both packets are kept in ML and combined
 * by getCorrectedSerialNumber.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.LocaleUtils;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadIdInfoPacket;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;

import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {

	public final String TAG;

	public final Prefs mPrefs;

	/**
	 * Listeners told of each saved value; the copy-on-write set lets the callback loop walk a
	 * snapshot while listeners are added or cleared from other threads.
	 */
	public final CopyOnWriteArraySet<DeviceInfoListener> mDeviceInfoListeners = new CopyOnWriteArraySet<DeviceInfoListener>();

	public final BTLEDevice mBTLEDevice;

	/**
	 * Packets needed together to work out the serial number; guarded by synchronizing on the instance.
	 */
	public class MustLock {
		public HardwareRevisionPacket hardwareRevisionPacket;
		public SerialNumberPacket serialNumberPacket;

		private MustLock() {
		}
	}

	/**
	 * Holds the latest serial number and hardware revision packets; writers synchronize on this
	 * object, and checkSaveSerialNumber copies both out under the lock before working on them.
	 */
	public final MustLock ML = new MustLock();

	// =============================================================================================

	public DeviceInfo_Helper(Context context, String TAG, Observer observer, BTLEDevice btleDevice) {
		super(observer);
		// The Prefs store is named after the TAG, so helpers built with different TAGs keep
		// separate values; getDeviceInfo reads back what save wrote under the same enum-name key.
		this.mPrefs = new Prefs(context, "DeviceInfo_Helper-" + TAG);
		this.mBTLEDevice = btleDevice;
		this.TAG = "DeviceInfo_Helper-" + TAG;
	}

	public DeviceInfo_Helper(Context context, String TAG, Observer observer) {
		// Without a BTLE device, sendReadDeviceInfo always returns false; values can still arrive
		// through processPacket.
		this(context, TAG, observer, null);
	}

	// =============================================================================================
	// DeviceInfo

	@Override
	public String getDeviceInfo(Type infoType) {
		final String key = infoType.name();
		return mPrefs.getString(key);
	}

	// =============================================================================================
	// CharacteristicHelper

	@Override
	public void processPacket(Packet packet) {
		// Each case casts the packet to the class its type number carries and saves the fields it
		// holds; types not listed are ignored.
		switch (packet.getPacketType()) {
			case 5: {
				final DeviceNamePacket dnp = (DeviceNamePacket) packet;
				save(Type.DEVICE_NAME, dnp.getDeviceName());
				break;
			}
			case 308: {
				// This id-info path runs only for one product type and saves the serial directly,
				// without getCorrectedSerialNumber; a null serial saves nothing.
				if (getObserver().getProductType() == ProductType.WAHOO_ELEMNT_MINI) {
					FCPR_ReadIdInfoPacket idPacket = (FCPR_ReadIdInfoPacket) packet;
					Long serialNumber = idPacket.getSerialNumber();
					if (serialNumber != null) {
						Integer panelId = idPacket.getPanelId();
						final String sn;
						if (panelId != null) {
							// Insert the panel id between the leading digits and the last five digits

							long firstNumber = serialNumber / 100000;
							long lastNumber = serialNumber - (firstNumber * 100000);

							// The fixed locale keeps the digits ASCII whatever the device locale
							// is. The last part is zero-padded to five digits, so 1200042 with
							// panel 3 gives "30120300042".
							sn = String.format(LocaleUtils.US, "30%d%02d%05d", firstNumber, panelId, lastNumber);
						} else {
							// Without a panel id the number is only prefixed, so 1200042 gives
							// "301200042".
							sn = "30" + serialNumber;
						}
						save(Type.SERIAL_NUMBER, sn);
					}
				}
				break;
			}
			case 47: { // TODO Validate data
				final SystemIdPacket sip = (SystemIdPacket) packet;
				// The raw system id bytes become a String using the platform default charset.
				save(Type.SYSTEM_ID, new String(sip.getSystemId()));
				break;
			}
			case 42: {
				final ManufacturerNamePacket mnp = (ManufacturerNamePacket) packet;
				save(Type.MANUFACTURER_NAME, mnp.getManufacturerName());
				break;
			}
			case 43: {
				final ModelNumberPacket mnp = (ModelNumberPacket) packet;
				save(Type.MODEL_NUMBER, mnp.getModelNumber());
				break;
			}
			case 45: {
				final SerialNumberPacket p = (SerialNumberPacket) packet;
				// The packet is stored under the lock so it cannot interleave with a hardware
				// revision update; the check then runs outside the lock.
				synchronized (ML) {
					ML.serialNumberPacket = p;
				}
				checkSaveSerialNumber();

				break;
			}
			case 38: {
				final HardwareRevisionPacket p = (HardwareRevisionPacket) packet;
				save(Type.HARDWARE_REVISION, p.getHardwareRevision());
				synchronized (ML) {
					ML.hardwareRevisionPacket = p;
				}
				// Running the check again here covers a serial number that arrived first and whose
				// correction was waiting for this revision.
				checkSaveSerialNumber();
				break;
			}
			case 46: {
				final SoftwareRevisionPacket p = (SoftwareRevisionPacket) packet;
				save(Type.SOFTWARE_REVISION, p.getSoftwareRevision());
				break;
			}
			case 37: {
				final FirmwareRevisionPacket p = (FirmwareRevisionPacket) packet;
				save(Type.FIRMWARE_REVISION, p.getFirmwareRevisionName());
				break;
			}
			case 234: {
				final ANTManufacturerIdentificationPacket mp = (ANTManufacturerIdentificationPacket) packet;
				// Numbers become decimal strings. This packet does not fill ML, so its hardware
				// revision never takes part in serial number correction.
				save(Type.MODEL_NUMBER, "" + mp.getModelNumber());
				save(Type.HARDWARE_REVISION, "" + mp.getHardwareRevision());
				save(Type.MANUFACTURER_NAME, mp.getAntPlusManufacturer().getKey());
				break;
			}
			default:
				break;
		}
	}

	public final void checkSaveSerialNumber() {
		final SerialNumberPacket serialNumberPacket;
		final HardwareRevisionPacket hardwareRevisionPacket;

		// Must extract serial number and hardware revision from different packets.
		synchronized (ML) {
			serialNumberPacket = ML.serialNumberPacket;
			// With no serial packet yet there is nothing to save; a later serial packet runs the
			// check again.
			if (serialNumberPacket == null) {
				return;
			}
			hardwareRevisionPacket = ML.hardwareRevisionPacket;
		}

		final ProductType productType = getObserver().getProductType();

		final String serialNumber = getCorrectedSerialNumber(productType, serialNumberPacket, hardwareRevisionPacket);
		// null means the hardware revision is still needed; the check runs again when that packet
		// is processed.
		if (serialNumber == null) {
			return;
		}

		Log.v(TAG, "checkSaveSerialNumber", productType, serialNumberPacket, hardwareRevisionPacket, serialNumber);

		save(Type.SERIAL_NUMBER, serialNumber);
	}

	@Override
	public void onDeviceConnected() {
		super.onDeviceConnected();

		registerCapability(Capability.CapabilityType.DeviceInfo);

		// The hardware revision is needed to correct the serial number
		sendReadDeviceInfo(Type.HARDWARE_REVISION);
		// If the serial answer is processed before the revision, the serial stays in ML and is
		// saved once the revision arrives, for the product types that need it.
		sendReadDeviceInfo(Type.SERIAL_NUMBER);
	}

	// =============================================================================================
	// DeviceInfo_Helper

	/**
	 * Queues a BTLE read of the characteristic holding the given info.
	 * @param infoType
	 * @return false if there is no BTLE device or characteristic for the info, else the read result
	 */
	public boolean sendReadDeviceInfo(Type infoType) {
		if (mBTLEDevice == null) {
			return false;
		}

		final BTLECharacteristic.Type btleCharacteristicType = getCharType(infoType);
		if (btleCharacteristicType == null) {
			return false;
		}

		// Returns only the success flag of the queued read; the value itself is not returned here.
		return mBTLEDevice.queueRead(btleCharacteristicType).success();
	}

	// =========================================================================================

	/**
	 * Prefixes the serial number with the product type where the device leaves it out.
	 * Returns null while the hardware revision needed for this is still unknown.
	 */
	public static String getCorrectedSerialNumber(ProductType productType, SerialNumberPacket serialNumberPacket, HardwareRevisionPacket hardwareRevisionPacket) {

		final String result;

		// A product type with no mapped number keeps the serial as sent.
		final Integer cruxProductType = CruxWahooProductTypeDevice.fromProductType(productType);
		if (cruxProductType == null) {
			return serialNumberPacket.getSerialNumber();
		} else {
			switch (cruxProductType) {
				case 1:
				case 16: {
					if (hardwareRevisionPacket != null) {
						final String hardwareRevision = hardwareRevisionPacket.getHardwareRevision();
						if (hardwareRevision.equals("DX") || hardwareRevision.equals("1") || hardwareRevision.equals("2") ||
								hardwareRevision.equals("3") || hardwareRevision.equals("4")) {
							// These hardware revisions keep the serial number as is
							result = serialNumberPacket.getSerialNumber();
						} else {
							// Type 1 gets an extra leading zero, so revision "5" with serial
							// "12345" gives "0112345", while type 16 gives "1612345".
							final String panelNumber = cruxProductType == 1 ? "0" : "";
							result = panelNumber + cruxProductType + serialNumberPacket.getSerialNumber();
						}
						return result;
					}
					return null;
				}
				default: {
					// Numbers below 32 keep the serial as is; from 32 up, a serial of nine
					// characters or fewer is prefixed, so 35 and "123456789" give "35123456789".
					if (cruxProductType < 32) {
						return serialNumberPacket.getSerialNumber();
					}
					String s = serialNumberPacket.getSerialNumber();
					if (s.length() <= 9) {
						result = cruxProductType + s;
					} else { // Already got product type
						// A longer serial is prefixed only when it doesn't already start with the
						// number, so with 35, "35123456789" stays unchanged.
						if (!s.startsWith(cruxProductType.toString())) {
							result = cruxProductType + s;
						} else {
							return s;
						}
					}
					break;
				}
			}
		}
		return result;
	}

	// =============================================================================================

	public final void notifyDeviceInfoData(final Type type, final String value) {
		Log.v(TAG, "notifyDeviceInfoData", type, value);
		// Skips posting when no one listens; the set is read when the runnable runs, so a listener
		// added in between is still called.
		if (mDeviceInfoListeners.isEmpty()) {
			return;
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DeviceInfoListener listener : mDeviceInfoListeners) {
					listener.onDeviceInfoData(type, value);
				}
			}
		});
	}

	public final void save(Type type, String value) {
		// A null type or value is dropped without storing or notifying, so a packet with a missing
		// field leaves the earlier stored value in place.
		if (type != null && value != null) {
			final String key = type.name();
			mPrefs.putString(key, value);
			notifyDeviceInfoData(type, value);
		}
	}

	/**
	 * Maps an info type to the BTLE characteristic that holds it; SYSTEM_ID has no mapping and
	 * returns null, and any other unmapped value trips Log.assert_ before returning null.
	 */
	public static BTLECharacteristic.Type getCharType(Type dip) {
		switch (dip) {
			case DEVICE_NAME:
				return BTLECharacteristic.Type.GENERAL_DEVICE_NAME;
			case FIRMWARE_REVISION:
				return BTLECharacteristic.Type.DEVICE_FIRMWARE_REV;
			case HARDWARE_REVISION:
				return BTLECharacteristic.Type.DEVICE_HARDWARE_REV;
			case MANUFACTURER_NAME:
				return BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME;
			case MODEL_NUMBER:
				return BTLECharacteristic.Type.DEVICE_MODEL_NUMBER;
			case SOFTWARE_REVISION:
				return BTLECharacteristic.Type.DEVICE_SOFTWARE_REV;
			case SERIAL_NUMBER:
				return BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER;
			case SYSTEM_ID:
				return null;
			default:
				Log.assert_(dip);
				return null;
		}
	}

	// =============================================================================================
	// Capabilities
	// =============================================================================================

	@Override
	public void clearListeners() {
		// Notifications already posted read the set when they run, so after this they reach no
		// one.
		mDeviceInfoListeners.clear();
	}

	@Override
	public String toString() {
		return "DeviceInfo_Helper []";
	}

}
