/*
 * Maps a data-field id to the short unit label and the encoded icon string shown for that field on
 * the RFLKT display. Both methods are stateless static switches. setUnitTextRflkt passes any id it
 * does not list on to BaseDataView.setUnitText, while setIconImage returns an empty string for ids
 * it does not list.
 */
package com.altaza.ghostracer.views;

import com.altaza.ghostracer.shared.view.BaseDataView;
import com.altaza.ghostracer.shared.view.DataField;
import com.ralrevio.common.display.DisplayIcon;

public class RFLKTView {

    /**
     * isMetric selects the units for distance, speed and pace, and isMetricElevation selects
     * elevation units only; for example, ELEVATION with isMetric true and isMetricElevation false
     * yields "ft".
     */
    public static String setUnitTextRflkt(final int dataId, boolean isMetric, boolean isMetricElevation) {
        switch (dataId) {
            // TIME returns an empty label here, so the shared fallback is never consulted for it.
            case DataField.TIME:
                return "";

            case DataField.DISTANCE:
            case DataField.STARTFINISH:
            case DataField.NEXTGHOST:
            case DataField.FINISH:
                return (isMetric) ? "km" : "mi";

            case DataField.SPEED:
            case DataField.AVGSPEED:
                return (isMetric) ? "kph" : "mph";

            case DataField.ELEVATION:
                return ((isMetricElevation) ? "m" : "ft");

            case DataField.GRADIENT:
            case DataField.HEARTRATEPERCENT:
                return "%";

            case DataField.HEARTRATE:
                return "bpm";

            case DataField.CADENCE:
                return "rpm";

            case DataField.POWER:
            case DataField.POWER_TEN:
                return "w";

            case DataField.PACE:
            case DataField.AVGPACE:
                return ((isMetric) ? "/km" : "/mi");

            // The split fields show "+/-" whatever the metric flags are.
            case DataField.SPLITTIME:
            case DataField.SPLITDISTANCE:
            case DataField.SPLITSPEED:
                return "+/-";

            // AVGHEARTRATE is labelled "avg." rather than "bpm".
            case DataField.AVGHEARTRATE:
                return "avg.";
        }
        // no RFLKT-specific unit - fall back to the shared unit text
        return BaseDataView.setUnitText(dataId, isMetric, isMetricElevation);
    }

    /**
     * Each listed id maps to a numeric code passed to DisplayIcon.encode, and several ids share
     * one code; for example, every distance-like field and BEARING uses 6.
     */
    public static String setIconImage(final int dataId) {
        // no icon by default
        String icon = "";

        switch (dataId) {
            case DataField.DISTANCE:
            case DataField.STARTFINISH:
            case DataField.NEXTGHOST:
            case DataField.FINISH:
            case DataField.SPLITDISTANCE:
            case DataField.BEARING:
                icon = DisplayIcon.encode(6);
                break;

            case DataField.SPEED:
            case DataField.AVGSPEED:
            case DataField.SPLITSPEED:
                icon = DisplayIcon.encode(11);
                break;

            case DataField.ELEVATION:
                icon = DisplayIcon.encode(7);
                break;

            case DataField.GRADIENT:
                icon = DisplayIcon.encode(3);
                break;

            case DataField.HEARTRATE:
            case DataField.AVGHEARTRATE:
            case DataField.HEARTRATEPERCENT:
                icon = DisplayIcon.encode(2);
                break;

            case DataField.CADENCE:
                icon = DisplayIcon.encode(9);
                break;

            case DataField.POWER:
            case DataField.POWER_TEN:
                icon = DisplayIcon.encode(5);
                break;

            case DataField.PACE:
            case DataField.AVGPACE:
                icon = DisplayIcon.encode(14);
                break;

            // The lap fields are not listed in setUnitTextRflkt, so their unit text comes from the
            // shared fallback.
            case DataField.LAP_TIME:
            case DataField.LAP_DISTANCE:
            case DataField.LAP_SPEED:
            case DataField.LAP_PACE:
            case DataField.LAP:
                icon = DisplayIcon.encode(4);
                break;

            // TEMPERATURE likewise has an icon here but takes its unit from
            // BaseDataView.setUnitText.
            case DataField.TEMPERATURE:
                icon = DisplayIcon.encode(12);
                break;
        }
        // For ids not matched above, such as TIME, the empty default is returned unchanged.
        return icon;
    }
}
