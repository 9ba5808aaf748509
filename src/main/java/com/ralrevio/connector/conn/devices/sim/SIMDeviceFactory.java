/*
 * Maps the product type in the connection params to the simulated device class that mimics it.
 * Each listed type gets its own class. Any other type is reported through Logger.assert_ and then
 * gets a heart-rate simulator, so the caller always receives a device.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Creates the simulated device for a product type.
 */
public abstract class SIMDeviceFactory {

    public static SIMDevice create(Context context, SIMConnectionParams connectionParams, BaseDevice.Observer observer) {
        // Only the product type drives the choice; the same params object is passed to the new
        // device unchanged.
        final ProductType productType = connectionParams.getProductType();

        switch (productType) {
        case GENERIC_BIKE_POWER:
            return new SIMDevicePwr(context, connectionParams, observer);
        case GENERIC_HEARTRATE:
            return new SIMDeviceHrm(context, connectionParams, observer);
        case GENERIC_FOOTPOD:
            return new SIMDeviceFoot(context, connectionParams, observer);
        case WAHOO_BLUESC:
            return new SIMDeviceBlueSc(context, connectionParams, observer);
        case WAHOO_RPM:
            return new SIMDeviceRpmCrank(context, connectionParams, observer);
        case WAHOO_RPM_SPEED:
            return new SIMDeviceRpmSpeed(context, connectionParams, observer);
        case WAHOO_RFLKT_PLUS:
            return new SIMDeviceRflkt(context, connectionParams, observer);
        case WAHOO_KICKR_BIKE:
            return new SIMDeviceKickrBike(context, connectionParams, observer);
        case PIONEER_PM:
            return new SIMDevicePioneer(context, connectionParams, observer);
        case ASSIOMA_PM_LEFT:
            return new SIMDevicePwrSpdCad(context, connectionParams, observer);
        case SHIMANO_DI2:
            return new SIMDeviceDi2(context, connectionParams, observer);
        default:
            // An unlisted type is not rejected: after the assert it falls back to a heart-rate
            // simulator.
            Logger.assert_(productType);
            return new SIMDeviceHrm(context, connectionParams, observer);
        }
    }

}
