/*
 * Holds one muscle oxygen reading as an immutable value: a total hemoglobin concentration and a
 * saturated hemoglobin percent, each paired with its own OpticalMeasurementState, and tagged with
 * packet type 209 through the Packet superclass. The constructor unboxes the Double arguments into
 * primitive fields. equals and hashCode first defer to Packet and then cover all four fields.
 */
package com.ralrevio.connector.packets.muscleoxygen;

import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.packets.Packet;

public class MuscleOxygenPacket extends Packet {

  public final OpticalMeasurementState mTotalHemoglobinConcentrationReadingState;

  public final double mTotalHemoglobinConcentration;

  public final OpticalMeasurementState mSaturatedHemoglobinPercentReadingState;

  public final double mSaturatedHemoglobinPercent;

  public MuscleOxygenPacket(
      OpticalMeasurementState totalHemoglobinConcentrationReadingState,
      Double totalHemoglobinConcentration,
      OpticalMeasurementState saturatedHemoglobinPercentReadingState,
      Double saturatedHemoglobinPercent) {
    super(209);
    mTotalHemoglobinConcentrationReadingState = totalHemoglobinConcentrationReadingState;
    // Auto-unboxing: a null Double argument throws NullPointerException here, so callers must pass
    // both numbers.
    mTotalHemoglobinConcentration = totalHemoglobinConcentration;
    mSaturatedHemoglobinPercentReadingState = saturatedHemoglobinPercentReadingState;
    mSaturatedHemoglobinPercent = saturatedHemoglobinPercent;
  }

  public OpticalMeasurementState getTotalHemoglobinConcentrationReadingState() {
    return mTotalHemoglobinConcentrationReadingState;
  }

  public OpticalMeasurementState getSaturatedHemoglobinPercentReadingState() {
    return mSaturatedHemoglobinPercentReadingState;
  }
  
  public double getTotalHemoglobinConcentration() {
    return mTotalHemoglobinConcentration;
  }

  public double getSaturatedHemoglobinPercent() {
    return mSaturatedHemoglobinPercent;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MuscleOxygenPacket that = (MuscleOxygenPacket) o;

    // The class check above makes the cast valid; the Packet comparison then covers whatever state
    // the superclass holds.
    if (super.equals(o) == false) return false;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches the
    // doubleToLongBits values used in hashCode, so equal packets hash alike.
    if (Double.compare(that.mTotalHemoglobinConcentration, mTotalHemoglobinConcentration) != 0) return false;
    if (Double.compare(that.mSaturatedHemoglobinPercent, mSaturatedHemoglobinPercent) != 0) return false;
    // Reading states are compared by reference.
    if (mTotalHemoglobinConcentrationReadingState != that.mTotalHemoglobinConcentrationReadingState)
      return false;
    return mSaturatedHemoglobinPercentReadingState == that.mSaturatedHemoglobinPercentReadingState;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Both reading states must be non-null here, since their hashCode is called directly.
    result = 31 * result + mTotalHemoglobinConcentrationReadingState.hashCode();
    long temp;
    temp = Double.doubleToLongBits(mTotalHemoglobinConcentration);
    // Folds the 64-bit pattern into an int by XORing its high and low halves, the same way
    // Double.hashCode does.
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + mSaturatedHemoglobinPercentReadingState.hashCode();
    temp = Double.doubleToLongBits(mSaturatedHemoglobinPercent);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "MuscleOxygenPacket{"
        + "mTotalHemoglobinConcentrationReadingState="
        + mTotalHemoglobinConcentrationReadingState
        + ", mTotalHemoglobinConcentration="
        + mTotalHemoglobinConcentration
        + ", mSaturatedHemoglobinPercentReadingState="
        + mSaturatedHemoglobinPercentReadingState
        + ", mSaturatedHemoglobinPercent="
        + mSaturatedHemoglobinPercent
        + '}';
  }
}
