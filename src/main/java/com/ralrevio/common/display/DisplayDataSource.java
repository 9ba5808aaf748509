/*
 * Package-private enum of display data sources, each tagged with a one-byte code.
 */
package com.ralrevio.common.display;

enum DisplayDataSource {
	
	WF_DISPLAY_DATA_SOURCE_DEFAULT((byte)0),
	WF_DISPLAY_DATA_SOURCE_SYSTEM((byte)1),
	WF_DISPLAY_DATA_SOURCE_GLOBAL((byte)2),
	
	/**
	 * 0xFF cast to the signed byte code reads back from getCode as -1.
	 */
	WF_DISPLAY_DATA_SOURCE_INVALID((byte)0xFF);
	
	private byte code;
	
	private DisplayDataSource(int code) {
		this.code = (byte) code;
	}

	public byte getCode() { return code; }

}
