/*
 * Wraps one map library OfflineRegion as an Offline entry and keeps its state and counters
 * current. The constructor fills identity from the region's metadata and definition, then asks for
 * the status once. The first answer is applied, and only then is an observer attached for later
 * updates. Every status passes through onStatusChanged, which sets the state and notifies the
 * listener only when the state changes or enough new bytes arrive.
 */
package com.altaza.ghostracer.shared.mapbox;

import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;

import timber.log.Timber;

public class OfflineItem extends Offline implements OfflineRegion.OfflineRegionStatusCallback {

    private static final String TAG = "OfflineItem";
    /**
     * Completed size at the last notification, the baseline for UPDATE_BYTES.
     */
    private long oldCompletedSize = 0;
    private static final long UPDATE_BYTES = 512 * 1024;

    public interface Listener {
        void offlineItemChanged(OfflineItem offlineItem);
    }

    private Listener listener;
    private OfflineRegion offlineRegion;

    public OfflineItem(OfflineRegion offlineRegion, Listener listener) {

        Timber.d("created");

        this.offlineRegion = offlineRegion;
        this.listener = listener;

        this.id = offlineRegion.getId();
        this.name = OfflineUtils.convertRegionName(offlineRegion.getMetadata());
        this.bounds = offlineRegion.getDefinition().getBounds();
        // The definition is cast to a tile pyramid definition; a style URL not in MapStyle gives
        // UNKNOWN.
        this.style = MapStyle.getMapStyleInt(((OfflineTilePyramidRegionDefinition) offlineRegion.getDefinition()).getStyleURL());

        this.offlineRegion.getStatus(this);
    }

    @Override
    public String toString() {
        return "OfflineItem{" +
                "name='" + getName() + '\'' +
                '}';
    }

    /**
     * Sets INCOMPLETE locally without waiting for a status callback.
     */
    public void cancelDownload() {
        offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
        state = INCOMPLETE;
    }

    public OfflineRegion getOfflineRegion() {
        return offlineRegion;
    }

    /**
     * Update Offline Region values from OfflineRegionStatus object
     *
     * @param status contains last offline region state
     */
    private void onStatusChanged(OfflineRegionStatus status) {
        Timber.d("onStatusChanged");

        this.tileCount = status.getCompletedTileCount();
        this.completedResourceCount = status.getCompletedResourceCount();
        this.completedResourceSize = status.getCompletedResourceSize();

        // An imprecise count keeps the previous requestedResourceCount.
        if (status.isRequiredResourceCountPrecise()) {
            this.requestedResourceCount = status.getRequiredResourceCount();
        }

        int oldState = state;

        // Completion wins over the download state; an active region is DOWNLOADING only when the
        // required count is precise.
        if (status.isComplete()) {
            state = Offline.COMPLETE;
            Timber.d("onStatusChanged: complete");

        } else if (status.getDownloadState() == OfflineRegion.STATE_ACTIVE
                && status.isRequiredResourceCountPrecise()) {
            state = Offline.DOWNLOADING;
            Timber.d("onStatusChanged: downloading");

        } else if (status.getDownloadState() == OfflineRegion.STATE_ACTIVE) {
            state = OfflineItem.DOWNLOADING_UNKNOWN_COUNT;
            Timber.d("onStatusChanged: downloading unkown state");

        } else {
            state = OfflineItem.INCOMPLETE;
            Timber.d("onStatusChanged: incomplete");

        }

        // Example: after a notice at 1,000,000 bytes, the next size-only notice needs more than
        // 1,524,288 bytes.
        boolean sizeChanged = completedResourceSize - oldCompletedSize > UPDATE_BYTES;

        if (oldState != state || sizeChanged) {
            // The baseline moves only when a notice is sent.
            oldCompletedSize = completedResourceSize;
            if (listener != null) {
                listener.offlineItemChanged(this);
            }
        }
    }

    public void onDestroy() {
        // Stops observer callbacks and drops the listener so nothing more reaches the helper.
        offlineRegion.setObserver(null);
        listener = null;
    }

    @Override
    public void onStatus(final OfflineRegionStatus status) {
        Timber.d("going to call first status");
        onStatusChanged(status);

        Timber.i("setObserver");

        // Attached only after the first status is applied; observer errors and the tile limit are
        // only logged.
        offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
            @Override
            public void onStatusChanged(OfflineRegionStatus status) {
                OfflineItem.this.onStatusChanged(status);
            }

            @Override
            public void onError(OfflineRegionError error) {
                Timber.e("onError message: %s", error.getMessage());
            }

            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
                Timber.e("Mapbox tile count limit exceeded: %d", limit);
            }
        });
    }

    @Override
    public void onError(String error) {
        // If the first status request fails, no observer is attached, so this item gets no further
        // updates.
        Timber.e("Error %s", error);
    }
}
