/*
 * Holds the action name set for each of six display buttons and moves it to and from JSON.
 * fromJson accepts either an object keyed by field name or an array of key/action pairs, and both
 * fromJson and toJson log and return null on a JSONException. getCode goes through
 * getButtonFunction to turn a numeric button id into its action text, then turns that text into a
 * one-byte page command.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayButtonCfg {

	public static final Logger L = new Logger("DisplayButtonCfg");

	/**
	 * Each field holds free-form action text, or null when the JSON gave none; getCode recognises
	 * only the two page actions.
	 */
	public String buttonNorthEastTouched;
	public String buttonNorthWestTouched;
	public String buttonSouthEastTouched;
	public String buttonSouthWestTouched;
	public String buttonFrontTouched;
	public String buttonScreenTouched;

    /**
     * Writes all six fields under their field names, the same keys that the object form of
     * fromJson reads back.
     */
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("buttonNorthEastTouched", buttonNorthEastTouched);
            jsonObject.put("buttonNorthWestTouched", buttonNorthWestTouched);
            jsonObject.put("buttonSouthEastTouched", buttonSouthEastTouched);
            jsonObject.put("buttonSouthWestTouched", buttonSouthWestTouched);
            jsonObject.put("buttonFrontTouched", buttonFrontTouched);
            jsonObject.put("buttonScreenTouched", buttonScreenTouched);

            return jsonObject;

        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create and populate a DisplayButtonCfg from the passed in JSON data.
     * @param json data - {@link org.json.JSONArray} or {@link org.json.JSONObject}
     * @return
     *        the new DisplayButtonCfg, or null if construction fails
     */
    public static DisplayButtonCfg fromJson(Object json) {
        try {
            DisplayButtonCfg cfg = new DisplayButtonCfg();

            // A missing key leaves its field null, so a partial object yields a partly filled
            // configuration rather than a failure.
            if (json instanceof JSONObject) {
                // Object keyed by button name
                JSONObject o = (JSONObject)json;

                if (o.has("buttonNorthEastTouched"))
                    cfg.buttonNorthEastTouched = o.getString("buttonNorthEastTouched");
                if (o.has("buttonNorthWestTouched"))
                    cfg.buttonNorthWestTouched = o.getString("buttonNorthWestTouched");
                if (o.has("buttonSouthEastTouched"))
                    cfg.buttonSouthEastTouched = o.getString("buttonSouthEastTouched");
                if (o.has("buttonSouthWestTouched"))
                    cfg.buttonSouthWestTouched = o.getString("buttonSouthWestTouched");
                if (o.has("buttonFrontTouched"))
                    cfg.buttonFrontTouched = o.getString("buttonFrontTouched");
                if (o.has("buttonScreenTouched"))
                    cfg.buttonScreenTouched = o.getString("buttonScreenTouched");

            } else if (json instanceof JSONArray) {
                // Array of key/action pairs
                JSONArray actions = (JSONArray) json;
                final int c = actions.length();

                for (int i = 0; i < c; i++) {
                    // An element that is not an object makes getJSONObject throw, which abandons
                    // the whole parse and returns null.
                    JSONObject o = actions.getJSONObject(i);

                    // Elements lacking either key or action are skipped without logging; when a
                    // key repeats, the last pair wins, e.g. two buttonFrontTouched entries leave
                    // the second action.
                    if (o.has("key") && o.has("action")) {
                        final String key = o.getString("key");
                        final String action = o.getString("action");

                        // Key matching is exact and case-sensitive, unlike the case-insensitive
                        // action matching in getCode.
                        if (key.equals("buttonNorthEastTouched"))
                            cfg.buttonNorthEastTouched = action;
                        else if (key.equals("buttonNorthWestTouched"))
                            cfg.buttonNorthWestTouched = action;
                        else if (key.equals("buttonSouthEastTouched"))
                            cfg.buttonSouthEastTouched = action;
                        else if (key.equals("buttonSouthWestTouched"))
                            cfg.buttonSouthWestTouched = action;
                        else if (key.equals("buttonFrontTouched"))
                            cfg.buttonFrontTouched = action;
                        else if (key.equals("buttonScreenTouched"))
                            cfg.buttonScreenTouched = action;
                        else
                            L.e("fromJson unrecognized button key", key);
                    }
                }
            } else
                throw new JSONException("Unexpected DisplayButtonCfg json data " + json.getClass().getSimpleName());

            return cfg;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Button ids are single bits (1, 2, 4, 8, 16) plus 0 for the front button; any other value,
     * including combinations such as 3, throws AssertionError.
     */
    public String getButtonFunction(int buttonId) {
        switch (buttonId) {
            case 0: // front
                return buttonFrontTouched;
            case 1: // north east
                return buttonNorthEastTouched;
            case 2: // north west
                return buttonNorthWestTouched;
            case 4: // south east
                return buttonSouthEastTouched;
            case 8: // south west
                return buttonSouthWestTouched;
            case 16: // screen
                return buttonScreenTouched;
            default:
                throw new AssertionError("Unexpected enum constant " + buttonId);
        }

    }

    /**
     * Return what action (if any) is associated with this button
     */
    public byte getCode(int buttonId) {
        // Zero is the result for a null action, for an unrecognised action and for any action
        // other than the two page commands.
        byte code = 0; // default

        // An unknown button id throws AssertionError from getButtonFunction rather than returning
        // 0.
        String function = getButtonFunction(buttonId);
        if (function != null) {
            // Locale.US lower-casing and trimming make " HardwarePageRight " match, giving code 2.
            function = function.toLowerCase(Locale.US).trim();
            if (function.equals("hardwarepageleft")) {
                code = 1;
            } else if (function.equals("hardwarepageright")) {
                code = 2;
            }
        }
        return code;
    }

}
