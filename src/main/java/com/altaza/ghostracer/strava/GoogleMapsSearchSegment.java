/*
 * Search result for the Google Maps view: a SearchSegment plus a start point and the Polyline
 * drawn for it.
 */
package com.altaza.ghostracer.strava;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

public class GoogleMapsSearchSegment extends SearchSegment {

    /**
     * This field hides SearchSegment.start. The constructors fill this one, so code that reads
     * start through a SearchSegment reference sees the base field instead.
     */
    public LatLng start;
    public Polyline polyline;


    public GoogleMapsSearchSegment(long id, String name, int distance, int elevation, int cat, float grade, LatLng start, int type){
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.elevation = elevation;
        this.cat = cat;
        this.avgGrade = grade;
        this.start = start;
        this.type = type;
    }

    public GoogleMapsSearchSegment(long id, String name, int distance, int elevation, int cat, float grade, LatLng start){
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.elevation = elevation;
        this.cat = cat;
        this.avgGrade = grade;
        this.start = start;
    }
}
