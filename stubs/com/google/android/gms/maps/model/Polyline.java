// Stand-in for play-services-maps (com.google.android.gms.maps), which draws through the Google Play services host
// program, absent here: only what the project calls, written from its callers. The map keeps what is drawn on it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the stand-in map: its points, colour and visibility as the code last set them. */
public final class Polyline {

    private final String id;
    private final List<Polyline> map;
    private List<LatLng> points;
    private int color;
    private boolean visible;

    public Polyline(PolylineOptions options, String id, List<Polyline> map) {
        this.id = id;
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.remove(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
