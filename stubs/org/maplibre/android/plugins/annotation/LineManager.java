// Stand-in for the MapLibre annotation plugin's LineManager: the real one draws its lines through a
// source and layer of the native style (libmaplibre.so), which can't load here. It keeps the lines
// created and the click listeners; with no renderer nothing is tapped.
package org.maplibre.android.plugins.annotation;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class LineManager {

    private final List<Line> lines = new ArrayList<>();
    private final List<OnLineClickListener> clickListeners = new ArrayList<>();
    private long lastId;

    public LineManager(MapView mapView, MapLibreMap map, Style style) {
    }

    public void addClickListener(OnLineClickListener listener) {
        clickListeners.add(listener);
    }

    public Line create(LineOptions options) {
        Line line = options.build(++lastId, null);
        lines.add(line);
        return line;
    }

    public void deleteAll() {
        lines.clear();
    }

    public void onDestroy() {
        lines.clear();
        clickListeners.clear();
    }
}
