/*
 * Contract for a data field on the wear screen: the field is set up for a data type and units,
 * refreshed from the recording service at its own update frequency, and recoloured for neutral,
 * positive or negative states and for ambient mode.
 */
package com.altaza.ghostracer.shared.view;

import com.altaza.ghostracer.shared.RecordService;

public interface WearView {
    int getDataType();

    void setup(int dataType, boolean km, boolean meters);

    void update(RecordService service, boolean updateAmbient);

    int getUpdateFrequency();

    void setUpdateFrequency(int updateFreq);

    void setDataText(String data);

    void showUnits(boolean showUnits);

    void setLabelSize(float size);

    void setFontSize(int fontSize);

    void setColourState(int colour, boolean ambient);

    void reset();

    boolean isOnSingleRow();

    void setUnits(boolean km, boolean meters);
}
