/*
 * Holds the limits reported for four indoor-bike settings (wind speed, grade, rolling-resistance
 * coefficient and wind coefficient) as public double fields, with a minimum and maximum for each
 * and an increment for wind speed and grade. Getters return the fields unchanged with no range
 * checks, and toString prints all ten values. Since the fields are public and start at 0.0, any
 * value not yet assigned reads back as zero.
 */
package com.ralrevio.connector.packets.gymconn.ccp;

public class GCCCPR_GetIndoorBikeValueSettingsPacket extends GCCCPR_Packet {

    public double mMinimumWindSpeedSetting;
    
    public double mMaximumWindSpeedSetting;
    
    public double mMinimumWindSpeedIncrement;
    
    public double mMinimumGradeSetting;
    
    public double mMaximumGradeSetting;
    
    public double mMinimumGradeIncrement;
    
    /**
     * Returned by getMinimumCoeffRollResSetting and printed as minCrr.
     */
    public double mMinimumCRRSetting;
    
    public double mMaximumCRRSetting;
    
	/**
	 * Returned by getMinimumCoeffWindSetting and printed as minCw.
	 */
	public double mMinimumCWSetting;
	
	public double mMaximumCWSetting;
	

    @Override
    public String toString() {
        // Labels are shortened, for example mMinimumGradeIncrement appears as incremGrd.
        return "GCCCPR_GetIndoorBikeValueSettingsPacket [minWind=" + mMinimumWindSpeedSetting +
                " maxWind=" + mMaximumWindSpeedSetting +
                " incremWind=" + mMinimumWindSpeedIncrement +
                " minGrd=" + mMinimumGradeSetting +
                " maxGrd=" + mMaximumGradeSetting +
                " incremGrd=" + mMinimumGradeIncrement +
                " minCrr=" + mMinimumCRRSetting +
                " maxCrr=" + mMaximumCRRSetting +
                " minCw=" + mMinimumCWSetting +
                " maxCw=" + mMaximumCWSetting +
                "]";
    }

	public double getMinimumWindSpeedSetting() {
		return mMinimumWindSpeedSetting;
	}
	
	public double getMaximumWindSpeedSetting() {
		return mMaximumWindSpeedSetting;
	}
	
	public double getMinimumWindSpeedIncrement() {
		return mMinimumWindSpeedIncrement;
	}
	
	public double getMinimumGradeSetting() {
		return mMinimumGradeSetting;
	}
	
	public double getMaximumGradeSetting() {
		return mMaximumGradeSetting;
	}
	
	public double getMinimumGradeIncrement() {
		return mMinimumGradeIncrement;
	}

	public double getMinimumCoeffRollResSetting() {
		return mMinimumCRRSetting;
	}
	
	public double getMaximumCoeffRollResSetting() {
		return mMaximumCRRSetting;
	}
	
	public double getMinimumCoeffWindSetting() {
		return mMinimumCWSetting;
	}
	
	public double getMaximumCoeffWindSetting() {
		return mMaximumCWSetting;
	}
}
