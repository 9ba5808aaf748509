/*
 * Base for anything that is both serialized to JSON and encoded as bytes. Every object carries a
 * text key for JSON and a separate binary key and source that only the binary encodings use.
 */
package com.ralrevio.common.display;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayObject {

    /**
     * Starts empty. An empty key marks a string element as constant.
     */
    public String mKey = "";
    
    /**
     * Not read from or written to JSON, so it must be assigned through setBinaryKey before
     * encoding.
     */
    public int mBinaryKey;
    
    public int mSource = 0;

	/**
	 * JSON:
	 *  key [JSON String; defaults to empty]
	 */
	public void populateFromJson(JSONObject obj) {
    	// A missing "key" resets the key to the empty string.
    	mKey = obj.optString("key", "");
	}

	public abstract byte[] binaryRepresentationForVersion(int protocolVersion) throws IOException;
	
	public final int getBinaryKey() {
		return mBinaryKey;
	}
	
	public String getKey() {
		return mKey;
	}
	
	public final int getSource() {
		return mSource;
	}
	
	public final void setBinaryKey(int binaryKey) {
		this.mBinaryKey = binaryKey;
	}
	
	public final void setKey(String key) {
		this.mKey = key;
	}
	
	public final void setSource(int source) {
		this.mSource = source;
	}

	public JSONObject toJson() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("key", mKey);
			return obj;
		} catch (JSONException e) {
			// Only the key is put here, so the wrapped JSONException is treated as impossible.
			throw new AssertionError("fromJson " + e.getMessage());
		}
		
	}
}
