// Stand-in for MapLibre's source base: the real one is a peer of a native source (libmaplibre.so),
// which can't load here.
package org.maplibre.android.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
