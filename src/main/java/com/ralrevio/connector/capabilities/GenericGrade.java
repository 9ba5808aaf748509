/*
 * Declares the generic grade capability and the listener that receives its data samples.
 */
package com.ralrevio.connector.capabilities;

public interface GenericGrade extends Capability {

    public interface Data extends Capability.Data {

    }

    public interface Listener {

        public void onGradeData(Data genericGradeData);

    }

}
