// Stand-in for MapLibre's GeoJSON source: the real one hands its data to the native renderer
// (libmaplibre.so), which can't load here. It keeps the features last set.
package org.maplibre.android.style.sources;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private FeatureCollection features = FeatureCollection.fromFeatures(new ArrayList<>());

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, Feature feature) {
        super(id);
        features = FeatureCollection.fromFeature(feature);
    }

    public void setGeoJson(Geometry geometry) {
        features = FeatureCollection.fromFeature(Feature.fromGeometry(geometry));
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection;
    }

    /** The filter is not applied: every feature of the source is given. */
    public List<Feature> querySourceFeatures(Expression filter) {
        return features.features();
    }
}
