/*
 * Describes a rectangle display element with an outline color and a fill color. The element is
 * read from JSON, written back to JSON and encoded as bytes for the device. Its binary form is
 * whatever the base element writes, followed by the two color bytes.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementRect extends DisplayElement {

	public static final Logger L = new Logger("DisplayElementRect");
	
	/**
	 * The outline color defaults to black. It is also the value passed to DisplayColor.fromString
	 * when JSON is read.
	 */
	public int color = DisplayColor.BLACK;
	
	/**
	 * The fill color defaults to DisplayColor.NONE.
	 */
	public int fillColor = DisplayColor.NONE;
	
	
	//	Base element bytes, then one byte color and one byte fill color.
	@Override
	public byte[] binaryRepresentationForVersion(int protocolVersion) throws IOException {		
    	ByteArrayOutputStream bo = new ByteArrayOutputStream();

    	bo.write(super.binaryRepresentationForVersion(protocolVersion));
    	// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each color occupies
    	// exactly one byte.
    	bo.write(getDisplayColor());
    	bo.write(getFillDisplayColor());
    	
    	return bo.toByteArray();
	}

	public int getDisplayColor() {
		return color;
	}

	public int getFillDisplayColor() {
		return fillColor;
	}

	@Override
	public String getType() {
		return "rect";
	}

	@Override
	public void populateFromJson(JSONObject obj) {
		super.populateFromJson(obj);
		
		// Each color passes its current value to DisplayColor.fromString as the second argument.
		color = DisplayColor.fromString(obj.optString("color", ""),  color);
		fillColor = DisplayColor.fromString(obj.optString("fillColor", ""), fillColor);
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject obj = super.toJson();
			// Colors go out as their integer codes, not through DisplayColor.getString as the
			// string element does.
			obj.put("color", color);
			obj.put("fillColor", fillColor);
			return obj;
		} catch (JSONException e) {
			L.e("toJson JSONException", e);
			e.printStackTrace();
		}
		// Reached only when a put fails; callers then get null instead of an object.
		return null;
	}

	@Override
	public String toString() {
		return "DisplayElementRect [" 
				+ "rect" + ", key=" + getKey() + ", color=" + color + ", fillColor=" + fillColor + "]";
	}

	@Override
	public int getDisplayElementType() {
		// Element type code 3 identifies rectangles.
		return 3;
	}

}
