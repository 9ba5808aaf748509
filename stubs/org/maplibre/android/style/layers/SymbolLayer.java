// Stand-in for MapLibre's SymbolLayer: the real one is a peer of a native layer (libmaplibre.so), which
// can't load here.
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
