/*
 * Holds one offline map region's identity (id, name, bounds, style code) and its download
 * progress, with a small set of state codes. Subclasses fill the protected fields from region
 * status. The copy constructor and update let an instance take over another's values.
 */
package com.altaza.ghostracer.shared.mapbox;

import org.maplibre.android.geometry.LatLngBounds;

public class Offline {

    /**
     * State codes; new instances start at UNKNOWN until a status sets one of the others.
     */
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADING_UNKNOWN_COUNT = 1;
    public static final int DOWNLOADING = 2;
    public static final int INCOMPLETE = 3;
    public static final int COMPLETE = 4;
    public static final int QUEUED = 5;

    protected long id;
    protected String name;
    protected LatLngBounds bounds;
    protected int style;

    protected int state = UNKNOWN;
    protected boolean paused = false;
    protected long completedResourceCount;
    protected long completedResourceSize;
    protected long requestedResourceCount;
    protected long tileCount;

    public Offline() {
    }

    /**
     * Copies identity, state, tileCount and the completed counters; requestedResourceCount stays 0
     * here, so getPercentage returns 0 for the copy until update runs.
     */
    public Offline(Offline offline) {
        this.id = offline.id;
        this.name = offline.name;
        this.bounds = offline.bounds;
        this.style = offline.style;

        this.state = offline.state;
        this.tileCount = offline.tileCount;
        this.completedResourceCount = offline.completedResourceCount;
        this.completedResourceSize = offline.completedResourceSize;
    }

    /**
     * The boxed id is unboxed on assignment, so a null id throws NullPointerException.
     */
    public Offline(Long id, String name, LatLngBounds bounds, int style) {
        this.id = id;
        this.name = name;
        this.bounds = bounds;
        this.style = style;
    }

    public int getState() {
        return state;
    }

    public long getRequestedResourceCount() {
        return requestedResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getCompletedResourceSize() {
        return completedResourceSize;
    }

    public long getTileCount() {
        return tileCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStyle() {
        return style;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Replaces the identity and progress fields with the other instance's values, including id and
     * requestedResourceCount.
     */
    public void update(Offline offline) {
        this.id = offline.id;
        this.name = offline.name;
        this.bounds = offline.bounds;
        this.style = offline.style;

        this.state = offline.state;
        this.tileCount = offline.tileCount;
        this.completedResourceCount = offline.completedResourceCount;
        this.completedResourceSize = offline.completedResourceSize;

        this.requestedResourceCount = offline.requestedResourceCount;
    }

    /**
     * Get the percentage of the required resources of this region that have been downloaded
     * @return percentage
     */
    public int getPercentage() {
        // Zero requested resources returns 0 instead of dividing; otherwise the share is
        // truncated, e.g. 2 of 3 gives 66.
        if (this.requestedResourceCount > 0) {
            return (int) ((this.completedResourceCount * 100.0) / this.requestedResourceCount);
        }
        return 0;
    }
}
