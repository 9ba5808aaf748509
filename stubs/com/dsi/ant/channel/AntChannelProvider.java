// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.LibConfig;

/**
 * Hands out the channels of the stand-in adapter, which has NUM_CHANNELS of them. ANT devices in range are not
 * simulated by the adapter: broadcast puts one device's message on the air.
 */
public class AntChannelProvider {

    public static final int NUM_CHANNELS = 8;

    /** Signal strength of every device the stand-in adapter hears. */
    public static final int RSSI_DBM = -60;

    /** The adapter scans in the background and reports signal strength; it has no timestamps or event buffer. */
    static final Capabilities CAPABILITIES = new Capabilities(true, true, false, false);

    private static final AntChannel[] CHANNELS = new AntChannel[NUM_CHANNELS];

    /** Extended data the adapter adds to every channel's data messages. */
    static LibConfig libConfig = new LibConfig();

    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities requiredCapabilities,
            Capabilities desiredCapabilities) throws ChannelNotAvailableException, RemoteException,
            UnsupportedFeatureException {
        return acquire();
    }

    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey networkKey,
            Capabilities requiredCapabilities, Capabilities desiredCapabilities)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return acquire();
    }

    public int getNumChannelsAvailable() throws RemoteException {
        synchronized (CHANNELS) {
            int free = 0;
            for (AntChannel channel : CHANNELS) {
                if (channel == null) {
                    free++;
                }
            }
            return free;
        }
    }

    private static AntChannel acquire() throws ChannelNotAvailableException {
        synchronized (CHANNELS) {
            for (int i = 0; i < NUM_CHANNELS; i++) {
                if (CHANNELS[i] == null) {
                    CHANNELS[i] = new AntChannel(i);
                    return CHANNELS[i];
                }
            }
        }
        throw new ChannelNotAvailableException("all " + NUM_CHANNELS + " channels are in use");
    }

    /**
     * The acquired channel with this number, or null.
     */
    public static AntChannel getAcquiredChannel(int channelNumber) {
        synchronized (CHANNELS) {
            return CHANNELS[channelNumber];
        }
    }

    static void free(AntChannel channel) {
        synchronized (CHANNELS) {
            if (CHANNELS[channel.getChannelNumber()] == channel) {
                CHANNELS[channel.getChannelNumber()] = null;
            }
        }
    }

    static AntChannel[] acquiredChannels() {
        synchronized (CHANNELS) {
            return CHANNELS.clone();
        }
    }

    /**
     * A device in range transmits one broadcast message (payload of 8 bytes): every open channel whose ID matches
     * the device's receives it, on the caller's thread.
     */
    public static void broadcast(ChannelId deviceId, byte[] payload) {
        for (AntChannel channel : acquiredChannels()) {
            if (channel != null) {
                channel.receive(deviceId, payload);
            }
        }
    }
}
