/*
 * Wraps a Context to build the app's notifications. Constructing it registers the recording
 * channel on Android O and later. recordingNotification then returns a builder on that channel
 * whose tap opens a given activity. getManager fetches the system NotificationManager on first use
 * and caches it; the constructor already relies on it to register the channel.
 */
package com.altaza.ghostracer.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.altaza.ghostracer.R;

public class NotificationHelper extends ContextWrapper {
    public static final int RECORDING_ONGOING_ID = 1234;
    public static final String RECORDING_CHANNEL = "recording";
    public static final String UPLOADING_CHANNEL = "uploading";
    public static final String ERROR_CHANNEL = "error";
    public static final String MAPS_CHANNEL = "map_downloading";

    private NotificationManager manager;


    public NotificationHelper(Context base) {
        super(base);

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // builder's channel id, so nothing needs registering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recording channel
            NotificationChannel recordingChannel = new NotificationChannel(RECORDING_CHANNEL, getString(R.string.notification_channel_recording),
                    NotificationManager.IMPORTANCE_MAX);

            recordingChannel.setLightColor(Color.GREEN);
            // Public lockscreen visibility shows the full recording notification on a locked
            // screen.
            recordingChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(recordingChannel);
        }
    }

    public NotificationCompat.Builder recordingNotification(Class<?> cls) {
        Intent notificationIntent = new Intent(this, cls);
        // With request code 0 and no flags, repeated calls for the same activity get back the
        // existing matching PendingIntent rather than an updated one.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        return new NotificationCompat.Builder(this, RECORDING_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.notification_recording_title))
                .setContentText(getString(R.string.notification_recording_text))
                .setContentIntent(pendingIntent);
    }

    public NotificationManager getManager() {
        // Fetched once and cached, including during construction when the channel is created.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
