package com.ralrevio.connector.capabilities.bolt;

/**
 * Configuration of a Bolt computer: its own settings (BBoltCfg), the companion settings it shares
 * (BCompCfg), per-sensor settings (BSensorCfg) and the offline map tile packs.
 */
public interface BoltCfg {

    /**
     * Keys of the computer's own settings. The code of each constant is its position in this list.
     */
    public enum BBoltCfg {
        ALERT_EMAIL, ALERT_MSG, ALERT_PHONE, APP_PROFILE, AUTO_LAP_CFG, AUTO_LAP_DIST,
        AUTO_LAP_TIME, AUTO_PAUSE_SPEED, AUTO_REROUTE, AUTO_SET_ENABLED, AUTO_SHUTDOWN_DURATION,
        AUTO_UPDATE, AUTO_UPLOAD_ENABLED, BACKLIGHT, BACKLIGHT_DURATION_SEC, BOLTAPP_VERSION,
        BOLT_BATTERY, BOLT_BATTERY_STATUS, BUZZ_MARIO, BUZZ_NAV, BUZZ_NOTIF, BUZZ_WORKOUT,
        DISPLAY_CFG, DND_END_TIME, DND_INTERVAL, ENABLE_OPTICAL_HR, FIRST_RUN_STATE,
        FOLLOW_WITH_HEADING, GPS_OVERRIDE, GPS_POS_ASSIST_VALID, INCLUDE_ZERO_IN_AVG_CADENCE,
        INCLUDE_ZERO_IN_AVG_POWER, KICKR_MODE_OVERRIDE_ALLOWED, LAST_INTERACTION_TIME_SEC,
        LED_MODE, LED_MODE_OVERRIDE, LOG_MASK, MUTE, PAGE_DEFN, PLANS_BUZZER, PLANS_LEDS,
        PLANS_NOTIF_ON_OTHER_PAGES, PLAN_AUTO_LAP_ON_INTERVAL, PMS_CFG, PMS_SESSION_INDEX,
        POOL_LENGTH_CM, PROFILE_ID, PROFILE_IDS, PROFILE_ID_NEXT, PROFILE_NAME, RACE_LENGTH,
        RADAR_CFG, RUNNING_MODE, SEGMENTS_AUTO_PAGE_CHANGE, SEGMENTS_DURING_PLAN, SEGMENTS_ENABLED,
        SEGMENTS_LEDS, SEGMENTS_MUTED, SEGMENTS_NOTIF_ON_OTHER_PAGES, SERIAL_NUMBER,
        SPECIALIZED_AUTH_KEY, SPECIALIZED_STAGING_URL, THEME_COLOR, TOP_LED_NAV, TOP_LED_NOTIF,
        TOP_LED_WORKOUT, TRACK_LENGTH, UPGRADE_DOWNLOAD_PERCENT, UPGRADE_STATE, USER_OUTDOOR_MODE,
        WATCHFACE_CFG, WIFI_NW_COUNT, WORKOUT_TYPE, ZOOM_MIN_LEVEL;

        private static final BBoltCfg[] VALUES = values();

        public int getCode() {
            return ordinal();
        }

        /**
         * Returns null for a code without a constant.
         */
        public static BBoltCfg fromCode(int code) {
            return (code >= 0 && code < VALUES.length) ? VALUES[code] : null;
        }
    }

    /**
     * Keys of the settings the companion app shares with the computer. The code of each constant is its position in this list.
     */
    public enum BCompCfg {
        AUTO_UPLOAD_MASK, BOLT_TIME, BOLT_TIME_INFO, BOLT_TIME_ZONE, DOB, FIRST_DAY_OF_WEEK,
        HEIGHT_CM, HR_BURN_RATE, HR_BURST_RATE, HR_MAX, HR_RESTING, HR_ZONE_1_CEIL, HR_ZONE_2_CEIL,
        HR_ZONE_3_CEIL, HR_ZONE_4_CEIL, LIFESTYLE, LOCALE, LOCATION_LAT, LOCATION_LON, LOG_LEVEL,
        MALE, METRIC_ELEVATION, METRIC_SPEED_DISTANCE, METRIC_TEMPERATURE, METRIC_WEIGHT,
        PAIRED_ELEMNT_CFG, PHONE_BATTERY, POWER_FTP, PWR_ZONE_1_CEIL, PWR_ZONE_2_CEIL,
        PWR_ZONE_3_CEIL, PWR_ZONE_4_CEIL, PWR_ZONE_5_CEIL, PWR_ZONE_6_CEIL, PWR_ZONE_7_CEIL,
        PWR_ZONE_COUNT, SPD_ZONE_1_CEIL, SPD_ZONE_2_CEIL, SPD_ZONE_3_CEIL, SPD_ZONE_4_CEIL,
        TARGET_DAILY_CALORIES, TARGET_DAILY_DISTANCE, TARGET_DAILY_STEPS,
        TARGET_WEEKLY_ACTIVE_TIME, TARGET_WEEKLY_CALORIES, TARGET_WEEKLY_DISTANCE,
        TARGET_WEEKLY_STEPS, TIME_FMT, USER_PROFILE, WEIGHT_HG;

        private static final BCompCfg[] VALUES = values();

        public int getCode() {
            return ordinal();
        }

        /**
         * Returns null for a code without a constant.
         */
        public static BCompCfg fromCode(int code) {
            return (code >= 0 && code < VALUES.length) ? VALUES[code] : null;
        }
    }

    /**
     * Keys of a paired sensor's settings. The code of each constant is its position in this list.
     */
    public enum BSensorCfg {
        CHARGE_COUNT, CRANK_LENGTH_M, CTF_OFFSET_HZ, DISPLAY_NAME, FRONT_GEAR_CFG, ODOMETER_M,
        REAR_GEAR_CFG, SENSOR_LOCATION, WHEEL_CIRC_AUTO_CAL, WHEEL_CIRC_MM;

        private static final BSensorCfg[] VALUES = values();

        public int getCode() {
            return ordinal();
        }

        /**
         * Returns null for a code without a constant.
         */
        public static BSensorCfg fromCode(int code) {
            return (code >= 0 && code < VALUES.length) ? VALUES[code] : null;
        }
    }

    /**
     * Time, time zone and current offset reported by the computer.
     */
    public interface BBoltTimeInfo {

    }

    /**
     * Download status of one map tile pack, sizes as reported by the computer.
     */
    public static class BMapTilePackStatus {

        public final long tilePackId;
        public final int totalSize;
        public final int downloadedSize;
        public final byte control;
        /**
         * Null when the computer sent no flags.
         */
        public final Long flags;

        public BMapTilePackStatus(long tilePackId, int totalSize, int downloadedSize, byte control, Long flags) {
            this.tilePackId = tilePackId;
            this.totalSize = totalSize;
            this.downloadedSize = downloadedSize;
            this.control = control;
            this.flags = flags;
        }

        public long getTilePackId() {
            return tilePackId;
        }

        @Override
        public String toString() {
            return "BMapTilePackStatus [id=" + tilePackId + " " + downloadedSize + "/" + totalSize + " control=" + control
                    + " flags=" + flags + "]";
        }
    }

    /**
     * Map actions: START_SYNC and STOP_SYNC move the sync state, MAP_PACK_VERSION returns the version
     * of the installed map pack; the other actions answer with a boolean.
     */
    public static abstract class BMapAction {

        public static final int START_SYNC = 0;
        public static final int STOP_SYNC = 1;
        public static final int MAP_PACK_VERSION = 5;

        public static String toString(int mapAction) {
            switch (mapAction) {
                case START_SYNC:
                    return "START_SYNC";
                case STOP_SYNC:
                    return "STOP_SYNC";
                case MAP_PACK_VERSION:
                    return "MAP_PACK_VERSION";
                default:
                    return "ACTION_" + mapAction;
            }
        }
    }

    /**
     * Sync state of the map tile packs: UNKNOWN until a sync action answers, and again after a
     * disconnect.
     */
    public static abstract class BMapTilePackSyncState {

        public static final int UNKNOWN = 0;
        public static final int SYNCING = 1;
        public static final int STOPPED = 2;

        public static String toString(int syncState) {
            switch (syncState) {
                case UNKNOWN:
                    return "UNKNOWN";
                case SYNCING:
                    return "SYNCING";
                case STOPPED:
                    return "STOPPED";
                default:
                    return "INVALID_" + syncState;
            }
        }
    }

    /**
     * Storage partitions of the computer, by the type number it reports.
     */
    public static abstract class BPartitionType {

        public static String toString(int partitionType) {
            return "PARTITION_" + partitionType;
        }
    }

}
