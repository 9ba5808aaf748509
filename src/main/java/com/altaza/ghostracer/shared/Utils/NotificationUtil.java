/*
 * Creates a single notification channel on demand and returns its id, as a static alternative to
 * the constructor in NotificationHelper. Its importances are different, HIGH for recording and LOW
 * for maps. Because a channel keeps the importance it had when first created, whichever of the two
 * classes creates a channel first decides its importance.
 */
package com.altaza.ghostracer.shared.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.altaza.ghostracer.shared.R;

public class NotificationUtil {
    public static final String RECORDING_CHANNEL = "recording";
    public static final String MAPS_CHANNEL = "map_downloading";
    public static final String UPLOADING_CHANNEL = "uploading";
    public static final String ERROR_CHANNEL = "error";
    public static final int RECORDING_ONGOING_ID = 1234;
    public static final int DOWNLOAD_MAP_ID = 4321;

    /**
     * Returns null on releases below API 26, and on any release for UPLOADING_CHANNEL,
     * ERROR_CHANNEL or any other id, because the switch only has cases for recording and maps. A
     * null channelId throws NullPointerException at the switch.
     */
    public static String createNotificationChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            switch (channelId) {
                case RECORDING_CHANNEL:
                    NotificationChannel recordingChannel = new NotificationChannel(RECORDING_CHANNEL, context.getString(R.string.notification_channel_recording), NotificationManager.IMPORTANCE_HIGH);
                    recordingChannel.setLightColor(Color.GREEN);
                    recordingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    manager.createNotificationChannel(recordingChannel);
                    return RECORDING_CHANNEL;
                case MAPS_CHANNEL:
                    NotificationChannel mapsChannel = new NotificationChannel(MAPS_CHANNEL, context.getString(R.string.notification_channel_offline_maps), NotificationManager.IMPORTANCE_LOW);
                    mapsChannel.setLightColor(Color.GREEN);
                    mapsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    manager.createNotificationChannel(mapsChannel);
                    return MAPS_CHANNEL;
            }
        }
        return null;
    }
}
