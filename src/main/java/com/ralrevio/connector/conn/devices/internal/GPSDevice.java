/*
 * Turns the phone's GPS location updates into filtered speed, distance and position samples and
 * pushes them to registered listeners as GpsData. GPSDevice owns the LocationManager and drives
 * the lifecycle: connect registers GPSHelper for location updates and GPS status, and retries
 * after a delay on failure; disconnect removes both registrations, and interrupt pauses only the
 * location updates. GPSHelper receives each fix and rejects it on satellite count or accuracy. It
 * then compares the fix with the previous one to get a time delta, a location-derived speed and a
 * motion decision. All mutable tracking state lives in the MustLock instance ML, and each access
 * to its fields is made inside synchronized (ML). CSV logging of fixes and satellites is switched
 * on or off through two static path references.
 */
package com.ralrevio.connector.conn.devices.internal;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.Packet;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 *  HC internal rep of the phone's GPS as a sensor.
 */
public class GPSDevice extends BaseDevice implements CharacteristicHelper.Observer {

    @Override
    public String TAG() {
        return "GPSDevice";
    }

    /**
     * Both methods are invoked on the thread that calls onLocationChanged, while ML is held,
     * because the notify methods are called from inside its synchronized block.
     */
    public interface Listener {
        void onGpsData(Gps.Data data);

        void onGpsAccuracyLost();
    }

    /**
     * Represents Android's GPS capabilities as a helper.
     */
    public class GPSHelper extends CharacteristicHelper implements 
            Capability, GpsStatus.Listener, LocationListener {

        /**
         * Does nothing; this helper gets its data from the LocationListener and GpsStatus.Listener
         * callbacks rather than from packets.
         */
        @Override
        public void processPacket(Packet p) {

        }

        /**
         * The observer is the enclosing GPSDevice, as the device constructor shows. ML is built
         * here, so the motion detector thresholds are read from the connection params once, at
         * construction.
         */
        public GPSHelper(CharacteristicHelper.Observer observer, GPSConnectionParams cp) {
            super(observer);
            ML = new MustLock(cp);
        }

        public void clearListeners() {
            mGpsListeners.clear();
        }

        /**
         * connect calls this only after location updates and the status listener are in place.
         */
        public void registerCapability() {
            registerCapability(CapabilityType.Gps);
        }

        /**
         * Copy-on-write set: the notify loops iterate a snapshot, so listeners can be added or
         * removed during a notification without a ConcurrentModificationException. Adding the same
         * listener twice has no effect.
         */
        public final Set<GPSDevice.Listener> mGpsListeners = new CopyOnWriteArraySet<GPSDevice.Listener>();

        /**
         * Holds all mutable tracking state. The instance ML is also the lock, so any access to
         * these fields from outside must be wrapped in synchronized (ML), as disconnect does.
         */
        public class MustLock {

            /**
             * getBestSpeed feeds it every location-derived speed and reads it when the location
             * source is chosen. Unlike the two moving averages, it is never reset there.
             */
            public final Exp locationSpeedExpFilter = new Exp(0.75);

            /**
             * Both moving averages are fed with the boot-relative fix time in ms. They are reset
             * together whenever getBestSpeed falls back to the raw GPS speed, so their time range
             * restarts from that point.
             */
            public final MovAvg locationSpeedMAFilter20s = new MovAvg(20000L);
            public final MovAvg gpsSpeedMAFilter20s = new MovAvg(20000L);

            /**
             * Baseline for delta time, distance and bearing. It is set to every fix that passes
             * the satellite and accuracy checks, including fixes then rejected as jumps,
             * duplicates or out of order.
             */
            public Location lastLocation;
            /**
             * Buffer filled by onGpsStatusChanged. It stays null until the first status event, and
             * until then satellite counting from status is skipped.
             */
            public GpsStatus gpsStatus;

            public final GPSMotionDetectorSM motionDetector;
            /**
             * accumMeters grows only while the motion detector reports movement, whereas
             * accumSeconds grows for every accepted fix pair, moving or not.
             */
            public double accumMeters;
            public double accumSeconds;

            /**
             * Records whether the last processed fix produced data, so onGpsAccuracyLost fires
             * only on the change from accurate to inaccurate, not once per bad fix.
             */
            public boolean gpsAccurate = false;

            /**
             * Written only through setState and read only through getConnectionState, both under
             * ML.
             */
            public HardwareConnectorEnums.SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.CONNECTING;

            /**
             * Null unless the matching static path in sFixCsvPath or sSatCsvPath is set. checkCsvs
             * opens and closes them on each fix, and disconnect closes both.
             */
            public CsvLogger fixCsv;
            public CsvLogger satCsv;

            /**
             * Last sample sent to listeners; each accepted fix replaces it with a new object
             * rather than mutating it.
             */
            public Gps.Data gpsData;

            /**
             * Related to the diff between reported speed from GPS sample and calc speed from locations
             * if speed from location is less then 5 procent then we use the speed from GPS sample
             * otherwise we use reported speed from class Exp from the latest calculated speeds)
             */
            public boolean useGpsSpeed = true;

            /**
             * Reads three thresholds from the params, a good horizontal accuracy in metres and a
             * good and a bad motion speed in m/s, and passes them in that order to the motion
             * detector.
             */
            public MustLock(GPSConnectionParams cp) {
                double hacc = cp.getMotionDetector_HorAccM_Good();
                double speedLow = cp.getMotionDetector_MotionSpeedMps_Good();
                double speedHigh = cp.getMotionDetector_MotionSpeedMps_Bad();
                this.motionDetector = new GPSMotionDetectorSM(hacc, speedLow, speedHigh);
            }
        }

        public final MustLock ML;

        @Override
        public void onGpsStatusChanged(int event) {

            // getGpsStatus is given the previous object so Android can fill it in place instead of
            // allocating. The lock keeps onLocationChanged from reading satellites mid-update.
            synchronized (ML) {

                try {
                    ML.gpsStatus = mLocationManager.getGpsStatus(ML.gpsStatus);
                }
                catch (Exception e) {
                    // On failure the previous gpsStatus is kept, so satellite counting keeps using
                    // that older status until a later call succeeds.
                    Log.e(TAG(), "onGpsStatusChanged Exception", e);
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLocationChanged(Location theLocation) {
            // Null fixes are ignored entirely and leave lastLocation untouched.
            if (theLocation == null) {
                return;
            }

            // Wall-clock fix time, used only for CSV rows and logging. The delta calculation below
            // uses elapsed-realtime nanoseconds instead, which do not jump when the clock is
            // changed.
            final long curFixMillis = theLocation.getTime();
            final GPSConnectionParams cp = getGPSConnectionParams();

            synchronized (ML) {

                // Runs on each fix, so a path set or cleared elsewhere takes effect at the next
                // sample. If the path changes to another file while a logger is open, writing
                // continues to the old file.
                checkCsvs();

                int numSats = 0;

                if (ML.gpsStatus != null) {
                    numSats = 0;

                    // Counts the satellites flagged as used in the fix. When logging, it writes
                    // one CSV row per listed satellite, all stamped with this fix's time.
                    for (GpsSatellite satellite : ML.gpsStatus.getSatellites()) {
                        if (satellite.usedInFix()) {
                            numSats++;
                        }
                        if (ML.satCsv != null) {
                            ML.satCsv.setCell("time", curFixMillis);
                            ML.satCsv.setCell("prn", satellite.getPrn());
                            ML.satCsv.setCell("az", satellite.getAzimuth());
                            ML.satCsv.setCell("el", satellite.getElevation());
                            ML.satCsv.setCell("snr", satellite.getSnr());
                            ML.satCsv.setCell("used", satellite.usedInFix());
                            ML.satCsv.newLine();
                        }
                    }
                }

                Bundle extra = theLocation.getExtras();

                // A "satellites" extra, when present, overrides the count from GpsStatus. Without
                // it, the GpsStatus count, or 0 if no status has arrived yet, is kept.
                if (extra != null) {
                    numSats = extra.getInt("satellites", numSats);
                }

                final double actLatDeg = theLocation.getLatitude();
                final double actLonDeg = theLocation.getLongitude();
                final double actAltMeters = theLocation.getAltitude();
                final float actAccMeters = theLocation.getAccuracy();
                final float actBearingDeg = theLocation.getBearing();
                final float actGpsSpeedMps = theLocation.getSpeed();

                if (ML.fixCsv != null) {
                    ML.fixCsv.setCell("time", curFixMillis);
                    ML.fixCsv.setCell("lat", actLatDeg);
                    ML.fixCsv.setCell("lon", actLonDeg);
                    ML.fixCsv.setCell("alt", actAltMeters);
                    ML.fixCsv.setCell("acc", actAccMeters);
                    ML.fixCsv.setCell("bearing", actBearingDeg);
                    ML.fixCsv.setCell("speed", actGpsSpeedMps);
                    ML.fixCsv.setCell("satellites", numSats);
                    ML.fixCsv.newLine();
                }

                if (Log.isv()) {
                    Log.v(TAG(), "onLocationChanged time=" + curFixMillis
                            + " latDeg= " + DF6.format(actLatDeg)
                            + " lonDeg= " + DF6.format(actLonDeg) + " altMeters=" + actAltMeters
                            + " accMeters=" + actAccMeters + " bearingDeg=" + actBearingDeg
                            + " gpsSpeedMps=" + actGpsSpeedMps
                            + " numSats=" + numSats);
                }

                /**
                 * Check how many satellites we have.
                 */
                final int minNumberOfSatellites = cp.getMinNumberOfSatellites();
                // A negative minimum disables this check. For example, with a minimum of 4 and 3
                // satellites the fix is dropped and lastLocation is not advanced, so the next good
                // fix is measured against the older baseline.
                if (minNumberOfSatellites >= 0 && numSats < minNumberOfSatellites) {
                    Log.w(TAG(), "onLocationChanged insufficient number of sats act=", numSats, "min=",
                            minNumberOfSatellites);

                    if (ML.gpsAccurate) {
                        ML.gpsAccurate = false;
                        notifyGpsAccuracyLost();
                    }
                    return;
                }

                /**
                 * Check accuracy of this GPS sample.
                 */
                final float minAccuracyMeters = cp.getMinAccuracyMeters();
                // Zero or a negative value disables the check. With a limit of 20 m, a fix
                // reporting 25 m accuracy is dropped the same way as in the satellite case.
                if (minAccuracyMeters > 0 && actAccMeters > minAccuracyMeters) {
                    Log.w(TAG(), "onLocationChanged insufficient accuracy act=", actAccMeters, "min=",
                            minAccuracyMeters);
                    if (ML.gpsAccurate) {
                        ML.gpsAccurate = false;
                        notifyGpsAccuracyLost();
                    }
                    return;
                }

                final Location lastLocation = ML.lastLocation;

                /**
                 * If this is the initial call (lastLocation is null) we simply 'initialise'
                 *  the deltas with this sample (and return).
                 */
                if (lastLocation != null) {
                    final long curFixStampNs = theLocation.getElapsedRealtimeNanos();
                    final long lastFixStampNs = lastLocation.getElapsedRealtimeNanos();
                    // Integer division to ms for the moving averages; for example, 12,345,678,901
                    // ns gives 12345 ms. This is boot-relative time, not the wall-clock
                    // curFixMillis.
                    final long curFixMs = curFixStampNs / 1000000;

                    // For example, stamps 1,500,000,000 ns apart give 1.5 s. A zero result marks a
                    // duplicate and a negative one an out-of-order sample; both are handled in the
                    // else branch.
                    final double deltaTimeSeconds = (curFixStampNs - lastFixStampNs) / 1000000000.0;
                    if (deltaTimeSeconds > 0) {
                        final float deltaMeters = lastLocation.distanceTo(theLocation);
                        final double locationSpeedMps = deltaMeters / deltaTimeSeconds;
                        // Rejects implausible jumps. 30 m over 1.5 s gives 20 m/s and passes,
                        // while 90 m over 1 s gives 90 m/s and only logs an error, sending nothing
                        // to listeners.
                        if (locationSpeedMps < 55) {
                            // Called for every accepted pair, moving or not, so the speed filters
                            // keep receiving samples even when the reported speed is zeroed below.
                            final double bestSpeedMps
                                    = getBestSpeed(actGpsSpeedMps
                                    , locationSpeedMps
                                    , actAccMeters, curFixMs);

                            // Bearing in degrees from the previous fix to this one, which the
                            // motion detector uses alongside GPS speed and accuracy. The sample
                            // itself reports the GPS bearing.
                            final float deltaTrueDegrees = lastLocation.bearingTo(theLocation);
                            final boolean isMoving
                                    = ML.motionDetector.add(actGpsSpeedMps, deltaTrueDegrees,
                                    actAccMeters);

                            // Speed and distance only accumulate while moving
                            double reportedSpeedMps = 0.0;
                            if (isMoving) {
                                ML.accumMeters += deltaMeters;
                                reportedSpeedMps = bestSpeedMps;
                            }

                            if (Log.isv()) {
                                Log.v(TAG(), "onLocationChanged " + (isMoving ? "MOVING" : "NOT_MOVING") + " "
                                        + (ML.useGpsSpeed ? "GPS_SPD" : "LOC_SPD")
                                        + " calcSpd=" + locationSpeedMps + " deltaSec=" + deltaTimeSeconds
                                        + " deltaDist=" + deltaMeters);
                            }

                            // Both the timestamp and the fixTime of the sample take the current
                            // wall-clock time rather than the location's own time.
                            final long fixStampMillis = TimeInstant.nowMs();

                            // Added for all accepted pairs, so the accumulated period includes
                            // stationary time while the distance does not.
                            ML.accumSeconds += deltaTimeSeconds;

                            ML.gpsData = new GpsData(fixStampMillis,
                                    fixStampMillis, reportedSpeedMps, Distance.fromMeters(ML.accumMeters),
                                    TimePeriod.fromSeconds(ML.accumSeconds), actLatDeg, actLonDeg,
                                    Distance.fromMeters(actAltMeters),
                                    Distance.fromMeters(actAccMeters),
                                    Angle.fromDegrees(actBearingDeg), numSats);

                            notifyGpsData(ML.gpsData);
                            // Set only after listeners have received a good sample, which arms the
                            // next accuracy-lost notification.
                            ML.gpsAccurate = true;
                        }
                        else {
                            // The rejected fix still becomes lastLocation below, so the next fix
                            // is measured from it.
                            Log.e(TAG(), "onLocationChanged location jump", theLocation, lastLocation);
                        }
                    }
                    else {
                        if (deltaTimeSeconds < 0) {
                            Log.e(TAG(), "onLocationChanged out-of-order samples", theLocation,
                                    lastLocation);
                        }
                        else {
                            Log.e(TAG(), "onLocationChanged duplicate samples", theLocation,
                                    lastLocation);
                        }
                    }
                }
                // Reached for accepted, jumped, duplicate and out-of-order fixes alike. Fixes
                // dropped by the satellite or accuracy checks return early and never get here.
                ML.lastLocation = theLocation;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Events for other providers are ignored. Disabling GPS drops the state back to
            // CONNECTING rather than DISCONNECTED.
            if ((provider == null) || !provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }

            Log.e(TAG(), "onProviderDisabled");
            setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if ((provider == null) || !provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }

            Log.i(TAG(), "onProviderEnabled");
            setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Maps the three provider statuses onto two connection states; any other status value
            // leaves the state unchanged. Events for non-GPS providers are logged and then
            // ignored.
            if (provider == null) {
                return;
            }

            Log.i(TAG(), "onStatusChanged", provider);

            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return; // Not our provider
            }

            if (status == LocationProvider.OUT_OF_SERVICE) {
                Log.i(TAG(), "onStatusChanged OUT_OF_SERVICE");
                setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
            }
            else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                Log.i(TAG(), "onStatusChanged TEMPORARILY_UNAVAILABLE");
                setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
            }
            else if (status == LocationProvider.AVAILABLE) {
                Log.i(TAG(), "onStatusChanged AVAILABLE");
                setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
            }
        }

        public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
            synchronized (ML) {
                return ML.state;
            }
        }

        /**
         * The comparison and the write happen under ML, but the observer callback runs after the
         * lock is released, and only on an actual change. Repeated CONNECTED calls from connect
         * and onProviderEnabled therefore notify once.
         */
        public void setState(final HardwareConnectorEnums.SensorConnectionState newState) {
            Log.i(TAG(), "setState", newState);

            final boolean changed;

            synchronized (ML) {
                changed = (ML.state != newState);
                ML.state = newState;
            }

            if (changed) {
                GPSDevice.this.onSensorConnectionStateChanged(newState);
            }
        }

        public void notifyGpsAccuracyLost() {
            Log.v(TAG(), "notifyGpsAccuracyLost");
            // Iterates the listener snapshot on the caller's thread; an exception thrown by one
            // listener propagates and skips the listeners after it.
            for (GPSDevice.Listener listener : mGpsListeners) {
                listener.onGpsAccuracyLost();
            }
        }

        public void notifyGpsData(Gps.Data data) {
            Log.v(TAG(), "notifyGpsData", data);
            for (GPSDevice.Listener listener : mGpsListeners) {
                listener.onGpsData(data);
            }
        }

        /**
         * Chooses between the speed reported by the GPS sample and the speed calculated
         * from consecutive locations, feeding both into the speed filters.
         */
        public final double getBestSpeed(final double speedMps
                , final double locationSpeedMps
                , final double accuracyMeters
                , final long timeMs) {
            // All three filters are fed before any decision, so every call adds history, including
            // calls that then reset the moving averages.
            synchronized (ML) {
                ML.locationSpeedExpFilter.add(locationSpeedMps);
                ML.locationSpeedMAFilter20s.add(timeMs, locationSpeedMps);
                ML.gpsSpeedMAFilter20s.add(timeMs, speedMps);

                // Speeds below 0.1 m/s, or accuracy worse than 4 m, return the raw GPS speed and
                // clear both moving averages, which restarts the 15000 ms warm-up below. For
                // example, a speed of 0.05 or an accuracy of 5.0 both take this path.
                if (speedMps < 0.1 || accuracyMeters > 4.0) {
                    /**
                     * if speed sample or gps accuracy is low use the gps speed sample
                     * and reset 'story'
                     */
                    Log.v(TAG(), "getBestSpeed Speed close to zero, use gps speed");

                    ML.locationSpeedMAFilter20s.reset();
                    ML.gpsSpeedMAFilter20s.reset();

                    return speedMps;
                }

                /**
                 * When we have history in our filters
                 */
                if (ML.gpsSpeedMAFilter20s.timeRangeMs() >= 15000L) {
                    final double gpsSpeedAvg = ML.gpsSpeedMAFilter20s.avg(1);
                    final double locSpeedAvg = ML.locationSpeedMAFilter20s.avg(1);
                    // Percentage difference of the GPS average from the location average. GPS 9.4
                    // against location 10.0 gives -6, which is below -5 and switches to the
                    // location filter; GPS 9.8 gives -2 and keeps the GPS speed. Positive
                    // differences of any size keep the GPS speed.
                    final double locErr = (gpsSpeedAvg - locSpeedAvg) / locSpeedAvg * 100;
                    if (locErr < -5) {
                        /**
                         * Reported speed lesser then 5 procent then location speed from latest samples
                         *  use the speed calculated from exp filter which uses locations speed and
                         *  use location speed for navigation
                         */
                        Log.v(TAG(), "getBestSpeed", "speed error:" + locErr,
                                "larger then 5%, use speed from locations");
                        ML.useGpsSpeed = false;
                        return ML.locationSpeedExpFilter.get();
                    }
                    else {
                        Log.v(TAG(), "getBestSpeed", "speed error:" + locErr,
                                "below 5%, use speed from gps sample");
                        ML.useGpsSpeed = true;
                        return speedMps;
                    }
                }

                Log.v(TAG(), "getBestSpeed Short time since last reset, use last speed source");
                // Right after a reset, useGpsSpeed still holds the last decision. It starts as
                // true, so early samples use the GPS speed.
                return ML.useGpsSpeed ? speedMps : ML.locationSpeedExpFilter.get();
            }
        }

        /**
         * Compares each logger with its static path. An open logger with no path is closed, a path
         * with no logger opens one with a fixed column set, and the other combinations are left
         * alone.
         */
        public void checkCsvs() {
            synchronized (ML) {

                String path;

                // location fix csv ///////////
                path = sFixCsvPath.get();
                if (ML.fixCsv != null && path == null) {
                    Log.v(TAG(), "checkCsvs closing", ML.fixCsv);
                    ML.fixCsv.close();
                    ML.fixCsv = null;
                }
                else if (ML.fixCsv == null && path != null) {
                    Log.v(TAG(), "checkCsvs opening", sFixCsvPath);
                    CsvLogger.Builder builder = new CsvLogger.Builder(new File(path), true);
                    builder.addColumn("time");
                    builder.addColumn("lat");
                    builder.addColumn("lon");
                    builder.addColumn("alt");
                    builder.addColumn("acc");
                    builder.addColumn("bearing");
                    builder.addColumn("speed");
                    builder.addColumn("satellites");
                    try {
                        // If building fails, the logger stays null and the next fix tries to open
                        // it again.
                        ML.fixCsv = builder.build();
                    }
                    catch (IOException e) {
                        Log.e(TAG(), "checkCsvs IOException", e);
                        e.printStackTrace();
                    }
                }

                // sat status csv ///////////
                path = sSatCsvPath.get();
                if (ML.satCsv != null && path == null) {
                    Log.v(TAG(), "checkCsvs closing", ML.satCsv);
                    ML.satCsv.close();
                    ML.satCsv = null;
                }
                else if (ML.satCsv == null && path != null) {
                    Log.v(TAG(), "checkCsvs opening", sSatCsvPath);
                    CsvLogger.Builder builder = new CsvLogger.Builder(new File(path), true);
                    builder.addColumn("time");
                    builder.addColumn("prn");
                    builder.addColumn("az");
                    builder.addColumn("el");
                    builder.addColumn("snr");
                    builder.addColumn("used");

                    try {
                        ML.satCsv = builder.build();
                    }
                    catch (IOException e) {
                        Log.e(TAG(), "checkCsvs IOException", e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Process-wide CSV switches shared by all instances. Setting a path enables logging at the
     * next fix, and clearing it closes the file.
     */
    public static final AtomicReference<String> sFixCsvPath = new AtomicReference<>();
    public static final AtomicReference<String> sSatCsvPath = new AtomicReference<>();

    /**
     * Six decimal places, used only to format latitude and longitude in verbose logs.
     */
    public static final DecimalFormat DF6 = new DecimalFormat("0.000000");

    public final LocationManager mLocationManager;

    public final GPSHelper mGpsHelper;

    /**
     * Snapshot delivered to listeners. Speed is zero whenever the motion detector reports no
     * movement, and distance and period are running totals kept in ML.
     */
    public static class GpsData extends CapabilityData implements Gps.Data {
        public final long fixTimeMs;
        public final double speedMps;
        public final Distance accumulatedDistance;
        public final TimePeriod accumulationPeriod;
        public final double latitude;
        public final double longitude;
        public final Distance altitude;
        public final Distance accuracy;
        public final Angle bearing;
        public final int numSats;

        public GpsData(long timestampMs, long fixStampMillis, double bestSpeedMps,
                       Distance accumulatedDistance, TimePeriod accumulationPeriod,
                       double latDeg, double lonDeg, Distance altitude, Distance accuracy,
                       Angle bearing, int numSats) {
            super(timestampMs);
            this.fixTimeMs = fixStampMillis;
            this.speedMps = bestSpeedMps;
            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
            this.latitude = latDeg;
            this.longitude = lonDeg;
            this.altitude = altitude;
            this.accuracy = accuracy;
            this.bearing = bearing;
            this.numSats = numSats;
        }

        @Override
        public String toString() {
            return "GpsData [" +
                    "spd=" + speedMps +
                    ", dst=" + accumulatedDistance +
                    ", lat="  + latitude +
                    ", lon=" + longitude +
                    ", alt=" + altitude +
                    ", acc="  + accuracy +
                    ", bear=" + bearing +
                    ", sats=" + numSats +
                    "]";
        }
    }

    /**
     * The device passes itself as the helper's observer. No location data arrives until connect,
     * which init calls, registers the helper with the LocationManager.
     */
    public GPSDevice(Context context, GPSConnectionParams cp, BaseDevice.Observer observer) {
        super(context, cp, observer);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGpsHelper = new GPSHelper(this, cp);
    }

    @Override
    public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
        // Forwards to the BaseDevice observer and adds this device as the source.
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // The state is stored in the helper's ML, so the device and the helper report the same
        // value.
        return mGpsHelper.getConnectionState();
    }

    public final GPSConnectionParams getGPSConnectionParams() {
        return (GPSConnectionParams) getConnectionParams();
    }

    /**
     * A refused state ends the attempt without scheduling a retry. This is how a pending retry
     * stops once disconnect has run.
     */
    public void connect() {

        final HardwareConnectorEnums.SensorConnectionState connectionState = getConnectionState();

        if (connectionState.isDisconnected() || connectionState.isDisconnecting()) {
            Log.e(TAG(), "connect cannot connect while", connectionState);
            return;
        }

        // Both the provider switch and ACCESS_FINE_LOCATION must hold; otherwise the attempt falls
        // through to the delayed retry.
        final boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean permissionGranted = PermissionChecker.has(getContext(), ACCESS_FINE_LOCATION);

        if (gpsEnabled && permissionGranted) {
            try {
                Log.i(TAG(), "connect gpsEnabled true permissionGranted true");
                final GPSConnectionParams cp = getGPSConnectionParams();

                final long minTimeMs = cp.getMinTimeMs();
                final float minDistanceMeters = cp.getMinDistanceMeters();

                Log.i(TAG(), "connect requestLocationUpdates GPS_PROVIDER minTimeMs=" + minTimeMs,
                        "minDistanceMeter=" + minDistanceMeters);

                // minTimeMs and minDistanceMeters are passed straight through as Android's update
                // throttles, with mGpsHelper as the LocationListener.
                mLocationManager
                        .requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs,
                                minDistanceMeters, mGpsHelper);

                mLocationManager.addGpsStatusListener(mGpsHelper);

                mGpsHelper.registerCapability();

                // Reached only if every call above succeeded; any exception falls through to the
                // retry below.
                mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);

                return;
            }
            catch (Exception e) {
                Log.e(TAG(), "connect Exception", e);
                e.printStackTrace();
            }
        }
        else {
            Log.e(TAG(), "connect gpsEnabled", gpsEnabled, "permissionGranted", permissionGranted);
        }

        /**
         * If we get here then connection failed, try again after delay
         */

        Log.i(TAG(), ">> HANDLER delayed connect");
        // Schedules another connect after a delay of 2000, then marks the state CONNECTING. This
        // repeats until connect succeeds or finds the device disconnected or disconnecting.
        Handler.main("GPSHelper").postDelayed(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                Log.i(TAG(), "<< HANDLER delayed connect");
                connect();
            }
        }, 2000);

        mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
    }

    @Override
    public void disconnect() {
        Log.i(TAG(), "disconnect");
        // Without the permission removeUpdates is skipped, and the helper stays registered for
        // location updates.
        if (PermissionChecker.has(getContext(), ACCESS_FINE_LOCATION)) {
            mLocationManager.removeUpdates(mGpsHelper);
        }
        else {
            Log.e(TAG(), "disconnect missing permission");
        }
        try {
            mLocationManager.removeGpsStatusListener(mGpsHelper);
        }
        catch (Exception e) {
            // GpsStatus APIs throw when targeting API 30+.
            Log.e(TAG(), "disconnect removeGpsStatusListener Exception", e);
        }

        // Closes the CSV loggers under ML so a concurrent onLocationChanged cannot write to a
        // closed logger. A later fix with a path still set would reopen them.
        synchronized (mGpsHelper.ML) {
            if (mGpsHelper.ML.fixCsv != null) {
                mGpsHelper.ML.fixCsv.close();
                mGpsHelper.ML.fixCsv = null;
            }
            if (mGpsHelper.ML.satCsv != null) {
                mGpsHelper.ML.satCsv.close();
                mGpsHelper.ML.satCsv = null;
            }
        }

        // DISCONNECTED makes any pending delayed connect give up on its next run.
        mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void init() {
        Log.i(TAG(), "init");
        // Registers the helper before connect starts the location callbacks.
        registerHelper(mGpsHelper);
        connect();
    }

    @Override
    public void interrupt(String info) {
        // Acts only while connected; otherwise nothing is removed or rescheduled.
        if (!isConnected()) {
            Log.w(TAG(), "interrupt not connected", info);
            return;
        }

        Log.i(TAG(), "interrupt disconnecting", info);
        // Only location updates are paused. The GpsStatus listener stays attached and the
        // connection state is not changed.
        mLocationManager.removeUpdates(mGpsHelper);

        final Handler h = new Handler("GPSDevice");
        // After a delay of 100, updates are requested again with the same throttles, but only if
        // the device still reports connected.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    Log.i(TAG(), "interrupt reconnecting");
                    final GPSConnectionParams cp = getGPSConnectionParams();
                    final long minTimeMs = cp.getMinTimeMs();
                    final float minDistanceMeters = cp.getMinDistanceMeters();
                    mLocationManager
                            .requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs,
                                    minDistanceMeters,
                                    mGpsHelper);
                }
                else {
                    Log.w(TAG(), "interrupt not connected");
                }
            }
        }, 100);
    }

}
