package com.altaza.ghostracer.accounts;

import android.app.IntentService;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.altaza.ghostracer.shared.Utils.NotificationHelper;

/**
 * Base of the upload services: one upload notification per site, toasts from the worker thread
 * and the connection check.
 */
public abstract class UploadIntentService extends IntentService {

    protected Context context;
    private final int notificationId;
    private NotificationHelper notificationHelper;

    /**
     * site is the account's site code: 0 Strava, 1 SmashRun, 2 Runkeeper.
     */
    public UploadIntentService(String name, int site) {
        super(name);
        if (site == 1) {
            notificationId = NotificationHelper.SMASHRUN_UPLOAD;
        } else if (site == 2) {
            notificationId = NotificationHelper.RUNKEEPER_UPLOAD;
        } else {
            notificationId = NotificationHelper.STRAVA_UPLOAD;
        }
    }

    private NotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper(this);
        }
        return notificationHelper;
    }

    protected void showNotification() {
        NotificationHelper helper = getNotificationHelper();
        helper.getManager().notify(notificationId, helper.uploadNotification(null).build());
    }

    /**
     * A null message means the upload finished; any other message is shown as the upload's error.
     */
    protected void updateNotification(String message) {
        NotificationHelper helper = getNotificationHelper();
        helper.getManager().notify(notificationId, helper.uploadNotification(message)
                .setContentText(message == null ? "Upload Complete" : message)
                .build());
    }

    /**
     * The services work on a worker thread, so the toast is posted to the main thread.
     */
    protected void showToast(final String message) {
        final Context appContext = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
