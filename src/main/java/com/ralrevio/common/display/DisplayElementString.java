/*
 * Models a text element that is either constant or bound to a key whose value can be updated
 * later. Protocol versions 1 and 2 share one byte layout, and version 3 uses another. Both layouts
 * start with the base element bytes, then alignment, bold plus font, and color. Update data picks
 * the most compact encoding for the current value: a single byte, a whole and fraction pair, or a
 * length-prefixed string. The same fields are read from and written back to JSON.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementString extends DisplayElement {

	public static final Logger L = new Logger("DisplayElementString");

	//	Update data for a string value is one of:
	//	0xa	whole number 0-255 (1 byte)
	//	0xb	fractional number (whole byte, fraction byte)
	//	0x0	string (length byte, then the bytes)
	
    public boolean mBold;
    /**
     * Alignment defaults to 255 until JSON supplies one.
     */
    public int mAlign = 255;
    public int mFont;
    public int mColor;
    public boolean mConstant;
    public String mValue = "";
    /**
     * The maximum length defaults to 18 and is stored as a byte, so JSON values above 127 become
     * negative. A value of 200 is stored as -56, but write() still emits its low byte, 200.
     */
    public byte mMaxLength = 18;
    
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws IOException {
		// Any version other than 1, 2 or 3 is logged and encoded with the version 3 layout.
		if (version == 1 || version == 2) return binaryRepresentationForVersion1or2(version);
		if (version == 3) return binaryRepresentationForVersion3(version);
		
		L.e("binaryRepresentationForVersion unexpected version", version, "using v3");
		
		return binaryRepresentationForVersion3(version);
    }
	
	public final byte[] binaryRepresentationForVersion1or2(int protocolVersion) throws IOException {    	

		String key = getKey();
		// Keyless or constant strings get binary key -1 stored on the element before the base
		// bytes are built. This is a lasting change to the element, not a temporary one.
		if (key == null || key.isEmpty() || isConstant()) {
			setBinaryKey(-1);
		}
		
    	ByteArrayOutputStream bo = new ByteArrayOutputStream();
    	
    	bo.write(super.binaryRepresentationForVersion(protocolVersion));
    	
    	// getBytes uses the platform default charset. The length is written as one byte, so only
    	// lengths of 0 to 255 are represented exactly.
    	byte[] bb = mValue.getBytes();
    	int len = bb.length;

    	bo.write(getAlignment());
    	// Bold sets the top bit and the font id fills the rest. For example, bold with font 3
    	// gives 128 | 3 = 131.
    	bo.write((isBold() ? 128 : 0) | getFont());
    	bo.write(getColor());
    	// Versions 1 and 2 write these two fixed bytes where version 3 writes the maximum length
    	// and the source.
    	bo.write(0x69);
    	bo.write(0);
    	bo.write(len);
    	bo.write(bb);
    	
    	return bo.toByteArray();		
	}

	public final byte[] binaryRepresentationForVersion3(int protocolVersion) throws IOException {    	

		String key = getKey();
		if (key == null || key.isEmpty() || isConstant()) {
			// Version 3 marks keyless strings as constant and sets binary key 255, changing the
			// element's state. Because of that, the maximum-length byte below is written as 0.
			setConstant(true);
			setBinaryKey(255);
		}
		
    	ByteArrayOutputStream bo = new ByteArrayOutputStream();
    	
    	bo.write(super.binaryRepresentationForVersion(protocolVersion));
    	
    	byte[] bb = mValue.getBytes();
    	int len = bb.length;

    	bo.write(getAlignment());
    	bo.write((isBold() ? 128 : 0) | getFont());
    	bo.write(getColor());
    	// Maximum length only applies to dynamic strings
    	bo.write(isConstant() ? 0 : mMaxLength);
    	bo.write(getSource());
    	bo.write(len);
    	bo.write(bb);
    	
    	return bo.toByteArray();		
	}
    

	public int getAlignment() {
		return mAlign;
	}

	public int getColor() {
		return mColor;
	}

	public int getFont() {
		return mFont;
	}

	@Override
	public String getType() {
		return "string";
	}

	public String getValue() {
		return mValue;
	}

	public boolean isBold() {
		return mBold;
	}

	public boolean isConstant() {
		// An empty or null key always counts as constant, whatever mConstant holds.
		String key = getKey();
		if (key == null || key.isEmpty()) {
			return true;
		}
		return mConstant;
	}

	@Override
	public void populateFromJson(JSONObject obj) {
		super.populateFromJson(obj);
    	// Missing fields fall back to: alignment and font from empty strings, black color, not
    	// bold, not constant, empty value, and maximum length 18.
    	mAlign = DisplayAlignment.fromString(obj.optString("align", ""));
    	mBold = JsonHelper.bool(obj, "bold", false);
    	mColor = DisplayColor.fromString(obj.optString("color", ""), DisplayColor.BLACK);
    	mConstant = JsonHelper.bool(obj, "constant", false);
    	mFont = DisplayFont.fromString(obj.optString("font", ""));
    	mValue = obj.optString("value", "");
    	mMaxLength = (byte) obj.optInt("maxLength", 18);
	}
	
	public DisplayElementString setConstant(boolean isConstant) {
		mConstant = isConstant;
		return this;
	}
	
	public DisplayElementString setValue(final String value) {
		mValue = value;
		return this;
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject obj = super.toJson();
			obj.put("align", DisplayAlignment.getString(mAlign));
			obj.put("bold", mBold);
			obj.put("color", DisplayColor.getString(mColor));
			// isConstant() is written rather than mConstant, so a keyless element serializes as
			// constant true.
			obj.put("constant", isConstant());
			obj.put("font", DisplayFont.getString(mFont));
			obj.put("value", mValue);
			obj.put("maxLength", mMaxLength);
			return obj;
		} catch (JSONException e) {
			L.e("toJson " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String toString() {
		return "DisplayElementString [type=" + "string" + ", key=" + getKey() + ", bold=" 
				+ mBold + ", constant=" + mConstant + ", align=" + mAlign + ", font=" 
				+ mFont + ", color=" + mColor + ", value=" + mValue + "]";
	}
	
	@Override
	public ByteArrayOutputStream updateDataForProperty(int propertyId) throws IOException {
		// Property 0 is the text value
		if (propertyId == DisplayUpdateType.VALUE) {
			// Value updates are the binary key byte followed by the encoded value. Any other
			// property is left to the base class.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.write(getBinaryKey());
			bo.write(updateDataForString(mValue, mMaxLength));
			L.v("updateDataForProperty data=", Arrays.toString(bo.toByteArray()));
			return bo;
		}
		return super.updateDataForProperty(propertyId);
	}
	
	/**
	 * Tries a whole number first, then a float. "42" gives VALUE_UINT8 then 42. "3.5" gives
	 * VALUE_DECIMAL8 then 3 and 5. "300" or "-5" parse as integers but fall out of range, and the
	 * float branch is never tried for them, so they are sent as strings.
	 */
	public static byte[] updateDataForString(String value, byte maxLength) throws IOException {
		String s = value;
		Integer w = null;
		Float f = null;
		// Normalizes integer text, so "007" becomes 7 and is sent as one byte. "0300" is sent as
		// the string "300".
		try { w = Integer.parseInt(value); s = w + ""; } catch(NumberFormatException ex) {
			try { f = Float.parseFloat(value); } catch(NumberFormatException ex2) {}
		}
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		if (w != null && w >= 0 && w <= 255) {
			bo.write(DisplayUpdateType.VALUE_UINT8);
			bo.write(w);
			L.v("updateDataForString WHOLE", s, w);
		}  else if (f != null) {
			int[] parts = getDecimal8Parts(f);
			if (parts != null) {
				bo.write(DisplayUpdateType.VALUE_DECIMAL8);
				bo.write((byte)parts[0]);
				bo.write((byte)parts[1]);
				L.v("updateDataForString FRACTIONAL", s, Arrays.toString(parts));
			}
		} 
		// Used whenever neither compact form wrote anything, including floats that
		// getDecimal8Parts rejects.
		if (bo.size() == 0) {
			bo.write(DisplayUpdateType.VALUE);
			byte[] bb = s.getBytes();
			bo.write(bb.length);
			bo.write(bb);
			L.v("updateDataForString STRING", s, Arrays.toString(bb));
		}
		
		return bo.toByteArray();
	}
	
	public static int[] getDecimal8Parts(float value) {
		// Splits the float's text form at the dot and takes the fraction digits as an integer, not
		// a scaled value: 3.25 gives [3, 25] and 2.256 gives null because 256 exceeds 255. A
		// fraction like "05" is rejected because it would parse to 5, the same as 3.5. Exponent
		// forms such as "1.0E10" fail parseInt and return null.
		final String[] parts = (value+"").split("\\.");
		if (parts.length == 2) {
			if (parts[1].length() > 1 && parts[1].startsWith("0")) {
				return null;
			} else {
				try {
					int[] ca = new int[2];
					ca[0] = Integer.parseInt(parts[0]);
					if (ca[0] < 0 || ca[0] > 255) return null;
					ca[1] = Integer.parseInt(parts[1]);
					if (ca[1] < 0 || ca[1] > 255) return null;
					return ca;
				} catch (NumberFormatException ex) {}
			}
		}
		return null;
	}

	@Override
	public int getDisplayElementType() {
		// Element type code 4 identifies strings.
		return 4;
	}

}
