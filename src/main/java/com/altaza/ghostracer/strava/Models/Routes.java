package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Keep
public class Routes {

    @Getter
    @Setter
    private AthleteEntity athlete;
    @Getter
    @Setter
    private String description;
    @Getter
    @Setter
    private double distance;
    @Getter
    @Setter
    private double elevation_gain;
    @Getter
    private long id;
    @Getter
    @Setter
    private MapEntity map;
    @Getter
    @Setter
    private String name;
    /**
     * Renamed because private is a Java keyword; the annotation keeps the JSON key.
     */
    @Getter
    @Setter
    @SerializedName("private")
    private boolean privateX;
    @Getter
    @Setter
    private int resource_state;
    @Getter
    @Setter
    private boolean starred;
    @Getter
    @Setter
    private int timestamp;
    @Getter
    @Setter
    private int type;
    @Getter
    @Setter
    private List<DirectionsEntity> directions;

    /**
     * Hand-written, so Lombok adds no setter of its own; the int argument widens into the long id.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the route name alone, which is null if the JSON had no name.
     */
    @Override
    public String toString() {
        return name;
    }

    public static class AthleteEntity {

        @Getter
        private long id;
        @Getter
        @Setter
        private int resource_state;

        /**
         * Same as the route's setter: takes an int, widened into the long field, in place of a
         * Lombok setter.
         */
        public void setId(int id) {
            this.id = id;
        }
    }

    public static class MapEntity {

        @Getter
        @Setter
        private String id;
        @Getter
        @Setter
        private String summary_polyline;
        @Getter
        @Setter
        private int resource_state;
    }

    public static class DirectionsEntity {

        @Getter
        @Setter
        private int action;
        @Getter
        @Setter
        private double distance;
        @Getter
        @Setter
        private String name;
    }
}
