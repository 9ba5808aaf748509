/*
 * Holds one data view's settings: a type code, a data code and a custom text size. Type and data
 * start at 0, and the size is -1 until setCustomText is called.
 */
package com.altaza.ghostracer.wear;

/**
 * This class represents a DataView within a Page.
 */
public class DataViewSettings {

    private int type = 0;
    private int data = 0;
    /**
     * -1 is the initial value until a size is set.
     */
    private int customTextSize = -1;

    public DataViewSettings() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setData(int data) {
        this.data = data;
    }

    public void setCustomText(int size) {
        customTextSize = size;
    }

    public int getCustomText() {
        return customTextSize;
    }

    public int getType() {
        return type;
    }

    public int getData() {
        return data;
    }
}
