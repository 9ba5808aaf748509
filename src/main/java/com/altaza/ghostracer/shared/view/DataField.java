/*
 * Holds the static catalogue of display data fields, each pairing an integer code with a label
 * string resource, a text ref tag, an optional short label and a group number. DATA_FIELDS maps
 * each catalogued code to its DataField, and the static helpers go through it to convert between
 * codes, tags, labels and button icons. Six codes make up the button set in buttonCodes, and
 * isString, getButtonArrayPosition, getButtonStrings and getDrawable each single those six out.
 * All instance fields are final, so a field never changes once built.
 */
package com.altaza.ghostracer.shared.view;

import android.content.Context;
import android.util.SparseArray;

import com.altaza.ghostracer.shared.R;

/**
 * Datafields represent the display data in the WearViewBase ends and text views.
 */
public class DataField {
	/**
	 * An anonymous SparseArray subclass is used so that its instance initializer can append each
	 * entry, keyed by its own code. The code constants are compile-time constants, so their values
	 * can be used here even though they are declared further down. Entries are appended out of key
	 * order (ELEVATION_GAIN 35 comes before GRADIENT 5). SparseArray.append falls back to an
	 * ordered insert in that case, so valueAt walks the entries in ascending code order. TRACK,
	 * HEARTRATE_PERCENT_IN_ZONE and MAP have no entry.
	 */
	public static final SparseArray<DataField> DATA_FIELDS = new SparseArray<DataField>() {{

        append(TIME, new DataField(R.string.time, "TIME", Group.COMMON, TIME));
        append(DISTANCE, new DataField(R.string.distance, "DISTANCE", "DIST", Group.COMMON, DISTANCE));
        append(SPEED, new DataField(R.string.speed, "SPEED", Group.COMMON, SPEED));
        append(AVGSPEED, new DataField(R.string.avg_speed, "AVGSPEED", "Av.SPEED", Group.COMMON, AVGSPEED));
        append(MAX_SPEED, new DataField(R.string.max_speed, "MAX_SPEED", Group.COMMON, MAX_SPEED));
        // The ref tag here is "ALTITUDE", not "ELEVATION", so TagToID("ALTITUDE") returns 4 and
        // TagToID("ELEVATION") returns -1.
        append(ELEVATION, new DataField(R.string.elevation, "ALTITUDE", Group.COMMON, ELEVATION));
        append(ELEVATION_GAIN, new DataField(R.string.elevation_gain, "ELEVATION_GAIN", Group.COMMON, ELEVATION_GAIN));
        append(GRADIENT, new DataField(R.string.gradient, "GRADIENT", Group.COMMON, GRADIENT));
        append(PACE, new DataField(R.string.pace, "PACE", Group.COMMON, PACE));
        append(AVGPACE, new DataField(R.string.avg_pace, "AVGPACE", Group.COMMON, AVGPACE));
        append(CALORIES, new DataField(R.string.calories, "CALORIES", Group.COMMON, CALORIES));
        // CLOCK and CLOCK_24 share the same label resource and short name; only their refs and
        // codes tell them apart.
        append(CLOCK, new DataField(R.string.clock, "CLOCK", "Clock", Group.COMMON, CLOCK));
		append(CLOCK_24, new DataField(R.string.clock, "CLOCK_24", "Clock", Group.COMMON, CLOCK_24));
		append(BATTERYPERCENT, new DataField(R.string.battery, "BATTERY", Group.COMMON, BATTERYPERCENT));
        append(BEARING, new DataField(R.string.bearing, "BEARING", Group.COMMON, BEARING));
        append(LAST_KM_PACE, new DataField(R.string.last_km, "LAST_KM", Group.COMMON, LAST_KM_PACE));
        append(LAST_MI_PACE, new DataField(R.string.last_mi, "LAST_MI", Group.COMMON, LAST_MI_PACE));
        append(HEARTRATE, new DataField(R.string.heart_rate, "HEARTRATE", "HR", Group.SENSORS, HEARTRATE));
        append(AVGHEARTRATE, new DataField(R.string.avg_heart_rate, "AVGHEARTRATE", "Av. HR", Group.SENSORS, AVGHEARTRATE));
        append(HEARTRATEPERCENT, new DataField(R.string.heart_rate_percent, "HEART%", Group.SENSORS, HEARTRATEPERCENT));
		append(HEARTRATE_ZONE, new DataField(R.string.heart_rate_zone, "HEART_ZONE", "Zone", Group.SENSORS, HEARTRATE_ZONE));
		append(CADENCE, new DataField(R.string.cadence, "CADENCE", "CAD", Group.SENSORS, CADENCE));
        append(POWER, new DataField(R.string.power, "POWER", "POW", Group.SENSORS, POWER));
        append(POWER_TEN, new DataField(R.string.power_ten, "10POWER", "10 POW", Group.SENSORS, POWER_TEN));
        append(TEMPERATURE, new DataField(R.string.inbuilt_ambient_temp, "TEMP", "Temp", Group.SENSORS, TEMPERATURE));
		append(GHOST_NAME, new DataField(R.string.name, "GHOST_NAME", Group.GHOST, GHOST_NAME));
		append(STARTFINISH, new DataField(R.string.start_finish, "STARTFINISH", Group.GHOST, STARTFINISH));
		append(NEXTGHOST, new DataField(R.string.next_ghost, "NEXTGHOST", Group.GHOST, NEXTGHOST));
        append(FINISH, new DataField(R.string.finish, "FINISH", Group.GHOST, FINISH));
        append(SPLITTIME, new DataField(R.string.time_split, "SPLITTIME", Group.GHOST, SPLITTIME));
        append(SPLITDISTANCE, new DataField(R.string.distance_split, "SPLITDISTANCE", "DIST +/-", Group.GHOST, SPLITDISTANCE));
        append(SPLITSPEED, new DataField(R.string.speed_split, "SPLITSPEED", "SPEED +/-", Group.GHOST, SPLITSPEED));
        append(SPLITPACE, new DataField(R.string.split_pace, "SPLIT_PACE", Group.GHOST, SPLITPACE));
        append(TIME_GHOST, new DataField(R.string.ghost_time, "GHOST_TIME", Group.GHOST, TIME_GHOST));
        append(SPEED_GHOST, new DataField(R.string.ghost_speed, "GHOST_SPEED", Group.GHOST, SPEED_GHOST));
        append(PACE_GHOST, new DataField(R.string.ghost_pace, "GHOST_PACE", Group.GHOST, PACE_GHOST));
        append(DISTANCE_GHOST, new DataField(R.string.ghost_distance, "GHOST_DISTANCE", "DIST GHOST", Group.GHOST, DISTANCE_GHOST));
        append(LAP_TIME, new DataField(R.string.lap_time, "LAP_TIME", Group.LAP, LAP_TIME));
        append(LAP_DISTANCE, new DataField(R.string.lap_Distance, "LAP_DISTANCE", Group.LAP, LAP_DISTANCE));
		append(LAP_SPEED, new DataField(R.string.lap_speed, "LAP_SPEED", Group.LAP, LAP_SPEED));
        append(LAP_PACE, new DataField(R.string.lap_pace, "LAP_PACE", Group.LAP, LAP_PACE));
        append(LAST_LAP_TIME, new DataField(R.string.last_lap_time, "LAST_LAP_TIME", Group.LAP, LAST_LAP_TIME));
		append(LAST_LAP_DISTANCE, new DataField(R.string.last_lap_distance, "LAST_LAP_DISTANCE", Group.LAP, LAST_LAP_DISTANCE));
		append(LAST_LAP_SPEED, new DataField(R.string.last_lap_speed, "LAST_LAP_SPEED", Group.LAP, LAST_LAP_SPEED));
		append(LAST_LAP_PACE, new DataField(R.string.last_lap_pace, "LAST_LAP_PACE", Group.LAP, LAST_LAP_PACE));
        append(LAP, new DataField(R.string.lap, "LAP", Group.LAP, LAP));
		append(LAP_BUTTON, new DataField(R.string.lap_button, "LAP_BUTTON", Group.LAP, LAP_BUTTON));
        append(PLAYPAUSE, new DataField(R.string.music_play_pause, "PLAYPAUSE", Group.MUSIC, PLAYPAUSE));
        append(SKIP, new DataField(R.string.music_skip, "SKIP", Group.MUSIC, SKIP));
        append(PREVIOUS, new DataField(R.string.music_previous, "PREVIOUS", Group.MUSIC, PREVIOUS));
        append(VOLUMEPLUS, new DataField(R.string.volume_plus, "VOLUME+", Group.MUSIC, VOLUMEPLUS));
        append(VOLUMEMINUS, new DataField(R.string.volume_minus, "VOLUME-", Group.MUSIC, VOLUMEMINUS));
	}};

	/**
	 * These group numbers are stored in each field's cat. strings is indexed by the same numbers,
	 * so strings[GHOST] is "Ghosts", and the two lists must stay in the same order.
	 */
	public static class Group {
		public static final int COMMON = 0;
        public static final int GHOST = 1;
        public static final int SENSORS = 2;
        public static final int LAP = 3;
        public static final int MUSIC = 4;
		public static final String[] strings = {"Common", "Ghosts", "Sensors", "Lap", "Music"};

	}
	
	/**
	 * Each code is a DATA_FIELDS key and must stay unique, because putting a duplicate key into a
	 * SparseArray replaces the earlier entry.
	 */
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

    /**
     * MAP lies outside the 0 to 53 range and has no DATA_FIELDS entry, so getRefFromId(MAP)
     * returns an empty string.
     */
    public static final int MAP = 100;

	/**
	 * Order matters here. getButtonArrayPosition returns indexes into this array, and
	 * getButtonStrings fills its result by hand in the same order, so the two line up only while
	 * both lists match.
	 */
	public static final int[] buttonCodes = {LAP_BUTTON, PLAYPAUSE, SKIP, PREVIOUS, VOLUMEPLUS, VOLUMEMINUS};

	/**
	 * Scans the entries in ascending code order, compares tag with each ref and returns the code
	 * of the first match. An unknown or null tag gives -1. Matching is exact and uses refs only:
	 * "DIST" is a short name, not a ref, so it also yields -1.
	 */
	public static int TagToID(String tag) {
        for (int i = 0; i < DATA_FIELDS.size(); i++) {
            if (DATA_FIELDS.valueAt(i).getRef().equals(tag))
                return DATA_FIELDS.valueAt(i).code;
        }
        return -1;
	}
	
	/**
	 * Returns false only for the six button codes. Every other int, including codes with no
	 * DATA_FIELDS entry, is treated as a text field.
	 */
	public static boolean isString(int code) {
		for (int buttoncode : buttonCodes) {
            if (code == buttoncode)
				return false;
        }
		return true;
	}

	/**
	 * Returns the index of code in buttonCodes; for example, SKIP gives 2. A code that is not in
	 * the array also gives 0, the same index as LAP_BUTTON.
	 */
	public static int getButtonArrayPosition(int code) {
		for (int i = 0; i < buttonCodes.length; i++) {
			if (code == buttonCodes[i])
				return i;
		}
		return 0;
	}
	
	/**
	 * The labels are resolved through the context, so they follow its resource configuration. The
	 * fixed size of 6 and the slot order must match buttonCodes, so that
	 * buttons[getButtonArrayPosition(code)] holds that code's label.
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
	 * Returns the ref tag, or an empty string for codes that have no DATA_FIELDS entry, such as
	 * TRACK.
	 */
	public static String getRefFromId(int code) {
		DataField field = DATA_FIELDS.get(code);
		return (field != null) ? field.getRef() : "";
	}
	
	/**
	 * Returns the icon for a button code. Any other code falls through to the lap icon, so a lap
	 * icon on its own does not show that the code was LAP_BUTTON.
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
	

	/**
	 * Null for fields built with the four-argument constructor.
	 */
	private final String shortName;
	/**
	 * String resource id of the full label; both getName and getListName resolve it.
	 */
	public final int name;
	/**
	 * The tag that TagToID matches against; unlike the label, it does not depend on the context's
	 * resources.
	 */
	private final String ref;
	/**
	 * One of the Group numbers.
	 */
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
	 * Returns the short name, which is null for fields that have none, such as TIME.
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

    public String getListName(Context context) {
        return context.getString(name);
    }

	public int getCode() {
		return this.code;
	}

	/**
	 * The context is not used; the stored short name, possibly null, is returned as is.
	 */
	public String getShortName(Context context) {
		return shortName;
	}

	public String getRef() {
		return ref;
	}
}
