/*
 * Turns Android Wi-Fi broadcast intents into typed callbacks: populateFilter registers seven
 * WifiManager actions, and onReceive sends each one to an empty protected hook that subclasses
 * override. Network-state and supplicant-state broadcasts are compared with the last value this
 * instance saw, so their change hooks fire only on a real transition. Integer Wi-Fi state codes
 * are mapped into WifiState, with unrecognised codes becoming UNKNOWN, and NetworkInfo states are
 * mapped into WifiConnectionState. Both dispatch methods are final, so the hooks are the only
 * extension point.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralrevio.common.log.Logger;

import java.util.List;

/**
 * An IntentListener that notifies of Wifi changes.
 * 
 */
public class WifiIntentListener extends GlobalIntentListener {
    
    private static final Logger L = new Logger("WifiIntentListener");
    
    /**
     * Last connection state passed to onWifiConnectionStateChanged; null until the first
     * network-state broadcast arrives.
     */
    private WifiConnectionState mLastWifiState;

    /**
     * Last supplicant state reported; null until the first supplicant-state broadcast arrives.
     */
    private SupplicantState mLastSuppState;
    
    /**
     * Codes are compared with the ints from EXTRA_WIFI_STATE and EXTRA_PREVIOUS_WIFI_STATE, so
     * each must equal the matching WifiManager WIFI_STATE_* value; declaration order does not
     * matter.
     */
    public enum WifiState { 
    	
    	DISABLED(1),
		DISABLING(0),
		ENABLED(3),
		ENABLING(2),
		UNKNOWN(4);
    	
    	/**
    	 * Cached copy of values(), so fromCode does not allocate a fresh array on each lookup.
    	 */
    	public static final WifiState VALUES[] = WifiState.values();
        
        private final byte code;

        private WifiState(int code) { this.code = (byte)code; }

        /**
         * Returns null for an unmatched code; onReceive then substitutes UNKNOWN, as for the -1
         * default used when an extra is missing.
         */
        public static WifiState fromCode(int code) {
            for (WifiState value : VALUES) {
                if (value.code == code)
                    return value;
            }
            return null;
        }
    }
    
    /**
     * Connection phase derived from NetworkInfo.State; the codes 0 to 4 are this enum's own
     * numbering, read back through fromCode.
     */
    public enum WifiConnectionState { 

        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3),
        UNKNOWN(4);
        
        public static final WifiConnectionState VALUES[] = WifiConnectionState.values();

        private final byte code;

        private WifiConnectionState(int code) { this.code = (byte)code; }

        public static WifiConnectionState fromCode(int code) {
            for (WifiConnectionState value : VALUES) {
                if (value.code == code)
                    return value;
            }
            return null;
        }

        public boolean connected() {
            return this == CONNECTED;
        }

        /**
         * @return true if the code is CONNECTED's
         */
        public static boolean connected(int code) {
            // An unknown code yields null from fromCode and therefore false, never an exception.
            return fromCode(code) == CONNECTED;
        }

        /**
         * SUSPENDED is folded into DISCONNECTED, so callers see only five states. The
         * AssertionError is reached only if NetworkInfo.State has a constant not listed here, and
         * a null state fails in the switch itself with a NullPointerException.
         */
        public static WifiConnectionState fromNetworkInfoState(NetworkInfo.State state) {
            switch (state) {
                case CONNECTED:     return WifiConnectionState.CONNECTED;
                case CONNECTING:    return WifiConnectionState.CONNECTING;
                case DISCONNECTED:  return WifiConnectionState.DISCONNECTED;
                case DISCONNECTING: return WifiConnectionState.DISCONNECTING;
                case SUSPENDED:     return WifiConnectionState.DISCONNECTED;
                case UNKNOWN:       return WifiConnectionState.UNKNOWN;
            }
            throw new AssertionError();
        }
    }
    
    /**
     * Compares the action against each handled WifiManager action in turn; any other action falls
     * through with no callback.
     */
    @Override
    public final void onReceive(String action, Intent intent) {
        if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
            onNetworkIdsChanged();
            
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // The broadcast must carry EXTRA_NETWORK_INFO, because its state drives both the hook
            // choice and the transition check below.
            final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            final NetworkInfo.State networkState = networkInfo.getState();
            
            switch (networkState) {
                case CONNECTED: {
                    // The BSSID and WifiInfo extras are read only in the connected case and come
                    // through as null when absent.
                    final String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                    final WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    onNetworkConnected(networkInfo, bssid, wifiInfo);
                    break;
                }
                default: {
                    onNetworkNotConnected(networkInfo);
                    break;
                }
            }
            
            // This runs after the connected or not-connected hook, so that hook fires on every
            // broadcast while the transition hook below fires only on a change.
            final WifiConnectionState newWifiState = WifiConnectionState.fromNetworkInfoState(networkState);
            
            // On the first broadcast the previous state is reported as UNKNOWN, so CONNECTED
            // arriving first gives (CONNECTED, UNKNOWN), and an UNKNOWN first state still fires
            // once as (UNKNOWN, UNKNOWN). Later broadcasts with the same mapped state are ignored,
            // for example SUSPENDED after DISCONNECTED.
            if (mLastWifiState == null || mLastWifiState != newWifiState) {
                if (mLastWifiState == null) 
                    mLastWifiState = WifiConnectionState.UNKNOWN;
                onWifiConnectionStateChanged(newWifiState, mLastWifiState);
                mLastWifiState = newWifiState;
            }
         
        } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            // A missing RSSI extra reads as 0.
            int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            
            onRssiChanged(rssi);
            
        } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            
            // Results are fetched from WifiManager rather than from the intent; without a start
            // context, a service or a result list, the event is dropped with no callback.
            final Context context = getStartContext();
            if (context == null) 
                return;
            
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) 
                return;
            
            final List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults == null) 
                return;
         
            onScanResultsAvailable(scanResults);
            
        } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            // Defaults to false when the extra is absent.
            final boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            
            onSupplicantConnectionChanged(connected);
            
        } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            final SupplicantState newSuppState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // True only when the error extra equals ERROR_AUTHENTICATING; the -1 default makes a
            // missing extra count as false.
            final boolean supError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING;
            
            // Same transition check as the connection state, with UNINITIALIZED reported as the
            // previous state on the first broadcast.
            if (mLastSuppState == null || mLastSuppState != newSuppState) {
                if (mLastSuppState == null)
                    mLastSuppState = SupplicantState.UNINITIALIZED;
                onSupplicantStateChanged(newSuppState, mLastSuppState, supError);
                mLastSuppState = newSuppState;
            }
            
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // Both codes default to -1 when missing, which no WifiState matches, so they are
            // logged and reported as UNKNOWN rather than null.
            final int stateCode = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            WifiState newState = WifiState.fromCode(stateCode);
            if (newState == null) {
                L.e("onReceive WIFI_STATE_CHANGED_ACTION invalid stateCode", stateCode);
                newState = WifiState.UNKNOWN;
            }
            
            final int prevStateCode = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
            WifiState prevState = WifiState.fromCode(prevStateCode);
            if (prevState == null) {
                L.e("onReceive WIFI_STATE_CHANGED_ACTION invalid prevStateCode", prevStateCode);
                prevState = WifiState.UNKNOWN;
            }
                
            // Fires on every broadcast of this action, with no comparison against earlier ones.
            onWifiStateChanged(newState, prevState);
        }
    }
    
    @Override
    public final void populateFilter(IntentFilter filter) {
        // Each action here has a matching branch in onReceive; an action added here without a
        // branch would be received and silently ignored.
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }
    
    /**
     * Called when the configured network IDs change. 
     */
    protected void onNetworkIdsChanged() {}
    
    /**
     * Called when the Wi-Fi is connected or connection info has updated. 
     */
    protected void onNetworkConnected(NetworkInfo networkInfo, String bssid, WifiInfo wifiInfo) {}

    /**
     * Called when the Wi-Fi is not in connected state. 
     */
    protected void onNetworkNotConnected(NetworkInfo networkInfo) {}

    /**
     * Called when the RSSI changes.
     */
    protected void onRssiChanged(int rssi) {}

    /**
     * Called when Wi-Fi scan results are available.
     */
    protected void onScanResultsAvailable(List<ScanResult> results) {}
    
    /**
     * Report the results of an attempt to connect to supplicant. 
     * @param connected Did this connection attempt succeed
     */
    protected void onSupplicantConnectionChanged(boolean connected) {}
    
    /**
     * Called when the supplicant state changes.
     * @param authenticating true if the supplicant reported an authentication error
     */
    protected void onSupplicantStateChanged(SupplicantState newState, SupplicantState prevState, boolean authenticating) {}
    
    /**
     * Called when the Wi-Fi enabled state changes. 
     */
    protected void onWifiStateChanged(WifiState newState, WifiState prevState) {}

    /**
     * Receives only transitions of the mapped connection state, with UNKNOWN as prevState on the
     * first one.
     */
    protected void onWifiConnectionStateChanged(WifiConnectionState newState, WifiConnectionState prevState) {}

}
