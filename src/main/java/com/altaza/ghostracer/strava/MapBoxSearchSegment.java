/*
 * Search result for the MapLibre view: a SearchSegment plus a MapLibre start point and the Line
 * annotation drawn for it.
 */
package com.altaza.ghostracer.strava;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.plugins.annotation.Line;

public class MapBoxSearchSegment extends SearchSegment{

    /**
     * This LatLng is a different type from SearchSegment.start, which it hides. The constructors
     * set only this field and leave the base start null.
     */
    public LatLng start;
    public Line line;




    public MapBoxSearchSegment(long id, String name, int distance, int elevation, int cat, float grade, LatLng start, int type){
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.elevation = elevation;
        this.cat = cat;
        this.avgGrade = grade;
        this.start = start;
        this.type = type;
    }

    /**
     * Leaves type at the base default of 0.
     */
    public MapBoxSearchSegment(long id, String name, int distance, int elevation, int cat, float grade, LatLng start){
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.elevation = elevation;
        this.cat = cat;
        this.avgGrade = grade;
        this.start = start;
    }
}
