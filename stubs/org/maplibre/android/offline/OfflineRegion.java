// Stand-in for MapLibre's offline region: the real one is a peer of a native region
// (libmaplibre.so), which can't load here, and downloads tiles from outside servers. Nothing is
// fetched: an active region reports its tile count as required, then, a second later, as complete.
package org.maplibre.android.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private final long requiredTiles;
    private long completedTiles;
    private int downloadState = STATE_INACTIVE;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        // Only a tile pyramid definition is taken here. A geometry definition, which MapLibre's
        // region accepts, fails this cast with ClassCastException.
        this.requiredTiles = tileCount((OfflineTilePyramidRegionDefinition) definition);
    }

    /** Tiles of the pyramid: at each zoom, the columns and rows that the bounds touch. */
    private static long tileCount(OfflineTilePyramidRegionDefinition pyramid) {
        long count = 0;
        for (int zoom = (int) pyramid.getMinZoom(); zoom <= pyramid.getMaxZoom(); zoom++) {
            double n = Math.pow(2, zoom);
            long columns = (long) ((pyramid.getBounds().getLonEast() + 180) / 360 * n) - (long) ((pyramid.getBounds().getLonWest() + 180) / 360 * n) + 1;
            long rows = row(pyramid.getBounds().getLatSouth(), n) - row(pyramid.getBounds().getLatNorth(), n) + 1;
            count += columns * rows;
        }
        return count;
    }

    private static long row(double latitude, double n) {
        double lat = Math.toRadians(latitude);
        return (long) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
    }

    public long getId() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    private OfflineRegionStatus status() {
        return new OfflineRegionStatus(downloadState, completedTiles, requiredTiles);
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStatus(status()));
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        downloadState = state;
        if (state == STATE_ACTIVE) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::report);
            handler.postDelayed(() -> {
                if (downloadState == STATE_ACTIVE) {
                    completedTiles = requiredTiles;
                    report();
                }
            }, 1000);
        }
    }

    private void report() {
        if (observer != null) {
            observer.onStatusChanged(status());
        }
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        downloadState = STATE_INACTIVE;
        manager.remove(this);
        new Handler(Looper.getMainLooper()).post(callback::onDelete);
    }
}
