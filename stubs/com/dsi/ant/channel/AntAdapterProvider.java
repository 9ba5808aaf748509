// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import java.util.Collection;
import java.util.Collections;

/**
 * The adapters of the phone: the stand-in phone has one built-in adapter.
 */
public class AntAdapterProvider {

    public Collection<AdapterInfo> getAdaptersInfo(Context context)
            throws RemoteException, ChannelNotAvailableException {
        return Collections.singletonList(new AdapterInfo(AntChannelProvider.NUM_CHANNELS));
    }
}
