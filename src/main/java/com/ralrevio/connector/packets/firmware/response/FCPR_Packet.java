package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

/**
 * A firmware control point response: the opcode of the request it answers (uint8), a result
 * (uint8, 1 is success), then the data of that response. Requests: 2 read device info, 3 init
 * transfer, 4 to 6 data, 7 end of transfer, 8 reboot, 9 go to DFU mode, 10 bootloader version,
 * 11 self test, 12 read id info.
 */
public abstract class FCPR_Packet extends FCP_Packet {

	private static final String TAG = "FCPR_Packet";

	public final boolean success;

	public FCPR_Packet(int packetType, boolean success) {
		super(packetType);
		this.success = success;
	}

	public boolean successfull() {
		return success;
	}

	/**
	 * Request opcodes with no response packet are logged and return null.
	 */
	public static FCPR_Packet create(Decoder decoder) {
		final int requestOpCode = decoder.uint8();
		final boolean success = decoder.uint8() == 1;
		switch (requestOpCode) {
		case 2:
			return new FCPR_ReadDeviceInfoPacket(success, decoder);
		case 3:
			return new FCPR_InitDataTansferPacket(success, decoder);
		case 4:
		case 5:
		case 6:
			return new FCPR_DataPacket(success);
		case 7:
			return new FCPR_EndTransferPacket(success);
		case 9:
			return new FCPR_GoToDfuModePacket(success);
		case 10:
			return new FCPR_BootloadVersionPacket(success, decoder);
		case 11:
			return new FCPR_SelfTestCommandPacket(success);
		case 12:
			return new FCPR_ReadIdInfoPacket(success, decoder);
		default:
			Log.w(TAG, "create request opCode not supported", requestOpCode);
			return null;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + (success ? "OK" : "FAILED") + "]";
	}
}
