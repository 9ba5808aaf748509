/*
 * Decodes an ANT+ common product information page: byte 2 is the supplemental software revision,
 * byte 3 the main revision and bytes 4 to 7 the serial number.
 */
package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;

/**
 * ANT+ Common Product Information
 */
public class ANTDataPageCommonProductInfo extends ANTDataPageCommon {

    public int mSoftwareRevisionSupplemental;

    public int mSoftwareRevisionMain;

    public long mSerialNumber;

    public ANTDataPageCommonProductInfo(byte[] content) {
        mSoftwareRevisionSupplemental = (int) MessageUtils.numberFromBytes(content, 2, 1);
        mSoftwareRevisionMain = (int) MessageUtils.numberFromBytes(content, 3, 1);
        // Four unsigned bytes can reach 4294967295, which is beyond int, so the serial is kept as
        // a long.
        mSerialNumber = MessageUtils.numberFromBytes(content, 4, 4);
    }

    public int getSoftwareRevisionSupplemental() {
        return mSoftwareRevisionSupplemental;
    }

    public int getSoftwareRevisionMain() {
        return mSoftwareRevisionMain;
    }

    public long getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String toString() {
        return "ANTDataPageCommonProductInfo [swSup=" + mSoftwareRevisionSupplemental + " swMain=" +
                mSoftwareRevisionMain + " serial=" + mSerialNumber + "]";
    }
}
