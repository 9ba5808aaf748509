/*
 * Maps a heart-rate or power reading to a zone index using ascending upper bounds, one for each
 * zone. When the bounds passed in are null, defaults are computed at 60, 70, 80, 90 and 100
 * percent of a fixed 45 to 185 range.
 */
package com.altaza.ghostracer.shared;

public class Zones {

    public static class Type {

        public static final int HEARTRATE = 1;
        public static final int POWER = 2;
    }

    private int min;
    private int max;

    // Percentages for each zone (upper bounds)
    private int[] percentZones = null;

    // Heartrate / Power values for each zone (upper bounds)
    private int[] zones;

    private int type;

    public Zones(int type, int[] zones) {
        this.type = type;
        // These must be set before setDefaultZones runs, because it reads them. percentZones is
        // filled only on that default path.
        this.max = 185;
        this.min = 45;

        this.zones = zones;

        if (zones == null) {
            setDefaultZones();
        }
    }

    private void setDefaultZones() {
        // The span is 185 − 45 = 140, which gives bounds 129, 143, 157, 171 and 185, with integer
        // division truncating.
        int[] newHRZones = {
                min + (max - min) * 60 / 100,
                min + (max - min) * 70 / 100,
                min + (max - min) * 80 / 100,
                min + (max - min) * 90 / 100,
                max
        };
        zones = newHRZones;

        int[] newPercentZones = {
                60,
                70,
                80,
                90,
                100
        };
        percentZones = newPercentZones;

    }

    public int getZone(int value) {
        if (zones == null)
            return 0;

        // Values above every bound fall into the last zone
        int zone = zones.length - 1;

        // The loop picks the first index whose bound is at least the value; for example, 150 gives
        // zone 2 (bound 157). An empty array returns −1.
        for (int i=0; i<zones.length; i++) {
            if (zones[i] >= value) {
                zone = i;
                break;
            }
        }

        return zone;
    }
}
