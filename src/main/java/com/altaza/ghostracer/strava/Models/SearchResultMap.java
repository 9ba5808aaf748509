package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Keep
public class SearchResultMap {

    @Getter
    @Setter
    private List<SegmentsEntity> segments;

    public static class SegmentsEntity {

        @Getter
        @Setter
        private long id;
        @Getter
        @Setter
        private String name;
        @Getter
        @Setter
        private int climb_category;
        @Getter
        @Setter
        private String climb_category_desc;
        @Getter
        @Setter
        private double avg_grade;
        @Getter
        @Setter
        private double elev_difference;
        @Getter
        @Setter
        private double distance;
        @Getter
        @Setter
        private String points;
        @Getter
        @Setter
        private List<Double> start_latlng;
        @Getter
        @Setter
        private List<Double> end_latlng;

        /**
         * No JSON key carries this, so it stays null after parsing; it is the only field here
         * without accessors, a Google Maps line object that callers set and read directly.
         */
        public Polyline polyline;
    }
}
