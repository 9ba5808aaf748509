// Stand-in for play-services-maps (com.google.android.gms.maps), which draws through the Google Play services host
// program, absent here: only what the project calls, written from its callers. The map keeps what is drawn on it.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the stand-in map: its position, title, visibility and tag. */
public class Marker {

    private final List<Marker> map;
    private final String title;
    private LatLng position;
    private boolean visible;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        title = options.getTitle();
        position = options.getPosition();
        visible = options.isVisible();
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
