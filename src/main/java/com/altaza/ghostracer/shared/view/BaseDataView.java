/*
 * Turns the live state of a RecordService into display text for workout data fields, chosen by
 * DataField type constants. The string form of update returns the text, while the WearViewBase
 * form writes it into a view, sets a positive or negative colour for split fields and calls reset
 * on the view when there is nothing to show. Both forms read the ghost being raced (the current
 * ghost from the ghost manager, or a detail the caller passes to the view form) and go through the
 * same unit conversions. resetText supplies placeholder text in the same shapes those conversions
 * produce, and setUnitText supplies the unit suffix for each field. GetUpdateAmount and
 * NeedsGhostUpdate let a caller decide how often, and on which events, each field should be
 * refreshed.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.format.DateFormat;

import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.ghost.Ghost;
import com.altaza.ghostracer.shared.ghost.GhostDetail;
import com.altaza.ghostracer.shared.ghost.GhostInterval;
import com.altaza.ghostracer.shared.sensors.DataSource.Power;
import com.altaza.ghostracer.shared.sensors.Sensor;
import com.altaza.ghostracer.shared.sensors.SensorManager;

import java.text.SimpleDateFormat;

/**
 * Holds no state: every member is static, so callers pass in the service, the unit flags and, for
 * the view form, the target view on each call.
 */
public class BaseDataView {

    /**
     * Refresh categories returned by GetUpdateAmount; the caller decides how each category is
     * scheduled.
     */
    public static final int UPDATESECOND = 1;
    public static final int UPDATEOCASTIONAL = 2;
    public static final int UPDATEONLOCCATION = 3;

    /**
     * Builds the text for one field from the service's current values and returns it. A null
     * service gives resetText(null, type), and any type without a case gives "0". Distances are
     * treated as metres and speeds as metres per second. For example, 5 m/s shows as 18.0 with
     * metricUnits (times 3.6) and as 11.2 without it (times 2.23693629).
     */
    public static String update(int type, RecordService recordService, boolean metricUnits, boolean metricAltitude) {
        double temp;
        String timeFormat;
        double calc;
        long seconds;

        if(recordService != null) {

            // Stays null when the service has no ghost manager, and every ghost field below checks
            // for that null before it reads the ghost.
            GhostDetail ghost = null;
            if(recordService.getGhostManager() != null) {
                ghost=recordService.getGhostManager().getCurrentGhost();

            }
            switch(type) {
                case DataField.TIME: { // elapsed time, blinking while auto paused
                    // A session that is not recording shows zero elapsed time, even if the service
                    // still holds a total.
                    if(recordService.isRecording()) {
                        seconds = recordService.getTotalTime();
                    }  else {
                        seconds = 0;
                    }
                    if (recordService.isAutoPaused()) {
                        // Blinks the time while auto paused by blanking it whenever the
                        // whole-second count since the epoch is odd. For example, 12345678 ms is
                        // second 12345, which is odd, so the text is empty; one second later the
                        // time shows again.
                        if ((System.currentTimeMillis() / 1000 & 1) != 0) {
                            return "";
                        }
                    }
                    return Conversions.SecondsTo6DigitTime(seconds);
                }
                case DataField.DISTANCE: { // distance
                    // The distance arrives in metres and is divided by 1000 for km or multiplied
                    // by 0.000621371192 for miles. For example, 12345 m becomes 12.345 km or about
                    // 7.67 mi.
                    temp = recordService.getDistance();
                    if(metricUnits) {
                        temp/= 1000;
                    } else {
                        temp*= 0.000621371192;
                    }
                    // Any value above 10 units gets one decimal and anything up to 10 gets two, so
                    // 12.345 km shows as 12.3 and 9.876 km shows as 9.88.
                    if (temp > 100) return String.format("%.1f", temp);
                    if (temp > 10) return String.format("%.1f", temp);
                    return String.format("%.2f", temp);
                }
                case DataField.SPEED: { // speed
                    calc = recordService.getSpeed();
                    if(metricUnits) {
                        return String.format("%.1f", calc * 3.6);
                    } else {
                        return String.format("%.1f", calc * 2.23693629);
                    }
                }
                case DataField.AVGSPEED: { // average speed
                    calc = recordService.getAverageSpeed();
                    if(metricUnits) {
                        return String.format("%.1f", calc * 3.6);
                    } else {
                        return String.format("%.1f", calc * 2.23693629);
                    }
                }
                case DataField.ELEVATION: { // altitude
                    // Altitude is in metres and is converted to feet only when metricAltitude is
                    // false. For example, 100 m shows as 328 ft, rounded to a whole number by
                    // %.0f.
                    temp = recordService.getAltitude();
                    if(!metricAltitude) {
                        temp*= 3.2808399;
                    }
                    return String.format("%.0f", temp);
                }
                case DataField.GRADIENT: {
                    // The gradient is shown as a number with one decimal; setUnitText gives its
                    // "%" suffix.
                    return String.format("%.1f", recordService.getGradient());
                }
                case DataField.HEARTRATE: {
                    // The raw sensor reading is printed with String.valueOf, so whatever number
                    // type getBpm returns is shown without rounding. Cadence and power below work
                    // the same way.
                    return String.valueOf(recordService.getSensorManager().getBpm());
                }
                case DataField.CADENCE: {
                    return String.valueOf(recordService.getSensorManager().getCadence());
                }
                case DataField.POWER: {
                    return String.valueOf(recordService.getSensorManager().getPower());
                }
                case DataField.PACE: {
                    // MetersToPace takes a speed and turns it into time per km or mile. SPLITPACE
                    // below also divides a unit distance by getPace, which treats getPace as a
                    // speed. AVGPACE feeds the average speed through the same conversion.
                    return Conversions.MetersToPace(recordService.getPace(), metricUnits, false);
                }
                case DataField.AVGPACE: {
                    return Conversions.MetersToPace(recordService.getAverageSpeed(), metricUnits, false);
                }
                case DataField.STARTFINISH: { // distance to the end of the current or next ghost
                    // With no recorded locations there is no position to measure against, so the
                    // field falls back to "0" before it looks at the ghost.
                    if (recordService.noLocations()) {
                        return "0";
                    }
                    if (ghost == null) {
                        return "0";
                    }
                    float value;
                    // type 2 is an interval ghost, which may count down time instead of distance
                    if(ghost.started && ghost.type == Ghost.INTERVAL && ((GhostInterval) ghost).isTimeInterval()) {
                        return Conversions.SecondsToMinutes((int)ghost.distanceToFinish(recordService));
                    } else if (ghost.started) {
                        value = ghost.distanceToFinish(recordService);
                    } else if (ghost.type == Ghost.GUIDE) {
                        value = ghost.distanceToFinish(recordService);
                    } else {
                        // An ordinary ghost that has not started shows the distance to the next
                        // ghost not yet started. Here the ghost is non-null and came from the
                        // ghost manager, so the manager is non-null as well.
                        value = recordService.getGhostManager().getNextDistanceNotStarted();
                    }

                    // The float is widened to double before conversion. For example, 1234 m shows
                    // as 1.23 km or 0.77 mi.
                    double distance = value;
                    if(metricUnits) {
                        return String.format("%.2f", distance / 1000.0);
                    } else {
                        return String.format("%.2f", distance * 0.000621371192);
                    }
                }
                case DataField.NEXTGHOST: { // distance to the next ghost not yet started
                    // This field needs no current ghost, only the ghost manager, so it checks the
                    // manager directly instead of the ghost variable.
                    if (recordService.noLocations() || recordService.getGhostManager() == null) {
                        return "0";
                    }
                    float value = recordService.getGhostManager().getNextDistanceNotStarted();
                    if(metricUnits) {
                        // value is a float, so value / 1000 is float division and 1500 m shows as
                        // 1.50 rather than being cut to a whole number.
                        return String.format("%.2f", value / 1000);
                    } else {
                        return String.format("%.2f", value * 0.000621371192);
                    }
                }
                case DataField.FINISH: {
                    if (recordService.noLocations()) {
                        return "0";
                    }
                    if (ghost == null) {
                        return "0";
                    }
                    // The finish distance only means something once the ghost has started; until
                    // then the field shows "0".
                    if(!ghost.started) {
                        return "0";
                    }
                    // A time-based interval counts down seconds instead of metres, in the same way
                    // as in STARTFINISH.
                    if (ghost.type == Ghost.INTERVAL && ((GhostInterval) ghost).isTimeInterval()) {
                        return Conversions.SecondsToMinutes((int)ghost.distanceToFinish(recordService));
                    }
                    if(metricUnits) {
                        // distanceToFinish is called once, inside whichever unit branch runs.
                        return String.format("%.2f", ghost.distanceToFinish(recordService) / 1000);
                    } else {
                        return String.format("%.2f", ghost.distanceToFinish(recordService) * 0.000621371192);
                    }
                }
                case DataField.SPLITTIME: {
                    if (recordService.noLocations()) {
                        return "0";
                    }
                    if (ghost == null) {
                        return "0";
                    }
                    if(!ghost.started) {
                        return "0";
                    }
                    // The split time, in seconds, is formatted by SecondsInToTime. The view form
                    // of update uses its sign to pick the colour.
                    return Conversions.SecondsInToTime(ghost.getSplitTime(recordService));
                }
                case DataField.SPLITDISTANCE: {
                    if (recordService.noLocations()) {
                        return "0";
                    }
                    if (ghost == null) {
                        return "0";
                    }
                    if(!ghost.started) {
                        return "0";
                    }
                    if(metricUnits) {
                        // The split distance, in metres, is converted to km or miles with two
                        // decimals, in the same way as the other ghost distances.
                        return String.format("%.2f", ghost.getSplitDistance(recordService) / 1000);
                    } else {
                        return String.format("%.2f", ghost.getSplitDistance(recordService) * 0.000621371192);
                    }
                }
                case DataField.SPLITSPEED: {
                    if (recordService.noLocations()) {
                        return "0";
                    }
                    if (ghost == null) {
                        return "0";
                    }
                    if(!ghost.started) {
                        return "0";
                    }
                    // The split speed is passed to MetersToSpeed along with the unit flag, so that
                    // call picks the units.
                    return Conversions.MetersToSpeed(ghost.getSplitSpeed(recordService), metricUnits, false);
                }
                // Both clock fields share this code and both follow the device's 24-hour setting,
                // so CLOCK_24 does not force a 24-hour display. In 12-hour mode 15:05 shows as
                // 03:05, with no AM or PM marker.
                case DataField.CLOCK_24:
                case DataField.CLOCK:
                    timeFormat = "HH:mm";
                    if (!DateFormat.is24HourFormat(recordService.getContext())) {
                        timeFormat = "hh:mm";
                    }
                    // A new SimpleDateFormat is built on every call, using the default locale and
                    // time zone, and formats the current moment.
                    return new SimpleDateFormat(timeFormat).format(System.currentTimeMillis());
                case DataField.GHOST_NAME: {
                    // "Ghost" is the placeholder name until there are locations and a current
                    // ghost. getLabelText gives this field an empty label, so this text stands
                    // alone.
                    if (recordService.noLocations()) {
                        return "Ghost";
                    }
                    if (ghost == null) {
                        return "Ghost";
                    } else {
                        return ghost.name;
                    }
                }
                case DataField.AVGHEARTRATE: {
                    // The average BPM is read from the sensor manager and printed as is.
                    return String.valueOf(recordService.getSensorManager().getAverageBPM());
                }
                case DataField.TIME_GHOST: {
                    // Until the ghost has started, the field shows the placeholder from resetText,
                    // "0:00", instead of a time on ghost.
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        return resetText(recordService.getContext(), type);
                    }
                    return Conversions.SecondsToMinutes(ghost.getTimeOnGhost(recordService));
                }
                case DataField.SPEED_GHOST: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        return resetText(recordService.getContext(), type);
                    }
                    // The average speed since the ghost started is the distance covered since
                    // distanceStarted divided by the seconds on the ghost. For example, 1500 m
                    // over 300 s is 5 m/s. The cast makes the division floating point, so a zero
                    // time gives Infinity or NaN rather than an exception.
                    return Conversions.MetersToSpeed((double) (recordService.getDistance() - ghost.distanceStarted) / ghost.getTimeOnGhost(recordService), metricUnits, false);
                }
                case DataField.PACE_GHOST: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        return resetText(recordService.getContext(), type);
                    }
                    // The same average speed as SPEED_GHOST is fed to MetersToPace to give time
                    // per km or mile.
                    return Conversions.MetersToPace((double) (recordService.getDistance() - ghost.distanceStarted) / ghost.getTimeOnGhost(recordService), metricUnits, false);
                }
                case DataField.DISTANCE_GHOST: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        return resetText(recordService.getContext(), type);
                    }
                    // The distance covered since the ghost started is the total distance minus the
                    // distance recorded when it started.
                    return Conversions.MetersToDistance(recordService.getDistance() - ghost.distanceStarted, metricUnits, false);
                }
                case DataField.LAP_TIME: {
                    // Each lap field falls back to resetText when there is no lap manager. That
                    // gives "0:00" for lap times and paces, "0.00" for lap distance, "0.0" for lap
                    // speeds and "0" for the lap count.
                    if (recordService.getLapManager() != null) {
                        return Conversions.SecondsToMinutes(recordService.getLapManager().getTime());
                    } else {
                        return resetText(null,type);
                    }
                }
                case DataField.LAP_DISTANCE: {
                    if (recordService.getLapManager() != null) {
                        // The lap distance goes through MetersToDistance, so its format comes from
                        // Conversions and not from the inline km or mile factors used above.
                        return Conversions.MetersToDistance(recordService.getLapManager().getDistance(), metricUnits, false);
                    } else {
                        return resetText(null,type);
                    }
                }
                case DataField.LAP_SPEED: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.MetersToSpeed(recordService.getLapManager().getSpeed(), metricUnits, false);
                    } else {
                        return resetText(null,type);
                    }
                }
                case DataField.LAP_PACE: {
                    if (recordService.getLapManager() != null) {
                        // The lap pace is built from the lap speed, in the same way as PACE is
                        // built from a speed.
                        return Conversions.MetersToPace(recordService.getLapManager().getSpeed(), metricUnits, false);
                    } else {
                        return resetText(null,type);
                    }
                }
                case DataField.LAP: {
                    if (recordService.getLapManager() != null) {
                        // Concatenating with "" turns the lap number into a string.
                        return "" + recordService.getLapManager().getLap();
                    } else {
                        return resetText(null,type);
                    }
                }
                case DataField.LAST_LAP_PACE: {
                    if (recordService.getLapManager() != null) {
                        // The last lap's pace and speed both come from the same getLastLapSpeed
                        // value, converted in two different ways.
                        return Conversions.MetersToPace(recordService.getLapManager().getLastLapSpeed(), metricUnits, false);
                    } else {
                        return resetText(null,type);
                    }
                }
                case DataField.LAST_LAP_SPEED: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.MetersToSpeed(recordService.getLapManager().getLastLapSpeed(), metricUnits, false);
                    } else {
                        return resetText(null, type);
                    }
                }
                case DataField.LAST_LAP_TIME: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.SecondsToMinutes(recordService.getLapManager().getLastLapTime());
                    } else {
                        return resetText(null,type);
                    }
                }
                case DataField.ELEVATION_GAIN: {
                    // The elevation gain uses Conversions with metricAltitude, unlike ELEVATION,
                    // which applies the feet factor inline.
                    return Conversions.MetersToAltitude(recordService.getElevationGain(), metricAltitude,false);
                }
                case DataField.CALORIES: {
                    // Calories, heart-rate percent and battery percent are printed exactly as the
                    // service returns them.
                    return String.valueOf(recordService.getCalories());
                }
                case DataField.HEARTRATEPERCENT: {
                    return String.valueOf(recordService.getHeartRatePercent());
                }
                case DataField.BATTERYPERCENT: {
                    return String.valueOf(recordService.getBatteryPercent());
                }
                case DataField.BEARING: {
                    int bearing = recordService.getBearing();
                    // Wraps a negative bearing into the 0 to 360 range by adding one turn. For
                    // example, -90 becomes 270.
                    if(bearing < 0) {
                        bearing += 360;
                    }
                    return String.valueOf(bearing);
                }
                case DataField.LAST_KM_PACE: {
                    // The unit flag is fixed to true here, and to false for LAST_MI_PACE, instead
                    // of following metricUnits. getLastUnitSpeed is asked for the speed over the
                    // matching last unit.
                    return Conversions.MetersToPace(recordService.getLastUnitSpeed(true), true, false);
                }
                case DataField.LAST_MI_PACE: {
                    return Conversions.MetersToPace(recordService.getLastUnitSpeed(false), false, false);
                }
                case DataField.SPLITPACE: { // pace difference to the ghost, in seconds per km or mile
                    if(recordService.noLocations()) {
                        return "0:00";
                    }
                    if(ghost == null || !ghost.started) {
                        return "0:00";
                    }
                    // A mile is 1609.344 m. Each speed is turned into seconds per unit only when
                    // it is positive; a zero speed stays 0, so there is no division by zero.
                    double unitDistance = metricUnits ? 1000.0 : 1609.344;
                    double ghostPace = ghost.getGhostSpeed();
                    if(ghostPace > 0) {
                        // For example, a ghost at 4 m/s gives 1000 / 4 = 250 s per km.
                        ghostPace = unitDistance / ghostPace;
                    }
                    double pace = recordService.getPace();
                    if(pace > 0) {
                        // For example, a runner at 5 m/s gives 200 s per km. The difference is
                        // then 250 - 200 = 50 s, which is positive when the runner is faster than
                        // the ghost.
                        pace = unitDistance / pace;
                    }
                    // The cast cuts the value toward zero, so 50.7 becomes 50 and -50.7 becomes
                    // -50, before it is formatted as minutes and seconds.
                    return Conversions.SecondsToMinutes((int) (ghostPace - pace));
                }
                case DataField.TEMPERATURE: {
                    // Temperature is shown with one decimal; setUnitText gives its suffix as
                    // degrees c.
                    return String.format("%.1f", recordService.getSensorManager().getTemperature());
                }
                case DataField.POWER_TEN: {
                    // The power source is looked up by its Sensor.POWER key and cast to Power. If
                    // there is no such source, the field shows "0" instead of a 10-second average.
                    Power power = (Power) recordService.getSensorManager().getSource(Sensor.POWER);
                    if(power != null) {
                        return String.valueOf(power.get10SecondPower());
                    } else {
                        return "0";
                    }
                }
                case DataField.MAX_SPEED: {
                    // The maximum speed uses the same m/s to kph or mph factors as SPEED.
                    calc = recordService.getMaxSpeed();
                    if(metricUnits) {
                        return String.format("%.1f", calc * 3.6);
                    } else {
                        return String.format("%.1f", calc * 2.23693629);
                    }
                }
                case DataField.HEARTRATE_ZONE: {
                    // The zone number is printed as the service returns it.
                    return String.valueOf(recordService.getHeartRateZone());
                }
                case DataField.HEARTRATE_PERCENT_IN_ZONE: { // heart rate zone and percent through it, for the bar
                    // Defaults to zone 0 at 0 percent when there is no sensor manager. The result
                    // is the two values joined by a comma, such as "3,45". The view form of update
                    // has no case for this field, so there it falls to the default "0".
                    int[] zone = {0, 0};
                    if (recordService.getSensorManager() != null) {
                        zone = recordService.getSensorManager().getZoneAndPercentOnBar();
                    }
                    return zone[0] + "," + zone[1];
                }
                default:
                    // Any type not listed above shows "0".
                    return "0";
            }
        }
        // With no service, the placeholder is built without a Context. The battery then reads
        // "100" and the clock uses 24-hour format.
        return resetText(null, type);
    }

    /**
     * Writes the field's text straight into wearViewBase instead of returning it. For split fields
     * it also sets a colour state, and ambient is passed along with it. A non-null detail takes
     * the place of the ghost manager's current ghost. With no data, the view's own reset is
     * called, whereas the lap fields write resetText into the view instead.
     */
    public static void update(WearViewBase wearViewBase, int type, RecordService recordService, boolean metricUnits, boolean metricAltitude, boolean ambient, GhostDetail detail) {
        double temp;
        String timeFormat;
        long seconds;

        if(recordService != null) {

            GhostDetail ghost = null;
            // A ghost passed in by the caller wins, so a view can show figures for a chosen ghost
            // rather than the manager's current one.
            if(detail != null) {
                ghost = detail;
            } else {
                if (recordService.getGhostManager() != null) {
                    ghost = recordService.getGhostManager().getCurrentGhost();

                }
            }
            switch(type) {
                case DataField.TIME: { // elapsed time, blinking while auto paused
                    if(recordService.isRecording()) {
                        seconds = recordService.getTotalTime();
                    }  else {
                        seconds = 0;
                    }
                    // The same odd-second blink as the string form. Here it writes an empty string
                    // into the view and returns early.
                    if (recordService.isAutoPaused()) {
                        if ((System.currentTimeMillis() / 1000 & 1) != 0) {
                            wearViewBase.setDataText("");
                            return;
                        }
                    }
                    wearViewBase.setDataText(Conversions.SecondsTo6DigitTime(seconds));
                    break;
                }
                case DataField.DISTANCE: { // distance, fewer decimals when large and not on a single row
                    temp = recordService.getDistance();
                    if(metricUnits) {
                        temp/= 1000;
                    } else {
                        temp*= 0.000621371192;
                    }
                    // Uses the thresholds >= 100 and >= 10, and trims decimals only when the view
                    // is not on a single row. For example, 123.456 km shows as "123" on a
                    // multi-row view, but as "123.46" on a single row.
                    if(temp >= 100 && !wearViewBase.isOnSingleRow()) {
                        wearViewBase.setDataText(String.format("%.0f", temp));
                        return;
                    }
                    if(temp >= 10 && !wearViewBase.isOnSingleRow()) {
                        wearViewBase.setDataText(String.format("%.1f", temp));
                        return;
                    }
                    // A single-row view, or a value below 10, always gets two decimals.
                    wearViewBase.setDataText(String.format("%.2f", temp));

                    break;
                }
                case DataField.SPEED: {
                    // This uses the same m/s to kph or mph factors as the string form.
                    double calc = recordService.getSpeed();
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.1f", calc * 3.6));
                    } else {
                        wearViewBase.setDataText(String.format("%.1f", calc * 2.23693629));
                    }
                    break;
                }
                case DataField.AVGSPEED: {
                    double calc = recordService.getAverageSpeed();
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.1f", calc * 3.6));
                    } else {
                        wearViewBase.setDataText(String.format("%.1f", calc * 2.23693629));
                    }
                    break;
                }
                case DataField.ELEVATION: {
                    temp = recordService.getAltitude();
                    if(!metricAltitude) {
                        temp*= 3.2808399;
                    }
                    wearViewBase.setDataText(String.format("%.0f", temp));
                    break;
                }
                case DataField.GRADIENT: {
                    wearViewBase.setDataText(String.format("%.1f", recordService.getGradient()));
                    break;
                }
                case DataField.HEARTRATE: {
                    wearViewBase.setDataText(String.valueOf(recordService.getSensorManager().getBpm()));
                    break;
                }
                case DataField.CADENCE: {
                    wearViewBase.setDataText(String.valueOf(recordService.getSensorManager().getCadence()));
                    break;
                }
                case DataField.POWER: {
                    wearViewBase.setDataText(String.valueOf(recordService.getSensorManager().getPower()));
                    break;
                }
                case DataField.PACE: {
                    wearViewBase.setDataText(Conversions.MetersToPace(recordService.getPace(), metricUnits, false));
                    break;
                }
                case DataField.AVGPACE: {
                    wearViewBase.setDataText(Conversions.MetersToPace(recordService.getAverageSpeed(), metricUnits, false));
                    break;
                }
                case DataField.STARTFINISH: { // distance to the end of the current or next ghost
                    // With no locations the view resets itself, instead of showing "0" text as the
                    // string form does.
                    if (recordService.noLocations()) {
                        wearViewBase.reset();
                        break;
                    }
                    if (ghost == null) {
                        wearViewBase.reset();
                        break;
                    }
                    float value;
                    // type 2 is an interval ghost, which may count down time instead of distance
                    if(ghost.started && ghost.type == Ghost.INTERVAL && ((GhostInterval) ghost).isTimeInterval()) {
                        wearViewBase.setDataText(Conversions.SecondsToMinutes((int)ghost.distanceToFinish(recordService)));
                        break;
                    } else if (ghost.started) {
                        value = ghost.distanceToFinish(recordService);
                    } else if (ghost.type == Ghost.GUIDE) {
                        value = ghost.distanceToFinish(recordService);
                    } else {
                        // An ordinary ghost that has not started shows the distance to the next
                        // ghost not yet started.
                        value = recordService.getGhostManager().getNextDistanceNotStarted();
                    }

                    double distance = value;
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.2f", distance / 1000.0));
                    } else {
                        wearViewBase.setDataText(String.format("%.2f", distance * 0.000621371192));
                    }
                    break;
                }
                case DataField.NEXTGHOST: {
                    // Like the string form, this needs only the ghost manager and not a current
                    // ghost.
                    if (recordService.noLocations() || recordService.getGhostManager() == null) {
                        wearViewBase.reset();
                        break;
                    }
                    float value = recordService.getGhostManager().getNextDistanceNotStarted();
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.2f", value / 1000));
                    } else {
                        wearViewBase.setDataText(String.format("%.2f", value * 0.000621371192));
                    }
                    break;
                }
                case DataField.FINISH: {
                    if (recordService.noLocations()) {
                        wearViewBase.reset();
                        break;
                    }
                    if (ghost == null) {
                        wearViewBase.reset();
                        break;
                    }
                    // A ghost that has not started resets the view instead of showing a finish
                    // distance.
                    if(!ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    if (ghost.type == Ghost.INTERVAL && ((GhostInterval) ghost).isTimeInterval()) {
                        wearViewBase.setDataText(Conversions.SecondsToMinutes((int)ghost.distanceToFinish(recordService)));
                        break;
                    }
                    // distanceToFinish is read once and kept in a double, then converted to km or
                    // miles with two decimals.
                    double distance = ghost.distanceToFinish(recordService);
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.2f", distance / 1000.0));
                    } else {
                        wearViewBase.setDataText(String.format("%.2f", distance * 0.000621371192));
                    }
                    break;
                }
                case DataField.SPLITTIME: {
                    if (recordService.noLocations()) {
                        wearViewBase.reset();
                        break;
                    }
                    if (ghost == null) {
                        wearViewBase.reset();
                        break;
                    }
                    if(!ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    int diff;
                    diff = ghost.getSplitTime(recordService);
                    
                    // A negative split time gets COLOUR_POSITIVE, while zero or more gets
                    // COLOUR_NEGATIVE. This sign convention is the opposite of split distance and
                    // split speed below.
                    if(diff < 0) {
                        wearViewBase.setColourState(WearViewBase.COLOUR_POSITIVE, ambient);
                    } else {
                        wearViewBase.setColourState(WearViewBase.COLOUR_NEGATIVE, ambient);
                    }

                    // The text is set after the colour, from the same diff value.
                    wearViewBase.setDataText(Conversions.SecondsInToTime(diff));
                    break;
                }
                case DataField.SPLITDISTANCE: {
                    if (recordService.noLocations()) {
                        wearViewBase.reset();
                        break;
                    }
                    if (ghost == null) {
                        wearViewBase.reset();
                        break;
                    }
                    if(!ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    
                    float diff;
                    diff = ghost.getSplitDistance(recordService);
                    
                    // A split distance above zero gets COLOUR_POSITIVE, while zero or less gets
                    // COLOUR_NEGATIVE.
                    if(diff > 0) {
                        wearViewBase.setColourState(WearViewBase.COLOUR_POSITIVE, ambient);
                    } else {
                        wearViewBase.setColourState(WearViewBase.COLOUR_NEGATIVE, ambient);
                    }
                    
                    if(metricUnits) {
                        // diff is a float, so dividing by 1000 keeps the fraction. For example,
                        // -250 m shows as -0.25.
                        wearViewBase.setDataText(String.format("%.2f", diff / 1000));
                    } else {
                        wearViewBase.setDataText(String.format("%.2f", diff * 0.000621371192));
                    }
                    break;
                }
                case DataField.SPLITSPEED: {
                    if (recordService.noLocations()) {
                        wearViewBase.reset();
                        break;
                    }
                    if (ghost == null) {
                        wearViewBase.reset();
                        break;
                    }
                    if(!ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    float diff;
                    diff = ghost.getSplitSpeed(recordService);
                    
                    // A split speed above zero gets COLOUR_POSITIVE, while zero or less gets
                    // COLOUR_NEGATIVE.
                    if(diff > 0) {
                        wearViewBase.setColourState(WearViewBase.COLOUR_POSITIVE, ambient);
                    } else {
                        wearViewBase.setColourState(WearViewBase.COLOUR_NEGATIVE, ambient);
                    }

                    wearViewBase.setDataText(Conversions.MetersToSpeed(diff, metricUnits, false));
                    break;
                }
                case DataField.CLOCK_24:
                case DataField.CLOCK:
                    timeFormat = "HH:mm";
                    // The 12-hour format applies only when the device setting says so, as in the
                    // string form.
                    if (!DateFormat.is24HourFormat(recordService.getContext())) {
                        timeFormat = "hh:mm";
                    }
                    wearViewBase.setDataText(new SimpleDateFormat(timeFormat).format(System.currentTimeMillis()));
                    break;
                case DataField.GHOST_NAME: {
                    // Shows the placeholder name "Ghost" until there are locations and a ghost.
                    // With the detail parameter, that ghost's name is used instead of the current
                    // one.
                    if (recordService.noLocations()) {
                        wearViewBase.setDataText("Ghost");
                        break;
                    }
                    if (ghost == null) {
                        wearViewBase.setDataText("Ghost");
                        break;
                    } else {
                        wearViewBase.setDataText(ghost.name);
                    }
                    break;
                }
                case DataField.AVGHEARTRATE: {
                    wearViewBase.setDataText(String.valueOf(recordService.getSensorManager().getAverageBPM()));
                    break;
                }
                case DataField.TIME_GHOST: {
                    // Each of the four ghost-average fields resets the view until the ghost has
                    // started.
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    wearViewBase.setDataText(Conversions.SecondsToMinutes(ghost.getTimeOnGhost(recordService)));
                    break;
                }
                case DataField.SPEED_GHOST: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    // The same distance-over-time average as the string form. With a zero time on
                    // ghost, the floating-point division gives Infinity or NaN rather than an
                    // exception.
                    wearViewBase.setDataText(Conversions.MetersToSpeed((double) (recordService.getDistance() - ghost.distanceStarted) / ghost.getTimeOnGhost(recordService), metricUnits, false));
                    break;
                }
                case DataField.PACE_GHOST: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    wearViewBase.setDataText(Conversions.MetersToPace((double) (recordService.getDistance() - ghost.distanceStarted) / ghost.getTimeOnGhost(recordService), metricUnits, false));
                    break;
                }
                case DataField.DISTANCE_GHOST: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    wearViewBase.setDataText(Conversions.MetersToDistance(recordService.getDistance() - ghost.distanceStarted, metricUnits, false));
                    break;
                }
                case DataField.LAP_TIME: {
                    // Without a lap manager, the lap fields write resetText placeholders into the
                    // view instead of calling reset.
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.SecondsToMinutes(recordService.getLapManager().getTime()));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case DataField.LAP_DISTANCE: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToDistance(recordService.getLapManager().getDistance(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case DataField.LAP_SPEED: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToSpeed(recordService.getLapManager().getSpeed(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case DataField.LAP_PACE: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToPace(recordService.getLapManager().getSpeed(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case DataField.LAST_LAP_TIME: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.SecondsToMinutes(recordService.getLapManager().getLastLapTime()));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case DataField.LAST_LAP_SPEED: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToSpeed(recordService.getLapManager().getLastLapSpeed(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case DataField.LAST_LAP_PACE: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToPace(recordService.getLapManager().getLastLapSpeed(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case DataField.LAP: {
                    if (recordService.getLapManager() != null) {
                        // Concatenating with "" turns the lap number into a string.
                        wearViewBase.setDataText("" + recordService.getLapManager().getLap());
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case DataField.ELEVATION_GAIN: {
                    wearViewBase.setDataText(Conversions.MetersToAltitude(recordService.getElevationGain(), metricAltitude, false));
                    break;
                }
                case DataField.CALORIES: {
                    wearViewBase.setDataText(String.valueOf(recordService.getCalories()));
                    break;
                }
                case DataField.HEARTRATEPERCENT: {
                    wearViewBase.setDataText(String.valueOf(recordService.getHeartRatePercent()));
                    break;
                }
                case DataField.BATTERYPERCENT: {
                    wearViewBase.setDataText(String.valueOf(recordService.getBatteryPercent()));
                    break;
                }
                case DataField.BEARING: {
                    // A negative bearing wraps into the 0 to 360 range by adding one turn. For
                    // example, -45 becomes 315.
                    int bearing = recordService.getBearing();
                    if(bearing < 0) {
                        bearing += 360;
                    }
                    wearViewBase.setDataText(String.valueOf(bearing));
                    break;
                }
                case DataField.LAST_KM_PACE: {
                    // The unit flag is fixed to true here, and to false for LAST_MI_PACE, as in
                    // the string form.
                    wearViewBase.setDataText(Conversions.MetersToPace(recordService.getLastUnitSpeed(true), true, false));
                    break;
                }
                case DataField.LAST_MI_PACE: {
                    wearViewBase.setDataText(Conversions.MetersToPace(recordService.getLastUnitSpeed(false), false, false));
                    break;
                }
                case DataField.SPLITPACE: { // pace difference to the ghost, in seconds per km or mile
                    if(recordService.noLocations()) {
                        wearViewBase.reset();
                        break;
                    }
                    if(ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    // Pace seconds per km or mile are worked out as in the string form. A zero
                    // speed stays 0 and is not divided.
                    double unitDistance = metricUnits ? 1000.0 : 1609.344;
                    double ghostPace = ghost.getGhostSpeed();
                    if(ghostPace > 0) {
                        ghostPace = unitDistance / ghostPace;
                    }
                    double pace = recordService.getPace();
                    if(pace > 0) {
                        pace = unitDistance / pace;
                    }

                    double difference = ghostPace - pace;
                    // A positive difference, meaning the runner is faster than the ghost, gets
                    // COLOUR_POSITIVE. Zero or slower gets COLOUR_NEGATIVE.
                    if(difference > 0) {
                        wearViewBase.setColourState(WearViewBase.COLOUR_POSITIVE, ambient);
                    } else {
                        wearViewBase.setColourState(WearViewBase.COLOUR_NEGATIVE, ambient);
                    }
                    
                    // The cast cuts the difference toward zero before formatting.
                    wearViewBase.setDataText(Conversions.SecondsToMinutes((int) difference));
                    break;
                }
                case DataField.TEMPERATURE: {
                    SensorManager sensorManager = recordService.getSensorManager();
                    // When there is no sensor manager, no text is written, so the view keeps
                    // whatever it showed before.
                    if(sensorManager != null) {
                        wearViewBase.setDataText(String.format("%.1f", sensorManager.getTemperature()));
                    }
                    break;
                }
                case DataField.POWER_TEN: {
                    Power power = (Power) recordService.getSensorManager().getSource(Sensor.POWER);
                    // When there is no power source, no text is written and the previous value
                    // stays on the view.
                    if(power != null) {
                        wearViewBase.setDataText(String.valueOf(power.get10SecondPower()));
                    }
                    break;
                }
                case DataField.MAX_SPEED: {
                    // The maximum speed uses the same kph or mph factors as SPEED.
                    double calc = recordService.getMaxSpeed();
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.1f", calc * 3.6));
                    } else {
                        wearViewBase.setDataText(String.format("%.1f", calc * 2.23693629));
                    }
                    break;
                }
                case DataField.HEARTRATE_ZONE: {
                    wearViewBase.setDataText(String.valueOf(recordService.getHeartRateZone()));
                    break;
                }
                // Types without a case here show "0". This includes HEARTRATE_PERCENT_IN_ZONE,
                // which only the string form handles.
                default:
                    wearViewBase.setDataText("0");
            }
        } else {
            // With no service the view clears itself, instead of showing a placeholder built by
            // resetText.
            wearViewBase.reset();
        }
    }

    /**
     * Gives the label shown beside a field's value. GHOST_NAME gets an empty label because its
     * value is itself the name. Every other type takes its name from its DataField.DATA_FIELDS
     * entry, in the given Context.
     */
    public static String getLabelText(Context context, int type) {
        switch (type) {
            case DataField.GHOST_NAME: {
                return "";
            }
            default: {
                return DataField.DATA_FIELDS.get(type).getName(context);
            }
        }
    }

    /**
     * Gives placeholder text in the same shape the field shows when it has data. Distances get two
     * decimals, speeds one decimal, and time-like fields get "0:00". A null context is allowed:
     * the battery then gives "100" and the clock falls back to 24-hour format.
     */
    public static String resetText(Context context, int type) {
        switch(type) {
            case DataField.TIME: {
                return "0:00:00";
            }
            // All three distance fields share the two-decimal zero.
            case DataField.DISTANCE:
            case DataField.DISTANCE_GHOST:
            case DataField.LAP_DISTANCE: {
                return "0.00";
            }
            case DataField.SPEED:
            case DataField.AVGSPEED:
            case DataField.SPEED_GHOST:
            case DataField.LAP_SPEED:
            case DataField.LAST_LAP_SPEED:
            case DataField.MAX_SPEED: {
                return "0.0";
            }
            // Pace, lap time, time on ghost and split pace all share the minutes-and-seconds zero.
            case DataField.PACE:
            case DataField.AVGPACE:
            case DataField.TIME_GHOST:
            case DataField.PACE_GHOST:
            case DataField.LAP_TIME:
            case DataField.LAP_PACE:
            case DataField.LAST_LAP_PACE:
            case DataField.LAST_KM_PACE:
            case DataField.LAST_MI_PACE:
            case DataField.SPLITPACE: {
                return "0:00";
            }
            case DataField.BATTERYPERCENT: {
                if (context != null) {
                    // Passing a null receiver with ACTION_BATTERY_CHANGED returns the sticky
                    // battery intent without registering anything, so the current level can be
                    // read on the spot.
                    Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // Multiplying before dividing keeps integer precision. For example, level 150
                    // on scale 200 gives 15000 / 200 = 75. A missing level (-1) falls through to
                    // "100".
                    if (level > -1) {
                        return (level * 100) / scale + "";
                    }
                }
                return "100";
            }
            case DataField.CLOCK_24:
            case DataField.CLOCK:
                String timeFormat = "HH:mm";
                // The 12-hour format is used only when a context is given and the device is not
                // set to 24 hours.
                if (context != null && !DateFormat.is24HourFormat(context)) {
                    timeFormat = "hh:mm";
                }
                SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
                return sdf.format(System.currentTimeMillis());
            case DataField.GHOST_NAME: {
                return "Ghost";
            }
            // Any other type, such as cadence, power or a split field, resets to "0".
            default:
                return "0";
        }
    }

    /**
     * Sorts fields into refresh categories. UPDATESECOND covers the fields listed here,
     * UPDATEOCASTIONAL covers the split time and split distance, and any other type, including
     * unknown ones, gets UPDATEONLOCCATION.
     */
    public static int GetUpdateAmount(int type) {
        switch (type) {
            case DataField.TIME:
            case DataField.SPEED:
            case DataField.ELEVATION:
            case DataField.HEARTRATE:
            case DataField.CADENCE:
            case DataField.POWER:
            case DataField.STARTFINISH:
            case DataField.FINISH:
            case DataField.CLOCK_24:
            case DataField.CLOCK:
            case DataField.AVGHEARTRATE:
            case DataField.TIME_GHOST:
            case DataField.LAP_TIME:
            case DataField.LAST_LAP_TIME:
            case DataField.LAST_LAP_DISTANCE:
            case DataField.LAST_LAP_PACE:
            case DataField.LAP:
            case DataField.HEARTRATEPERCENT:
            case DataField.TEMPERATURE:
            case DataField.POWER_TEN:
            case DataField.HEARTRATE_ZONE:
            case DataField.HEARTRATE_PERCENT_IN_ZONE:
                return BaseDataView.UPDATESECOND;
            // Only these two split fields get the occasional category. Split speed and split pace
            // fall to the location category.
            case DataField.SPLITTIME:
            case DataField.SPLITDISTANCE:
                return BaseDataView.UPDATEOCASTIONAL;
            default:
                return BaseDataView.UPDATEONLOCCATION;
        }
    }
    
    /**
     * Returns false for the ten types listed and true for any other type, including unknown ones.
     * A caller can use it to skip ghost refreshes for fields that do not ask for them.
     */
    public static boolean NeedsGhostUpdate(int type) {
        switch (type) {
            case DataField.TIME:
            case DataField.DISTANCE:
            case DataField.SPEED:
            case DataField.AVGSPEED:
            case DataField.ELEVATION:
            case DataField.GRADIENT:
            case DataField.HEARTRATE:
            case DataField.PACE:
            case DataField.AVGPACE:
            case DataField.TIME_GHOST:
                return false;
            default:
                return true;
        }
    }


    /**
     * Gives the unit suffix that matches the conversion update uses for the field. km or mi, kph
     * or mph and /km or /mi follow metricUnits, while m or ft follows metricAltitude. Fields not
     * listed, such as time, clock, calories, lap count, split time and split pace, get an empty
     * suffix.
     */
    public static String setUnitText(int type, boolean metricUnits, boolean metricAltitude) {
        switch(type) {
            case DataField.DISTANCE:
            case DataField.STARTFINISH:
            case DataField.NEXTGHOST:
            case DataField.FINISH:
            case DataField.SPLITDISTANCE:
            case DataField.LAP_DISTANCE:
                if(metricUnits) return "km";
                return "mi";
            case DataField.SPEED:
            case DataField.AVGSPEED:
            case DataField.SPLITSPEED:
            case DataField.SPEED_GHOST:
            case DataField.LAP_SPEED:
            case DataField.LAST_LAP_SPEED:
            case DataField.MAX_SPEED:
                // These suffixes pair with the 3.6 and 2.23693629 factors applied to metres per
                // second in update.
                if(metricUnits) return "kph";
                return "mph";
            case DataField.ELEVATION:
            case DataField.ELEVATION_GAIN:
                if(metricAltitude) return "m";
                return "ft";
            case DataField.GRADIENT:
            case DataField.HEARTRATEPERCENT:
            case DataField.BATTERYPERCENT:
                return "%";
            case DataField.HEARTRATE:
            case DataField.AVGHEARTRATE:
                return "bpm";
            case DataField.CADENCE:
                return "rpm";
            case DataField.POWER:
            case DataField.POWER_TEN:
                return "w";
            // This suffix follows metricUnits for every pace field listed, including LAST_KM_PACE
            // and LAST_MI_PACE, whose values are converted with a fixed unit flag in update.
            case DataField.PACE:
            case DataField.AVGPACE:
            case DataField.PACE_GHOST:
            case DataField.LAP_PACE:
            case DataField.LAST_LAP_PACE:
            case DataField.LAST_KM_PACE:
            case DataField.LAST_MI_PACE:
                if(metricUnits) return "/km";
                return "/mi";
            // Unicode 00b0 is the degree sign. The temperature suffix adds a lowercase c after it.
            case DataField.BEARING:
                return "\u00b0";
            case DataField.TEMPERATURE:
                return "\u00b0c";
        }
        // Any type without a case falls through here with no suffix.
        return "";
    }
}
