/*
 * Translates ANT+ device identification callbacks into generic device-information packets:
 * hardware, firmware and software revision, model, serial number and manufacturer.
 * registerForDeviceInfoUpdates picks the receiver pair that matches the connection type.
 * AntPlusCommonPcc gets the manufacturer-identification and product-information receivers, and
 * AntPlusLegacyCommonPcc gets the manufacturer-and-serial and version-and-model receivers. Each
 * callback emits several packets through the subclass's processPacket in a fixed order.
 * Manufacturer codes are resolved through ANTPlusManufacturer.fromCode, so an unknown code becomes
 * INVALID rather than null.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;

import java.util.EnumSet;

public abstract class ANTReceiverDeviceInfo {

	public final ANTSensorType antSensorType;

	public ANTReceiverDeviceInfo(ANTSensorType antSensorType) {
		this.antSensorType = antSensorType;
	}

	/**
	 * Emits the combined identification packet first, then separate hardware revision and model
	 * number packets built from the same values.
	 */
	public final AntPlusCommonPcc.IManufacturerIdentificationReceiver mManufacturerIdentificationReceiver = //
	new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {

		@SuppressWarnings("rawtypes")
		@Override
		public void onNewManufacturerIdentification(long estTimestamp, EnumSet eventFlags, int hardwareRevision,
		        int manufacturerID, int modelNumber) {
			final ANTPlusManufacturer manufacturer = ANTPlusManufacturer.fromCode(manufacturerID);
			Log.v(TAG(), "<< PCC onNewManufacturerIdentification hw=" + hardwareRevision, "man=" + manufacturer,
			        "model=" + modelNumber);
			// manufacturer is never null here because fromCode substitutes INVALID for unknown
			// codes.
			processPacket(new ANTManufacturerIdentificationPacket(hardwareRevision, manufacturer, modelNumber));
			processPacket(new HardwareRevisionPacket(hardwareRevision));
			processPacket(new ModelNumberPacket(modelNumber));

		}
	};

	public final AntPlusCommonPcc.IProductInformationReceiver mProductInformationReceiver = new AntPlusCommonPcc.IProductInformationReceiver() {

		@SuppressWarnings("rawtypes")
		@Override
		public void onNewProductInformation(long estTimestamp, EnumSet eventFlags, int softwareRevisionMain,
		        int softwareRevisionSupplemental, long serialNumber) {
			// Builds either "main" or "main.supplemental". With main 3 and supplemental 12 the
			// result is "3.12". With supplemental 255 or a negative value the result is just "3",
			// because only values 0 to 254 are appended.
			final StringBuilder sb = new StringBuilder(Integer.toString(softwareRevisionMain));
			if (softwareRevisionSupplemental >= 0 && softwareRevisionSupplemental < 255) {
				sb.append('.');
				sb.append(softwareRevisionSupplemental);
			}
			Log.v(TAG(), "<< PCC onNewProductInformation sw=" + sb, "serial=" + serialNumber);
			final String sw = sb.toString();
			// The same version string is reported as both the firmware and the software revision.
			processPacket(new FirmwareRevisionPacket(sw));
			processPacket(new SoftwareRevisionPacket(sw));
			processPacket(new SerialNumberPacket(serialNumber));
		}
	};

	public final AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver mManufacturerAndSerialReceiver = //
	new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {

		@SuppressWarnings("rawtypes")
		@Override
		public void onNewManufacturerAndSerial(long estTimestamp, EnumSet eventFlags, int manufacturerID,
		        int serialNumber) {
			final ANTPlusManufacturer manufacturer = ANTPlusManufacturer.fromCode(manufacturerID);
			Log.v(TAG(), "<< PCC onNewManufacturerAndSerial man=" + manufacturer, "serial=" + serialNumber);
			// Only the key string is forwarded, so an unknown manufacturer code produces the
			// INVALID constant's key as the name.
			processPacket(new ManufacturerNamePacket(manufacturer.getKey()));
			processPacket(new SerialNumberPacket(serialNumber));
		}
	};

	public final AntPlusLegacyCommonPcc.IVersionAndModelReceiver mVersionAndModelReceiver = //
	new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {

		@SuppressWarnings("rawtypes")
		@Override
		public void onNewVersionAndModel(long estTimestamp, EnumSet eventFlags, int hardwareVersion, int softwareVersion,
		        int modelNumber) {
			// The legacy event carries a single software version number, so no supplemental part
			// is appended, unlike the product-information path.
			final String sw = Integer.toString(softwareVersion);
			Log.v(TAG(), "<< PCC onNewVersionAndModel hw=" + hardwareVersion, "sw=" + sw, "model=" + modelNumber);
			processPacket(new HardwareRevisionPacket(hardwareVersion));
			processPacket(new FirmwareRevisionPacket(sw));
			processPacket(new SoftwareRevisionPacket(sw));
			processPacket(new ModelNumberPacket(modelNumber));
		}
	};

	public void registerForDeviceInfoUpdates(AntPluginPcc antPluginPcc) {

		// Sensor types that do not list the DeviceInfo capability get no subscriptions at all.
		if (!antSensorType.isExpectedCapability(Capability.CapabilityType.DeviceInfo)) {
			Log.d(TAG(), "registerForDeviceInfoUpdates battery not supported for", antSensorType);
			return;
		}

		// AntPlusCommonPcc is checked first. A connection of neither type is only logged and
		// receives no device info.
		if (antPluginPcc instanceof AntPlusCommonPcc) {
			Log.d(TAG(), ">> PCC AntPlusCommonPcc registerForDeviceInfoUpdates");
			final AntPlusCommonPcc antPlusCommonPcc = (AntPlusCommonPcc) antPluginPcc;
			antPlusCommonPcc.subscribeManufacturerIdentificationEvent(mManufacturerIdentificationReceiver);
			antPlusCommonPcc.subscribeProductInformationEvent(mProductInformationReceiver);
		} else if (antPluginPcc instanceof AntPlusLegacyCommonPcc) {
			Log.d(TAG(), ">> PCC AntPlusLegacyCommonPcc registerForDeviceInfoUpdates");
			final AntPlusLegacyCommonPcc antPlusLegacyCommonPcc = (AntPlusLegacyCommonPcc) antPluginPcc;
			antPlusLegacyCommonPcc.subscribeManufacturerAndSerialEvent(mManufacturerAndSerialReceiver);
			antPlusLegacyCommonPcc.subscribeVersionAndModelEvent(mVersionAndModelReceiver);
		} else {
			Log.e(TAG(), "registerForDeviceInfoUpdates unexpected class", antPluginPcc.getClass().getSimpleName());
		}
	}

	public abstract String TAG();

	public abstract void processPacket(Packet p);

}
