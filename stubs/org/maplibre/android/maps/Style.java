// Stand-in for MapLibre's style: the real one is a peer of the native style (libmaplibre.so), which
// can't load here, and its mapbox:// address is an outside server. It keeps the address and the
// images, sources and layers that the caller adds, with no layers of its own.
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private final String url;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    /** Top to bottom. */
    private final List<Layer> layers = new ArrayList<>();

    Style(Builder builder) {
        url = builder.url;
        images.putAll(builder.images);
        for (Source source : builder.sources) {
            sources.put(source.getId(), source);
        }
        layers.addAll(builder.layers);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Always true here, while MapLibre's Style reports false once the map has moved on to another
     * style or has been destroyed.
     */
    public boolean isFullyLoaded() {
        return true;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    public static class Builder {

        private String url;
        private final Map<String, Bitmap> images = new HashMap<>();
        private final List<Source> sources = new ArrayList<>();
        /** Top to bottom. */
        private final List<Layer> layers = new ArrayList<>();

        public Builder fromUri(String uri) {
            url = uri;
            return this;
        }

        public Builder fromUrl(String url) {
            return fromUri(url);
        }

        public Builder withImage(String id, Bitmap image) {
            images.put(id, image);
            return this;
        }

        public Builder withSources(Source... sources) {
            Collections.addAll(this.sources, sources);
            return this;
        }

        public Builder withLayer(Layer layer) {
            layers.add(0, layer);
            return this;
        }

        public Builder withLayerBelow(Layer layer, String below) {
            for (int i = 0; i < layers.size(); i++) {
                if (layers.get(i).getId().equals(below)) {
                    layers.add(i + 1, layer);
                    return this;
                }
            }
            layers.add(layer);
            return this;
        }
    }
}
