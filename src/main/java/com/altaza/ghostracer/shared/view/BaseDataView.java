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

public class BaseDataView {

    public static final int UPDATESECOND = 1;
    public static final int UPDATEOCASTIONAL = 2;
    public static final int UPDATEONLOCCATION = 3;

    public static String update(int type, RecordService recordService, boolean metricUnits, boolean metricAltitude) {
        double temp;
        String timeFormat;
        double calc;
        long seconds;

        if(recordService != null) {

            GhostDetail ghost = null;
            if(recordService.getGhostManager() != null) {
                ghost=recordService.getGhostManager().getCurrentGhost();

            }
            switch(type) {
                case 0: { // elapsed time, blinking while auto paused
                    if(recordService.isRecording()) {
                        seconds = recordService.getTotalTime();
                    }  else {
                        seconds = 0;
                    }
                    if (recordService.isAutoPaused()) {
                        if ((System.currentTimeMillis() / 1000 & 1) != 0) {
                            return "";
                        }
                    }
                    return Conversions.SecondsTo6DigitTime(seconds);
                }
                case 1: { // distance
                    temp = recordService.getDistance();
                    if(metricUnits) {
                        temp/= 1000;
                    } else {
                        temp*= 0.000621371192;
                    }
                    if (temp > 100) return String.format("%.1f", temp);
                    if (temp > 10) return String.format("%.1f", temp);
                    return String.format("%.2f", temp);
                }
                case 2: { // speed
                    calc = recordService.getSpeed();
                    if(metricUnits) {
                        return String.format("%.1f", calc * 3.6);
                    } else {
                        return String.format("%.1f", calc * 2.23693629);
                    }
                }
                case 3: { // average speed
                    calc = recordService.getAverageSpeed();
                    if(metricUnits) {
                        return String.format("%.1f", calc * 3.6);
                    } else {
                        return String.format("%.1f", calc * 2.23693629);
                    }
                }
                case 4: { // altitude
                    temp = recordService.getAltitude();
                    if(!metricAltitude) {
                        temp*= 3.2808399;
                    }
                    return String.format("%.0f", temp);
                }
                case 5: {
                    return String.format("%.1f", recordService.getGradient());
                }
                case 6: {
                    return String.valueOf(recordService.getSensorManager().getBpm());
                }
                case 7: {
                    return String.valueOf(recordService.getSensorManager().getCadence());
                }
                case 8: {
                    return String.valueOf(recordService.getSensorManager().getPower());
                }
                case 9: {
                    return Conversions.MetersToPace(recordService.getPace(), metricUnits, false);
                }
                case 10: {
                    return Conversions.MetersToPace(recordService.getAverageSpeed(), metricUnits, false);
                }
                case 11: { // distance to the end of the current or next ghost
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
                        value = recordService.getGhostManager().getNextDistanceNotStarted();
                    }

                    double distance = value;
                    if(metricUnits) {
                        return String.format("%.2f", distance / 1000.0);
                    } else {
                        return String.format("%.2f", distance * 0.000621371192);
                    }
                }
                case 12: { // distance to the next ghost not yet started
                    if (recordService.noLocations() || recordService.getGhostManager() == null) {
                        return "0";
                    }
                    float value = recordService.getGhostManager().getNextDistanceNotStarted();
                    if(metricUnits) {
                        return String.format("%.2f", value / 1000);
                    } else {
                        return String.format("%.2f", value * 0.000621371192);
                    }
                }
                case 13: {
                    if (recordService.noLocations()) {
                        return "0";
                    }
                    if (ghost == null) {
                        return "0";
                    }
                    if(!ghost.started) {
                        return "0";
                    }
                    if (ghost.type == Ghost.INTERVAL && ((GhostInterval) ghost).isTimeInterval()) {
                        return Conversions.SecondsToMinutes((int)ghost.distanceToFinish(recordService));
                    }
                    if(metricUnits) {
                        return String.format("%.2f", ghost.distanceToFinish(recordService) / 1000);
                    } else {
                        return String.format("%.2f", ghost.distanceToFinish(recordService) * 0.000621371192);
                    }
                }
                case 14: {
                    if (recordService.noLocations()) {
                        return "0";
                    }
                    if (ghost == null) {
                        return "0";
                    }
                    if(!ghost.started) {
                        return "0";
                    }
                    return Conversions.SecondsInToTime(ghost.getSplitTime(recordService));
                }
                case 15: {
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
                        return String.format("%.2f", ghost.getSplitDistance(recordService) / 1000);
                    } else {
                        return String.format("%.2f", ghost.getSplitDistance(recordService) * 0.000621371192);
                    }
                }
                case 16: {
                    if (recordService.noLocations()) {
                        return "0";
                    }
                    if (ghost == null) {
                        return "0";
                    }
                    if(!ghost.started) {
                        return "0";
                    }
                    return Conversions.MetersToSpeed(ghost.getSplitSpeed(recordService), metricUnits, false);
                }
                case 17:
                case 19:
                    timeFormat = "HH:mm";
                    if (!DateFormat.is24HourFormat(recordService.getContext())) {
                        timeFormat = "hh:mm";
                    }
                    return new SimpleDateFormat(timeFormat).format(System.currentTimeMillis());
                case 18: {
                    if (recordService.noLocations()) {
                        return "Ghost";
                    }
                    if (ghost == null) {
                        return "Ghost";
                    } else {
                        return ghost.name;
                    }
                }
                case 20: {
                    return String.valueOf(recordService.getSensorManager().getAverageBPM());
                }
                case 21: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        return resetText(recordService.getContext(), type);
                    }
                    return Conversions.SecondsToMinutes(ghost.getTimeOnGhost(recordService));
                }
                case 22: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        return resetText(recordService.getContext(), type);
                    }
                    return Conversions.MetersToSpeed((double) (recordService.getDistance() - ghost.distanceStarted) / ghost.getTimeOnGhost(recordService), metricUnits, false);
                }
                case 23: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        return resetText(recordService.getContext(), type);
                    }
                    return Conversions.MetersToPace((double) (recordService.getDistance() - ghost.distanceStarted) / ghost.getTimeOnGhost(recordService), metricUnits, false);
                }
                case 24: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        return resetText(recordService.getContext(), type);
                    }
                    return Conversions.MetersToDistance(recordService.getDistance() - ghost.distanceStarted, metricUnits, false);
                }
                case 25: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.SecondsToMinutes(recordService.getLapManager().getTime());
                    } else {
                        return resetText(null,type);
                    }
                }
                case 26: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.MetersToDistance(recordService.getLapManager().getDistance(), metricUnits, false);
                    } else {
                        return resetText(null,type);
                    }
                }
                case 27: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.MetersToSpeed(recordService.getLapManager().getSpeed(), metricUnits, false);
                    } else {
                        return resetText(null,type);
                    }
                }
                case 28: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.MetersToPace(recordService.getLapManager().getSpeed(), metricUnits, false);
                    } else {
                        return resetText(null,type);
                    }
                }
                case 33: {
                    if (recordService.getLapManager() != null) {
                        return "" + recordService.getLapManager().getLap();
                    } else {
                        return resetText(null,type);
                    }
                }
                case 32: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.MetersToPace(recordService.getLapManager().getLastLapSpeed(), metricUnits, false);
                    } else {
                        return resetText(null,type);
                    }
                }
                case 31: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.MetersToSpeed(recordService.getLapManager().getLastLapSpeed(), metricUnits, false);
                    } else {
                        return resetText(null, type);
                    }
                }
                case 29: {
                    if (recordService.getLapManager() != null) {
                        return Conversions.SecondsToMinutes(recordService.getLapManager().getLastLapTime());
                    } else {
                        return resetText(null,type);
                    }
                }
                case 35: {
                    return Conversions.MetersToAltitude(recordService.getElevationGain(), metricAltitude,false);
                }
                case 36: {
                    return String.valueOf(recordService.getCalories());
                }
                case 37: {
                    return String.valueOf(recordService.getHeartRatePercent());
                }
                case 38: {
                    return String.valueOf(recordService.getBatteryPercent());
                }
                case 45: {
                    int bearing = recordService.getBearing();
                    if(bearing < 0) {
                        bearing += 360;
                    }
                    return String.valueOf(bearing);
                }
                case 46: {
                    return Conversions.MetersToPace(recordService.getLastUnitSpeed(true), true, false);
                }
                case 47: {
                    return Conversions.MetersToPace(recordService.getLastUnitSpeed(false), false, false);
                }
                case 48: { // pace difference to the ghost, in seconds per km or mile
                    if(recordService.noLocations()) {
                        return "0:00";
                    }
                    if(ghost == null || !ghost.started) {
                        return "0:00";
                    }
                    double unitDistance = metricUnits ? 1000.0 : 1609.344;
                    double ghostPace = ghost.getGhostSpeed();
                    if(ghostPace > 0) {
                        ghostPace = unitDistance / ghostPace;
                    }
                    double pace = recordService.getPace();
                    if(pace > 0) {
                        pace = unitDistance / pace;
                    }
                    return Conversions.SecondsToMinutes((int) (ghostPace - pace));
                }
                case 49: {
                    return String.format("%.1f", recordService.getSensorManager().getTemperature());
                }
                case 50: {
                    Power power = (Power) recordService.getSensorManager().getSource(Sensor.POWER);
                    if(power != null) {
                        return String.valueOf(power.get10SecondPower());
                    } else {
                        return "0";
                    }
                }
                case 51: {
                    calc = recordService.getMaxSpeed();
                    if(metricUnits) {
                        return String.format("%.1f", calc * 3.6);
                    } else {
                        return String.format("%.1f", calc * 2.23693629);
                    }
                }
                case 52: {
                    return String.valueOf(recordService.getHeartRateZone());
                }
                case 53: { // heart rate zone and percent through it, for the bar
                    int[] zone = {0, 0};
                    if (recordService.getSensorManager() != null) {
                        zone = recordService.getSensorManager().getZoneAndPercentOnBar();
                    }
                    return zone[0] + "," + zone[1];
                }
                default:
                    return "0";
            }
        }
        return resetText(null, type);
    }

    public static void update(WearViewBase wearViewBase, int type, RecordService recordService, boolean metricUnits, boolean metricAltitude, boolean ambient, GhostDetail detail) {
        double temp;
        String timeFormat;
        long seconds;

        if(recordService != null) {

            GhostDetail ghost = null;
            if(detail != null) {
                ghost = detail;
            } else {
                if (recordService.getGhostManager() != null) {
                    ghost = recordService.getGhostManager().getCurrentGhost();

                }
            }
            switch(type) {
                case 0: { // elapsed time, blinking while auto paused
                    if(recordService.isRecording()) {
                        seconds = recordService.getTotalTime();
                    }  else {
                        seconds = 0;
                    }
                    if (recordService.isAutoPaused()) {
                        if ((System.currentTimeMillis() / 1000 & 1) != 0) {
                            wearViewBase.setDataText("");
                            return;
                        }
                    }
                    wearViewBase.setDataText(Conversions.SecondsTo6DigitTime(seconds));
                    break;
                }
                case 1: { // distance, fewer decimals when large and not on a single row
                    temp = recordService.getDistance();
                    if(metricUnits) {
                        temp/= 1000;
                    } else {
                        temp*= 0.000621371192;
                    }
                    if(temp >= 100 && !wearViewBase.isOnSingleRow()) {
                        wearViewBase.setDataText(String.format("%.0f", temp));
                        return;
                    }
                    if(temp >= 10 && !wearViewBase.isOnSingleRow()) {
                        wearViewBase.setDataText(String.format("%.1f", temp));
                        return;
                    }
                    wearViewBase.setDataText(String.format("%.2f", temp));

                    break;
                }
                case 2: {
                    double calc = recordService.getSpeed();
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.1f", calc * 3.6));
                    } else {
                        wearViewBase.setDataText(String.format("%.1f", calc * 2.23693629));
                    }
                    break;
                }
                case 3: {
                    double calc = recordService.getAverageSpeed();
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.1f", calc * 3.6));
                    } else {
                        wearViewBase.setDataText(String.format("%.1f", calc * 2.23693629));
                    }
                    break;
                }
                case 4: {
                    temp = recordService.getAltitude();
                    if(!metricAltitude) {
                        temp*= 3.2808399;
                    }
                    wearViewBase.setDataText(String.format("%.0f", temp));
                    break;
                }
                case 5: {
                    wearViewBase.setDataText(String.format("%.1f", recordService.getGradient()));
                    break;
                }
                case 6: {
                    wearViewBase.setDataText(String.valueOf(recordService.getSensorManager().getBpm()));
                    break;
                }
                case 7: {
                    wearViewBase.setDataText(String.valueOf(recordService.getSensorManager().getCadence()));
                    break;
                }
                case 8: {
                    wearViewBase.setDataText(String.valueOf(recordService.getSensorManager().getPower()));
                    break;
                }
                case 9: {
                    wearViewBase.setDataText(Conversions.MetersToPace(recordService.getPace(), metricUnits, false));
                    break;
                }
                case 10: {
                    wearViewBase.setDataText(Conversions.MetersToPace(recordService.getAverageSpeed(), metricUnits, false));
                    break;
                }
                case 11: { // distance to the end of the current or next ghost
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
                case 12: {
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
                case 13: {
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
                    if (ghost.type == Ghost.INTERVAL && ((GhostInterval) ghost).isTimeInterval()) {
                        wearViewBase.setDataText(Conversions.SecondsToMinutes((int)ghost.distanceToFinish(recordService)));
                        break;
                    }
                    double distance = ghost.distanceToFinish(recordService);
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.2f", distance / 1000.0));
                    } else {
                        wearViewBase.setDataText(String.format("%.2f", distance * 0.000621371192));
                    }
                    break;
                }
                case 14: {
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
                    
                    if(diff < 0) {
                        wearViewBase.setColourState(WearViewBase.COLOUR_POSITIVE, ambient);
                    } else {
                        wearViewBase.setColourState(WearViewBase.COLOUR_NEGATIVE, ambient);
                    }

                    wearViewBase.setDataText(Conversions.SecondsInToTime(diff));
                    break;
                }
                case 15: {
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
                    
                    if(diff > 0) {
                        wearViewBase.setColourState(WearViewBase.COLOUR_POSITIVE, ambient);
                    } else {
                        wearViewBase.setColourState(WearViewBase.COLOUR_NEGATIVE, ambient);
                    }
                    
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.2f", diff / 1000));
                    } else {
                        wearViewBase.setDataText(String.format("%.2f", diff * 0.000621371192));
                    }
                    break;
                }
                case 16: {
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
                    
                    if(diff > 0) {
                        wearViewBase.setColourState(WearViewBase.COLOUR_POSITIVE, ambient);
                    } else {
                        wearViewBase.setColourState(WearViewBase.COLOUR_NEGATIVE, ambient);
                    }

                    wearViewBase.setDataText(Conversions.MetersToSpeed(diff, metricUnits, false));
                    break;
                }
                case 17:
                case 19:
                    timeFormat = "HH:mm";
                    if (!DateFormat.is24HourFormat(recordService.getContext())) {
                        timeFormat = "hh:mm";
                    }
                    wearViewBase.setDataText(new SimpleDateFormat(timeFormat).format(System.currentTimeMillis()));
                    break;
                case 18: {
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
                case 20: {
                    wearViewBase.setDataText(String.valueOf(recordService.getSensorManager().getAverageBPM()));
                    break;
                }
                case 21: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    wearViewBase.setDataText(Conversions.SecondsToMinutes(ghost.getTimeOnGhost(recordService)));
                    break;
                }
                case 22: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    wearViewBase.setDataText(Conversions.MetersToSpeed((double) (recordService.getDistance() - ghost.distanceStarted) / ghost.getTimeOnGhost(recordService), metricUnits, false));
                    break;
                }
                case 23: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    wearViewBase.setDataText(Conversions.MetersToPace((double) (recordService.getDistance() - ghost.distanceStarted) / ghost.getTimeOnGhost(recordService), metricUnits, false));
                    break;
                }
                case 24: {
                    if (recordService.noLocations() || ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
                    wearViewBase.setDataText(Conversions.MetersToDistance(recordService.getDistance() - ghost.distanceStarted, metricUnits, false));
                    break;
                }
                case 25: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.SecondsToMinutes(recordService.getLapManager().getTime()));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case 26: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToDistance(recordService.getLapManager().getDistance(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case 27: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToSpeed(recordService.getLapManager().getSpeed(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case 28: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToPace(recordService.getLapManager().getSpeed(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case 29: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.SecondsToMinutes(recordService.getLapManager().getLastLapTime()));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case 31: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToSpeed(recordService.getLapManager().getLastLapSpeed(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case 32: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText(Conversions.MetersToPace(recordService.getLapManager().getLastLapSpeed(), metricUnits, false));
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case 33: {
                    if (recordService.getLapManager() != null) {
                        wearViewBase.setDataText("" + recordService.getLapManager().getLap());
                    } else {
                        wearViewBase.setDataText(resetText(null, type));
                    }
                    break;
                }
                case 35: {
                    wearViewBase.setDataText(Conversions.MetersToAltitude(recordService.getElevationGain(), metricAltitude, false));
                    break;
                }
                case 36: {
                    wearViewBase.setDataText(String.valueOf(recordService.getCalories()));
                    break;
                }
                case 37: {
                    wearViewBase.setDataText(String.valueOf(recordService.getHeartRatePercent()));
                    break;
                }
                case 38: {
                    wearViewBase.setDataText(String.valueOf(recordService.getBatteryPercent()));
                    break;
                }
                case 45: {
                    int bearing = recordService.getBearing();
                    if(bearing < 0) {
                        bearing += 360;
                    }
                    wearViewBase.setDataText(String.valueOf(bearing));
                    break;
                }
                case 46: {
                    wearViewBase.setDataText(Conversions.MetersToPace(recordService.getLastUnitSpeed(true), true, false));
                    break;
                }
                case 47: {
                    wearViewBase.setDataText(Conversions.MetersToPace(recordService.getLastUnitSpeed(false), false, false));
                    break;
                }
                case 48: { // pace difference to the ghost, in seconds per km or mile
                    if(recordService.noLocations()) {
                        wearViewBase.reset();
                        break;
                    }
                    if(ghost == null || !ghost.started) {
                        wearViewBase.reset();
                        break;
                    }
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
                    if(difference > 0) {
                        wearViewBase.setColourState(WearViewBase.COLOUR_POSITIVE, ambient);
                    } else {
                        wearViewBase.setColourState(WearViewBase.COLOUR_NEGATIVE, ambient);
                    }
                    
                    wearViewBase.setDataText(Conversions.SecondsToMinutes((int) difference));
                    break;
                }
                case 49: {
                    SensorManager sensorManager = recordService.getSensorManager();
                    if(sensorManager != null) {
                        wearViewBase.setDataText(String.format("%.1f", sensorManager.getTemperature()));
                    }
                    break;
                }
                case 50: {
                    Power power = (Power) recordService.getSensorManager().getSource(Sensor.POWER);
                    if(power != null) {
                        wearViewBase.setDataText(String.valueOf(power.get10SecondPower()));
                    }
                    break;
                }
                case 51: {
                    double calc = recordService.getMaxSpeed();
                    if(metricUnits) {
                        wearViewBase.setDataText(String.format("%.1f", calc * 3.6));
                    } else {
                        wearViewBase.setDataText(String.format("%.1f", calc * 2.23693629));
                    }
                    break;
                }
                case 52: {
                    wearViewBase.setDataText(String.valueOf(recordService.getHeartRateZone()));
                    break;
                }
                default:
                    wearViewBase.setDataText("0");
            }
        } else {
            wearViewBase.reset();
        }
    }

    public static String getLabelText(Context context, int type) {
        switch (type) {
            case 18: {
                return "";
            }
            default: {
                return DataField.DATA_FIELDS.get(type).getName(context);
            }
        }
    }

    public static String resetText(Context context, int type) {
        switch(type) {
            case 0: {
                return "0:00:00";
            }
            case 1:
            case 24:
            case 26: {
                return "0.00";
            }
            case 2:
            case 3:
            case 22:
            case 27:
            case 31:
            case 51: {
                return "0.0";
            }
            case 9:
            case 10:
            case 21:
            case 23:
            case 25:
            case 28:
            case 32:
            case 46:
            case 47:
            case 48: {
                return "0:00";
            }
            case 38: {
                if (context != null) {
                    Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    if (level > -1) {
                        return (level * 100) / scale + "";
                    }
                }
                return "100";
            }
            case 17:
            case 19:
                String timeFormat = "HH:mm";
                if (context != null && !DateFormat.is24HourFormat(context)) {
                    timeFormat = "hh:mm";
                }
                SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
                return sdf.format(System.currentTimeMillis());
            case 18: {
                return "Ghost";
            }
            default:
                return "0";
        }
    }

    public static int GetUpdateAmount(int type) {
        switch (type) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 13:
            case 17:
            case 19:
            case 20:
            case 21:
            case 25:
            case 29:
            case 30:
            case 32:
            case 33:
            case 37:
            case 49:
            case 50:
            case 52:
            case 53:
                return BaseDataView.UPDATESECOND;
            case 14:
            case 15:
                return BaseDataView.UPDATEOCASTIONAL;
            default:
                return BaseDataView.UPDATEONLOCCATION;
        }
    }
    
    public static boolean NeedsGhostUpdate(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 21:
                return false;
            default:
                return true;
        }
    }


    public static String setUnitText(int type, boolean metricUnits, boolean metricAltitude) {
        switch(type) {
            case 1:
            case 11:
            case 12:
            case 13:
            case 15:
            case 26:
                if(metricUnits) return "km";
                return "mi";
            case 2:
            case 3:
            case 16:
            case 22:
            case 27:
            case 31:
            case 51:
                if(metricUnits) return "kph";
                return "mph";
            case 4:
            case 35:
                if(metricAltitude) return "m";
                return "ft";
            case 5:
            case 37:
            case 38:
                return "%";
            case 6:
            case 20:
                return "bpm";
            case 7:
                return "rpm";
            case 8:
            case 50:
                return "w";
            case 9:
            case 10:
            case 23:
            case 28:
            case 32:
            case 46:
            case 47:
                if(metricUnits) return "/km";
                return "/mi";
            case 45:
                return "\u00b0";
            case 49:
                return "\u00b0c";
        }
        return "";
    }
}
