/*
 * A bound Android service that passes events from the shared OfflineHelper on as local broadcasts,
 * a download progress notification and, on phones with Google services, a list sent to the watch.
 * Clients bind through LocalBinder and call the download methods, which hand off to OfflineHelper.
 * After each helper callback, checkDownloads moves the service into the foreground once downloads
 * become active and stops it once none remain; notificationStarted tracks which state it is in. On
 * API 23+, starting or resuming a download while none is active may request an unmetered network
 * and bind the process to it, and requestNetwork records this so pause, completion or destroy can
 * release it.
 */
package com.altaza.ghostracer.shared.mapbox;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.Utils.NotificationHelper;
import com.altaza.ghostracer.shared.Utils.SystemUtils;

import org.maplibre.android.offline.OfflineRegionDefinition;

import timber.log.Timber;

public class OfflineService extends Service implements OfflineHelper.Listener {
    /**
     * Measured in kbps, so 10000 means 10 Mbps; a link reporting 5000 fails the check and one
     * reporting 20000 passes.
     */
    private static final int MIN_NETWORK_BANDWIDTH_KBPS = 10000;
    private final IBinder mBinder = new OfflineService.LocalBinder();
    private NotificationHelper notificationHelper;
    private NotificationCompat.Builder notificationBuilder;

    private boolean notificationStarted = false;
    private OfflineHelper offlineHelper;
    private WearOfflineList wearOfflineList;
    /**
     * True while checkNetwork holds a network request. It stops a second request and lets release
     * run only when one exists.
     */
    private boolean requestNetwork = false;

    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private ConnectivityManager mConnectivityManager;

    private int networkPermision = -1;


    @Override
    public void onOfflineListChanged(LongSparseArray items) {
        Timber.i("onOfflineListChanged");
        Intent intent = new Intent("mapOfflineListChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        checkDownloads();
        if (wearOfflineList != null) {
            wearOfflineList.updateList(items);
        }
    }

    @Override
    public void onOfflineItemChanged(int position, OfflineItem item) {
        Timber.d("onOfflineItemChanged");

        Intent intent = new Intent("mapOfflineListUpdated");
        // You can also include some extra data.
        intent.putExtra("position", position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // One active download shows that item's own percentage. Several show an indeterminate bar
        // (-1), because no single percentage fits. Nothing is posted until the service is in the
        // foreground.
        if (offlineHelper.getActiveDownloads() == 1 && notificationStarted) {
            updateNotification(item.getPercentage());
        } else if (offlineHelper.getActiveDownloads() > 1 && notificationStarted) {
            updateNotification(-1);
        }
        checkDownloads();
    }

    //TODO Error Handling
    @Override
    public void onOfflineItemError(long id, String error, String reason) {
        // Only re-checks foreground state, so the service can leave the foreground if no download
        // is still active.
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
        // wearOfflineList stays null on watches and on devices without Google services, so list
        // changes are not pushed there.
        if (!SystemUtils.isWatch(this) && SystemUtils.hasGoogleServices(this)) {
            wearOfflineList = new WearOfflineList(this);
        }

        offlineHelper = OfflineHelper.getInstance(this);
        offlineHelper.addListener(this);

        notificationHelper = new NotificationHelper(this);
        String notificationTitleTiles = getString(R.string.notification_map_box_downloading_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !SystemUtils.isWatch(this)) {
            String notificationTitleTilesNoProgress = getString(R.string.notification_map_box_downloading_title_24);
        }
        notificationBuilder = notificationHelper.mapsNotification();

        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isNetworkHighBandwidth() {
        ConnectivityManager cm = mConnectivityManager;
        Network activeNetwork = cm.getBoundNetworkForProcess();
        if (activeNetwork == null) {
            activeNetwork = cm.getActiveNetwork();
        }

        if(activeNetwork == null) return false;

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
        return capabilities.getLinkDownstreamBandwidthKbps() >= MIN_NETWORK_BANDWIDTH_KBPS;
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
        // Drops any earlier callback first, so at most one request stays registered.
        unregisterNetworkCallback();
        Timber.i("requestHighBandwidthNetwork()");
        // Both capabilities are required. The two transports let either Wi-Fi or cellular satisfy
        // the request.
        final NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build();

        mNetworkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                // Binding sends this process's network traffic, including tile downloads, over the
                // granted network. onLost unbinds so traffic falls back to the default network.
                mConnectivityManager.bindProcessToNetwork(network);
                Timber.i("network request onAvailable");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            }

            @Override
            public void onLost(Network network) {
                mConnectivityManager.bindProcessToNetwork(null);
                Timber.i("network onLost");
            }
        };
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);
    }
    @TargetApi(Build.VERSION_CODES.M)
    private void releaseHighBandwidthNetwork() {
        Timber.i("releaseHighBandwidthNetwork()");
        // Unbinds before unregistering, and clears requestNetwork so a later checkNetwork can
        // request again.
        mConnectivityManager.bindProcessToNetwork(null);
        unregisterNetworkCallback();
        requestNetwork = false;
    }

    @Override
    public void onDestroy() {
        // The shared helper outlives this service, so it stops reporting to it here.
        offlineHelper.addListener(null);
        notificationBuilder = null;
        notificationHelper.getManager().cancelAll();
        Timber.i("onDestroy");
        if(requestNetwork) releaseHighBandwidthNetwork();
        super.onDestroy();
    }

    private void updateNotification(int percentage){

        // For example, 42 draws a 42/100 bar. A value of 0 or -1 draws an indeterminate bar.
        if(percentage>0){
            notificationBuilder.setProgress(100,percentage,false);
        }else{
            notificationBuilder.setProgress(100,0,true);
        }
        notificationHelper.getManager().notify(NotificationHelper.DOWNLOAD_MAP_ID, notificationBuilder.build());
    }

    /**
     * Sets the tap action on the shared builder, so it applies to later notifications. Must be
     * called before onDestroy nulls the builder.
     */
    public void setPendingIntent(PendingIntent intent){
        notificationBuilder.setContentIntent(intent);
    }

    /**
     * Returns a new array with the same keys, whose values are built with the Offline constructor
     * from each helper item. Every helper value must be an Offline, or the cast throws.
     */
    public LongSparseArray getOfflineItems(){
        LongSparseArray returnArray = new LongSparseArray();
        for(int i = 0 ; i<offlineHelper.getOfflineItems().size(); i++){
            returnArray.put(offlineHelper.getOfflineItems().keyAt(i),new Offline((Offline) offlineHelper.getOfflineItems().valueAt(i)));
        }
        return returnArray;
    }

    /**
     * Refreshes each passed item in place from the helper item that has the same key, then returns
     * the same array.
     */
    public LongSparseArray updateItems(LongSparseArray offlineItems) {
        for(int i = 0 ; i<offlineItems.size(); i++){
            ((Offline) offlineItems.valueAt(i)).update(offlineHelper.getOfflineItem(offlineItems.keyAt(i)));
        }
        return offlineItems;
    }

    /**
     * Gives clients in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        public OfflineService getService() {
            // Return this instance so clients can call public methods
            return OfflineService.this;
        }
    }

    private Notification makeNotification() {
        return notificationBuilder.build();
    }

    /**
     * Acts only when no download is active yet, no request is outstanding and the API is 23 or
     * higher. It requests only if the current network is under the threshold, so downloads added
     * while one runs keep the current state.
     */
    private void checkNetwork(){
        if(!offlineHelper.hasActiveDownloads() && !requestNetwork && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if(!isNetworkHighBandwidth()) {
                requestHighBandwidthNetwork();
                requestNetwork = true;
            }
        }
    }

    public void startDownload(final OfflineRegionDefinition definition, final byte[] metadata){
        // checkDownloads starts the service and the foreground once the new region reports active.
        checkNetwork();

        offlineHelper.startDownload(definition,metadata);
    }

    public void resumeDownload(long id){
        checkNetwork();
        offlineHelper.resumeDownload(id);
    }

    public void pauseDownload(long id){
        offlineHelper.pauseDownload(id);
        // Releases a requested network on every pause.
        if(requestNetwork) releaseHighBandwidthNetwork();
    }

    public void deleteRegion(final long id){
        offlineHelper.deleteRegion(id);
    }

    public int getTilePercent(){
        return offlineHelper.getTilePercent();
    }

    /**
     * Handles two changes of state and ignores the two steady ones. With no active download while
     * in the foreground, it removes the notification, stops the service and releases the network.
     * With active downloads while not in the foreground, it enters the foreground.
     */
    private void checkDownloads() {
        if(!offlineHelper.hasActiveDownloads() && notificationStarted){
            Timber.i("Stop foreground");
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            notificationStarted = false;
            if (requestNetwork)
                releaseHighBandwidthNetwork();
        }else if(offlineHelper.hasActiveDownloads() && !notificationStarted){
            Timber.i("Start foreground");
            notificationStarted = true;
            // startService makes this a started service, so it keeps running after clients unbind.
            // startForeground then attaches the progress notification with the data-sync type.
            startService(new Intent(this, OfflineService.class));
            ServiceCompat.startForeground(this, NotificationHelper.DOWNLOAD_MAP_ID, makeNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
    }
}
