package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.util.SparseArray;

import com.altaza.ghostracer.shared.R;

/**
 * Datafields represent the display data in the WearViewBase ends and text views.
 */
public class DataField {
	/**
	 * Keys are inserted out of order, but SparseArray keeps them sorted by key, so index-based
	 * iteration runs in code order, not in the order written here. Each key must equal the entry's
	 * code argument. TRACK, HEARTRATE_PERCENT_IN_ZONE and MAP have no entry, so get() returns null
	 * for them.
	 */
	public static final SparseArray<DataField> DATA_FIELDS = new SparseArray<DataField>() {{

        append(0, new DataField(R.string.time, "TIME", Group.COMMON, 0));
        append(1, new DataField(R.string.distance, "DISTANCE", "DIST", Group.COMMON, 1));
        append(2, new DataField(R.string.speed, "SPEED", Group.COMMON, 2));
        append(3, new DataField(R.string.avg_speed, "AVGSPEED", "Av.SPEED", Group.COMMON, 3));
        append(51, new DataField(R.string.max_speed, "MAX_SPEED", Group.COMMON, 51));
        append(4, new DataField(R.string.elevation, "ALTITUDE", Group.COMMON, 4));
        append(35, new DataField(R.string.elevation_gain, "ELEVATION_GAIN", Group.COMMON, 35));
        append(5, new DataField(R.string.gradient, "GRADIENT", Group.COMMON, 5));
        append(9, new DataField(R.string.pace, "PACE", Group.COMMON, 9));
        append(10, new DataField(R.string.avg_pace, "AVGPACE", Group.COMMON, 10));
        append(36, new DataField(R.string.calories, "CALORIES", Group.COMMON, 36));
        append(19, new DataField(R.string.clock, "CLOCK", "Clock", Group.COMMON, 19));
		// CLOCK and CLOCK_24 share the name resource and short name; only their ref and code tell
		// them apart.
		append(17, new DataField(R.string.clock, "CLOCK_24", "Clock", Group.COMMON, 17));
		append(38, new DataField(R.string.battery, "BATTERY", Group.COMMON, 38));
        append(45, new DataField(R.string.bearing, "BEARING", Group.COMMON, 45));
        append(46, new DataField(R.string.last_km, "LAST_KM", Group.COMMON, 46));
        append(47, new DataField(R.string.last_mi, "LAST_MI", Group.COMMON, 47));
        append(6, new DataField(R.string.heart_rate, "HEARTRATE", "HR", Group.SENSORS, 6));
        append(20, new DataField(R.string.avg_heart_rate, "AVGHEARTRATE", "Av. HR", Group.SENSORS, 20));
        append(37, new DataField(R.string.heart_rate_percent, "HEART%", Group.SENSORS, 37));
		append(52, new DataField(R.string.heart_rate_zone, "HEART_ZONE", "Zone", Group.SENSORS, 52));
		append(7, new DataField(R.string.cadence, "CADENCE", "CAD", Group.SENSORS, 7));
        append(8, new DataField(R.string.power, "POWER", "POW", Group.SENSORS, 8));
        append(50, new DataField(R.string.power_ten, "10POWER", "10 POW", Group.SENSORS, 50));
        append(49, new DataField(R.string.inbuilt_ambient_temp, "TEMP", "Temp", Group.SENSORS, 49));
		append(18, new DataField(R.string.name, "GHOST_NAME", Group.GHOST, 18));
		append(11, new DataField(R.string.start_finish, "STARTFINISH", Group.GHOST, 11));
		append(12, new DataField(R.string.next_ghost, "NEXTGHOST", Group.GHOST, 12));
        append(13, new DataField(R.string.finish, "FINISH", Group.GHOST, 13));
        append(14, new DataField(R.string.time_split, "SPLITTIME", Group.GHOST, 14));
        append(15, new DataField(R.string.distance_split, "SPLITDISTANCE", "DIST +/-", Group.GHOST, 15));
        append(16, new DataField(R.string.speed_split, "SPLITSPEED", "SPEED +/-", Group.GHOST, 16));
        append(48, new DataField(R.string.split_pace, "SPLIT_PACE", Group.GHOST, 48));
        append(21, new DataField(R.string.ghost_time, "GHOST_TIME", Group.GHOST, 21));
        append(22, new DataField(R.string.ghost_speed, "GHOST_SPEED", Group.GHOST, 22));
        append(23, new DataField(R.string.ghost_pace, "GHOST_PACE", Group.GHOST, 23));
        append(24, new DataField(R.string.ghost_distance, "GHOST_DISTANCE", "DIST GHOST", Group.GHOST, 24));
        append(25, new DataField(R.string.lap_time, "LAP_TIME", Group.LAP, 25));
        append(26, new DataField(R.string.lap_Distance, "LAP_DISTANCE", Group.LAP, 26));
		append(27, new DataField(R.string.lap_speed, "LAP_SPEED", Group.LAP, 27));
        append(28, new DataField(R.string.lap_pace, "LAP_PACE", Group.LAP, 28));
        append(29, new DataField(R.string.last_lap_time, "LAST_LAP_TIME", Group.LAP, 29));
		append(30, new DataField(R.string.last_lap_distance, "LAST_LAP_DISTANCE", Group.LAP, 30));
		append(31, new DataField(R.string.last_lap_speed, "LAST_LAP_SPEED", Group.LAP, 31));
		append(32, new DataField(R.string.last_lap_pace, "LAST_LAP_PACE", Group.LAP, 32));
        append(33, new DataField(R.string.lap, "LAP", Group.LAP, 33));
		append(34, new DataField(R.string.lap_button, "LAP_BUTTON", Group.LAP, 34));
        append(40, new DataField(R.string.music_play_pause, "PLAYPAUSE", Group.MUSIC, 40));
        append(41, new DataField(R.string.music_skip, "SKIP", Group.MUSIC, 41));
        append(42, new DataField(R.string.music_previous, "PREVIOUS", Group.MUSIC, 42));
        append(43, new DataField(R.string.volume_plus, "VOLUME+", Group.MUSIC, 43));
        append(44, new DataField(R.string.volume_minus, "VOLUME-", Group.MUSIC, 44));
	}};

	public static class Group {
		public static final int COMMON = 0;
        public static final int GHOST = 1;
        public static final int SENSORS = 2;
        public static final int LAP = 3;
        public static final int MUSIC = 4;
		/**
		 * Indexed by the Group constants above, so the order here must follow their values (GHOST
		 * = 1 is "Ghosts").
		 */
		public static final String[] strings = {"Common", "Ghosts", "Sensors", "Lap", "Music"};

	}
	
	public static final int TIME = 0;
	public static final int DISTANCE = 1;
	public static final int SPEED = 2;
	public static final int AVGSPEED = 3;
	public static final int ELEVATION = 4;
	public static final int GRADIENT = 5;
    public static final int HEARTRATE = 6;
	public static final int CADENCE = 7;
    public static final int POWER = 8;
	public static final int PACE = 9;
	public static final int AVGPACE = 10;
	public static final int STARTFINISH = 11;
    public static final int NEXTGHOST = 12;
	public static final int FINISH = 13;
	public static final int SPLITTIME = 14;
	public static final int SPLITDISTANCE = 15;
	public static final int SPLITSPEED = 16;
	public static final int CLOCK_24 = 17;
	public static final int GHOST_NAME = 18;
    public static final int CLOCK = 19;
    public static final int AVGHEARTRATE = 20;
    public static final int TIME_GHOST = 21;
    public static final int SPEED_GHOST = 22;
    public static final int PACE_GHOST = 23;
    public static final int DISTANCE_GHOST = 24;
    public static final int LAP_TIME = 25;
    public static final int LAP_DISTANCE = 26;
	public static final int LAP_SPEED = 27;
    public static final int LAP_PACE = 28;
    public static final int LAST_LAP_TIME = 29;
	public static final int LAST_LAP_DISTANCE = 30;
	public static final int LAST_LAP_SPEED = 31;
	public static final int LAST_LAP_PACE = 32;
    public static final int LAP = 33;
	public static final int LAP_BUTTON = 34;
	public static final int ELEVATION_GAIN = 35;
    public static final int CALORIES = 36;
	public static final int HEARTRATEPERCENT = 37;
    public static final int BATTERYPERCENT = 38;
	public static final int TRACK = 39;

    public static final int PLAYPAUSE = 40;
    public static final int SKIP = 41;
    public static final int PREVIOUS = 42;
    public static final int VOLUMEPLUS = 43;
    public static final int VOLUMEMINUS = 44;

	public static final int BEARING = 45;

    public static final int LAST_KM_PACE = 46;
    public static final int LAST_MI_PACE = 47;
	public static final int SPLITPACE = 48;

    public static final int TEMPERATURE = 49;
    public static final int POWER_TEN = 50;
    public static final int MAX_SPEED = 51;
    public static final int HEARTRATE_ZONE = 52;
    public static final int HEARTRATE_PERCENT_IN_ZONE = 53;

    public static final int MAP = 100;

	public static final int[] buttonCodes = {LAP_BUTTON, PLAYPAUSE, SKIP, PREVIOUS, VOLUMEPLUS, VOLUMEMINUS};

	/**
	 * Linear, case-sensitive scan over refs in key order; the first match wins. Returns -1 when no
	 * ref matches, including for a null tag.
	 */
	public static int TagToID(String tag) {
        for (int i = 0; i < DATA_FIELDS.size(); i++) {
            if (DATA_FIELDS.valueAt(i).getRef().equals(tag))
                return DATA_FIELDS.valueAt(i).code;
        }
        return -1;
	}
	
	/**
	 * Only the button codes count as non-text. Any other code, known or not, is treated as text.
	 */
	public static boolean isString(int code) {
		for (int buttoncode : buttonCodes) {
            if (code == buttoncode)
				return false;
        }
		return true;
	}

	/**
	 * Unknown codes return 0, which is also LAP_BUTTON's position, so callers cannot tell the two
	 * apart.
	 */
	public static int getButtonArrayPosition(int code) {
		for (int i = 0; i < buttonCodes.length; i++) {
			if (code == buttonCodes[i])
				return i;
		}
		return 0;
	}
	
	/**
	 * The slot order must match buttonCodes so that the index from getButtonArrayPosition picks
	 * the matching label. The length 6 is buttonCodes.length.
	 */
	public static String[] getButtonStrings(Context context) {
		String[] buttons = new String[6];
		buttons[0] = DATA_FIELDS.get(LAP_BUTTON).getName(context);
		buttons[1] = DATA_FIELDS.get(PLAYPAUSE).getName(context);
		buttons[2] = DATA_FIELDS.get(SKIP).getName(context);
		buttons[3] = DATA_FIELDS.get(PREVIOUS).getName(context);
		buttons[4] = DATA_FIELDS.get(VOLUMEPLUS).getName(context);
		buttons[5] = DATA_FIELDS.get(VOLUMEMINUS).getName(context);
		return buttons;
	}
	
	/**
	 * Returns "" rather than null for codes with no entry.
	 */
	public static String getRefFromId(int code) {
		DataField field = DATA_FIELDS.get(code);
		return (field != null) ? field.getRef() : "";
	}
	
	/**
	 * Unknown codes fall back to the lap icon. PLAYPAUSE always maps to the pause icon.
	 */
	public static int getDrawable(int code) {
		switch(code) {
			case LAP_BUTTON:
				return R.drawable.ic_button_lap_32;
			case PLAYPAUSE:
				return R.drawable.ic_button_pause_32;
			case SKIP:
				return R.drawable.ic_button_skip_next_32;
			case PREVIOUS:
				return R.drawable.ic_button_skip_previous_32;
			case VOLUMEPLUS:
				return R.drawable.ic_action_volume_up_32;
			case VOLUMEMINUS:
				return R.drawable.ic_action_volume_down_32;
			default:
				return R.drawable.ic_button_lap_32;
		}
	}
	

	private final String shortName;
	/**
	 * String resource id, resolved through a Context.
	 */
	public final int name;
	private final String ref;
	private final int cat;
	private final int code;

    public DataField(int name, String ref, int cat, int code) {
		this.name = name;
		this.ref = ref;
		this.cat = cat;
		this.code = code;
		shortName = null;
	}

    public DataField(int name, String ref, String shortName, int cat, int code) {
		this.name  = name;
		this.ref = ref;
		this.cat = cat;
		this.code = code;
		this.shortName = shortName;
	}
	
	/**
	 * Returns null for fields built with the four-argument constructor.
	 */
	@Override
	public String toString() {
		return shortName;
	}

	public int getCat() {
		return cat;
	}

	public String getName(Context context) {
		return context.getString(name);
	}

    /**
     * Resolves to the same text as getName.
     */
    public String getListName(Context context) {
        return context.getString(name);
    }

	public int getCode() {
		return this.code;
	}

	/**
	 * The context is not used; returns null when no short name was given.
	 */
	public String getShortName(Context context) {
		return shortName;
	}

	public String getRef() {
		return ref;
	}
}
