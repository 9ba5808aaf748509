// Stand-in for MapLibre's offline region status: the real one is made only by the native offline
// database (libmaplibre.so), which can't load here. Each resource is a tile, and none takes space.
package org.maplibre.android.offline;

public final class OfflineRegionStatus {

    private final int downloadState;
    private final long completedTileCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedTileCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedTileCount = completedTileCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getCompletedResourceCount() {
        return completedTileCount;
    }

    public long getCompletedResourceSize() {
        return 0;
    }

    public long getCompletedTileCount() {
        return completedTileCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    public boolean isRequiredResourceCountPrecise() {
        return true;
    }

    public boolean isComplete() {
        return completedTileCount >= requiredResourceCount;
    }
}
