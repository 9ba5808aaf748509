/*
 * Holds one process-wide ANTServiceBinder in an atomic reference and forwards interruption,
 * adapter queries and channel acquisition to it. bind must run before the others, since it creates
 * the binder on first use. unbind releases the binder and clears the reference, so the next bind
 * starts a new one. Until then, queries return an empty list or null instead of failing.
 * getHardwareState combines ANTChecker's platform status with the current adapter count.
 */
package com.ralrevio.connector.conn.stacks.ant;

import static com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
import static com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
import static com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;

import android.content.Context;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ANTService {
    
    public static final Logger L = new Logger("ANTService");
    
    public static final AtomicReference<ANTServiceBinder> sANTServiceBinder = new AtomicReference<ANTServiceBinder>();
    
    /**
     * With no binder stored, this returns without doing anything.
     */
    public synchronized static void interrupt() {
        ANTServiceBinder binder = sANTServiceBinder.get();
        if (binder == null) return;
        binder.interrupt();
        
    }
    
    @SuppressWarnings("resource")
    public static void bind(Context context) {
        L.i("bind");
        
        // An existing binder is reused, so repeated bind calls rebind the same instance rather
        // than creating another.
        ANTServiceBinder binder = sANTServiceBinder.get();
        if (binder == null) {
            binder = new ANTServiceBinder(context);
            sANTServiceBinder.set(binder);
        }
        
        binder.bind();
    }
    
    public synchronized static Collection<AdapterInfo> getAdaptersInfo() {
        ANTServiceBinder binder = sANTServiceBinder.get();
        // An empty list rather than null lets callers such as getHardwareState call size() without
        // a null check.
        if (binder == null) {
            L.w("getAdaptersInfo not bound (yet)");
            return new ArrayList<AdapterInfo>();
        }
        
        return binder.getAdaptersInfo();
    }
    
    public static ANTChannel acquireChannel(
            Context context,
            ANTChannelCfg antChannelCfg,
            IAntAdapterEventHandler adapterEventHandler, 
            IAntChannelEventHandler channelEventHandler) {
        
        // A null result signals that no binder exists, and callers must handle it.
        ANTServiceBinder binder = sANTServiceBinder.get();
        if (binder == null) {
            L.i("acquireChannel not bound");
            return  null;
        }
        
        return binder.acquireChannel(context, antChannelCfg, adapterEventHandler, channelEventHandler);
    }
    
    @SuppressWarnings("resource")
    public static void unbind() {
        
        ANTServiceBinder binder = sANTServiceBinder.get();
        
        if (binder != null) {
            L.i("unbind");
            binder.unbind();
            // Clearing the reference makes later calls behave as unbound and lets the next bind
            // create a fresh binder.
            sANTServiceBinder.set(null);
        } else {
            L.e("unbind not bound");
        }
    }
    
    public static HardwareConnectorState getHardwareState(Context context) {
        ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(context);
        
        switch (antStatus) {
        case NOT_SUPPORTED:     return HARDWARE_NOT_SUPPORTED;
        case SUPPORTED:         {
            // SUPPORTED alone is not enough: ready requires at least one listed adapter, and when
            // unbound the empty list gives HARDWARE_NOT_ENABLED.
            Collection<AdapterInfo> adaptersInfo = getAdaptersInfo();
            return adaptersInfo.size() > 0 ? HARDWARE_READY : HARDWARE_NOT_ENABLED;
        }
        case MISSING_SERVICES:  return HARDWARE_NOT_ENABLED;
        default:
            // An unrecognised status is flagged by assertion and reported as unsupported.
            Logger.assert_(antStatus);
            return HARDWARE_NOT_SUPPORTED;
        }
    }
}
