/*
 * Runs MapBox offline region downloads through a bound service. Callers reach it through
 * LocalBinder and start, resume, pause or delete regions via OfflineHelper. The helper's callbacks
 * come back here and are re-sent as local broadcasts and to the wear list. After each callback,
 * checkDownloads compares the helper's active downloads with notificationStarted: it enters the
 * foreground with a progress notification when work begins, and stops the service when none
 * remain. Before a download starts on Android M and later, checkNetwork may request an unmetered
 * network when the current link is slow; requestNetwork tracks that request so teardown can
 * release it.
 */
package com.altaza.ghostracer.shared.mapbox;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;

import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.Utils.NotificationUtil;
import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;

import timber.log.Timber;

public class MapBoxOfflineService extends Service implements OfflineHelper.Listener {

    /**
     * 10,000 kbps of estimated downstream bandwidth; isNetworkHighBandwidth compares the link
     * estimate against this.
     */
    private static final int MIN_NETWORK_BANDWIDTH_KBPS = 10 * 1000;

    private final IBinder mBinder = new LocalBinder();
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * True while the service is in the foreground with its progress notification; checkDownloads
     * flips it, and progress updates are posted only while it is set.
     */
    private boolean notificationStarted = false;
    /**
     * Set once a network request is registered, so checkNetwork does not request again and
     * teardown knows to release it.
     */
    private boolean requestNetwork = false;
    private int networkPermision = -1;
    private OfflineHelper offlineHelper;
    private WearOfflineList wearOfflineList;

    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    @Override
    public void onOfflineListChanged(LongSparseArray<OfflineItem> offlineItems) {
        Timber.i("onOfflineListChanged");
        // Receivers registered with LocalBroadcastManager for this action get no extras.
        // checkDownloads then re-evaluates the foreground state.
        Intent itemChanged = new Intent("mapOfflineListChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(itemChanged);
        checkDownloads();
        if (wearOfflineList != null) {
            wearOfflineList.updateList(offlineItems);
        }
    }

    @Override
    public void onOfflineItemChanged(int position, OfflineItem offlineItem) {
        Timber.d("onOfflineItemChanged");
        Intent itemChanged = new Intent("mapOfflineListUpdated");
        itemChanged.putExtra("position", position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(itemChanged);
        // With one active download the bar shows this item's percentage. With several, -1 makes
        // the bar indeterminate because no single item's percentage applies.
        if (offlineHelper.getActiveDownloads() == 1 && notificationStarted) {
            updateNotification(offlineItem.getPercentage());
        } else if (offlineHelper.getActiveDownloads() > 1 && notificationStarted) {
            updateNotification(-1);
        }
        checkDownloads();
    }

    /**
     * An error may end the last active download, so the foreground state is re-checked.
     */
    @Override
    public void onOfflineItemError(long id, String error, String message) {
        checkDownloads();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("onCreate");
        // The wear list is created only when not running on a watch; onOfflineListChanged checks
        // it for null.
        if (!PreferencesUtils.isWatch(this)) {
            wearOfflineList = new WearOfflineList(this);
        }
        offlineHelper = new OfflineHelper(this);
        offlineHelper.addListener(this);

        // This channel id must match the one given to the builder below.
        NotificationUtil.createNotificationChannel(this, "map_downloading");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(R.string.notification_map_box_downloading_title);

        // Phones on Android N and later use a different title string.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !PreferencesUtils.isWatch(this)) {
            title = getString(R.string.notification_map_box_downloading_title_24);
        }

        notificationBuilder = new NotificationCompat.Builder(this, "map_downloading")
                .setContentText(getString(R.string.notification_map_box_downloading))
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                .setProgress(100, 0, true);
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isNetworkHighBandwidth() {

        // A network bound by requestHighBandwidthNetwork's onAvailable takes priority over the
        // system default. With neither network, the link counts as not fast enough.
        Network activeNetwork = mConnectivityManager.getBoundNetworkForProcess();

        if (activeNetwork == null)
            activeNetwork = mConnectivityManager.getActiveNetwork();

        if (activeNetwork == null)
            return false;

        NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(activeNetwork);

        int downstreamBandwidthKbps = networkCapabilities.getLinkDownstreamBandwidthKbps();

        // TODO: May want to consider checking upstream bandwidth as well if we're doing a lot of
        // uploading for downloading tiles.

        return downstreamBandwidthKbps >= MIN_NETWORK_BANDWIDTH_KBPS;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void unregisterNetworkCallback() {
        if (mNetworkCallback != null) {

            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestHighBandwidthNetwork() {

        // Unregistering any earlier callback first keeps at most one request outstanding.
        unregisterNetworkCallback();

        Timber.i("requestHighBandwidthNetwork()");

        // Asks for an unmetered network with internet access, over either Wi-Fi or cellular
        // transport.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binding the process routes new sockets in this process through the matched
                // network.
                mConnectivityManager.bindProcessToNetwork(network);
                Timber.i("network request onAvailable");
            }

            @Override
            public void onLost(Network network) {
                // Could handle us losing a network and continuing with another
                // if it is still good enough

                // Goes back to the default network until a matching network is available again.
                mConnectivityManager.bindProcessToNetwork(null);
                Timber.i("network onLost");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // Potentially use this to check if new bandwidth is less than or greater than MIN_NETWORK_BANDWIDTH_KBPS
            }
        };

        // The request, and its callback, stay active until unregisterNetworkCallback is called.
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void releaseHighBandwidthNetwork() {

        Timber.i("releaseHighBandwidthNetwork()");

        // Unbinding first returns the process to the default network before the request is
        // dropped.
        mConnectivityManager.bindProcessToNetwork(null);

        unregisterNetworkCallback();

        requestNetwork = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        offlineHelper.onDestroy();
        Timber.i("onDestroy");
        // Releases only if a request was made; the release uses M-only APIs, hence the version
        // check.
        if (requestNetwork) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                releaseHighBandwidthNetwork();
            }
        }

    }

    private void updateNotification(int percentage) {
        // Zero or negative values, including the -1 used for several downloads, show an
        // indeterminate bar; 37 shows 37 of 100.
        if (percentage > 0) {
            notificationBuilder.setProgress(100, percentage, false);
        } else {
            notificationBuilder.setProgress(100, 0, true);
        }
        // Uses the same id as startForeground in checkDownloads, so this replaces the foreground
        // notification instead of adding a second one.
        notificationManager.notify(4321, notificationBuilder.build());
    }

    public void setPendingIntent(Class<?> cls) {
        Intent notificationIntent = new Intent(this, cls);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent; the
        // builder keeps it for every later notification it builds.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
    }

    /**
     * Builds a new array keyed by region id, each value a new Offline constructed from the
     * helper's entry; the cast expects every helper item to be an Offline.
     */
    public LongSparseArray<Offline> getOfflineItems() {
        LongSparseArray<Offline> items = new LongSparseArray<>();
        int size = offlineHelper.getOfflineItems().size();
        for (int i = 0; i < size; i++) {
            items.put(offlineHelper.getOfflineItems().keyAt(i), new Offline((Offline) offlineHelper.getOfflineItems().valueAt(i)));
        }
        return items;
    }

    /**
     * Updates the given items in place from the helper's item with the same region id, and returns
     * the same array.
     */
    public LongSparseArray<Offline> updateItems(LongSparseArray<Offline> items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.valueAt(i).update(offlineHelper.getOfflineItem(items.keyAt(i)));
        }
        return items;
    }

    private Notification makeNotification() {
        return notificationBuilder.build();
    }

    /**
     * In-process binding: clients call getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public MapBoxOfflineService getService() {
            return MapBoxOfflineService.this;
        }
    }

    /**
     * Acts only before a batch starts, when nothing is active and no request is pending. On M and
     * later, a slow current link triggers a request for a better network.
     */
    private void checkNetwork() {
        if (!offlineHelper.hasActiveDownloads() && !requestNetwork) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isNetworkHighBandwidth()) {
                    requestHighBandwidthNetwork();
                    requestNetwork = true;
                }
            }
        }
    }

    public void startDownload(OfflineRegionDefinition definition, byte[] metadata) {
        // The check must come before starting, because once a download is active checkNetwork does
        // nothing.
        checkNetwork();
        offlineHelper.startDownload(definition, metadata);
    }

    public void resumeDownload(long regionId) {
        checkNetwork();
        offlineHelper.resumeDownload(regionId);
    }

    public void pauseDownload(long regionId) {
        offlineHelper.pauseDownload(regionId);
    }

    public void deleteRegion(long regionId) {
        offlineHelper.deleteRegion(regionId);
    }

    public int getTilePercent() {
        return offlineHelper.getTilePercent();
    }

    private void checkDownloads() {
        // When the last download ends: leave the foreground and remove the notification, stop the
        // service, and release any requested network.
        if (!offlineHelper.hasActiveDownloads() && notificationStarted) {
            stopForeground(true);
            stopSelf();
            notificationStarted = false;
            if (requestNetwork) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    releaseHighBandwidthNetwork();
                }
            }
        } else if (offlineHelper.hasActiveDownloads() && !notificationStarted) {
            // When downloads begin, startService keeps the service running after clients unbind,
            // and startForeground posts the progress notification that updateNotification later
            // replaces.
            notificationStarted = true;
            startService(new Intent(this, MapBoxOfflineService.class));
            startForeground(4321, makeNotification());
        }
    }

}
