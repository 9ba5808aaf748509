/*
 * Lists the display page types, each with a numeric code that CruxDisplayPage writes in its binary
 * and JSON forms. A static block maps each code to its constant when the class loads, and fromCode
 * looks codes up in that map. The per-type questions (delete, disable, edit, field limit) are
 * switches that fall back to Log.assert_ and false or 0 for a constant with no case. Codes do not
 * follow declaration order, and no constant uses 7, 23 or 24.
 */
package com.ralrevio.crux.display;

import android.util.SparseArray;

import com.ralrevio.common.log.Log;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

/**
 * Page types.
 *
 */
public enum CruxDisplayPageType {

	// Boltapp pages
	BOLTAPP_WORKOUT(0),
	BOLTAPP_LAP(1),
	BOLTAPP_CLIMB(2),
	BOLTAPP_MAP(3),
	BOLTAPP_KICKR(4),
	BOLTAPP_PLANNED_WORKOUT(15),
	
	BOLTAPP_ZOOM(5),
	BOLTAPP_GRAPH(6),
	
	BOLTAPP_SEGMENT(8),
	
	// mini pages
	MINI_WORKOUT(9),
	MINI_LAP(10),
	MINI_CADENCE(11),
	MINI_HEARTRATE(12),
	MINI_CALORIES(13),
	MINI_CUSTOM(14),
	
	// Runner's watch pages
	RNNR_WORKOUT(16),
	RNNR_CADENCE(17),
	RNNR_LAP(18),
	RNNR_CLIMB(19),
	RNNR_HEARTRATE(20),
	RNNR_POWER(21),
	RNNR_CUSTOM(22),

	// Pedal monitor
	BOLTAPP_PEDAL_MONITOR(25)	;
	
	/**
	 * A cached copy of values(), which the static block also iterates.
	 */
	public static final CruxDisplayPageType[] VALUES = CruxDisplayPageType.values(); 

	/**
	 * Static initializers run in textual order, so VALUES is already set when the block at the end
	 * of the class fills this map.
	 */
	private static SparseArray<CruxDisplayPageType> CODE_LOOKUP = new SparseArray<CruxDisplayPageType>();

	private final int code;

	private CruxDisplayPageType(int code) {
		this.code = code;
	}
	
	/**
	 * Only BOLTAPP_ZOOM, MINI_CUSTOM and RNNR_CUSTOM can be deleted.
	 */
	public boolean canDelete() {
		switch (this) {
		case BOLTAPP_WORKOUT:
		case BOLTAPP_LAP:
		case BOLTAPP_CLIMB:
		case BOLTAPP_MAP:
		case BOLTAPP_KICKR:
		case BOLTAPP_GRAPH:
		case BOLTAPP_SEGMENT:
		case BOLTAPP_PLANNED_WORKOUT:
		case BOLTAPP_PEDAL_MONITOR:
			return false;
		case BOLTAPP_ZOOM:
		case MINI_CUSTOM:
		case RNNR_CUSTOM:
			return true;
			
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_HEARTRATE:
		case MINI_CALORIES:

		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
			return false;
		}
		// Reached only by a constant that has no case above.
		Log.assert_(this);
		return false;
	}
	
	/**
	 * Only BOLTAPP_KICKR, BOLTAPP_SEGMENT and BOLTAPP_PLANNED_WORKOUT refuse to be disabled. Every
	 * other type falls through to true.
	 */
	public boolean canDisable() {
		switch (this) {
		case BOLTAPP_WORKOUT:
		case BOLTAPP_LAP:
		case BOLTAPP_CLIMB:
		case BOLTAPP_MAP:
		case BOLTAPP_ZOOM:
		case BOLTAPP_PEDAL_MONITOR:
			
		case BOLTAPP_GRAPH:

		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_HEARTRATE:
		case MINI_CALORIES:
		case MINI_CUSTOM:

		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
		case RNNR_CUSTOM:
			return true;
			
		case BOLTAPP_KICKR:
		case BOLTAPP_SEGMENT:
		case BOLTAPP_PLANNED_WORKOUT:
			return false;	
		}
		Log.assert_(this);
		return false;
	}
	
	/**
	 * Only the five fixed mini pages refuse editing. MINI_CUSTOM and every BOLTAPP and RNNR type
	 * return true.
	 */
	public boolean canEdit() {
		switch (this) {
		case BOLTAPP_WORKOUT:
		case BOLTAPP_LAP:
		case BOLTAPP_CLIMB:
		case BOLTAPP_MAP:
		case BOLTAPP_KICKR:
		case BOLTAPP_GRAPH:
		case BOLTAPP_SEGMENT:
		case BOLTAPP_PLANNED_WORKOUT:
		case BOLTAPP_PEDAL_MONITOR:
			
		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
			
		case BOLTAPP_ZOOM:
		case MINI_CUSTOM:
		case RNNR_CUSTOM:
			return true;
			
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_HEARTRATE:
		case MINI_CALORIES:
			return false;
		}
		Log.assert_(this);
		return false;
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * Max number of fields allowed on this page type for the given boltType.
	 * 
	 * @param boltType
	 * @return max fields allowed for boltType
	 */
	public int getMaxFields(int boltType) {
		// boltType matters only for zoom, lap, workout, map and pedal monitor pages: 0 and 4 give the
		// larger count, and 1 the smaller. Bolt types 2, 3 and any other value assert and give 0.
		// Unlisted types land in default and also give 0.
		switch (this) {
		// Because every constant below has its own case, this default branch is taken only by a
		// constant added without one, even though it is listed first.
		default:
			Log.assert_(this);
			return 0;
			
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_HEARTRATE:
		case MINI_CALORIES:
		case MINI_CUSTOM:
			return 3;
			
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_POWER:
		case RNNR_WORKOUT:
		case RNNR_CUSTOM:
			return 5;
			
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
			return 2;
			
		// The graph page allows no fields and returns 0 without asserting, unlike the default
		// branch.
		case BOLTAPP_GRAPH:
			return 0;
			
		case BOLTAPP_ZOOM:
		case BOLTAPP_LAP:
		case BOLTAPP_WORKOUT:
			switch (boltType) {
			case CruxBoltType.ELEMNT:
			case CruxBoltType.RIVAL: 
				return 11;
				
			case CruxBoltType.BOLT:
				return 9;
				
			case CruxBoltType.MINI:
			case CruxBoltType.ROAM:
				Log.assert_(boltType);
				return 0;
				
			default:
				Log.assert_(boltType);
				return 0;
			}
			
		case BOLTAPP_CLIMB:
			return 7;
		
		case BOLTAPP_SEGMENT:
			return 7;
			
		case BOLTAPP_PLANNED_WORKOUT:
			return 8;
			
		case BOLTAPP_KICKR:
			return 4;
	
		case BOLTAPP_PEDAL_MONITOR:
		case BOLTAPP_MAP:
			switch (boltType) {
			case CruxBoltType.ELEMNT:
			case CruxBoltType.RIVAL: 
				return 6;
				
			case CruxBoltType.BOLT:
				return 4;
				
			case CruxBoltType.MINI:
			case CruxBoltType.ROAM:
				Log.assert_(boltType);
				return 0;
				
			default:
				Log.assert_(boltType);
				return 0;
			}
	
		}
		
	}

	public boolean isClimb() {
		return this == BOLTAPP_CLIMB;
	}
	
	public boolean isElemntPedalMonitor() {
		return this == BOLTAPP_PEDAL_MONITOR;
	}

	public boolean isKickr() {
		return this == BOLTAPP_KICKR;
	}

	public boolean isLap() {
		return this == BOLTAPP_LAP;
	}

	public boolean isMap() {
		return this == BOLTAPP_MAP;
	}
	
	public boolean isPlannedWorkout() {
		return this == BOLTAPP_PLANNED_WORKOUT;
	}

	public boolean isSegment() {
		return this == BOLTAPP_SEGMENT;
	}

	public boolean isWorkout() {
		return this == BOLTAPP_WORKOUT;
	}

	public static CruxDisplayPageType fromCode(int code) {
		// SparseArray.get returns null for a code with no constant, and both decode and fromJson
		// check for that null.
		return CODE_LOOKUP.get(code);
	}
	 
	static {
		for (CruxDisplayPageType cruxDisplayPageType : VALUES) {
			// A repeated code makes class initialization fail instead of letting one constant
			// silently shadow another in the lookup.
			if (CODE_LOOKUP.indexOfKey(cruxDisplayPageType.code) >= 0) {
				throw new AssertionError("Non unique code");
			}
			CODE_LOOKUP.put(cruxDisplayPageType.code, cruxDisplayPageType);
		}
	}
}
