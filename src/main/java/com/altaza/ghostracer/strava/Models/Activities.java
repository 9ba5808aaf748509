/*
 * Holds one activity record parsed from JSON by Gson, which matches each snake_case field name
 * directly to a JSON key. The nested AthleteEntity and MapEntity types take the inner athlete and
 * map objects, and callers read and write every value through the Lombok getters and setters.
 */
package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Keeps the class and its field names from being stripped or renamed by code shrinking, since Gson
 * finds each JSON key through the field name at runtime.
 */
@Keep
public class Activities {

    @Getter
    @Setter
    private AthleteEntity athlete;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private double distance;
    @Getter
    @Setter
    private int moving_time;
    @Getter
    @Setter
    private int elapsed_time;
    @Getter
    @Setter
    private double total_elevation_gain;
    @Getter
    @Setter
    private String type;
    @Getter
    @Setter
    private long id;
    @Getter
    @Setter
    private String start_date;
    @Getter
    @Setter
    private String start_date_local;
    @Getter
    @Setter
    private String timezone;
    @Getter
    @Setter
    private String location_city;
    @Getter
    @Setter
    private String location_state;
    @Getter
    @Setter
    private String location_country;
    @Getter
    @Setter
    private int achievement_count;
    @Getter
    @Setter
    private int kudos_count;
    @Getter
    @Setter
    private int comment_count;
    @Getter
    @Setter
    private int athlete_count;
    @Getter
    @Setter
    private int photo_count;
    @Getter
    @Setter
    private int total_photo_count;
    @Getter
    @Setter
    private MapEntity map;
    @Getter
    @Setter
    private boolean trainer;
    @Getter
    @Setter
    private boolean commute;
    @Getter
    @Setter
    private boolean manual;
    /**
     * The JSON key is private, a Java keyword, so the field takes another name and the annotation
     * maps the key back onto it.
     */
    @Getter
    @Setter
    @SerializedName("private")
    private boolean privateX;
    @Getter
    @Setter
    private boolean flagged;
    @Getter
    @Setter
    private double average_speed;
    @Getter
    @Setter
    private double max_speed;
    @Getter
    @Setter
    private double average_watts;
    /**
     * Declared int unlike average_watts, so a fractional JSON value here makes parsing fail
     * instead of rounding.
     */
    @Getter
    @Setter
    private int weighted_average_watts;
    @Getter
    @Setter
    private double kilojoules;
    @Getter
    @Setter
    private boolean device_watts;
    @Getter
    @Setter
    private double average_heartrate;
    @Getter
    @Setter
    private double max_heartrate;
    @Getter
    @Setter
    private int resource_state;
    @Getter
    @Setter
    private String external_id;
    @Getter
    @Setter
    private long upload_id;
    /**
     * Gson fills this from a JSON array of numbers; it stays null when the key is absent, as every
     * object-typed field here does.
     */
    @Getter
    @Setter
    private List<Double> start_latlng;
    @Getter
    @Setter
    private List<Double> end_latlng;

    /**
     * Carries only the athlete's id and resource_state, not a full profile.
     */
    public static class AthleteEntity {

        @Getter
        @Setter
        private int id;
        @Getter
        @Setter
        private int resource_state;
    }

    public static class MapEntity {

        @Getter
        @Setter
        private String summary_polyline;
        @Getter
        @Setter
        private String id;
        @Getter
        @Setter
        private int resource_state;
    }

}
