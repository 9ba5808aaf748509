package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.DeviceInfo;

/**
 * Receives each device information value as DeviceInfo_Helper saves it.
 */
public interface DeviceInfoListener {

    void onDeviceInfoData(DeviceInfo.Type type, String value);
}
