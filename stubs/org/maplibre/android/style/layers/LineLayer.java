// Stand-in for MapLibre's LineLayer: the real one is a peer of a native layer (libmaplibre.so), which
// can't load here.
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
