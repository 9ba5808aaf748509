package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One of the athlete's efforts on a segment, as the segment_efforts request returns it.
 */
@Keep
public class DetailedSegmentEffort {

    private long id;
    private String name;
    @SerializedName("elapsed_time")
    private int elapsedTime;
    @SerializedName("moving_time")
    private int movingTime;
    private float distance;
    @SerializedName("start_date_local")
    private String startDateLocal;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public int getMovingTime() {
        return movingTime;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * The local start time as the JSON writes it, for example 2020-05-01T09:30:00Z.
     */
    public String getStartDateLocal() {
        return startDateLocal;
    }
}
