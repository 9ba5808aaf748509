/*
 * Declares the hemoglobin concentration capability, whose listener is handed each concentration
 * data sample.
 */
package com.ralrevio.connector.capabilities;

public interface HemoglobinConcentration extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {
        
        public void onHemoglobinConcentrationData(HemoglobinConcentration.Data data);
        
    }

}
