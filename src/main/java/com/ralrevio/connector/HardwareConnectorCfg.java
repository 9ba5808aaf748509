/*
 * Supplies BTLE GATT tuning values read from preferences stored under the name
 * "HardwareConnectorCfg". Each getter passes a default to the preferences lookup under its own
 * key. Some of those defaults depend on the device's manufacturer or model.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.os.Build;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.connector.conn.devices.btle.BTLEGattCfg;

public class HardwareConnectorCfg implements BTLEGattCfg {

    public final Prefs mPrefs;

    public HardwareConnectorCfg(Context context) {
        mPrefs = new Prefs(context, "HardwareConnectorCfg");
    }

    @Override
    public int getBtleConnectionEventDelayMs() {
        String manufacturer = Build.MANUFACTURER;
        // The default delay is 2000 ms for every manufacturer except the single one matched below,
        // which gets 0.
        int d = 2000;
        switch (manufacturer) {
        case "RalreVio":
            d = 0;
            break;
        }
        return mPrefs.getInt("btleConnectionEventDelayMs", d);
    }

    @Override
    public BTLEGattCfgGattRefreshMode getBtleGattRefreshMode() {
        BTLEGattCfgGattRefreshMode d = BTLEGattCfgGattRefreshMode.REFRESH_ON_DFU_IMMINENT_DISCONNECT;
        // The mode is stored as its integer code. fromCode turns that code back into a mode and is
        // also handed the default mode.
        return BTLEGattCfgGattRefreshMode.fromCode(mPrefs.getInt("btleGattRefreshMode", d.getCode()), d);
    }

    @Override
    public int getBtleLargeMtuPacketSize() {
        String model = Build.MODEL;
        // The default packet size is 253, except for the five models listed below, which default
        // to 0.
        int d = 253;
        switch (model) {
        case "XT1575":
        case "ONE A2003":
        case "ONE A2005":
        case "Mi-4c":
        case "Lenovo X3a40":
            d = 0;
            break;
        }
        return mPrefs.getInt("btleLargeMtuPacketSize", d);
    }

    @Override
    public boolean isBtleAutoConnect() {
        return mPrefs.getBoolean("isBtleAutoConnect", false);
    }

    @Override
    public boolean isBtlePreDiscoveryRequired() {
        return mPrefs.getBoolean("isBtlePreDiscoveryRequired", true);
    }

    @Override
    public boolean isBtleToggleOnCharChangeImminent() {
        return mPrefs.getBoolean("isBtleToggleOnCharChangeImminent", false);
    }

}
