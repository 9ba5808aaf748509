/*
 * Listens for the ANT channel provider's state-change broadcast, stores the advertised number of
 * free channels under a lock, and calls the subclass's onStateChange for every such broadcast and
 * onNewChannelsAvailable only when the broadcast flags new channels. notifyChannelCount sends that
 * same broadcast carrying only a channel count.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.intents.GlobalIntentListener;

public abstract class ANTChannelIntentListener extends GlobalIntentListener {

    /**
     * The private constructor leaves the enclosing class as the only creator, and
     * numChannelsAvailable is written only while holding ML.
     */
    public static class MustLock {
        public int numChannelsAvailable = 0;

        private MustLock() {
        }
    }

    public final MustLock ML = new MustLock();

    public abstract void onStateChange(boolean isNewChannelAvailable, int numChannelsAvailable);

    public void onNewChannelsAvailable(int numChannelsAvailable) {
    }

    @Override
    public void populateFilter(IntentFilter filter) {
        filter.addAction("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
    }

    @Override
    public void onReceive(String action, Intent intent) {
        // Missing extras read as false and 0, so a broadcast from notifyChannelCount triggers
        // onStateChange with false and never onNewChannelsAvailable.
        if (action.equals("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED")) {
            final boolean isNewChannelsAvailable = intent.getBooleanExtra(
                    "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);

            final int numChannelsAvailable = intent.getIntExtra(
                    "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);

            synchronized (ML) {
                ML.numChannelsAvailable = numChannelsAvailable;
            }

            // The callbacks run after the synchronized block ends, so they do not hold ML while
            // running.
            onStateChange(isNewChannelsAvailable, numChannelsAvailable);
            if (isNewChannelsAvailable) {
                onNewChannelsAvailable(numChannelsAvailable);
            }
        }
    }

    /**
     * Sends a channel provider state broadcast carrying the given channel count.
     * @param context
     * @param numChannelsAvailable
     */
    public static void notifyChannelCount(Context context, int numChannelsAvailable) {
        // Example: notifyChannelCount(context, 3) carries only the count extra; a listener
        // receiving it stores 3 and reports isNewChannelAvailable as false.
        Intent intent = new Intent("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
        intent.putExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE",
                numChannelsAvailable);
        sendGlobalBroadcast(context, intent);
    }

}
