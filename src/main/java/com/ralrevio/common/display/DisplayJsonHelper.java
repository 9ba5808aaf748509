/*
 * Provides static helpers for moving page settings between JSON and Java objects. It parses the
 * buttons field and converts flat JSON objects to and from Maps. queryMap relies on jsonToMap, and
 * mapToJson does the reverse for writing.
 */
package com.ralrevio.common.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayJsonHelper {

	/**
	 * JSON:
	 * 
	 * 	buttons [JSON Object; OPTIONAL]
	 * 
	 * @throws JSONException if a specified buttons field fails to parse
	 */
	public static DisplayButtonCfg buttons(JSONObject page) throws JSONException {
		// A missing "buttons" field gives a default config. A field that is present but yields
		// null from fromJson throws instead.
		if (page.has("buttons")) {
			DisplayButtonCfg buttons = DisplayButtonCfg.fromJson(page.get("buttons"));
			if (buttons != null) {
				return buttons;
			} else {
				throw new JSONException("buttons FAILED");
			}
		} else {
			return new DisplayButtonCfg();
		}
	}
	
	public static Map jsonToMap(JSONObject json) {
		Map vars = new HashMap();
	    Iterator i = json.keys();
	    while(i.hasNext()){
	        String key = (String) i.next();
	        // optString stringifies any value, so nested objects and numbers are stored as their
	        // text.
	        String value = json.optString(key);
	        vars.put(key, value);
	    }
	    return vars;
	}

	public static Map queryMap(JSONObject json, String key, Map def) {
		JSONObject localObj = json.optJSONObject(key);
		if (localObj != null) {
	    	return jsonToMap(localObj);
		} else {
			// def is returned both when the key is absent and when its value is not a JSON object.
			return def;
		}
	}
	
	public static JSONObject mapToJson(Map map) throws JSONException {
		JSONObject json = new JSONObject();

        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
	        Map.Entry entryPair = (Map.Entry) it.next();
	        // Keys must be Strings; any other key type fails this cast.
	        String key = (String) entryPair.getKey();
	        Object value = entryPair.getValue();
	        json.put(key, value);
	    }
		return json;
	}
}
