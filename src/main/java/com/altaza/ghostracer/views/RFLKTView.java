package com.altaza.ghostracer.views;

import com.altaza.ghostracer.shared.view.BaseDataView;
import com.ralrevio.common.display.DisplayIcon;

public class RFLKTView {

    /**
     * Gives the unit label for a data id. isMetricElevation affects only id 4, and id 0 returns an
     * empty string without the fallback.
     */
    public static String setUnitTextRflkt(final int dataId, boolean isMetric, boolean isMetricElevation) {
        switch (dataId) {
            case 0:
                return "";

            case 1:
            case 11:
            case 12:
            case 13:
                return (isMetric) ? "km" : "mi";

            case 2:
            case 3:
                return (isMetric) ? "kph" : "mph";

            case 4:
                return ((isMetricElevation) ? "m" : "ft");

            case 5:
            case 37:
                return "%";

            case 6:
                return "bpm";

            case 7:
                return "rpm";

            case 8:
            case 50:
                return "w";

            case 9:
            case 10:
                return ((isMetric) ? "/km" : "/mi");

            case 14:
            case 15:
            case 16:
                return "+/-";

            case 20:
                return "avg.";
        }
        // no RFLKT-specific unit - fall back to the shared unit text
        return BaseDataView.setUnitText(dataId, isMetric, isMetricElevation);
    }

    /**
     * Ids that share an icon are grouped together. Any unlisted id returns an empty string.
     */
    public static String setIconImage(final int dataId) {
        // no icon by default
        String icon = "";

        switch (dataId) {
            case 1:
            case 11:
            case 12:
            case 13:
            case 15:
            case 45:
                icon = DisplayIcon.encode(6);
                break;

            case 2:
            case 3:
            case 16:
                icon = DisplayIcon.encode(11);
                break;

            case 4:
                icon = DisplayIcon.encode(7);
                break;

            case 5:
                icon = DisplayIcon.encode(3);
                break;

            case 6:
            case 20:
            case 37:
                icon = DisplayIcon.encode(2);
                break;

            case 7:
                icon = DisplayIcon.encode(9);
                break;

            case 8:
            case 50:
                icon = DisplayIcon.encode(5);
                break;

            case 9:
            case 10:
                icon = DisplayIcon.encode(14);
                break;

            case 25:
            case 26:
            case 27:
            case 28:
            case 33:
                icon = DisplayIcon.encode(4);
                break;

            case 49:
                icon = DisplayIcon.encode(12);
                break;
        }
        return icon;
    }
}
