/*
 * Holds a named string value that lives outside any page and is encoded as its own primitive. The
 * body is built in a separate buffer first so its size can be written as a prefix ahead of it.
 * JSON reading goes through populateWithJson, which sets key, constant flag and value.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayGlobalString extends DisplayObject {
	
	public static final Logger L = new Logger("DisplayGlobalString");
	
	/**
	 * Fixed at 18 and written as the value's maximum length unless the string is constant.
	 */
	public final byte maxLength = 18;
	
	public boolean constant;
	
	/**
	 * Stays null until populateWithJson runs. binaryRepresentationForVersion calls getBytes on it,
	 * so it must be set before encoding.
	 */
	public String value;
	
	//	Type 9, uint16 LE body length, then the body:
	//	source, key, value maximum length (0 if constant),
	//	the number of bytes in the value, the value bytes
	
	@Override
	public byte[] binaryRepresentationForVersion(int protocolVersion) throws IOException {		
    	ByteArrayOutputStream bo = new ByteArrayOutputStream();
    	
    	ByteArrayOutputStream elem = new ByteArrayOutputStream();
    	
    	elem.write(getSource());
    	elem.write(getBinaryKey());
    	elem.write(constant ? 0 : maxLength);
    	byte[] bb = value.getBytes();
    	elem.write(bb.length);
    	elem.write(bb);
    	
    	bo.write(9);
    	// For a three-byte value the body is 4 + 3 = 7 bytes, so the prefix is 07 00.
    	bo.write(Encode.uint16_LE(elem.size()));
    	bo.write(elem.toByteArray());
    	
    	return bo.toByteArray();
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject obj = super.toJson();
			obj.put("constant", constant);
			obj.put("value", value);
			return obj;
		} catch (JSONException e) {
			L.e("toJson " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This does not override populateFromJson. Calling populateFromJson on this class sets only
	 * the key.
	 */
	public final void populateWithJson(JSONObject json) {
		super.populateFromJson(json);

		constant = JsonHelper.bool(json, "constant", false);
		value = json.optString("value", "");
	}
	
	
	public static DisplayGlobalString fromJson(JSONObject json) {
		DisplayGlobalString p = new DisplayGlobalString();
		p.populateWithJson(json);
		return p;
	}

}
