/*
 * Maps a small integer style code to a display name, colour and style URL by indexing three
 * parallel arrays, and maps a URL back to its code. UNKNOWN stands for any URL not in the list and
 * is handled before any array is indexed.
 */
package com.altaza.ghostracer.shared.mapbox;

import android.content.Context;
import android.graphics.Color;

import com.altaza.ghostracer.shared.R;

/**
 * Defines the map styles that can be loaded, with their display names, colours and style URLs.
 */
public class MapStyle {

    public static final int UNKNOWN = -1;
    /**
     * Codes 0 to 7 are array indices, so the order of these constants and of all three arrays must
     * match.
     */
    public static final int STREETS = 0;
    public static final int OUTDOORS = 1;
    public static final int LIGHT = 2;
    public static final int DARK = 3;
    public static final int SATELLITE = 4;
    public static final int SATELLITE_STREETS = 5;
    public static final int AMBIENT = 6;
    public static final int OUTDOORS_B = 7;

    // Display names for styles
    public static final int[] STYLE_NAMES_RES = new int[]{
            R.string.map_box_style_streets,
            R.string.map_box_style_outdoor,
            R.string.map_box_style_light,
            R.string.map_box_style_dark,
            R.string.map_box_style_satellite,
            R.string.map_box_style_satellite_streets,
            R.string.map_box_style_ambient,
            R.string.map_box_style_offroad
    };

    public static final int[] STYLE_COLOURS = new int[] {
            Color.YELLOW,
            Color.GREEN,
            Color.BLUE,
            Color.GRAY,
            Color.RED,
            Color.MAGENTA,
            Color.BLACK,
            Color.LTGRAY
    };

    public static final String[] STYLE_URL = new String[] {
            "mapbox://styles/mapbox/streets-v11",
            "mapbox://styles/mapbox/outdoors-v11",
            "mapbox://styles/mapbox/light-v10",
            "mapbox://styles/mapbox/dark-v10",
            "mapbox://styles/mapbox/satellite-v9",
            "mapbox://styles/mapbox/satellite-streets-v11",
            "mapbox://styles/example-user/cixqk5tno006r2ro93yiqp99a",
            "mapbox://styles/example-user/clepr9x94000x01n4j21ovd6y"
    };

    /**
     * Get style name using style int.
     *
     * @param styleInt style int
     * @return style name
     */
    public static String getStyleName(Context context, int styleInt) {
        // UNKNOWN returns a fixed text instead of a resource; any other code outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        if(styleInt == UNKNOWN) {
            return "unsupported";
        }
        return context.getResources().getString(STYLE_NAMES_RES[styleInt]);
    }

    public static int getStyleColor(int styleInt) {
        if(styleInt == UNKNOWN) {
            return Color.GRAY;
        }
        return STYLE_COLOURS[styleInt];
    }

    /**
     * Linear scan for an exact string match that returns the first matching index, or UNKNOWN when
     * none matches, e.g. the outdoors URL gives 1.
     */
    public static int getMapStyleInt(String styleURL) {
        int styleInt = UNKNOWN;
        for(int i=0; i<STYLE_URL.length; i++){
            if(styleURL.equals(STYLE_URL[i])) {
                styleInt = i;
                break;
            }
        }
        return styleInt;
    }

}
