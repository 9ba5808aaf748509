/*
 * Keeps one shared list of offline map regions, keyed by region id, on top of the map library's
 * OfflineManager, and reports changes to a single listener. Creating the helper starts an
 * asynchronous listing that fills offlineItems. startDownload adds items and a successful delete
 * removes them, each followed by onOfflineListChanged. Each OfflineItem reports status back
 * through offlineItemChanged, which forwards the item with its index. The count methods summarise
 * tiles and active downloads across all items.
 */
package com.altaza.ghostracer.shared.mapbox;

import android.content.Context;

import androidx.collection.LongSparseArray;

import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionDefinition;

import timber.log.Timber;

public class OfflineHelper implements OfflineItem.Listener {

    /**
     * Passed as the origin of delete errors sent to the listener.
     */
    private static final String TAG = "OfflineHelper";
    /**
     * Tile budget used as the 100% mark by getTilePercent.
     */
    public static final int MAX_TILE_COUNT = 6000;
    private static final int MAX_ZOOM = 14;

    public interface Listener {
        void onOfflineListChanged(LongSparseArray newIds);

        void onOfflineItemChanged(int position, OfflineItem item);

        void onOfflineItemError(long id, String message, String origin);
    }

    private OfflineManager offlineManager;
    /**
     * Raw map from region id to OfflineItem; values are cast when read.
     */
    private LongSparseArray offlineItems;
    private Listener listener;

    private static OfflineHelper mInstance= null;

    /**
     * Creates the shared helper on first use with the application context, so no shorter-lived
     * context is held; later calls ignore their argument.
     */
    public static OfflineHelper getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new OfflineHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * offlineManager must be set before getRegionList, which uses it at once.
     */
    public OfflineHelper(Context context) {
        offlineManager = OfflineManager.getInstance(context);
        offlineItems = new LongSparseArray();
        getRegionList();
    }

    @Override
    public void offlineItemChanged(OfflineItem offlineItem) {
        if (listener != null) {
            Timber.d("offline item changed");
            // The position is the key's index in the sorted map; it is negative if the id is no
            // longer present.
            listener.onOfflineItemChanged(offlineItems.indexOfKey(offlineItem.getId()), offlineItem);
        }
    }

    /**
     * Detaches every item's region observer and drops the listener and manager; getRegionList and
     * startDownload dereference offlineManager, so they must not run after this.
     */
    public void onDestroy() {
        Timber.d("onDestroy");
        for (int i = 0; i < offlineItems.size(); i++) {
            OfflineItem offlineItem = (OfflineItem) offlineItems.valueAt(i);
            offlineItem.onDestroy();
        }
        listener = null;
        offlineManager = null;
    }

    /**
     * Add a listener to receive offline item changes.
     */
    public void addListener(Listener listener) {
        // Replaces any previous listener; only one is kept.
        this.listener = listener;
        Timber.d("add listener");
    }

    /**
     * Get a list of downloaded offline areas.
     */
    private void getRegionList() {
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(final OfflineRegion[] offlineRegions) {
                Timber.d("Region - onList");
                // Existing items stop observing first so they send no more changes; new items then
                // replace entries with the same id.
                for (int i = 0; i < offlineItems.size(); i++) {
                    OfflineItem offlineItem = (OfflineItem) offlineItems.valueAt(i);
                    offlineItem.onDestroy();
                }
                for (OfflineRegion offlineRegion : offlineRegions) {
                    offlineItems.put(offlineRegion.getId(), new OfflineItem(offlineRegion, OfflineHelper.this));
                }
                if (listener != null) {
                    listener.onOfflineListChanged(offlineItems);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Returns the live map the helper keeps changing, not a copy.
     */
    public LongSparseArray getOfflineItems() {
        return offlineItems;
    }

    public OfflineItem getOfflineItem(long id) {
        return (OfflineItem) offlineItems.get(id);
    }

    public void deleteRegion(long id) {
        // Unknown ids are ignored; the entry is removed only once the asynchronous delete
        // succeeds.
        OfflineItem offlineItem = (OfflineItem) offlineItems.get(id);
        if (offlineItem != null) {
            deleteOfflineRegion(offlineItem.getOfflineRegion());
        }
    }

    public void pauseDownload(long id) {
        OfflineItem offlineItem = (OfflineItem) offlineItems.get(id);
        if (offlineItem != null) {
            // The item is set INCOMPLETE at once, so the listener sees the paused state before any
            // status callback arrives.
            offlineItem.cancelDownload();
            offlineItemChanged(offlineItem);
        }
    }

    public void resumeDownload(long id) {
        OfflineItem offlineItem = (OfflineItem) offlineItems.get(id);
        if (offlineItem != null) {
            // Only the region is reactivated; the item's state changes when its observer reports
            // the next status.
            offlineItem.getOfflineRegion().setDownloadState(OfflineRegion.STATE_ACTIVE);
            offlineItemChanged(offlineItem);
        }
    }

    /**
     * Delete an offline region
     */
    private void deleteOfflineRegion(OfflineRegion offlineRegion) {
        // The id is read before the asynchronous call so both callbacks can use it.
        final long id = offlineRegion.getId();
        offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
            @Override
            public void onDelete() {
                offlineItems.remove(id);
                if (listener != null) {
                    listener.onOfflineListChanged(offlineItems);
                }
            }

            @Override
            public void onError(String error) {
                Timber.e("could not delete map");
                if (listener != null) {
                    listener.onOfflineItemError(id, error, TAG);
                }
            }
        });
    }

    public void updateList() {
        getRegionList();
    }

    // Creates an offline region and starts downloading it
    public void startDownload(OfflineRegionDefinition definition, byte[] metadata) {

        // The new region is set active, wrapped in an OfflineItem that starts watching its status,
        // and announced; creation errors are only logged.
        offlineManager.createOfflineRegion(
                definition,
                metadata,
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                        Timber.d("Offline region created");
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                        offlineItems.put(offlineRegion.getId(), new OfflineItem(offlineRegion, OfflineHelper.this));
                        if (listener != null) {
                            listener.onOfflineListChanged(offlineItems);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Timber.e("Error: %s", error);
                    }
                }
        );
    }

    public int getTotalTileCount() {
        int tileCount = 0;
        int offlineItemCount = offlineItems.size();

        for (int i = 0; i < offlineItemCount; i++) {
            tileCount += ((OfflineItem) offlineItems.valueAt(i)).getTileCount();
        }
        return tileCount;
    }

    public boolean hasActiveDownloads() {
        boolean activeDownloads = false;
        int offlineItemCount = offlineItems.size();
        for (int i = 0; i < offlineItemCount; i++) {
            // Both downloading states count as active, and the scan stops at the first match.
            if (((OfflineItem) offlineItems.valueAt(i)).getState() == OfflineItem.DOWNLOADING ||
                    ((OfflineItem) offlineItems.valueAt(i)).getState() == OfflineItem.DOWNLOADING_UNKNOWN_COUNT) {
                activeDownloads = true;
                break;
            }
        }
        return activeDownloads;
    }

    public int getActiveDownloads() {
        int activeDownloadCount = 0;
        int offlineItemCount = offlineItems.size();
        for (int i = 0; i < offlineItemCount; i++) {
            if (((OfflineItem) offlineItems.valueAt(i)).getState() == OfflineItem.DOWNLOADING ||
                    ((OfflineItem) offlineItems.valueAt(i)).getState() == OfflineItem.DOWNLOADING_UNKNOWN_COUNT) {
                activeDownloadCount++;
            }
        }
        return activeDownloadCount;
    }

    public int getTilePercent() {
        // Example: 1500 tiles gives 25; more than 6000 tiles gives values above 100.
        return (int) Math.round(getTotalTileCount() * 100.0 / MAX_TILE_COUNT);
    }

}
