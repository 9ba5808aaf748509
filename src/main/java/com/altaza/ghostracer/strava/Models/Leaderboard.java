package com.altaza.ghostracer.strava.Models;

import androidx.annotation.Keep;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@Keep
public class Leaderboard {

    @Getter
    @Setter
    private int entry_count;
    /**
     * Null when the JSON has no entries key; otherwise Gson builds an ArrayList, since the field
     * declares that concrete type.
     */
    @Getter
    @Setter
    private ArrayList<EntriesEntity> entries;

    public static class EntriesEntity {

        @Getter
        @Setter
        private String athlete_name;
        @Getter
        @Setter
        private int athlete_id;
        @Getter
        @Setter
        private String athlete_gender;
        @Getter
        @Setter
        private double average_hr;
        @Getter
        @Setter
        private double average_watts;
        @Getter
        @Setter
        private double distance;
        @Getter
        @Setter
        private int elapsed_time;
        @Getter
        @Setter
        private int moving_time;
        @Getter
        @Setter
        private String start_date;
        @Getter
        @Setter
        private String start_date_local;
        @Getter
        @Setter
        private long activity_id;
        @Getter
        private long effort_id;
        @Getter
        @Setter
        private int rank;
        @Getter
        @Setter
        private String athlete_profile;

        /**
         * Written by hand, so Lombok generates no setter for effort_id; it takes an int, which
         * widens into the long field.
         */
        public void setEffort_id(int effortId) {
            this.effort_id = effortId;
        }
    }
}
