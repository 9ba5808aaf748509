/*
 * Holds the table names, column names and integer codes used as SQL identifiers and ContentValues
 * keys, grouped by table in nested classes. SensorsDatabase builds its sensors table from the
 * DB.Sensors column names and stores the DB.Sensors codes in its protocol and type columns.
 * SensorsDatabase runs its CREATE statement only from onCreate and onUpgrade. Changing a
 * DB.Sensors string without raising the database version therefore leaves an existing sensors
 * table with the old column name.
 */
package com.altaza.ghostracer.shared.database;

public class DB {
    /**
     * Column names for track history rows, plus four double constants that are not column names.
     * KEY and TABLE_NAME_KEY both hold "key", so either one names the same column.
     */
    public static class Track {
        public static final double AUTO_PAUSE = 300.0;
        public static final double AUTO_RESUME = 400.0;
        public static final double PAUSE_LATITUDE = 100.0;
        public static final double RESUME_LATITUDE = 200.0;
        public static final String KEY = "key";
        public static final String TABLE_NAME_KEY = "key";
        public static final String TABLE_TRACK_HISTORY = "track_history";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        /**
         * The value is spelled "altitude" even though the constant name is not, so SQL written by
         * hand must use "altitude".
         */
        public static final String ALTUITUDE = "altitude";
        public static final String TIMESTAMP = "timeStamp";
        public static final String HEARTRATE = "heartRate";
        public static final String CADENCE = "cadence";
        public static final String SPEED = "speed";
        public static final String DISTANCE = "distance";
        public static final String POWER = "power";

    }

    /**
     * TABLE holds the table name and the other fields hold its column names. LAP_NUMBER maps to
     * the column "lap", not "lap_number".
     */
    public static class LAP{
        public static  String TABLE = "laps_all";
        public static  String KEY = "key";
        public static  String TYPE = "type";
        public static  String TIMESTAMP = "timestamp";
        public static  String TIME = "time";
        public static  String LAP_NUMBER = "lap";
        public static  String TOTAL_TIME = "total_time";
        public static  String TOTAL_DISTANCE = "total_distance";
        public static  String DISTANCE = "distance";
    }

    /**
     * Column names for a per-track summary table. Each value is the constant name in lower case,
     * except TABLE_NAME_KEY, which is "key".
     */
    public static class TrackKey {
        public static final String TABLE_NAME_KEY = "key";
        public static final String TIME = "time";
        public static final String DATE = "date";
        public static final String DISTANCE = "distance";
        public static final String ELEVATION_GAIN = "elevation_gain";
        public static final String RUNKEEPER = "runkeeper";
        public static final String STRAVA = "strava";
        public static final String SMASHRUN = "smashrun";
        public static final String NAME = "name";
        public static final String ACTIVITY = "activity";
        public static final String CALORIES = "calories";
        }

    /**
     * Column names for ghost rows. START_TIME and END_TIME are camel-cased ("startTime",
     * "endTime"), unlike most other groups here.
     */
    public static class Ghost {
        public static final String SPLIT = "split";
        public static final String TIME = "time";
        public static final String DISTANCE = "distance";
        public static final String SPEED = "speed";
        public static final String KEY = "key";
        public static final String NAME = "name";
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
    }

    /**
     * Column names for ghost definitions. A few values differ from their constant names: GRADEIENT
     * is "grade" and STRAVA_ID is "strava_segment_id", so search by value when matching SQL.
     */
    public static class GHOST_KEY {
        public static final String NAME = "name";
        public static final String ENABLED = "enabled";
        public static final String TYPE = "type";
        public static final String LEADERBOARD_ID = "leaderboard_id";
        public static final String EFFORT_ID = "effort_id";
        public static final String LEADERBOARD_AJUST = "leaderboard_ajust";
        public static final String START_BEARING = "start_bearing";
        public static final String END_BEARING = "end_bearing";
        public static final String TIME = "time";
        public static final String AUTO_CANCEL = "auto_cancel";
        public static final String DOWNLOADED = "downloaded";
        public static final String START_LAT = "start_lat";
        public static final String START_LNG = "start_lng";
        public static final String END_LAT = "end_lat";
        public static final String END_LNG = "end_lng";
        public static final String DISTANCE = "distance";
        public static final String CAT = "cat";
        public static final String ACTIVITY = "activity";
        public static final String GRADEIENT = "grade";
        public static final String ELEVATION = "elevation";
        public static final String STRAVA_ID = "strava_segment_id";
    }

    /**
     * TABLE_NAME is the table "points"; the rest are its columns.
     */
    public static class GHOST_POINTS {
        public static final String TABLE_NAME = "points";
        public static final String KEY = "key";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        public static final String VELOCITY = "velocity";
        public static final String TIME = "time";
        public static final String DISTANCE = "distance";

    }

    /**
     * The codes belong to two separate columns. BLUETOOTH and ANT are PROTOCOL values, and UNKOWN
     * through DISPLAY are TYPE values. SensorsDatabase also uses protocol 2 for inbuilt sensors
     * and Device's types 7, 8 and 9, which have no constant here, so new codes must avoid those
     * numbers.
     */
    public static class Sensors {
        /**
         * SensorsDatabase compares the protocol column against the literals 0, 1 and 2 in its SQL
         * rather than these constants. Changing these values would put stored rows out of step
         * with those queries.
         */
        public static final int BLUETOOTH = 0;
        public static final int ANT = 1;
        public static final int UNKOWN = 0;
        /**
         * Also used as the type of the inbuilt heart-rate row that SensorsDatabase adds.
         */
        public static final int HEARTRATE = 1;
        /**
         * Rows of type SPEED (2) or SPEEDCADENCE (3) get a default wheel size of 2096 when added
         * through addSensor(SensorItem, int).
         */
        public static final int SPEED = 2;
        public static final int SPEEDCADENCE = 3;
        public static final int CADENCE = 4;
        public static final int POWER = 5;
        /**
         * Rows with this type and protocol 0 are what SensorsDatabase.getRFLKT returns.
         */
        public static final int DISPLAY = 6;
        /**
         * The CREATE statement in SensorsDatabase puts these columns after _id in the order name,
         * protocol, address, type, profiles, enabled, wheel_size. Its cursor reads depend on that
         * order.
         */
        public static final String NAME = "name";
        public static final String PROTOCOL = "protocol";
        public static final String ADDRESS = "address";
        public static final String TYPE = "type";
        public static final String PROFILES = "profiles";
        public static final String ENABLED = "enabled";
        public static final String WHEEL_SIZE = "wheel_size";
    }

    /**
     * The table "accounts"; ID uses the "_id" column name that Android cursor adapters expect.
     */
    public static class Accounts {
        public static final String TABLE_NAME_ACCOUNTS = "accounts";
        public static final String NAME = "name";
        public static final String ID = "_id";
        public static final String ENABLED = "enabled";
        public static final String SITE_CODE = "site";
        public static final String TOKEN = "token";
        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String ATHLETE_ID = "athlete";
        public static final String ATHLETE_NAME = "athlete_name";
        public static final String EXPIRY_DATE = "expiry_date";
        public static final String AUTO_UPLOAD = "auto_upload";
    }

    /**
     * The table "zones"; START and END hold the bounds of each zone, and POSITION is a separate
     * column.
     */
    public static class Zones {
        public static final String TABLE_NAME_ZONES = "zones";
        public static final String NAME = "name";
        public static final String START = "start";
        public static final String END = "end";
        public static final String TYPE = "type";
        public static final String _ID = "_id";
        public static final String POSITION = "position";
    }
}
