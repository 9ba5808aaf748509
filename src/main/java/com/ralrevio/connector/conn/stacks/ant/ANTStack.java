/*
 * Drives ANT sensor discovery and reports ANT hardware state. The constructor sets the ANT plugin
 * log level from the debug flag. It subclasses ANTDiscoveryManager2 so that found, lost and RSSI
 * events go straight to the observer. It then starts the channel listener and binds the ANT
 * service. Channel-count callbacks derive a hardware state and cache it in ML.state under the ML
 * lock, and getHardwareState returns that cached value once one exists. shutdown stops the
 * discovery manager and the listener, then unbinds the service.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.dsi.ant.plugins.utility.log.LogAnt;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;

import java.util.Map;
import java.util.Set;

/**
 * Class for managing discovering ANT+ sensors.
 */
public class ANTStack extends Stack {

    public static final Logger L = new Logger("ANTStack");

    public final ANTDiscoveryManager2 mAntDiscoveryManager;

    /**
     * Holds fields that are read and written only while synchronized on the ML instance.
     */
    public static class MustLock {
        /**
         * Null until the first channel callback; while null, getHardwareState asks ANTService
         * directly.
         */
        public HardwareConnectorEnums.HardwareConnectorState state;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public ANTStack(Context context, Observer observer) {
        super(context, observer);

        // A failure here is only logged, so construction still completes and the stack keeps
        // working with the default log level.
        try {
            if (AppEnv.isDebug(context)) {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.VERBOSE, context);
            } else {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.NONE, context);
            }
        } catch (Exception e) {
            L.w("ANTStack Exception calling setDebugLevel", e);
        }

        mAntDiscoveryManager = new ANTDiscoveryManager2(context) {

            @Override
            public void onDeviceDiscovered(ConnectionParams connectionParams) {
                observer.onDeviceDiscovered(connectionParams);
            }

            @Override
            public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
                observer.onDiscoveredDeviceLost(connectionParams);
            }

            @Override
            public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
                observer.onDiscoveredDeviceRssiChanged(connectionParams, rssi);
            }
        };

        // Instance field initializers run right after super() returns, so this listener field is
        // already set here even though it is declared further down.
        mANTChannelIntentListener.start(context);

        // Bind to the ANT service
        ANTService.bind(context);
    }

    /**
     * @see Stack#getHardwareState()
     */
    @Override
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Reads ML.state under the same lock that onStateChange writes it with, so the cached
        // value and its null check stay consistent.
        synchronized (ML) {
            HardwareConnectorEnums.HardwareConnectorState state = ML.state;
            if (state != null) {
                return state;
            }
            return ANTService.getHardwareState(mContext);
        }
    }

    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.ANT;
    }

    @Override
    public void refreshDiscoveryState(Set networkTypes, Map discoveryResultMap) {

        // The manager gets the current hardware state together with the requested network types,
        // and it fills discoveryResultMap itself.
        mAntDiscoveryManager.refreshDiscoveryState(getHardwareState(), networkTypes,
                discoveryResultMap);
    }

    @Override
    public void shutdown() {
        L.i("shutdown");
        // Teardown runs in roughly the reverse order of construction: the base stack, then the
        // discovery manager, then the listener, and the service is unbound last.
        super.shutdown();
        mAntDiscoveryManager.shutdown();
        mANTChannelIntentListener.stop();
        ANTService.unbind();
    }

    @Override
    public Logger L() {
        return L;
    }

    /**
     * Listen for state changes and notify observer.
     */
    public final ANTChannelIntentListener mANTChannelIntentListener = 
            new ANTChannelIntentListener() {

        // The channel count from the previous callback. It starts at 0, so the suspicious-loss
        // check below cannot fire on the first callback.
        public int numChannelsAvailable = 0;

        @Override
        public void onStateChange(boolean newChannelsAvailable, int pNumChannelsAvailable) {
            ANTStack.L.i("<< ANT onStateChange newChannelsAvailable=" + newChannelsAvailable, "numChannelsAvailable=" + pNumChannelsAvailable);

            HardwareConnectorEnums.HardwareConnectorState newState = null;
            // With zero or fewer channels the service is asked for the real state; any positive
            // count is treated as ready.
            if (pNumChannelsAvailable <= 0) {
                newState = ANTService.getHardwareState(ANTStack.this.mContext);
            } else {
                newState = HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
            }

            synchronized (ANTStack.this.ML) {
                // The observer is told only when the state differs from the cached one, and it is
                // called while the ML lock is held.
                if ((ANTStack.this.ML.state == null) || (ANTStack.this.ML.state != newState)) {
                    ANTStack.this.ML.state = newState;
                    mObserver.onHardwareStateChanged(ANTStack.this, newState);
                }
            }

            // Example: a drop from 3 channels to 0 interrupts the service, but a drop from 1 to 0
            // or from 3 to 1 does not.
            if ((numChannelsAvailable >= 2) && (pNumChannelsAvailable == 0)) {
                ANTStack.L.e("onStateChange suspicious channel loss", numChannelsAvailable, "to", pNumChannelsAvailable);
                ANTService.interrupt();
            }

            // Stored after the check so the next callback compares against this one.
            numChannelsAvailable = pNumChannelsAvailable;
        }
    };
}
