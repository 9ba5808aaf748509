/*
 * Represents one display page holding elements and element groups, plus buttons, custom settings
 * and sound data. The binary form writes a page header and then each element's bytes, with groups
 * flattened into their members. JSON reading appends to the element list and parses buttons last.
 * copy() works by a JSON round trip, so only fields present in the JSON survive it.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPage extends DisplayObject {

	public static final Logger L = new Logger("DisplayPage");
	
	public DisplayPage() {
	}
	
	/**
	 * Mixes plain elements and DisplayElementGroup instances in the order they were read.
	 */
	public final List mElements = new ArrayList();

	// --- Top Level Items --- //
	
	public DisplayButtonCfg mButtons = new DisplayButtonCfg();
	
	public int mPageIndex = 0;
	
	public String mComment;
	
	public boolean mHidden;
	
	/**
	 * Holds custom settings as string values after reading.
	 */
	public Map mCustom = new HashMap();

	/**
	 * mSoundKey is the only sound field in JSON. The binary form uses soundSource and
	 * mSoundBinaryKey instead, which must be set through their setters.
	 */
	public String mSoundKey;
	
	public int mSoundBinaryKey;
	
	public boolean mIsEditable = true;
	
	/**
	 * The source of the sound to use
	 */
	public int soundSource;
	
	public String getSoundKey() {
		return mSoundKey;
	}
	
	@Override
	public byte[] binaryRepresentationForVersion(int protocolVersion) throws IOException {

    	ByteArrayOutputStream bo = new ByteArrayOutputStream();
    	
    	// The element count is the flattened count, written as one byte, so only counts up to 255
    	// are represented exactly.
    	List allElements = getAllElements();
    	
		//    Page Type	0x01
    	bo.write(1);
		//    Page key
    	bo.write(getBinaryKey());
		//    Hidden: 0 normal / 1 hidden
		bo.write(mHidden ? 1 : 0);
		//    Number of elements (follows as child primitives)
		bo.write(allElements.size());
		// From version 3 on, two sound bytes follow the header. A version 2 page with 3 elements
		// starts 01, key, hidden, 03. A version 3 page then adds the source and sound key bytes.
		if (protocolVersion >= 3) {
			//   Sound source
			bo.write(soundSource);
			//   Sound binary key
			bo.write(mSoundBinaryKey);
		}
		
		for (Iterator iterator = allElements.iterator(); iterator.hasNext();) {
			DisplayElement element = (DisplayElement) iterator.next();
			bo.write(element.binaryRepresentationForVersion(protocolVersion));
		}
		
		return bo.toByteArray();
	}
	
	public DisplayPage copy() {
		// Fields absent from toJson, such as the binary key, source, soundSource and
		// mSoundBinaryKey, come back at their defaults in the copy.
		JSONObject json = toJson();
		return DisplayPage.fromJson(json);
	}

	/**
	 * @return	All elements, with groups replaced by their elements.
	 */
	public List<DisplayElement> getAllElements() {
		// Groups are expanded one level, in place, keeping the overall element order.
		List list = new ArrayList();
		for (Iterator iterator = mElements.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			if (o instanceof DisplayElementGroup) {
				DisplayElementGroup group = (DisplayElementGroup) o;
				list.addAll(group.getElements());
			} else {
				list.add(o);
			}
		}
		return list;
	}
	
	public List<DisplayElement> getElements() {
		// Returns a shallow copy: the list can be changed freely, but the elements are shared.
		return new ArrayList(mElements);
	}
	
	public List<DisplayElementGroup> getGroups() {
		List ret = new ArrayList();
		for (Iterator iterator = mElements.iterator(); iterator.hasNext();) {
			Object instance = iterator.next();
			if (instance instanceof DisplayElementGroup) {
				ret.add((DisplayElementGroup) instance);
			}
		}
		return ret;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	public boolean isHidden() {
		return mHidden;
	}

	@Override
	public void populateFromJson(JSONObject page) {
		super.populateFromJson(page);
		try {
			// The custom map is replaced only when "custom" is an object; otherwise the current
			// map stays.
			mCustom = DisplayJsonHelper.queryMap(page, "custom", mCustom);
			mHidden = JsonHelper.bool(page, "hidden", false);
			mComment = page.optString("comment", "");	
			mPageIndex = page.optInt("pageIndex", 0);
			mSoundKey = page.optString("soundKey", "");
			mIsEditable = JsonHelper.bool(page, "canEdit", true);
			
			// Elements that fail to parse are logged and skipped
			if (page.has("elements")) {
				// A non-array "elements" value throws here and skips the buttons. Elements added
				// before a failure stay, and repeated calls append rather than replace.
				JSONArray elems = page.getJSONArray("elements");
				for (int ii = 0, count = elems.length(); ii < count; ii++) {
					JSONObject elemJson = elems.optJSONObject(ii);
					DisplayElement elm = elemJson != null ? DisplayElement.fromJson(elemJson) : null;
					if (elm != null) {
						mElements.add(elm);
					} else {
						L.e("populateFromJson failed to parse element index", ii);
					}
				}
			}
			// Parsed last, so a buttons failure leaves every other field already set and mButtons
			// unchanged.
			mButtons = DisplayJsonHelper.buttons(page);
		} catch (JSONException e) {
			L.e("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject obj = super.toJson();
			obj.put("buttons", mButtons.toJson());
			obj.put("custom", DisplayJsonHelper.mapToJson(mCustom));
			JSONArray elems = new JSONArray();
			// Groups are written as themselves, not flattened.
			for (Iterator iterator = mElements.iterator(); iterator.hasNext();) {
				DisplayElement element = (DisplayElement) iterator.next();
				elems.put(element.toJson());
			}
			obj.put("elements", elems);
			obj.put("hidden", mHidden);
			obj.put("comment", mComment);
			obj.put("pageIndex", mPageIndex);
			obj.put("soundKey", mSoundKey);
			obj.put("canEdit", mIsEditable);
			return obj;
		} catch (JSONException e) {
			L.e("toJson " + e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}
	
	public DisplayPage hydrate(int pageIndex) {
		// Only the page index changes; the page itself is returned for chaining.
		mPageIndex = pageIndex;
		return this;
	}

	public static DisplayPage fromJson(JSONObject def) {		
		DisplayPage p = new DisplayPage();
		p.populateFromJson(def);
		return p;
	}
	
	@Override
	public String toString() {
		return "DisplayPage [pageIndex=" + mPageIndex + "]";
	}

	public DisplayPage setSoundSource(int source) {
		this.soundSource = source;
		return this;
	}

	public DisplayPage setSoundBinaryKey(int globalStringBinaryKey) {
		this.mSoundBinaryKey = globalStringBinaryKey;
		return this;
	}
	
}
