package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Keeps field names intact under code shrinking so Gson's name-based matching still finds each
 * key.
 */
@Keep
public class Segment {

    /**
     * Declared int, so a JSON id above the int range makes parsing fail instead of widening.
     */
    @Getter
    @Setter
    private int id;
    @Getter
    @Setter
    private int resource_state;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String activity_type;
    @Getter
    @Setter
    private double distance;
    @Getter
    @Setter
    private double average_grade;
    @Getter
    @Setter
    private double maximum_grade;
    @Getter
    @Setter
    private double elevation_high;
    @Getter
    @Setter
    private double elevation_low;
    @Getter
    @Setter
    private int climb_category;
    @Getter
    @Setter
    private String city;
    @Getter
    @Setter
    private String state;
    @Getter
    @Setter
    private String country;
    /**
     * The JSON key private is a Java keyword, so the annotation maps it onto this renamed field.
     */
    @Getter
    @Setter
    @SerializedName("private")
    private boolean privateX;
    @Getter
    @Setter
    private boolean starred;
    /**
     * Kept as the raw JSON string; no date parsing happens here.
     */
    @Getter
    @Setter
    private String created_at;
    @Getter
    @Setter
    private String updated_at;
    @Getter
    @Setter
    private double total_elevation_gain;
    @Getter
    @Setter
    private MapEntity map;
    @Getter
    @Setter
    private int effort_count;
    @Getter
    @Setter
    private int athlete_count;
    @Getter
    @Setter
    private boolean hazardous;
    @Getter
    @Setter
    private int star_count;
    @Getter
    @Setter
    private List<Double> start_latlng;
    @Getter
    @Setter
    private List<Double> end_latlng;

    public static class MapEntity {

        @Getter
        @Setter
        private String id;
        /**
         * Unlike the other map types, which use summary_polyline, this one reads its line data
         * from a key named polyline.
         */
        @Getter
        @Setter
        private String polyline;
        @Getter
        @Setter
        private int resource_state;
    }
}
