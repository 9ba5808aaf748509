/*
 * An element that holds other elements. It parses them from the "elements" array, skipping any it
 * cannot read, and writes them back under the same key after the base fields. It produces no
 * binary record of its own and reports element type 255.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <u>Synopsis</u>:<br> 
 * A class that can aggregate elements.
 */
public class DisplayElementGroup extends DisplayElement {
    public static final Logger L = new Logger("DisplayElementGroup");

    /**
     * Children in JSON order. The configuration's hydrate gives them the indices that follow the
     * group's.
     */
    public final List<DisplayElement> elements = new ArrayList<>();

    public DisplayElement getElement(String key) {
        for (DisplayElement element : elements) {
            // The first child with an equal key wins, and the method returns null otherwise.
            if (element.getKey().equals(key)) return element;
        }
        return null;
    }

    public List<DisplayElement> getElements() {
        return elements;
    }

    @Override
    public String getType() {
        return "group";
    }

    /**
     * Populates the field of this object from the field of a JSON object, recursively.
     * 
     * @param jo
     */
    @Override
    public void populateFromJson(JSONObject jo) {
        // The base fields are read first, so a group keeps its frame, hidden flag and custom map.
        super.populateFromJson(jo);

        try {
            if (jo.has("elements")) {
                JSONArray eleJsonArray = jo.getJSONArray("elements");
                int numElements = eleJsonArray.length();
                for (int iElement = 0; iElement < numElements; iElement++) {
                    // Entries that are not objects, or have an unknown type, are logged and
                    // skipped. Later children then sit at lower positions than in the JSON.
                    JSONObject eleJson = eleJsonArray.optJSONObject(iElement);
                    DisplayElement element = eleJson == null ? null : DisplayElement.fromJson(eleJson);
                    if (element != null) {
                        elements.add(element);
                    } else {
                        L.e("populateFromJson failed to parse element index", iElement);
                    }
                }
            }
        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Return the contents of this object and all children as a JSON object
     * 
     * @return JSONObject
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject jo = super.toJson();

            JSONArray elementsArray = new JSONArray();
            for (DisplayElement element : elements) {
                elementsArray.put(element.toJson());
            }
            jo.put("elements", elementsArray);

            return jo;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementGroup [type=" + "group" + ", elements=" + elements + ", key=" + getKey() + ", frame="
                + getFrame() + "]";
    }

    @Override
    public byte [] binaryRepresentationForVersion(int version) {
        // Returns null instead of bytes.
        return null;
    }

    @Override
    public int getDisplayElementType() {
        return 255;
    }

}
