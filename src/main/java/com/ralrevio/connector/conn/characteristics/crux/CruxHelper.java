package com.ralrevio.connector.conn.characteristics.crux;

import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.crux.sensor.CruxSensor;

/**
 * Base of the helpers of a Crux sensor. ANTDeviceCrux passes every Crux event to each of them;
 * a helper overrides onCruxEvent for the events it handles.
 */
public abstract class CruxHelper extends CharacteristicHelper {

    private final CruxSensor mCruxSensor;

    public CruxHelper(CruxSensor cruxSensor, CharacteristicHelper.Observer observer) {
        super(observer);
        mCruxSensor = cruxSensor;
    }

    public CruxSensor getCruxSensor() {
        return mCruxSensor;
    }

    /**
     * Called for every Crux event of the sensor. Does nothing by default.
     */
    public void onCruxEvent(int cruxEventGroup, int evTypeCode, Object data) {
    }

}
