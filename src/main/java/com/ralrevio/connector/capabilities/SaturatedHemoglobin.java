package com.ralrevio.connector.capabilities;

/**
 * Capability whose readings reach listeners through onSaturatedHemoglobinData.
 */
public interface SaturatedHemoglobin extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onSaturatedHemoglobinData(SaturatedHemoglobin.Data data);

    }

}
