package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * The display's state: the page shown (uint8) and which buttons are down (uint8, one bit per
 * button position, see DisplayButtonPosition).
 */
public class DCP_DisplayStatePacket extends DCP_Packet {

	public final int pageIndex;

	public final int buttonState;

	public DCP_DisplayStatePacket(Decoder decoder) {
		super(74);
		pageIndex = decoder.uint8();
		buttonState = decoder.uint8();
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * @return true if the button at this position is down
	 */
	public boolean getButtonState(int position) {
		return (buttonState & position) != 0;
	}

	@Override
	public String toString() {
		return "DCP_DisplayStatePacket [page=" + pageIndex + " buttons=" + Integer.toBinaryString(buttonState) + "]";
	}
}
