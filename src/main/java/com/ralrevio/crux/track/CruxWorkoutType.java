/*
 * Defines the integer workout-type codes used across the tracker and translates them to and from
 * other vocabularies. Classification (swim, run, bike, gym, outdoor) and conversion to and from
 * FIT sport and sub-sport pairs are handled by native functions in the library loaded when the
 * class initializes. Display names, per-service activity labels, MFP codes, sensor pairing and the
 * route-type mapping are plain Java switches. The public wrappers add null handling and fallbacks
 * around the native calls, and getTcxActivityType and isAssociated build on the native
 * classifiers, so their results depend on that library. Every method is static and takes the
 * workout code as an argument, and no mutable state is kept between calls.
 */
package com.ralrevio.crux.track;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds only static members. The int codes are compile-time constants, so code that only reads
 * them does not trigger class initialization. Reading VALUES or calling any static method does
 * trigger it, and so first loads the native library.
 */
public class CruxWorkoutType {

    /**
     * Log tag for the error that fromFitSport writes when it is given no sport.
     */
    private static final String TAG = "CruxWorkoutType";

    /**
     * Source-retained marker for int parameters and return values that are meant to hold one of
     * the constants below. It is discarded at compile time and has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef
    public @interface CruxWorkoutTypeEnum {}

    /**
     * Codes are grouped here by activity family, but the numbers are not contiguous within a
     * family. For example, BIKING is 0 while BIKING_INDOOR_TRAINER is 61, so a numeric range can't
     * test family membership; use the is* methods or explicit cases instead.
     */
    public static final int RUNNING = 1;
    public static final int RUNNING_TRACK = 3;
    public static final int RUNNING_TRAIL = 4;
    public static final int RUNNING_TREADMILL = 5;

    /**
     * BIKING is code 0, so a zero-initialized int field that is read as a workout type means plain
     * biking, not 'unset'.
     */
    public static final int BIKING = 0;
    public static final int BIKING_CYCLECROSS = 11;
    public static final int BIKING_INDOOR = 12;
    public static final int BIKING_INDOOR_TRAINER = 61;
    public static final int BIKING_MOUNTAIN = 13;
    public static final int BIKING_RECUMBENT = 14;
    public static final int BIKING_ROAD = 15;
    public static final int BIKING_TRACK = 16;
    public static final int BIKING_MOTOCYCLING = 17;

    /**
     * The codes in use span 0 to 64, with 48 and 50 through 55 unused. A new constant needs a free
     * number and must be added to VALUES, toString and each mapping switch; otherwise those
     * switches reach their default branch for it.
     */
    public static final int BIKING_INDOOR_CYCLING_CLASS = 49;
    public static final int CARDIO_CLASS = 43;
    public static final int STAIR_CLIMBER = 44;
    public static final int GOLFING = 46;
    public static final int WHEELCHAIR = 45;
    public static final int OTHER = 47;
    public static final int TRANSITION = 63;
    public static final int MULTISPORT = 62;
    public static final int E_BIKING = 64;

    /**
     * WORKOUT and CARDIO_CLASS share one MFP code, and most other mappings treat WORKOUT as a
     * generic label; NikeFuel is the exception and maps it to WEIGHT_TRAINING.
     */
    public static final int WORKOUT = 42;

    /**
     * WALKING_TREADMILL is 56, far from the other walking codes 6 to 8. Every walking mapping here
     * still lists all four codes together.
     */
    public static final int WALKING = 6;
    public static final int WALKING_SPEED = 7;
    public static final int WALKING_NORDIC = 8;
    public static final int WALKING_TREADMILL = 56;

    public static final int HIKING = 9;
    public static final int MOUNTAINEERING = 10;

    public static final int SKATING = 31;
    public static final int SKATING_ICE = 32;
    public static final int SKATING_INLINE = 33;

    public static final int SKIING = 28;
    public static final int SKIING_DOWNHILL = 29;
    public static final int SKIINGCROSS_COUNTRY = 30;

    public static final int SNOWBOARDING = 27;

    public static final int SWIMMING = 24;
    public static final int SWIMMING_LAP = 25;
    public static final int SWIMMING_OPEN_WATER = 26;

    /**
     * The fitness-equipment codes are FE (2), 18 to 23 and 57 to 60. How they classify as gym,
     * outdoor and so on is decided natively, not in this class.
     */
    public static final int FE = 2;
    public static final int FE_ELLIPTICAL = 20;
    public static final int FE_TREADMILL = 19;
    public static final int FE_BIKE = 21;
    public static final int FE_ROWER = 22;
    public static final int FE_CLIMBER = 23;
    public static final int FE_GENERAL = 18;
    public static final int FE_STEPPER = 57;
    public static final int FE_STEP_MILL = 58;
    public static final int FE_TREAD_CLIMBER = 59;
    public static final int FE_TOTAL_BODY = 60;

    public static final int LONG_BOARDING = 34;

    public static final int SAILING = 35;
    public static final int WINDSURFING = 36;
    public static final int CANOEING = 37;
    public static final int KAYAKING = 38;
    public static final int ROWING = 39;

    public static final int KITEBOARDING = 40;
    public static final int STAND_UP_PADDLE_BOARD = 41;

    /**
     * Lists each of the 58 constants exactly once, in family order rather than numeric order, so
     * an index is not the code. For example, VALUES[10] holds HIKING, whose code is 9.
     */
    public final static int VALUES[] = {
            BIKING,
            RUNNING,
            FE,
            RUNNING_TRACK,
            RUNNING_TRAIL,
            RUNNING_TREADMILL,
            WALKING,
            WALKING_SPEED,
            WALKING_NORDIC,
            WALKING_TREADMILL,
            HIKING,
            MOUNTAINEERING,
            BIKING_CYCLECROSS,
            BIKING_INDOOR,
            BIKING_INDOOR_TRAINER,
            BIKING_MOUNTAIN,
            BIKING_RECUMBENT,
            BIKING_ROAD,
            BIKING_TRACK,
            BIKING_MOTOCYCLING,
            BIKING_INDOOR_CYCLING_CLASS,
            FE_GENERAL,
            FE_TREADMILL,
            FE_ELLIPTICAL,
            FE_BIKE,
            FE_ROWER,
            FE_CLIMBER,
            FE_STEPPER,
            FE_STEP_MILL,
            FE_TREAD_CLIMBER,
            FE_TOTAL_BODY,
            SWIMMING,
            SWIMMING_LAP,
            SWIMMING_OPEN_WATER,
            SNOWBOARDING,
            SKIING,
            SKIING_DOWNHILL,
            SKIINGCROSS_COUNTRY,
            SKATING,
            SKATING_ICE,
            SKATING_INLINE,
            LONG_BOARDING,
            SAILING,
            WINDSURFING,
            CANOEING,
            KAYAKING,
            ROWING,
            KITEBOARDING,
            STAND_UP_PADDLE_BOARD,
            WORKOUT,
            CARDIO_CLASS,
            STAIR_CLIMBER,
            WHEELCHAIR,
            GOLFING,
            OTHER,
            MULTISPORT,
            TRANSITION,
            E_BIKING
    };

    static {
        // Runs once, when the class is initialized. If the library can't be loaded, initialization
        // fails and no static method of this class can be used for the rest of the process,
        // including the pure-Java mappings.
        System.loadLibrary("CruxAndroid");
    }

    /**
     * The answer for each code comes from the loaded library; no code in this class defines which
     * constants count as swim.
     */
    public static boolean isSwim(@CruxWorkoutTypeEnum int workoutType) {
        return is_swim(workoutType);
    }

    /**
     * isAssociated checks run after bike, but getTcxActivityType checks run first. So a code that
     * the library marks as both run and bike is labelled Running in TCX.
     */
    public static boolean isRun(@CruxWorkoutTypeEnum int workoutType) {
        return is_run(workoutType);
    }

    /**
     * Used by getTcxActivityType and isAssociated. Changing the native bike set therefore changes
     * both the TCX label and which sensors are paired with a workout.
     */
    public static boolean isBike(@CruxWorkoutTypeEnum int workoutType) {
        return is_bike(workoutType);
    }

    /**
     * No other method in this class uses it; gym status comes only from the native library.
     */
    public static boolean isGym(@CruxWorkoutTypeEnum int workoutType) {
        return is_gym(workoutType);
    }

    /**
     * isAssociated relies on this to decide whether trainer products and headwind sensors belong
     * to a bike workout.
     */
    public static boolean isOutdoor(@CruxWorkoutTypeEnum int workoutType) {
        return is_outdoor(workoutType);
    }


    public static Sport getFitSport(@CruxWorkoutTypeEnum int workoutType) {
        // The native int is narrowed to short before the lookup, which keeps only its low 16 bits.
        Sport sport = Sport.getByValue((short) get_fit_sport(workoutType));
        // A null lookup result becomes Sport.INVALID, so this method never returns null.
        return (sport != null) ? sport : Sport.INVALID;
    }

    public static SubSport getFitSubSport(@CruxWorkoutTypeEnum int workoutType) {
        // Same pattern as getFitSport: narrow to short, look up, and turn a null result into
        // SubSport.INVALID.
        SubSport subSport = SubSport.getByValue((short) get_fit_sub_sport(workoutType));
        return (subSport != null) ? subSport : SubSport.INVALID;
    }

    /**
     * Turns a FIT sport and sub-sport pair into a workout code. Either argument may be null and is
     * given a default before the native lookup, so the native side always receives two real enum
     * values.
     */
    @CruxWorkoutTypeEnum
    public static int fromFitSport(Sport sport, SubSport subSport) {
        // A missing sport is logged as an error and treated as cycling. For example,
        // fromFitSport(null, null) looks up CYCLING with GENERIC.
        if (sport == null) {
            Log.e(TAG, "fromFitSport no sport use CYCLING");
            sport = Sport.CYCLING;
        }

        // A missing sub-sport is replaced by GENERIC without any log entry, unlike a missing
        // sport.
        if (subSport == null) {
            subSport = SubSport.GENERIC;
        }

        // getValue() gives each enum's numeric FIT value, which is widened to int for the native
        // call.
        return from_fit_sport(sport.getValue(), subSport.getValue());
    }

    /**
     * Takes raw numeric FIT values and skips the null defaults of fromFitSport, so the caller must
     * pass values that the native lookup understands.
     */
    @CruxWorkoutTypeEnum
    public static int fromCruxFitSport(int sport, int subSport) {
        return from_fit_sport(sport, subSport);
    }

    /**
     * These are the native entry points, resolved from the library loaded in the static block.
     * Their Java signatures must match the native side, or the first call to a mismatched one
     * fails with UnsatisfiedLinkError.
     */
    private static native int from_fit_sport(int sport, int subSport);

    private static native int get_fit_sport(int workoutType);

    private static native int get_fit_sub_sport(int workoutType);

    private static native boolean is_bike(int workoutType);

    private static native boolean is_gym(int workoutType);

    private static native boolean is_outdoor(int workoutType);

    private static native boolean is_run(int workoutType);

    private static native boolean is_swim(int workoutType);

    /**
     * Maps a code to the text of its constant name, for logs and debugging. Every one of the 58
     * constants has its own case.
     */
    @NonNull
    public static String toString(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case BIKING:
                return "BIKING";
            case RUNNING:
                return "RUNNING";
            case FE:
                return "FE";
            case RUNNING_TRACK:
                return "RUNNING_TRACK";
            case RUNNING_TRAIL:
                return "RUNNING_TRAIL";
            case RUNNING_TREADMILL:
                return "RUNNING_TREADMILL";
            case WALKING:
                return "WALKING";
            case WALKING_SPEED:
                return "WALKING_SPEED";
            case WALKING_NORDIC:
                return "WALKING_NORDIC";
            case WALKING_TREADMILL:
                return "WALKING_TREADMILL";
            case HIKING:
                return "HIKING";
            case MOUNTAINEERING:
                return "MOUNTAINEERING";
            case BIKING_CYCLECROSS:
                return "BIKING_CYCLECROSS";
            case BIKING_INDOOR:
                return "BIKING_INDOOR";
            case BIKING_INDOOR_TRAINER:
                return "BIKING_INDOOR_TRAINER";
            case BIKING_MOUNTAIN:
                return "BIKING_MOUNTAIN";
            case BIKING_RECUMBENT:
                return "BIKING_RECUMBENT";
            case BIKING_ROAD:
                return "BIKING_ROAD";
            case BIKING_TRACK:
                return "BIKING_TRACK";
            case BIKING_MOTOCYCLING:
                return "BIKING_MOTOCYCLING";
            case BIKING_INDOOR_CYCLING_CLASS:
                return "BIKING_INDOOR_CYCLING_CLASS";
            case FE_GENERAL:
                return "FE_GENERAL";
            case FE_TREADMILL:
                return "FE_TREADMILL";
            case FE_ELLIPTICAL:
                return "FE_ELLIPTICAL";
            case FE_STEPPER:
                return "FE_STEPPER";
            case FE_STEP_MILL:
                return "FE_STEP_MILL";
            case FE_TREAD_CLIMBER:
                return "FE_TREAD_CLIMBER";
            case FE_TOTAL_BODY:
                return "FE_TOTAL_BODY";
            case FE_BIKE:
                return "FE_BIKE";
            case FE_ROWER:
                return "FE_ROWER";
            case FE_CLIMBER:
                return "FE_CLIMBER";
            case SWIMMING:
                return "SWIMMING";
            case SWIMMING_LAP:
                return "SWIMMING_LAP";
            case SWIMMING_OPEN_WATER:
                return "SWIMMING_OPEN_WATER";
            case SNOWBOARDING:
                return "SNOWBOARDING";
            case SKIING:
                return "SKIING";
            case SKIING_DOWNHILL:
                return "SKIING_DOWNHILL";
            case SKIINGCROSS_COUNTRY:
                return "SKIINGCROSS_COUNTRY";
            case SKATING:
                return "SKATING";
            case SKATING_ICE:
                return "SKATING_ICE";
            case SKATING_INLINE:
                return "SKATING_INLINE";
            case LONG_BOARDING:
                return "LONG_BOARDING";
            case SAILING:
                return "SAILING";
            case WINDSURFING:
                return "WINDSURFING";
            case CANOEING:
                return "CANOEING";
            case KAYAKING:
                return "KAYAKING";
            case ROWING:
                return "ROWING";
            case KITEBOARDING:
                return "KITEBOARDING";
            case STAND_UP_PADDLE_BOARD:
                return "STAND_UP_PADDLE_BOARD";
            case WORKOUT:
                return "WORKOUT";
            case CARDIO_CLASS:
                return "CARDIO_CLASS";
            case STAIR_CLIMBER:
                return "STAIR_CLIMBER";
            case WHEELCHAIR:
                return "WHEELCHAIR";
            case GOLFING:
                return "GOLFING";
            case OTHER:
                return "OTHER";
            case MULTISPORT:
                return "MULTISPORT";
            case TRANSITION:
                return "TRANSITION";
            case E_BIKING:
                return "E_BIKING";
            default:
                // An unknown code such as 48 is passed to Log.assert_ and then rendered as
                // UNKNOWN_48 instead of throwing, so the result is never null.
                Log.assert_(workoutType);
                return "UNKNOWN_" + workoutType;
        }
    }

    /**
     * @return this workout type in a format suitable to be uploaded to strava
     */
    @NonNull
    public static String getStravaActivityType(boolean indoor, @CruxWorkoutTypeEnum int workoutType) {
        // Several groups return the same Workout string through separate cases, including long
        // boarding, sailing, wheelchair, multisport and transition. An unknown code also ends up
        // as Workout, after Log.assert_.
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
            case RUNNING_TREADMILL:
                return "Run";

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_MOUNTAIN:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_RECUMBENT:
                return "Ride";

            // These five equipment codes and the larger group below all give Workout; they only
            // differ in where they are listed.
            case FE_ELLIPTICAL:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "Workout";

            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
                // Only these two codes read the indoor flag. With indoor=true BIKING_INDOOR gives
                // virtualride, and with false it gives ride. Every other code ignores the flag, so
                // BIKING_ROAD gives Ride either way.
                return indoor ? "virtualride" : "ride";

            case FE:
            case FE_TREADMILL:
            case FE_ROWER:
            case FE_GENERAL:
            case CARDIO_CLASS:
            case FE_BIKE:
            case FE_CLIMBER:
            case BIKING_INDOOR_CYCLING_CLASS:
            case WORKOUT:
            case GOLFING:
            case OTHER:
                return "Workout";

            case STAIR_CLIMBER:
                return "Stair-Stepper";

            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
                return "Walk";

            case HIKING:
            case MOUNTAINEERING:
                return "Hike";

            // SKATING and SKATING_ICE share Ice Skate, while SKATING_INLINE has its own Inline
            // Skate case further down.
            case SKATING:
            case SKATING_ICE:
                return "Ice Skate";

            // SKIINGCROSS_COUNTRY is not in this group; it maps to Nordic Ski below.
            case SKIING:
            case SKIING_DOWNHILL:
                return "Alpine Ski";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swim";

            case SNOWBOARDING:
                return "Snowboard";
            case SKATING_INLINE:
                return "Inline Skate";
            case LONG_BOARDING:
                return "Workout";
            case SKIINGCROSS_COUNTRY:
                return "Nordic Ski";

            case SAILING:
                return "Workout";

            case WINDSURFING:
                return "Windsurf";

            case STAND_UP_PADDLE_BOARD:
                return "Stand Up Paddling";

            case CANOEING:
                return "Canoeing";

            case KAYAKING:
                return "Kayaking";

            case ROWING:
                return "Rowing";

            case KITEBOARDING:
                return "Kitesurf";

            case WHEELCHAIR:
                return "Workout";

            case E_BIKING:
                return "EBikeRide";

            case MULTISPORT:
            case TRANSITION:
                return "Workout";

            default:
                Log.assert_(workoutType);
                return "Workout";
        }
    }

    /**
     * @return this workout type in a format suitable to be uploaded to map my tracks
     */
    @NonNull
    public static String getMapMyTracksActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // Cycling is returned for the road bike codes and also for most fitness-equipment, class,
        // golf and other codes, and for unknown codes, so it acts as this mapping's catch-all.
        // FE_TREADMILL is the one equipment code sent to Running.
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
            case RUNNING_TREADMILL:
            case FE_TREADMILL:
                return "Running";

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_RECUMBENT:
            case FE:
            case FE_ELLIPTICAL:
            case FE_GENERAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WORKOUT:
            case GOLFING:
            case OTHER:
                return "Cycling";

            case BIKING_MOUNTAIN:
                return "Mountain biking";

            case BIKING_MOTOCYCLING:
                return "Motorcycling";

            // BIKING_INDOOR_TRAINER is not in this group; it is listed with the Cycling cases
            // further down.
            case BIKING_INDOOR:
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Indoor cycling";

            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
                return "Walking";

            case HIKING:
                return "Hiking";
            // MOUNTAINEERING gives Cycling here, while HIKING gives Hiking.
            case MOUNTAINEERING:
                return "Cycling";

            case SKATING_ICE:
            case SKATING_INLINE:
            case SKATING:
                return "Skating";

            case SKIING:
            case SKIING_DOWNHILL:
                return "Skiing";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";

            case SNOWBOARDING:
                return "Snowboarding";

            case SKIINGCROSS_COUNTRY:
                return "Cross country skiing";

            case LONG_BOARDING:
                return "Longboarding";

            case SAILING:
                return "Sailing";

            case WINDSURFING:
                return "Windsurfing";

            case STAND_UP_PADDLE_BOARD:
                return "Stand up paddle boarding";

            case CANOEING:
                return "Canoeing";

            case KAYAKING:
                return "Kayaking";

            case ROWING:
                return "Rowing";

            case KITEBOARDING:
                return "Kiteboarding";

            case WHEELCHAIR:
                return "Wheelchair";

            case FE_TOTAL_BODY:
            case FE_TREAD_CLIMBER:
            case FE_STEP_MILL:
            case FE_STEPPER:
            case BIKING_INDOOR_TRAINER:
            case E_BIKING:
            case MULTISPORT:
            case TRANSITION:
                return "Cycling";

            default:
                Log.assert_(workoutType);
                return "Cycling";
        }
    }

    /**
     * @return this workout type in a format suitable for NikeFuel
     */
    @NonNull
    public static String getNikeFuelActivityType(@CruxWorkoutTypeEnum int workoutType) {

        // In places the labels follow the setting rather than the code family. RUNNING_TREADMILL
        // becomes JOGGING while the outdoor runs are RUN, and HIKING and MOUNTAINEERING count as
        // WALK.
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
                return "RUN";

            case BIKING:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case E_BIKING:
                return "CYCLE";

            case RUNNING_TREADMILL:
                return "JOGGING";

            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
            case HIKING:
            case MOUNTAINEERING:
                return "WALK";

            case LONG_BOARDING:
                return "SKATEBOARDING";
            case SKATING:
                return "ROLLERSKATING";
            case SKATING_INLINE:
                return "ROLLERBLADING";
            case SKATING_ICE:
                return "ICE_SKATING";

            // BIKING_CYCLECROSS is kept out of the CYCLE group and has its own label, as do the
            // two indoor bike codes below.
            case BIKING_CYCLECROSS:
                return "CYCLOCROSS";
            case BIKING_INDOOR:
                return "STATIONARY_BIKING";
            case BIKING_INDOOR_TRAINER:
                return "STATIONARY_BIKING";
            case STAIR_CLIMBER:
                return "STAIR_CLIMBER";
            case KITEBOARDING:
                return "KITE_FLYING";

            // This group collects the equipment, motorcycling, windsurfing, class and multisport
            // codes. Swimming, the indoor cycling class, paddle board, wheelchair and OTHER also
            // give OTHER through their own cases below.
            case FE:
            case FE_ELLIPTICAL:
            case BIKING_MOTOCYCLING:
            case WINDSURFING:
            case CARDIO_CLASS:
            case FE_GENERAL:
            case FE_ROWER:
            case FE_BIKE:
            case FE_TREADMILL:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case MULTISPORT:
            case TRANSITION:
                return "OTHER";

            case SNOWBOARDING:
                return "SNOWBOARDING";

            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "SKIING";

            case GOLFING:
                return "GOLF";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "OTHER";

            // Canoeing shares the KAYAKING label.
            case CANOEING:
            case KAYAKING:
                return "KAYAKING";

            case SAILING:
                return "SAILING";

            case ROWING:
                return "ROWING";

            case WORKOUT:
                return "WEIGHT_TRAINING";

            case BIKING_INDOOR_CYCLING_CLASS:
                return "OTHER";

            case STAND_UP_PADDLE_BOARD:
                return "OTHER";

            case WHEELCHAIR:
                return "OTHER";

            case OTHER:
                return "OTHER";

            default:
                Log.assert_(workoutType);
                return "OTHER";
        }
    }

    /**
     * @return this workout type in a format suitable to be uploaded to pwx
     */
    @NonNull
    public static String getPwxActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // Only running, biking (including E_BIKING), mountain biking, walking and swimming get
        // their own label. All other known codes, and any unknown code, give Other.
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "Run";

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_RECUMBENT:
                return "Bike";

            case BIKING_INDOOR_CYCLING_CLASS:
                return "Other";

            // BIKING_MOUNTAIN is the only bike code with a separate label; the indoor class code
            // is sent to Other above.
            case BIKING_MOUNTAIN:
                return "Mountain Bike";

            case WALKING_TREADMILL:
            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
                return "Walk";

            case FE:
            case HIKING:
            case MOUNTAINEERING:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_TREADMILL:
            case FE_ROWER:
            case FE_BIKE:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case SKATING_ICE:
                return "Other";

            case SKIING:
            case SKIING_DOWNHILL:
                return "Other";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swim";

            case LONG_BOARDING:
            case SKATING:
            case SKATING_INLINE:
            case STAIR_CLIMBER:
            case MULTISPORT:
            case TRANSITION:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
                return "Other";

            case WHEELCHAIR:
                return "Other";

            case GOLFING:
                return "Other";
            case OTHER:
                return "Other";

            case WORKOUT:
            case CARDIO_CLASS:
                return "Other";

            case SNOWBOARDING:
                return "Other";
            case SKIINGCROSS_COUNTRY:
                return "Other";
            case E_BIKING:
                return "Bike";

            default:
                Log.assert_(workoutType);
                return "Other";
        }
    }

    /**
     * @return this workout type in a format suitable to be uploaded to RunKeeper
     */
    @NonNull
    public static String getRunKeeperActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // Bike codes, E_BIKING included, give Cycling, except BIKING_MOUNTAIN and
        // BIKING_INDOOR_CYCLING_CLASS. SKIING_DOWNHILL has its own label, while plain SKIING falls
        // into the Other group.
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "Running";

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_RECUMBENT:
                return "Cycling";

            case BIKING_INDOOR_CYCLING_CLASS:
                return "Other";

            case BIKING_MOUNTAIN:
                return "Mountain Biking";

            case WALKING_TREADMILL:
            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
                return "Walking";

            case HIKING:
            case MOUNTAINEERING:
                return "Hiking";

            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
                return "Skating";

            case SNOWBOARDING:
                return "Snowboarding";

            case SKIINGCROSS_COUNTRY:
                return "Cross-Country Skiing";

            case SKIING_DOWNHILL:
                return "Downhill Skiing";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";

            case WHEELCHAIR:
                return "Wheelchair";

            case ROWING:
                return "Rowing";

            case E_BIKING:
                return "Cycling";

            case MULTISPORT:
            case TRANSITION:
                return "Other";

            // The blank line inside this list is only spacing; every case here falls through to
            // the same Other return.
            case FE:
            case SKIING:
            case STAND_UP_PADDLE_BOARD:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case KITEBOARDING:

            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_TREADMILL:
            case FE_ROWER:
            case FE_BIKE:
            case FE_CLIMBER:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case GOLFING:
            case OTHER:
            case WORKOUT:
                return "Other";

            default:
                Log.assert_(workoutType);
                return "Other";
        }
    }

    /**
     * @return this workout type in a format suitable to be uploaded to Relive
     */
    @NonNull
    public static String getReliveActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // Java matches case labels wherever default is placed, so this default branch, although it
        // sits after the ride group, runs only for codes with no case anywhere in the switch, such
        // as 48. Each of the 58 known codes has an explicit case.
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "run";

            // FE_BIKE is the one equipment code counted as a ride here.
            case E_BIKING:
            case BIKING_INDOOR_CYCLING_CLASS:
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_MOUNTAIN:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_RECUMBENT:
            case FE_BIKE:
                return "ride";

            default:
                Log.assert_(workoutType);
                return "other";

            case SNOWBOARDING:
                return "snowboard";

            case SKIINGCROSS_COUNTRY:
            case SKIING:
            case SKIING_DOWNHILL:
                return "ski";

            // WALKING_TREADMILL gives run, unlike the other walking codes, which give hike.
            case WALKING_TREADMILL:
                return "run";

            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case HIKING:
            case MOUNTAINEERING:
                return "hike";

            case FE:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case OTHER:
            case MULTISPORT:
            case TRANSITION:
            case WHEELCHAIR:
            case SAILING:
            case WINDSURFING:
            case KITEBOARDING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case GOLFING:
            case STAIR_CLIMBER:
            case CARDIO_CLASS:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_CLIMBER:
            case FE_ROWER:
            case WORKOUT:
            case STAND_UP_PADDLE_BOARD:
                return "other";
        }
    }

    /**
     * Returns the TwoPeak label. Only a few codes get distinct labels: RUNNING_TRAIL,
     * BIKING_MOUNTAIN, BIKING_INDOOR_CYCLING_CLASS (Spinning), CARDIO_CLASS (Gym), WALKING_NORDIC,
     * MOUNTAINEERING (Orienteering), the skating codes and STAND_UP_PADDLE_BOARD. The plain, speed
     * and treadmill walking codes fall to Other.
     */
    @NonNull
    public static String getTwoPeakActivityType(@CruxWorkoutTypeEnum int workoutType) {
        switch (workoutType) {
            case RUNNING:
                return "Running";
            case RUNNING_TRACK:
            case RUNNING_TREADMILL:
                return "Running";
            case RUNNING_TRAIL:
                return "Trail Running";

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_RECUMBENT:
            case E_BIKING:
                return "Cycling";

            case BIKING_MOUNTAIN:
                return "Mountain Biking";

            case BIKING_INDOOR_CYCLING_CLASS:
                return "Spinning";
            case FE:
            case FE_GENERAL:
            case WORKOUT:
            case GOLFING:
            case OTHER:
            case FE_BIKE:
            case FE_ELLIPTICAL:
            case FE_TREADMILL:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case WHEELCHAIR:
            case STAIR_CLIMBER:
            case MULTISPORT:
            case TRANSITION:
                return "Other";
            case WALKING_TREADMILL:
                return "Other";
            case WALKING:
                return "Other";
            case WALKING_NORDIC:
                return "Nordic Walking";
            case WALKING_SPEED:
                return "Other";
            case CARDIO_CLASS:
                return "Gym";
            case ROWING:
                return "Other";

            case SKATING:
                return "Skating";
            case SKATING_ICE:
                return "Ice Skating";
            case SKATING_INLINE:
                return "Skating";

            case HIKING:
                return "Other";
            case MOUNTAINEERING:
                return "Orienteering";

            case SNOWBOARDING:
                return "Other";
            // SKIING and SKIING_DOWNHILL give the same XC Skiing label as SKIINGCROSS_COUNTRY
            // below.
            case SKIING:
            case SKIING_DOWNHILL:
                return "XC Skiing";

            case SKIINGCROSS_COUNTRY:
                return "XC Skiing";

            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case KITEBOARDING:
                return "Other";
            case STAND_UP_PADDLE_BOARD:
                return "Sup";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";

            default:
                Log.assert_(workoutType);
                return "Other";
        }
    }

    /**
     * Relies entirely on the native classifiers. Run is tested first, so a code that is both run
     * and bike gives Running. Anything that is neither gives Other, unknown codes included, and no
     * Log.assert_ call is made here.
     */
    @NonNull
    public static String getTcxActivityType(@CruxWorkoutTypeEnum int workoutType) {
        if (isRun(workoutType)) {
            return "Running";
        }
        if (isBike(workoutType)) {
            return "Biking";
        }
        return "Other";
    }

    /**
     * @param avgSpeedMps - average speed in m/s
     * @return MFP activity type
     */
    @NonNull
    public static String getMfpActivityType(@Nullable Double avgSpeedMps, @CruxWorkoutTypeEnum int workoutType) {
        // Speed is checked before the type, so a null or negative speed returns the same catch-all
        // code used by OTHER and by unknown types. This holds even for types whose code does not
        // depend on speed, such as GOLFING.
        if ((avgSpeedMps == null) || (avgSpeedMps < 0))
            return "134026223316333";

        // Speed is converted once and used only by the running, walking and bike branches; all
        // band thresholds below are in mph.
        double avgSpeedMph = Speed.mps_to_mph(avgSpeedMps);

        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
            case RUNNING_TREADMILL:

                // Bands are tested from fastest down and the first match wins, so each lower edge
                // is inclusive. For example, 6.8 mph stops at the >= 6.7 band, and exactly 10 mph
                // stops at the >= 10 band, not >= 10.9.
                if (avgSpeedMph >= 10.9) return "134028366639085";
                if (avgSpeedMph >= 10) return "133478610825197";
                if (avgSpeedMph >= 9) return "133476509445485";
                if (avgSpeedMph >= 8.6) return "134026256870893";
                if (avgSpeedMph >= 8) return "133476501057005";
                if (avgSpeedMph >= 7.5) return "134026256870765";
                if (avgSpeedMph >= 7) return "133476501056877";
                if (avgSpeedMph >= 6.7) return "134028375027693";
                if (avgSpeedMph >= 6) return "133478619213805";
                if (avgSpeedMph >= 5.2) return "134028375027565";
                // Anything below 5.2 mph, including 0, gets the slowest running code.
                return "133478619213677";

            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case WALKING_TREADMILL:

                // Walking bands step every 0.5 mph from 2.5 to 5.0. For example, 3.2 mph matches
                // the >= 3.0 band, and anything below 2.5 gets the slowest walking code.
                if (avgSpeedMph >= 5.0) return "133476467535213";
                if (avgSpeedMph >= 4.5) return "134026231705069";
                if (avgSpeedMph >= 4.0) return "133476475891181";
                if (avgSpeedMph >= 3.5) return "133476475891053";
                if (avgSpeedMph >= 3.0) return "134026223316461";
                if (avgSpeedMph >= 2.5) return "133476467502573";
                return "133476467502445";

            case BIKING_INDOOR:
            case BIKING_INDOOR_TRAINER:

                // The indoor bands have edges at 10, 12, 14, 16 and 20 mph. For example, 15 mph
                // matches the >= 14 band, and anything below 10 gets the last code.
                if (avgSpeedMph >= 20) return "133478656962413";
                if (avgSpeedMph >= 16) return "134028404387821";
                if (avgSpeedMph >= 14) return "133478648573933";
                if (avgSpeedMph >= 12) return "134028404387693";
                if (avgSpeedMph >= 10) return "133478648573805";
                return "134028412743661";

            case BIKING_MOUNTAIN:
                // Mountain biking and motorcycling get one fixed code each, whatever the speed.
                return "133478656929773";

            case BIKING_MOTOCYCLING:
                return "134028379221869";

            case WORKOUT:
            case CARDIO_CLASS:
                return "134026256871277";

            case GOLFING:
                return "134026231705453";

            case STAND_UP_PADDLE_BOARD:
                return "134026252709357";

            case HIKING:
                return "133751198600509";

            case OTHER:
            case WHEELCHAIR:
                return "134026223316333";

            case SAILING:
                return "134026256903533";

            case WINDSURFING:
                return "133476501089645";

            case KAYAKING:
            case CANOEING:
                return "134026252709741";

            case KITEBOARDING:
                return "19402157043053";

            case ROWING:
                return "133478619181037";

            case SKATING:
                return "18854540291373";
            case SKATING_ICE:
                return "134026265292141";
            case SKATING_INLINE:
                return "134028366606189";
            case SKIING:
                return "134028404387309";
            case SKIING_DOWNHILL:
                return "134028404387181";
            case SKIINGCROSS_COUNTRY:
                return "133478656929133";
            case SNOWBOARDING:
                return "133753379622205";

            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "134026261097837";

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case E_BIKING:
                // Uses the same edges as the indoor bands but different codes. BIKING_MOUNTAIN and
                // BIKING_MOTOCYCLING are not in this group, because they have fixed codes above.
                if (avgSpeedMph >= 20) return "134028404354925";
                if (avgSpeedMph >= 16) return "134028412743533";
                if (avgSpeedMph >= 14) return "133478656929645";
                if (avgSpeedMph >= 12) return "134028404355053";
                if (avgSpeedMph >= 10) return "133478648541165";
                return "133478648541037";

            default:
                // Codes with no case get the catch-all, including every FE code, STAIR_CLIMBER,
                // LONG_BOARDING, BIKING_INDOOR_CYCLING_CLASS, MULTISPORT and TRANSITION. Unlike
                // the other mappings, this default does not call Log.assert_.
                return "134026223316333";
        }
    }

    /**
     * Whether a sensor of this type is associated with the workout.
     */
    public static boolean isAssociated(@CruxWorkoutTypeEnum int workoutType,
                                       @NonNull SensorType sensorType,
                                       @NonNull ProductType productType) {

        // A heart-rate sensor pairs with every workout type, before any classification is done.
        if (sensorType == SensorType.HEARTRATE) {
            return true;
        }

        // For a bike code the rules are tried in order, and the first one that is true wins. First
        // come trainer products or headwind sensors when the code is not outdoor, then a headwind
        // on the indoor cycling class, then any sensor on BIKING_INDOOR, then the four bike sensor
        // types.
        if (isBike(workoutType)) {
            // Trainers and Headwind belong to every non-outdoor bike workout
            if ((productType.isTrainer() || sensorType == SensorType.HEADWIND) && !isOutdoor(workoutType)) {
                return true;
            }

            // A headwind reaches this check only when the native side counts the class code as
            // outdoor; otherwise the check above has already returned true.
            if (sensorType == SensorType.HEADWIND && workoutType == BIKING_INDOOR_CYCLING_CLASS) {
                return true;
            }

            // On BIKING_INDOOR any sensor type counts, even FOOTPOD, provided the native check
            // classes the code as bike.
            if (workoutType == BIKING_INDOOR) {
                return true;
            }

            // These four sensor types pair with every bike code, indoor or outdoor.
            if ((sensorType == SensorType.BIKE_CADENCE) ||
                    (sensorType == SensorType.BIKE_POWER) ||
                    (sensorType == SensorType.BIKE_SPEED) ||
                    (sensorType == SensorType.BIKE_SPEED_CADENCE)) {
                return true;
            }
        }

        // A bike code that fails every bike rule still gets this run check, so a code classed as
        // both bike and run can match a footpod.
        if (isRun(workoutType)) {
            if (sensorType == SensorType.FOOTPOD) {
                return true;
            }
        }

        // For example, a BIKE_POWER sensor on a code that the native checks class as neither bike
        // nor run ends here with false.
        return false;
    }

    /**
     * Starts from BIKING and changes it only for the listed pairs, so any other segment type, or a
     * sub-type not listed, gives BIKING. For example, (1, 4) gives BIKING_MOUNTAIN, (2, 4) gives
     * RUNNING_TRAIL and (2, 9) gives BIKING.
     */
    public static int workoutTypeFromStravaRouteType(int segmentType, int subType) {
        int workoutType = BIKING;
        if (segmentType == 1) {
            switch (subType) {
                case 2:
                case 4:
                    workoutType = BIKING_MOUNTAIN;
                    break;
                case 3:
                    workoutType = BIKING_CYCLECROSS;
                    break;
            }
        } else if (segmentType == 2) {
            // Within segment type 2, sub-types 1, 2, 3 and 5 all give plain RUNNING; only 4 is
            // told apart.
            switch (subType) {
                case 1:
                case 2:
                case 3:
                case 5:
                    workoutType = RUNNING;
                    break;
                case 4:
                    workoutType = RUNNING_TRAIL;
                    break;
            }
        }
        return workoutType;
    }

}
