/*
 * Builds the app's system notifications: the constructor registers the recording, upload and
 * map-download channels on Android 8.0 (API 26) and later, and each builder method returns a
 * partly configured NotificationCompat.Builder on one of those channels. Callers finish the
 * builder, post it through getManager() and can use the id constants so that each kind of
 * notification replaces only its own earlier one. The helper should be constructed before any
 * builder it returns is posted, because on API 26 and later a notification on a channel that was
 * never created is not shown. The only state is the NotificationManager, which is fetched once and
 * cached.
 */
package com.altaza.ghostracer.shared.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.altaza.ghostracer.shared.R;

/**
 * Extending ContextWrapper makes getString, getResources and getSystemService in this class
 * resolve against the wrapped context.
 */
public class NotificationHelper extends ContextWrapper {
    /**
     * Passed to setGroup, so upload notifications built here are grouped together in the shade.
     */
    String GROUP_KEY_UPLOADS = "com.altaza.ghostracer.UPLOAD";
    public static final String RECORDING_CHANNEL = "recording";
    public static final String MAPS_CHANNEL = "map_downloading";
    public static final String UPLOADING_CHANNEL = "uploading";
    /**
     * Notify ids for posting; the five values differ, so posting one kind never overwrites
     * another.
     */
    public static final int STRAVA_UPLOAD = 1111;
    public static final int RUNKEEPER_UPLOAD = 2222;
    public static final int SMASHRUN_UPLOAD = 3333;
    public static final int DOWNLOAD_MAP_ID = 4321;
    public static final int RECORDING_ONGOING_ID = 1234;
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);

        // Channels exist only from API 26 on; below that NotificationCompat ignores the channel id
        // given to its builders. Creating a channel whose id already exists leaves its importance
        // as it was, so changing the importance here does not affect existing installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel recordingChannel = new NotificationChannel(RECORDING_CHANNEL, getString(R.string.notification_channel_recording), NotificationManager.IMPORTANCE_DEFAULT);
            recordingChannel.setLightColor(Color.GREEN);
            recordingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(recordingChannel);

            // The upload channel is created only when SystemUtils.isWatch reports false.
            if (!SystemUtils.isWatch(base)) {
                NotificationChannel uploadChannel = new NotificationChannel(UPLOADING_CHANNEL, getString(R.string.notification_channel_upload), NotificationManager.IMPORTANCE_DEFAULT);
                uploadChannel.setLightColor(Color.GREEN);
                uploadChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getManager().createNotificationChannel(uploadChannel);
            }

            NotificationChannel mapsChannel = new NotificationChannel(MAPS_CHANNEL, getString(R.string.notification_channel_offline_maps), NotificationManager.IMPORTANCE_DEFAULT);
            mapsChannel.setLightColor(Color.GREEN);
            mapsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(mapsChannel);
        }
    }

    public NotificationCompat.Builder uploadNotification(String content) {
        // The launcher bitmap is decoded again on every call and is not cached.
        Bitmap large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // setOnlyAlertOnce stops later updates of the same notification id from sounding or
        // vibrating again.
        return new NotificationCompat.Builder(this, UPLOADING_CHANNEL)
                .setContentTitle(getString(R.string.notification_uploading))
                .setContentText(content)
                .setContentText("Upload Started")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_ghost_status_bar)
                .setGroup(GROUP_KEY_UPLOADS)
                .setLargeIcon(large);
    }

    public NotificationCompat.Builder mapsNotification() {
        Bitmap large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // Starts as an indeterminate bar with a maximum of 100; a caller wanting real progress
        // must call setProgress again with false and repost.
        return new NotificationCompat.Builder(this, MAPS_CHANNEL)
                .setContentText(getString(R.string.notification_map_box_downloading))
                .setContentTitle(getString(R.string.ghostracer_app_name))
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setSmallIcon(R.drawable.ic_file_download_white)
                .setLargeIcon(large)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, true);
    }

    /**
     * Tapping the notification opens the activity class c. Request code 0 with an identical intent
     * resolves to the same PendingIntent on repeated calls.
     */
    public NotificationCompat.Builder recordingNotification(Class c) {
        PendingIntent contentIntent;

        // FLAG_IMMUTABLE exists only from API 23 (M), so older releases pass no flags.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, c), PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, c), 0);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, RECORDING_CHANNEL)
                .setSmallIcon(R.drawable.ic_ghost_status_bar)
                .setContentIntent(contentIntent);

        // From API 24 (N) the notification gets the recording title, a second text string and the
        // red theme colour with colorizing on; older releases get a separate title and text pair.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder = builder.setContentTitle(getString(R.string.recording))
                    .setContentText(getString(R.string.recording_notification_2))
                    .setColorized(true)
                    .setColor(ContextCompat.getColor(this, R.color.custom_theme_red));
        } else {
            builder = builder.setContentTitle(getString(R.string.notification_recording_title))
                    .setContentText(getString(R.string.notification_recording_text));
        }

        return builder;
    }

    /**
     * Fetched lazily on first use and then reused; there is no synchronization, so concurrent
     * first calls may each perform the lookup.
     */
    public NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
