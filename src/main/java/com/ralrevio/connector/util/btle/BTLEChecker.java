/*
 * Classifies Bluetooth LE availability and checks location providers. With no default adapter the
 * result is BT_NOT_SUPPORTED. Without the LE system feature it is BTLE_NOT_SUPPORTED; otherwise
 * the adapter's enabled state chooses ENABLED or NOT_ENABLED. isLocationServiceForBtleOk reports
 * whether the GPS or network location provider is on.
 */
package com.ralrevio.connector.util.btle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.log.Logger;

public abstract class BTLEChecker {
    
    public static final Logger L = new Logger("BTLEChecker");
    
    public enum BTLEStatus {
        BT_NOT_SUPPORTED, 
        BTLE_ENABLED, 
        BTLE_NOT_ENABLED, 
        BTLE_NOT_SUPPORTED;
        
        /**
         * Supported means LE hardware is present, whether or not the adapter is currently switched
         * on.
         */
        public boolean isSupported() {
            return this == BTLE_ENABLED || 
                    this == BTLE_NOT_ENABLED;
        }
    }

    public static BTLEStatus checkStatus(Context context) {
        try {
            BTAdapter bluetoothAdapter = BTAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null)
                return BTLEStatus.BT_NOT_SUPPORTED;
            PackageManager packageManager = context.getPackageManager();
            // The feature check comes before the enabled check, so a device without LE reports
            // BTLE_NOT_SUPPORTED even when its adapter is on.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return BTLEStatus.BTLE_NOT_SUPPORTED;
            else if (bluetoothAdapter.isEnabled())
                return BTLEStatus.BTLE_ENABLED;
            return BTLEStatus.BTLE_NOT_ENABLED;
        } catch (Exception ex) {
            // Any exception is treated as missing LE support, not as missing Bluetooth.
            return BTLEStatus.BTLE_NOT_SUPPORTED;
        }
    }

    /**
     * Is bluetooth enabled?
     */
    public static boolean isEnabled() {
        BTAdapter bluetoothAdapter = BTAdapter.getDefaultAdapter();
        // A device with no adapter reports false instead of failing.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean isLocationServiceForBtleOk(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            L.e("isLocationServiceForBtleOk no LocationManager");
            return false;
        }

        // Each provider is queried in its own try, so an exception from GPS still lets the network
        // provider be checked; either one being enabled is enough.
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        } catch (Exception ex) {
            L.e("isLocationServiceForBtleOk Exception (GPS)", ex);
            //noinspection CallToPrintStackTrace
            ex.printStackTrace();
        }

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        } catch (Exception ex) {
            L.e("isLocationServiceForBtleOk Exception (NETWORK)", ex);
            //noinspection CallToPrintStackTrace
            ex.printStackTrace();
        }

        // Reached when both providers are off or both queries threw.
        return false;
    }
}
