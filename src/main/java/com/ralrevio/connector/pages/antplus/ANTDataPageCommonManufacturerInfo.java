/*
 * Decodes an ANT+ common manufacturer information page by reading the hardware revision from byte
 * 3, a two-byte manufacturer id from bytes 4 and 5 and a two-byte model number from bytes 6 and 7;
 * bytes 0 to 2 are not read.
 */
package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;

/**
 * ANT+ Common Manufacturer Information
 */
public class ANTDataPageCommonManufacturerInfo extends ANTDataPageCommon {

    /**
     * These fields are public and not final, so callers can change them after decoding.
     */
    public int mHardwareRevision;

    public int mManufacturerId;

    public int mModelNumber;

    public ANTDataPageCommonManufacturerInfo(byte[] content) {
        mHardwareRevision = (int) MessageUtils.numberFromBytes(content, 3, 1);
        mManufacturerId = (int) MessageUtils.numberFromBytes(content, 4, 2);
        mModelNumber = (int) MessageUtils.numberFromBytes(content, 6, 2);
    }

    public int getHardwareRevision() {
        return mHardwareRevision;
    }

    public int getManufacturerId() {
        return mManufacturerId;
    }

    public int getModelNumber() {
        return mModelNumber;
    }

    @Override
    public String toString() {
        return "ANTDataPageCommonManufacturerInfo [hw=" + mHardwareRevision + " manufacId=" +
                mManufacturerId + " model=" + mModelNumber + "]";
    }
}
