/*
 * Static helpers that convert between activity names and codes and format distance, speed, pace,
 * altitude, durations and dates as text. They also turn locations to and from "lat/lon" strings,
 * convert dp to pixels, and read a Wearable Asset as a string. Number formatting uses
 * String.format with the default locale, so the decimal separator follows the device setting.
 */
package com.altaza.ghostracer.shared;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class Conversions {

    public static boolean StringIsRiding(String activity){
        return ("riding").equals(activity);
    }

    /**
     * Only the exact string "riding" maps to CYCLING. Anything else, including null and "running",
     * maps to RUNNING.
     */
    public static int getActivity(String activity){
        if(("riding").equals(activity)){
            return Constants.CYCLING;
        }
        else{
            return Constants.RUNNING;
        }
    }

    /**
     * Returns the short name. getActivityString returns the long name, and only its "riding"
     * result maps back to CYCLING through getActivity(String).
     */
    public static String getActivity(int activity){
        if(activity == Constants.RUNNING){
            return "run";
        }
        return "ride";
    }

    public static String getActivityString(int activity){
        if(activity == Constants.RUNNING){
            return "running";
        }
        return "riding";
    }

    /**
     * Converts metres to kilometres or miles and shows one decimal above 10 and two otherwise. For
     * example, 12345 metres is "12.3km" and 5000 metres is "5.00km".
     */
    public static String MetersToDistance(double distance, boolean metric, boolean unit){
        String string = "";
        if(unit){
            if(metric){
                string = "km";
            }
            else{
                string = "mi";
            }
        }

        if(metric) {
            distance /= 1000;
            if (distance > 10) {
                return String.format("%.1f", distance) + string;
            } else {
                return String.format("%.2f", distance) + string;
            }
        }
        else{
            distance *= 0.000621371192;
            if (distance > 10) {
                return String.format("%.1f", distance) + string;
            } else {
                return String.format("%.2f", distance) + string;
            }
        }
    }

    public static float metersToDistance(double meters, boolean metric){
        if(metric) {
            return (float)(meters / 1000);
        }
        else{
            return (float)(meters * 0.000621371192);
        }
    }

    /**
     * Same output as the double overload. The kilometre value is computed with float division, so
     * very long distances lose some precision before formatting.
     */
    public static String MetersToDistance(long distance, boolean metric, boolean unit){
        String string = "";
        if(unit){
            if(metric){
                string = "km";
            }
            else{
                string = "mi";
            }
        }
        if(metric) {
            double kilometers = distance / 1000f;
            if (kilometers > 10) {
                return String.format("%.1f", kilometers) + string;
            } else {
                return String.format("%.2f", kilometers) + string;
            }
        }
        else{
            double miles = distance * 0.000621371192;
            if (miles > 10) {
                return String.format("%.1f", miles) + string;
            } else {
                return String.format("%.2f", miles) + string;
            }
        }
    }

    /**
     * Converts metres per second to kph or mph, so 10 m/s gives "36.0kph" or "22.4mph".
     */
    public static String MetersToSpeed(double speed, boolean metric, boolean unit){
        String string = "";
        if(unit){
            if(metric){
                string = "kph";
            }
            else{
                string = "mph";
            }
        }
        if(metric){
            speed *= 3.6;
        }
        else{
            speed *= 2.23693629;
        }
        return String.format("%.1f", speed) + string;
    }

    public static float metersToSpeed(double meters, boolean metric){
        if(metric) {
            return (float)(meters * 3.6);
        }
        else{
            return (float)(meters * 2.23693629);
        }
    }

    public static String MetersToPace(double speed, boolean metric, boolean unit){
        String string = "";
        if(unit){
            if(metric){
                string = "/km";
            }
            else{
                string = "/mi";
            }
        }
        // Speeds of 0.2 m/s or less show "0:00" rather than dividing by a tiny value. For example,
        // 4 m/s gives 1000 / 4 = 250 seconds, which is "4:10/km".
        if(speed >0.2){
            if(metric) {
                speed = 1000 / speed;
            }
            else{
                speed = 1609.344 / speed;
            }
            return SecondsToMinutes((int)speed) + string;
        }
        else{
            return "0:00" + string;
        }
    }

    public static String MetersToAltitude(double altittude, boolean metric, boolean unit){
        String string = "";
        if(unit){
            if(metric){
                string = "m";
            }
            else{
                string = "ft";
            }
        }
        if(metric){
            // Rounds to whole metres or feet, so 123.6 m shows as "124m".
            return String.format("%.0f", altittude) + string;        }
        else{
            altittude *= 3.2808399;
            return String.format("%.0f", altittude) + string;
        }
    }

    /**
     * Example: 3725 gives "01:02:05", 125 gives "2:05", 45 gives "45" and -45 gives "-45". Hours
     * and seconds are zero-padded, but minutes are padded only when hours are shown.
     */
    public static String SecondsInToTime(int seconds){

        String sign = "";

        if(seconds < 0){
            sign = "-";
        }

        seconds = Math.abs(seconds);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        String sHours = ((hours<10)?"0":"") + hours;
        String sMinutes = ((minutes<10)?"0":"") + minutes;
        String sSeconds = ((secs<10)?"0":"") + secs;

        if (hours > 0){
            return sign + sHours + ":" + sMinutes + ":" + sSeconds;
        }
        else if (minutes > 0){
            return sign + minutes + ":" + sSeconds;
        }
        else{
            return sign + seconds;
        }

    }

    /**
     * Hours are not padded or limited, so 3725 gives "1:02:05" and 90000 gives "25:00:00".
     */
    public static String SecondsTo6DigitTime(long seconds){
        int hours = (int) (seconds/3600);
        int minutes = ((int)(seconds/60)) % 60;
        seconds %= 60;
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Example: 75 gives "1:15" and -75 gives "-1:15".
     */
    public static String SecondsToMinutes(int seconds){

        String sign = "";

        if(seconds < 0){
            sign = "-";
        }
        seconds = Math.abs(seconds);
        int minutes = seconds / 60;
        seconds %= 60;
        return sign + minutes + ":" + ((seconds<10)?"0":"") + seconds;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        return px;
    }


    public static String timeToDateShort(long time){
        Date date = new Date(time);
        DateFormat format = new SimpleDateFormat("EEE, d MMM HH:mm");
        return format.format(date);

    }

    public static String timeToYY_mm_dd(long time){
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Subtracting the local offset before formatting in the local zone makes the result read
        // as the UTC calendar day. In a zone ten hours ahead, an instant late in the UTC day
        // therefore shows that UTC day and not the next local day.
        TimeZone timeZone = new GregorianCalendar().getTimeZone();
        int offset = timeZone.getOffset(time);
        time -= offset;

        return format.format(new Date(time));
    }

    public static String locationToString(Location location){
        return location.getLatitude() + "/" + location.getLongitude();
    }

    /**
     * The float casts keep about seven significant digits, which is coarser than locationToString.
     */
    public static String latLngToString(LatLng latLng){
        return (float)latLng.latitude + "/" + (float)latLng.longitude;
    }

    /**
     * Input with no slash gives null. A part that is not a number makes Double.parseDouble throw
     * NumberFormatException.
     */
    public static LatLng stringToLatLng(String string){
        if(string.contains("/")) {
            String[] parts = string.split("/");
            String latitude = parts[0];
            String longitude = parts[1];
            return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        }
        else{
            return null;
        }
    }

    /**
     * Only latitude and longitude are set on the returned Location, under the provider name "GPS".
     */
    public static Location stringToLocation(String string){
        if(string.contains("/")) {
            String[] parts = string.split("/");
            String latitude = parts[0];
            String longitude = parts[1];
            Location location = new Location("GPS");
            location.setLatitude(Double.parseDouble(latitude));
            location.setLongitude(Double.parseDouble(longitude));
            return location;
        }
        else{
            return null;
        }
    }

    /**
     * Blocks on Tasks.await until the asset's descriptor is ready, so it must run off the main
     * thread. The "\\A" delimiter makes the Scanner return the whole stream as one token, and an
     * empty stream gives "". It returns null if the stream is missing or the task fails or is
     * interrupted.
     */
    public static String loadString(Context context, Asset asset) {
        // convert asset into a file descriptor and block until it's ready
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        try{
            DataClient.GetFdForAssetResponse getFdForAssetResponse = Tasks.await(
                    Wearable.getDataClient(context).getFdForAsset(asset));
            InputStream assetInputStream = getFdForAssetResponse.getInputStream();
            if(assetInputStream != null) {
                Scanner s = new Scanner(assetInputStream).useDelimiter("\\A");
                try {
                    return s.hasNext() ? s.next() : "";
                }
                finally {
                    s.close();
                }
            }
            else {
                Timber.w("Requested an unknown Asset.");
                return null;
            }
        }
        catch (ExecutionException e){
            Timber.e("Failed retrieving asset, Task failed: %s", e.toString());
            return null;
        }
        catch (InterruptedException e){
            Timber.e("LoadString, Failed retrieving asset, interrupt occurred: %s", e.toString());
            return null;
        }
    }

}
