/*
 * Immutable pair of component type and component number that identifies one sensor component;
 * equals and hashCode both use only these two fields, so equal pairs work as the same map or set
 * key.
 */
package com.ralrevio.connector.capabilities;

/**
 * Represents a particular type and instance that is provided by a Hardware Connector.
 *
 */
public class SensorComponent {


    public static final SensorComponent SINGLE_COMPONENT_SYSTEM = new SensorComponent(1, 0);

    public final int mComponentType;
    public final int mComponentNumber;
    public SensorComponent(int mComponentType, int mComponentNumber) {
        this.mComponentType = mComponentType;
        this.mComponentNumber = mComponentNumber;
    }

    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        // Requires an exact class match, so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) { return false; }

        SensorComponent that = (SensorComponent) o;

        if (mComponentNumber != that.mComponentNumber) { return false; }
        return mComponentType == that.mComponentType;
    }

    @Override public int hashCode() {
        int result = mComponentType;
        // Standard 31-multiplier combination; for example, type 1 and number 0 hash to 31.
        result = 31 * result + mComponentNumber;
        return result;
    }

    @Override public String toString() {
        return "SensorComponent{" +
                "mComponentType=" + mComponentType +
                ", mComponentNumber=" + mComponentNumber +
                '}';
    }
}
