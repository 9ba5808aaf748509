/*
 * Abstract base for page elements, adding a frame, a hidden flag, an optional editable flag and a
 * custom map on top of DisplayObject. It reads and writes these fields as JSON and emits a fixed
 * binary record of type, key, hidden flag and frame values. updateDataForProperty builds short
 * update messages for frame or visibility changes. The configuration's hydrate sets each element's
 * index and parent links, and fromJson picks a subclass from the "type" field.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <u>Synopsis</u>:<br> 
 * Base class of the elements shown on a page.
 * <p>
 * Element implementations have specific properties/subparts.
 */
public abstract class DisplayElement extends DisplayObject {
    public static final Logger L = new Logger("DisplayElement");

    /**
     * The current index.
     */
    public int mCfgIndex;

    /**
     * Set only by hydrate. When non-null it makes getUpdateKey prefix the group's key.
     */
    public DisplayElementGroup mParentGroup = null;

    public DisplayPage mParentPage = null;

    /**
     * Stays null when the JSON has no "frame". The binary record, the FRAME update and getFrame
     * all dereference it.
     */
    public DisplayFrame mFrame;

    public boolean mHidden;

    public Map<String, String> mCustom = new HashMap<>();

    /**
     * Null means "canEdit" was absent, so toJson omits it and the absence survives a round trip.
     */
    public Boolean mIsEditable = null;

    /**
     * @return the current index of this element in the configuration.
     */
    public int getCfgIndex() {
        return mCfgIndex;
    }

    /**
     * Creates a byte array of this object and all children.
     * 
     * @param version - binary format version.
     * @throws IOException 
     */
    @Override
    public byte [] binaryRepresentationForVersion(int version) throws IOException {
        // Record layout: the type byte, the binary key byte, the hidden byte, then each frame
        // value cast to a byte. Only the low 8 bits are kept, so 300 is written as 44.
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // type of this element
        os.write(getDisplayElementType());

        // VARI unique id
        os.write(getBinaryKey());

        // hidden flag
        os.write(mHidden ? 1 : 0);

        // ELEMENT frame coordinates
        List<Integer> frameValues = mFrame.asList();
        for (int o : frameValues) {
            os.write((byte) o);
        }

        return os.toByteArray();
    }

    // GETTER

    public abstract String getType();

    public DisplayFrame getDisplayFrame() {
        return mFrame;
    }

    public List<Integer> getFrame() {
        return mFrame.asList();
    }

    /**
     * A child "title" in group "hdr" yields "hdr.title". Ungrouped elements use their plain key.
     */
    public String getUpdateKey() {
        if (mParentGroup != null) {
            return mParentGroup.getKey() + "." + getKey();
        } else {
            return getKey();
        }
    }

    public boolean isVisible(){
        return !mHidden;
    }

    public boolean isHidden(){
        return mHidden;
    }

    /**
     * Populates the field of this object from the field of a JSON object, recursively.
     * 
     * @param jo
     */
    @Override
    public void populateFromJson(JSONObject jo) {
        super.populateFromJson(jo);

        // frame is nullable
        JSONArray frameJson = jo.optJSONArray("frame");
        if (frameJson != null) {
            mFrame = DisplayFrame.fromJson(frameJson);
        }

        mHidden = JsonHelper.bool(jo, "hidden", false);
        // Set only when the key is present, so a missing key keeps the field null.
        if (jo.has("canEdit")) {
            mIsEditable = JsonHelper.bool(jo, "canEdit", true);
        }

        mCustom = DisplayJsonHelper.queryMap(jo, "custom", mCustom);
    }

    public DisplayElement setVisible(boolean visible) {
        mHidden = !visible;
        return this;
    }

    public void setHidden(boolean value){
        mHidden = value;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject jo = super.toJson();
            // frame is nullable
            if (mFrame != null) jo.put("frame", mFrame.toJson());
            jo.put("hidden", mHidden);

            if (mIsEditable != null) {
                jo.put("canEdit", mIsEditable.booleanValue());
            }

            // The written type string is the one fromJson switches on, so the output can be parsed
            // back.
            jo.put("type", getType());

            jo.put("custom", DisplayJsonHelper.mapToJson(mCustom));

            return jo;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the data update for a field.
     * 
     * @param property
     * @return OutputStream for the field, or null for an unsupported property.
     * @throws IOException 
     */
    public ByteArrayOutputStream updateDataForProperty(int property) throws IOException {
        // Each message is the binary key byte, the property byte, then the payload. Hiding an
        // element with key 7 gives 7, the HIDDEN code and 1. Any other property returns null.
        ByteArrayOutputStream os = null;

        switch (property) {
            case DisplayUpdateType.FRAME: {
                L.i("updateDataForProperty", property);

                os = new ByteArrayOutputStream();

                // VARI id
                os.write(getBinaryKey());

                // property
                os.write(property);

                // ELEMENT frame coordinates
                List<Integer> frameValues = mFrame.asList();
                for (int o : frameValues) {
                    os.write((byte) o);
                }

                break;
            }
            case DisplayUpdateType.HIDDEN: {
                L.i("updateDataForProperty", property);

                os = new ByteArrayOutputStream();

                // VARI id
                os.write(getBinaryKey());

                // property
                os.write(property);

                // hidden flag
                os.write(mHidden ? 1 : 0);

                break;
            }
        }

        return os;
    }

    /**
     * Called by the configuration's hydrate. Top-level elements get a null group.
     */
    public void hydrate(int cfgIndex, DisplayPage page, DisplayElementGroup group) {
        mCfgIndex = cfgIndex;
        mParentPage = page;
        mParentGroup = group;
    }

    public abstract int getDisplayElementType();

    /************************************************************************************
     * static methods
     ************************************************************************************
     */

    public static DisplayElement fromJson(JSONObject jo) {
        // An unknown type is logged and returns null. A missing "type" throws inside, is caught,
        // and also returns null.
        try {
            String type = jo.getString("type");

            DisplayElement element = null;
            switch (type) {
                case "bitmap":
                    element = new DisplayElementBitmap();
                    break;
                case "rect":
                    element = new DisplayElementRect();
                    break;
                case "string":
                    element = new DisplayElementString();
                    break;
                case "group":
                    element = new DisplayElementGroup();
                    break;
                default:
                    L.e("fromJson unexpected class", type);
                    break;
            }

            if (element != null) {
                element.populateFromJson(jo);
            }

            return element;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
