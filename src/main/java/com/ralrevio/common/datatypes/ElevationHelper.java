package com.ralrevio.common.datatypes;

/**
 * Helpers for calculating elevation.
 */
public abstract class ElevationHelper
{

    /**
     * Helper method to calculate elevation with standard pressure at sea level.
     * 
     * @param currentPressure  The pressure measured in the atmosphere at the current location.
     * @return  The elevation in meters.
     */
    public static double calcElevationFromPressure(double currentPressure)
    {
        // 101325.0 is standard sea-level pressure in pascals, so currentPressure must be in
        // pascals as well.
        return calcElevationFromPressure(currentPressure, 101325.0);
    }

    /**
     * <p>Calculates the current altitude from the atmospheric pressure at the current location and the atmospheric pressure 
     * at sea level.</p>
     * @param currentPressure  The pressure measured in the atmosphere at the current location.
     * @param pressureAtSeaLevel  The pressure in the atmosphere at sea level.
     * @return  The elevation in meters.
     */
    public static double calcElevationFromPressure(double currentPressure, double pressureAtSeaLevel)
    {
        // Returns 0 m when both pressures are equal, and rises as currentPressure falls below
        // pressureAtSeaLevel. Both arguments must be in the same unit.
        return -(288.15 / 0.0065) * (Math.pow(currentPressure/pressureAtSeaLevel, 0.19026420658596457)-1);
    }

}
