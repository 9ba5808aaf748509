package com.garmin.fit;

//
// The PeriodMesg interface corresponds to the FIT protocol's period message. 
// 
public interface PeriodMesg
{
}
