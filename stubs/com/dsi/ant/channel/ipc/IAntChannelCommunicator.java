// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel.ipc;

import android.os.RemoteException;

/**
 * The app's side of a channel held in the ANT service.
 */
public interface IAntChannelCommunicator {

    void releaseChannel() throws RemoteException;
}
