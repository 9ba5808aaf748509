/*
 * Holds one segment record read from JSON by Gson, with each field spelled like its JSON key so
 * Gson can match it by name at run time. A nested static class holds the athlete's best effort on
 * the segment, and the outer class keeps a reference to one. Values arrive either by Gson writing
 * the fields directly or through the plain setters, and callers read them back through the
 * matching getters. No method derives, converts or checks a value, so units and formats stay as
 * the source sent them.
 */
package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class StarredSegment {

    /**
     * This id is an int, while the nested effort's id is a long, so the two can't be swapped
     * without a cast.
     */
    private int id;
    private int resource_state;
    private String name;
    private String activity_type;
    private double distance;
    private double average_grade;
    private double maximum_grade;
    private double elevation_high;
    private double elevation_low;
    private double start_latitude;
    private double start_longitude;
    private double end_latitude;
    private double end_longitude;
    /**
     * Gson leaves a primitive field at its default of 0 or false when its key is absent or null,
     * so a zero here can also mean no value was sent.
     */
    private int climb_category;
    private String city;
    private String state;
    private String country;
    /**
     * "private" is a Java keyword and can't be a field name, so this annotation maps the JSON key
     * "private" onto privateX for both reading and writing.
     */
    @SerializedName("private")
    private boolean privateX;
    private boolean starred;
    private boolean hazardous;
    private int pr_time;
    /**
     * Stays null when the JSON has no effort object, so callers must check it before reading the
     * effort's fields.
     */
    private StarredSegment.AthletePrEffortEntity athlete_pr_effort;
    /**
     * Kept as the raw date text; nothing here parses it.
     */
    private String starred_date;
    /**
     * These lists are separate from the scalar start and end coordinate fields, and no setter
     * keeps the two forms in step, so setting one leaves the other as it was.
     */
    private List<Double> start_latlng;
    private List<Double> end_latlng;

    public void setId(int id) {
        this.id = id;
    }

    public void setResource_state(int resource_state) {
        this.resource_state = resource_state;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActivity_type(String activity_type) {
        this.activity_type = activity_type;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setAverage_grade(double average_grade) {
        this.average_grade = average_grade;
    }

    public void setMaximum_grade(double maximum_grade) {
        this.maximum_grade = maximum_grade;
    }

    public void setElevation_high(double elevation_high) {
        this.elevation_high = elevation_high;
    }

    public void setElevation_low(double elevation_low) {
        this.elevation_low = elevation_low;
    }

    public void setStart_latitude(double start_latitude) {
        this.start_latitude = start_latitude;
    }

    public void setStart_longitude(double start_longitude) {
        this.start_longitude = start_longitude;
    }

    public void setEnd_latitude(double end_latitude) {
        this.end_latitude = end_latitude;
    }

    public void setEnd_longitude(double end_longitude) {
        this.end_longitude = end_longitude;
    }

    public void setClimb_category(int climb_category) {
        this.climb_category = climb_category;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPrivateX(boolean privateX) {
        this.privateX = privateX;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setHazardous(boolean hazardous) {
        this.hazardous = hazardous;
    }

    public void setPr_time(int pr_time) {
        this.pr_time = pr_time;
    }

    public void setAthlete_pr_effort(StarredSegment.AthletePrEffortEntity athlete_pr_effort) {
        this.athlete_pr_effort = athlete_pr_effort;
    }

    public void setStarred_date(String starred_date) {
        this.starred_date = starred_date;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show through
     * getStart_latlng.
     */
    public void setStart_latlng(List<Double> start_latlng) {
        this.start_latlng = start_latlng;
    }

    public void setEnd_latlng(List<Double> end_latlng) {
        this.end_latlng = end_latlng;
    }

    public int getId() {
        return id;
    }

    public int getResource_state() {
        return resource_state;
    }

    public String getName() {
        return name;
    }

    public String getActivity_type() {
        return activity_type;
    }

    public double getDistance() {
        return distance;
    }

    public double getAverage_grade() {
        return average_grade;
    }

    public double getMaximum_grade() {
        return maximum_grade;
    }

    public double getElevation_high() {
        return elevation_high;
    }

    public double getElevation_low() {
        return elevation_low;
    }

    public double getStart_latitude() {
        return start_latitude;
    }

    public double getStart_longitude() {
        return start_longitude;
    }

    public double getEnd_latitude() {
        return end_latitude;
    }

    public double getEnd_longitude() {
        return end_longitude;
    }

    public int getClimb_category() {
        return climb_category;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public boolean isPrivateX() {
        return privateX;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isHazardous() {
        return hazardous;
    }

    public int getPr_time() {
        return pr_time;
    }

    public StarredSegment.AthletePrEffortEntity getAthlete_pr_effort() {
        return athlete_pr_effort;
    }

    public String getStarred_date() {
        return starred_date;
    }

    /**
     * Returns the stored list itself, so edits by the caller change this object, and the result is
     * null if the key was absent.
     */
    public List<Double> getStart_latlng() {
        return start_latlng;
    }

    public List<Double> getEnd_latlng() {
        return end_latlng;
    }

    /**
     * Being static, it needs no outer StarredSegment instance, which lets Gson create it on its
     * own while parsing the nested object.
     */
    public static class AthletePrEffortEntity {

        private long id;
        private int elapsed_time;
        private double distance;
        /**
         * Both start dates stay as unparsed strings, and the two are set independently.
         */
        private String start_date;
        private String start_date_local;
        private boolean is_kom;

        public void setId(long id) {
            this.id = id;
        }

        public void setElapsed_time(int elapsed_time) {
            this.elapsed_time = elapsed_time;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public void setStart_date(String start_date) {
            this.start_date = start_date;
        }

        public void setStart_date_local(String start_date_local) {
            this.start_date_local = start_date_local;
        }

        public void setIs_kom(boolean is_kom) {
            this.is_kom = is_kom;
        }

        public long getId() {
            return id;
        }

        public int getElapsed_time() {
            return elapsed_time;
        }

        public double getDistance() {
            return distance;
        }

        public String getStart_date() {
            return start_date;
        }

        public String getStart_date_local() {
            return start_date_local;
        }

        /**
         * The getter's name doubles "is" only because the field itself is named is_kom; it returns
         * false when the key is missing.
         */
        public boolean isIs_kom() {
            return is_kom;
        }
    }
}
