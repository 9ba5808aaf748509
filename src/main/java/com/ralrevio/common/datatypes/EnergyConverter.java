package com.ralrevio.common.datatypes;

/**
 * EnergyConverter.java
 *
 * <p>The EnergyConverter class is a collection of static functions
 * that convert between common units of measure for energy.</p>
 */
public abstract class EnergyConverter
{
	/*
	 * PUBLIC METHODS
	 */
	//--------------------------------------------------------------------------
	// Calorie/Joule
    //--------------------------------------------------------------------------
    
    /**
     * Converts calories to joules using the metabolic conversion factor 
     * 4184 joules per calorie
     * @param calories  The number of metabolic calories.
     * @return joules  The number of joules.
     */
    public static double Cal_to_metabolicJoules(double calories)
    {
        // The factor applies per food Calorie (kilocalorie), so 2 give 8368 J.
        return calories*4184;
    }
    
}
