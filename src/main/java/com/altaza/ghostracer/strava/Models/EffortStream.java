package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Keep
public class EffortStream {

    @Getter
    @Setter
    private String type;
    @Getter
    @Setter
    private String series_type;
    @Getter
    @Setter
    private int original_size;
    @Getter
    @Setter
    private String resolution;
    /**
     * Each sample is its own inner list. Every number arrives as a Double, so a whole value reads
     * back as 5.0 rather than 5.
     */
    @Getter
    @Setter
    private List<List<Double>> data;
}
