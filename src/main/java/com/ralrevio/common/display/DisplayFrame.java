package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;
import java.util.List;

/**
 * The frame of a display element: x, y, width and height in display pixels. In JSON it is the
 * array [x, y, width, height].
 */
public class DisplayFrame {

    public static final Logger L = new Logger("DisplayFrame");

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public DisplayFrame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return null if the array does not hold four numbers
     */
    public static DisplayFrame fromJson(JSONArray json) {
        try {
            return new DisplayFrame(json.getInt(0), json.getInt(1), json.getInt(2), json.getInt(3));
        } catch (JSONException e) {
            L.e("fromJson", json, e.getMessage());
            return null;
        }
    }

    public JSONArray toJson() {
        return new JSONArray(asList());
    }

    public List<Integer> asList() {
        return Arrays.asList(x, y, width, height);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "DisplayFrame " + asList();
    }
}
