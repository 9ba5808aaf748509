/*
 * Holds one display page: its type, id, default zoom level, enabled flag, title, two settings that
 * apply to one page type each, and an ordered list of defn types. Pages come from the constructor,
 * decode or fromJson, are edited through the add, remove, replace and trim methods, and are
 * written out by encode or toJson. encode and decode share one binary layout in which the
 * type-specific settings travel as a single 16-bit value. toJson leaves those two settings out, so
 * a page rebuilt by fromJson gets the constructor defaults for them.
 */
package com.ralrevio.crux.display;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CruxDisplayPage {

	private static final Logger L = new Logger("CruxDisplayPage");

	/**
	 * The add methods keep each type at most once. decode and fromJson append straight to this
	 * list without that check.
	 */
	private final Array mCruxDefnTypes = new Array();

	private final int mId;

	private final int mDefaultZoomLevel;

	private final CruxDisplayPageType mCruxDisplayPageType;

	private boolean mEnabled = true;

	private String mTitle = "";

	/**
	 * Read and written only for map pages, where encode stores it inverted in bit 0.
	 */
	private boolean mMapShowElevationProfile;
	
	/**
	 * Read and written only for pedal monitor pages, where only the low three bits are encoded.
	 */
	private int mCruxPedalMonitorGraphType;

	public CruxDisplayPage(CruxDisplayPageType pageType, int id, int defaultZoomLevel) {
		mId = id;
		mCruxDisplayPageType = pageType;
		mDefaultZoomLevel = defaultZoomLevel;
		mMapShowElevationProfile = false;
		
		// Pedal monitor pages start with graph type 1, the same value decode falls back to for an
		// invalid setting. Every other type starts at 0.
		switch(mCruxDisplayPageType) {
		case BOLTAPP_PEDAL_MONITOR:
			mCruxPedalMonitorGraphType = 1;
			break;
		default:
			mCruxPedalMonitorGraphType = 0;
			break;
		}
	}

	public boolean addDefn(CruxDefnType cruxDefnType, int index) {
		if (mCruxDefnTypes.contains(cruxDefnType)) {
			L.w("addDefn", cruxDefnType, "already exists");
			return false;
		} else {
			// An index past the end appends instead of failing. For example, with 3 defns and
			// index 7 the type is inserted at 3.
			index = Math.min(index, mCruxDefnTypes.size());
			L.i("addDefn", cruxDefnType, "to index", index);
			mCruxDefnTypes.add(index, cruxDefnType);
			return true;
		}
	}

	public boolean addDefn(CruxDefnType cruxDefnType) {
		if (mCruxDefnTypes.contains(cruxDefnType)) {
			L.w("addDefn", cruxDefnType, "already exists");
			return false;
		} else {
			mCruxDefnTypes.add(cruxDefnType);
			L.i("addDefn", cruxDefnType, "size=", mCruxDefnTypes.size());
			return true;
		}
	}

	public void clearDefns() {
		mCruxDefnTypes.clear();
	}

	/**
	 * Matches if category.contains accepts any stored defn. removeAll instead compares the result
	 * of CruxDefnCategory.fromDefn.
	 */
	public boolean contains(CruxDefnCategory category) {
		for (Iterator<CruxDefnType> i = mCruxDefnTypes.iterator(); i.hasNext();) {
			CruxDefnType cruxDefnType = i.next();
			if (category.contains(cruxDefnType)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsDefn(CruxDefnType cruxDefnType) {
		return mCruxDefnTypes.contains(cruxDefnType);
	}

	public void encode(Encoder encoder) {
		int pageSpecificCfgData;
		
		// Packs the type-specific setting into 16 bits. A pedal monitor graph type of 9 encodes as
		// 9 & 7 = 1. A map page writes 0 when the elevation profile is shown and 1 when it is
		// hidden. All other types write 0xffff.
		switch (mCruxDisplayPageType) {
		case BOLTAPP_PEDAL_MONITOR:
			pageSpecificCfgData = 0xffff & (mCruxPedalMonitorGraphType&0x7);
			break;
		case BOLTAPP_MAP:
			pageSpecificCfgData = 0xffff & (mMapShowElevationProfile ? 0 : 1);
			break;
		default:
			pageSpecificCfgData = 0xffff;
			break;
		}

		// decode reads these fields in exactly this order, so reordering or resizing any one field
		// breaks the layout for both methods: id, type code, zoom, enabled, title, config, defn
		// count, then one 16-bit code per defn.
		encoder.format(0);
		encoder.uint16(mId);
		encoder.uint8(mCruxDisplayPageType.getCode());
		encoder.uint8(mDefaultZoomLevel);
		encoder.bool(mEnabled);
		encoder.stringWithLen(mTitle);
		encoder.uint16(pageSpecificCfgData);
		// The defn count takes a single byte.
		encoder.uint8(mCruxDefnTypes.size());

		for (Iterator<CruxDefnType> i = mCruxDefnTypes.iterator(); i.hasNext();) {
			CruxDefnType defn = i.next();
			encoder.uint16(defn.getCode());
		}
	}

	public Array getCruxDefnTypes() {
		return new Array(mCruxDefnTypes);
	}

	public Array getCruxDefns() {
		Array cruxDefns = new Array();

		for (Iterator<CruxDefnType> i = mCruxDefnTypes.iterator(); i.hasNext();) {
			CruxDefnType cruxDefnType = i.next();
			// Each result sits at the same index as its type in the stored list.
			cruxDefns.add(cruxDefnType.getCruxDefn());
		}

		return cruxDefns;
	}

	public CruxDisplayPageType getCruxDisplayPageType() {
		return mCruxDisplayPageType;
	}
	
	public int getCruxPedalMonitorGraphType() {
		return mCruxPedalMonitorGraphType;
	}

	public void setCruxPedalMonitorGraphType(int graphType) {
		mCruxPedalMonitorGraphType = graphType;
	}

	public int getDefaultZoomLevel() {
		return mDefaultZoomLevel;
	}

	public CruxDefnType getDefn(int index) {
		return (CruxDefnType) mCruxDefnTypes.get(index);
	}

	public int getDefnCount() {
		return mCruxDefnTypes.size();
	}
	
	/**
	 * Defns beyond the page type's limit for this boltType stay stored but are not counted. For
	 * example, 8 defns on a map page with boltType 1 gives 4.
	 */
	public int getDefnCountToDisplay(int boltType) {
		return Math.min(mCruxDefnTypes.size(), getPageType().getMaxFields(boltType));
	}

	public int getId() {
		return mId;
	}

	public boolean getMapShowElevationProfile() {
		return mMapShowElevationProfile;
	}

	public void setMapShowElevationProfile(boolean mapShowElevationProfile) {
		mMapShowElevationProfile = mapShowElevationProfile;
	}
	
	public final CruxDisplayPageType getPageType() {
		return mCruxDisplayPageType;
	}

	/**
	 * Get user defined title for this display page.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Set user defined title for this display page.
	 */
	public void setTitle(String title) {
		mTitle = title;
	}

	public int indexOfDefn(CruxDefnType cruxDefnType) {
		return mCruxDefnTypes.indexOf(cruxDefnType);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		L.i("setEnabled", enabled);
		mEnabled = enabled;
	}

	public int removeAll(CruxDefnCategory category) {
		L.i("removeAll", category);

		int count = 0;
		// Removing through the iterator lets the scan go on after a removal. A defn is removed
		// only when fromDefn gives exactly this category.
		for (Iterator<CruxDefnType> i = mCruxDefnTypes.iterator(); i.hasNext();) {
			CruxDefnType cruxDefnType = i.next();
			CruxDefnCategory defnCategory = CruxDefnCategory.fromDefn(cruxDefnType);
			L.v("removeAll checking", cruxDefnType, defnCategory);
			if (defnCategory == category) {
				L.i("removeAll removing", cruxDefnType);
				i.remove();
				count++;
			}
		}
		return count;
	}

	public CruxDefnType removeDefn(int index) {
		CruxDefnType removed = (CruxDefnType) mCruxDefnTypes.remove(index);
		L.i("removeDefn", removed, "from index", index);
		return removed;
	}

	public boolean removeDefn(CruxDefnType cruxDefnType) {
		boolean found = mCruxDefnTypes.remove(cruxDefnType);
		L.i("removeDefn", cruxDefnType, found ? "OK" : "NOT FOUND");
		return found;
	}

	public void replaceDefn(CruxDefnType cruxDefnType, int index) {
		// Removing and then inserting at the same index keeps the new type in the old one's
		// position, so the index must point at an existing entry.
		CruxDefnType removed = (CruxDefnType) mCruxDefnTypes.remove(index);
		mCruxDefnTypes.add(index, cruxDefnType);
		L.i("replaceDefn", removed, "with", cruxDefnType, "at index", index);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject cruxDisplayPageJson = new JSONObject();
		cruxDisplayPageJson.put("type", mCruxDisplayPageType.getCode());
		cruxDisplayPageJson.put("id", mId);
		cruxDisplayPageJson.put("zoomLevel", mDefaultZoomLevel);
		cruxDisplayPageJson.put("enabled", mEnabled);
		cruxDisplayPageJson.put("title", mTitle);
		
		JSONArray defns = new JSONArray();
		for (Iterator<CruxDefnType> i = mCruxDefnTypes.iterator(); i.hasNext();) {
			CruxDefnType defn = i.next();
			defns.put(defn.getCode());
		}
		
		cruxDisplayPageJson.put("defns", defns);
		
		return cruxDisplayPageJson;
	}
	
	@Override
	public String toString() {
		return "CruxDisplayPage [" + mCruxDisplayPageType + " " + mId + " enabled=" + mEnabled + " defns=" + mCruxDefnTypes.size() + "]";
	}

	public void trimDefns(int required) {
		// Drops entries from the end, so the first `required` defns survive. For example, 6 defns
		// with required 4 loses the last two. A required count at or above the size changes
		// nothing.
		while (mCruxDefnTypes.size() > required) {
			mCruxDefnTypes.remove(mCruxDefnTypes.size()-1);
		}
	}
	
	// Static Helpers

	public static CruxDisplayPage decode(Decoder decoder) {
		// Every field is read before the page type is checked, so the decoder consumes the whole
		// record even when this method returns null.
		decoder.format(0); 
		
		int id = decoder.uint16();
		int pageTypeCode = decoder.uint8();
		int defaultZoomLevel = decoder.uint8();
		boolean enabled = decoder.bool();
		String title = decoder.stringWithLen();
		int pageSpecificCfgData = decoder.uint16();
		
		int size = decoder.uint8();
		Array cruxDefnTypes = new Array();
		
		// Codes that fromCode does not know are logged and skipped, so the page can hold fewer
		// defns than the count read.
		for (int i = 0; i < size; i++) {
			int defnCode = decoder.uint16();
			CruxDefnType defn = CruxDefnType.fromCode(defnCode);
			if (defn != null) {
				cruxDefnTypes.add(defn);
			} else {
				L.e("decode unexpected defnCode " + defnCode);
			}
		}
		
		final CruxDisplayPageType pageType = CruxDisplayPageType.fromCode(pageTypeCode);
		
		if (pageType == null) {
			L.e("decode unexpected typeCode " + pageTypeCode);
			return null;
		}
		
		CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(pageType, id, defaultZoomLevel);
		cruxDisplayPage.mEnabled = enabled;
		cruxDisplayPage.mTitle = title;
		cruxDisplayPage.mCruxDefnTypes.addAll(cruxDefnTypes);
		
		switch (pageType) {
		case BOLTAPP_PEDAL_MONITOR: {
			// Only the low three bits carry the graph type. A value that isValid rejects falls
			// back to 1.
			int graphTypeInt = pageSpecificCfgData & 0x7;
			if (CruxPedalMonitorGraphType.isValid(graphTypeInt)) {
				cruxDisplayPage.mCruxPedalMonitorGraphType = graphTypeInt;
			} else {
				L.w("decode pageSpecificCfgData invalid", pageSpecificCfgData, graphTypeInt);
				cruxDisplayPage.mCruxPedalMonitorGraphType = 1;
			}
			
			break;
		}
		case BOLTAPP_MAP: 
			// This is the reverse of encode: a clear bit 0 means the elevation profile is shown.
			cruxDisplayPage.mMapShowElevationProfile = (pageSpecificCfgData & 1) == 0;
			break;
		default:
			break;
		}
		
		return cruxDisplayPage;
	}
	
	public static CruxDisplayPage fromJson(JSONObject jo) throws JSONException {
		final int id = jo.getInt("id");
		final int typeCode = jo.getInt("type");
		final CruxDisplayPageType cruxDisplayPageType = CruxDisplayPageType.fromCode(typeCode);
		// An unknown type code throws here, whereas decode logs it and returns null.
		if (cruxDisplayPageType == null) throw new JSONException("Unexpected typeCode " + typeCode);
		final int defaultZoomLevel = jo.getInt("zoomLevel");
		
		CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(cruxDisplayPageType, id, defaultZoomLevel);
		
		cruxDisplayPage.mEnabled = jo.getBoolean("enabled");

		final String title = jo.getString("title");
		cruxDisplayPage.mTitle = title == null ? "" : title;
		
		final JSONArray jDefns = jo.getJSONArray("defns");
		
		if (jDefns != null) {
			final int len = jDefns.length();
			
			for (int i=0; i < len; i++) {
				final int defnCode = jDefns.getInt(i);
				CruxDefnType defn = CruxDefnType.fromCode(defnCode);
				// A single unknown defn code fails the whole parse, whereas decode skips such
				// codes.
				if (defn == null) throw new JSONException("Unexpected defnCode " + defnCode);
				cruxDisplayPage.mCruxDefnTypes.add(defn);
			}
		}
		
		return cruxDisplayPage;
	}
	
}
