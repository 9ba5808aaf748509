/*
 * Maps each ProductType to the capability types a device of that product is expected to offer.
 * getCapabilityTypes holds the fixed table as a switch that builds a new array on each call and
 * reads no shared state. getCapabilities turns that array into a set, removes three capability
 * types whose numbered feature flags are off, and caches the set per type in sCachedLookup.
 * Because getCapabilities is static synchronized, the cache check, the build and the store all run
 * under the class lock, so each type's set is normally built once and then reused.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Utility class to lookup the Capabilities expected of a give Product.
 * 
 */
public abstract class BTLEProductCapabilityLookup {

    /**
     * Cache of CapabilityTypes for each ProductType, guarded by the class lock
     */
    public static final Map<ProductType, Collection<CapabilityType>> sCachedLookup = new HashMap<>();

    /**
     * Return the Capabilities expected of a given Product.
     * 
     * @param type
     * @return Collection<Capability>. Never null, maybe empty.
     */
    public static synchronized Collection<CapabilityType> getCapabilities(ProductType type) {
        // Two threads asking for the same type cannot both miss here and each store a set, because
        // the whole method holds the class lock. A null type finds nothing, since no entry is ever
        // stored under null, and then fails in getCapabilityTypes.
        Collection<CapabilityType> result = sCachedLookup.get(type);

        // The test is for null, not for empty. An empty set is cached like any other, so product
        // types with no capabilities are also built only once.
        if (result == null) {
            // Copying into a HashSet makes the result mutable and drops any repeated entry.
            // Example: a 14-entry array holding RunCalibration, ActivityDownload and
            // ActivityControl ends as an 11-entry set when flags 1, 2 and 3 are all off.
            result = new HashSet<CapabilityType>(Arrays.asList(getCapabilityTypes(type)));

            // Each flag is read only while the set is being built. Once the set is cached, that
            // type keeps whatever the flags said on its first call, even if the result of
            // Features.isEnabled changes later.
            if (!Features.isEnabled(1))
                result.remove(CapabilityType.ActivityControl);

            // remove does nothing when the capability was never in the array, so these three
            // checks can safely run for every type.
            if (!Features.isEnabled(2))
                result.remove(CapabilityType.ActivityDownload);

            if (!Features.isEnabled(3))
                result.remove(CapabilityType.RunCalibration);

            // The stored set is the same object returned below, so every later caller for this
            // type receives this one instance.
            sCachedLookup.put(type, result);
        }

        return result;
    }

    /**
     * Return the CapabilityTypes expected of a given ProductType.
     * 
     * @return Never null.
     */
    public static CapabilityType[] getCapabilityTypes(ProductType type) {
        // A null type throws NullPointerException at this switch. Each case returns a freshly
        // built array, so a caller can change its array without affecting any other caller.
        switch (type) {
        case GENERIC_FOOTPOD:
            // Five running metrics and none of the three flag-gated capabilities, so
            // getCapabilities gives these same five for this type whatever the flags say.
            return new CapabilityType[]{CapabilityType.RunDistance,
                    CapabilityType.RunSpeed,
                    CapabilityType.RunStepRate,
                    CapabilityType.RunSteps,
                    CapabilityType.RunStride};

        // 15 entries. RunCalibration is the only flag-gated one, so the cached set has 14 or 15
        // entries depending on flag 3.
        case WAHOO_TICKR_RUN:
            return new CapabilityType[]{CapabilityType.Heartrate,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.RunCalibration,
                    CapabilityType.RunDistance,
                    CapabilityType.RunMotion,
                    CapabilityType.RunSmoothness,
                    CapabilityType.RunSpeed,
                    CapabilityType.RunStepRate,
                    CapabilityType.RunStride,
                    CapabilityType.DeviceTap,
                    CapabilityType.Connection,
                    CapabilityType.Battery,
                    CapabilityType.FirmwareDebug,
                    CapabilityType.DeviceInfo};

        // Same three entries as the case two labels further down. The order inside the array is
        // lost once getCapabilities copies it into a set.
        case WAHOO_TICKR:
            return new CapabilityType[]{CapabilityType.Heartrate,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion};

        // The only case in this switch that lists ActivityDownload and ActivityControl, so flags 1
        // and 2 change the result only for this type.
        case WAHOO_TICKR_X:
            return new CapabilityType[]{CapabilityType.Heartrate,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.RunCalibration,
                    CapabilityType.RunDistance,
                    CapabilityType.RunMotion,
                    CapabilityType.RunSmoothness,
                    CapabilityType.RunSpeed,
                    CapabilityType.RunStepRate,
                    CapabilityType.RunStride,
                    CapabilityType.CrankRevs,
                    CapabilityType.ActivityDownload,
                    CapabilityType.ActivityControl,
                    CapabilityType.DeviceTap};

        case WAHOO_TICKR_FIT:
            return new CapabilityType[]{CapabilityType.Heartrate,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion};

        // This pair of CrankRevs and WheelRevs appears again, in one order or the other, in
        // several cases further down; as sets they are all equal.
        case WAHOO_BLUESC:
            return new CapabilityType[]{CapabilityType.CrankRevs,
                    CapabilityType.WheelRevs};

        case WAHOO_BLUEHR:
            return new CapabilityType[]{CapabilityType.Heartrate,
                    CapabilityType.FirmwareVersion};

        // 12 entries. This is the only case that returns the FE capability types.
        case GENERIC_FITNESS_EQUIPMENT:
            return new CapabilityType[]{CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.Connection,
                    CapabilityType.FESensorInput,
                    CapabilityType.DeviceInfo,
                    CapabilityType.FEType,
                    CapabilityType.FEState,
                    CapabilityType.FEStateName,
                    CapabilityType.FEProgramName,
                    CapabilityType.FEMeasurement,
                    CapabilityType.Heartrate,
                    CapabilityType.FEUserDataControlPoint};

        // 13 entries. The next case is this list plus SpinDownAdvanced, and the one after that is
        // this list without BikePower. A trailing comma before the closing brace is legal in a
        // Java array initializer and adds no element.
        case WAHOO_KICKR:
            return new CapabilityType[]{CapabilityType.WheelRevs,
                    CapabilityType.BikePower,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.Kickr,
                    CapabilityType.SpinDown,
                    CapabilityType.DeviceInfo,
                    CapabilityType.BikeTorque,
                    CapabilityType.Connection,
                    CapabilityType.Battery,
                    CapabilityType.FirmwareDebug,
                    CapabilityType.CalibrationStatus,
                    CapabilityType.KickrCfg,
            };

        case WAHOO_KICKR_SNAP:
            return new CapabilityType[]{CapabilityType.WheelRevs,
                    CapabilityType.BikePower,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.Kickr,
                    CapabilityType.SpinDown,
                    CapabilityType.SpinDownAdvanced,
                    CapabilityType.DeviceInfo,
                    CapabilityType.BikeTorque,
                    CapabilityType.Connection,
                    CapabilityType.Battery,
                    CapabilityType.FirmwareDebug,
                    CapabilityType.CalibrationStatus,
                    CapabilityType.KickrCfg,
            };

        case WAHOO_KICKR_CORE:
            return new CapabilityType[]{CapabilityType.WheelRevs,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.Kickr,
                    CapabilityType.SpinDown,
                    CapabilityType.DeviceInfo,
                    CapabilityType.BikeTorque,
                    CapabilityType.Connection,
                    CapabilityType.Battery,
                    CapabilityType.FirmwareDebug,
                    CapabilityType.CalibrationStatus,
                    CapabilityType.KickrCfg,
            };

        // Also 13 entries, differing from the list at the first of these four trainer cases by one
        // capability type added and one left out.
        case WAHOO_KICKR_BIKE:
            return new CapabilityType[]{CapabilityType.KickrBike,
                    CapabilityType.WheelRevs,
                    CapabilityType.BikePower,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.Kickr,
                    CapabilityType.SpinDown,
                    CapabilityType.DeviceInfo,
                    CapabilityType.BikeTorque,
                    CapabilityType.Connection,
                    CapabilityType.Battery,
                    CapabilityType.FirmwareDebug,
                    CapabilityType.CalibrationStatus};

        // Only device information and firmware capabilities, with no data capabilities.
        case WAHOO_KICKR_CLIMB:
            return new CapabilityType[]{CapabilityType.DeviceInfo,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
            };

        // This case and the next differ only in CrankRevs versus WheelRevs.
        case WAHOO_RPM:
            return new CapabilityType[]{CapabilityType.CrankRevs,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion};

        case WAHOO_RPM_SPEED:
            return new CapabilityType[]{CapabilityType.WheelRevs,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion};

        // This and the next five cases return empty arrays. getCapabilities then caches an empty
        // set, which reaches the caller as no expected capabilities.
        case WAHOO_DFU:
            return new CapabilityType[0];

        case WAHOO_ELEMNT:
            return new CapabilityType[0];

        case WAHOO_ELEMNT_BOLT:
            return new CapabilityType[0];

        case WAHOO_ELEMNT_ROAM:
            return new CapabilityType[0];

        case WAHOO_ELEMNT_RIVAL:
            return new CapabilityType[0];

        case WAHOO_ELEMNT_MINI:
            return new CapabilityType[0];

        // The next case repeats these four entries and adds PressureCapability and
        // TemperatureCapability.
        case WAHOO_RFLKT:
            return new CapabilityType[]{CapabilityType.Rflkt,
                    CapabilityType.ConfirmConnection,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion};

        case WAHOO_RFLKT_PLUS:
            return new CapabilityType[]{CapabilityType.Rflkt,
                    CapabilityType.ConfirmConnection,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.PressureCapability,
                    CapabilityType.TemperatureCapability,
            };

        case WAHOO_BALANCE:
            return new CapabilityType[0];

        // Three entries, with no firmware upgrade capability.
        case WAHOO_HEADWIND:
            return new CapabilityType[]{CapabilityType.DeviceInfo,
                    CapabilityType.FirmwareVersion,
                    CapabilityType.Headwind};


        // This case and the next two return the same two entries.
        case MAGELLAN_BOISE:
            return new CapabilityType[]{CapabilityType.Rflkt,
                    CapabilityType.ConfirmConnection};

        case MAGELLAN_ECHO:
            return new CapabilityType[]{CapabilityType.Rflkt,
                    CapabilityType.ConfirmConnection};

        case TIMEX_M054:
            return new CapabilityType[]{CapabilityType.Rflkt,
                    CapabilityType.ConfirmConnection};

        // These stacked labels fall through to one shared empty array. Naming them here keeps them
        // off the path at the end of the method, which calls Log.assert_ for types that have no
        // case.
        case INTERNAL_BAROMETER:
        case INTERNAL_TEMPERATURE:
        case INTERNAL_GPS:
        case INTERNAL_ACCELEROMETER:
        case ANCS:
        case GENERIC_BIKE_CADENCE:
        case GENERIC_BIKE_SPEED:
        case CASIO_STB1000:
        case CYCLEOPS_POWERCAL:
        case CYCLEOPS_POWERTAP:
        case MIO_GLOBAL_ALPHA:
        case NORDIC_DFU_MODE:
        case CATEYE_CSC:
        case POWER_BEAM_PRO_BT:
        case PEAR_HRM:
        case SPREE_FITNESS_MONITOR:
            return new CapabilityType[0];

        // Two labels share one single-entry array.
        case FITIF_PM:
        case GENERIC_BIKE_POWER:
            return new CapabilityType[]{CapabilityType.BikePower};

        // Four entries; none are flag-gated.
        case STAGES_POWER:
            return new CapabilityType[]{CapabilityType.CrankRevs,
                    CapabilityType.BikePower,
                    CapabilityType.FirmwareUpgrade,
                    CapabilityType.FirmwareVersion,
            };

        // Five entries, including SpinDown, but none of the flag-gated capabilities.
        case KINETIC_IN_RIDE:
            return new CapabilityType[]{CapabilityType.CrankRevs,
                    CapabilityType.WheelRevs,
                    CapabilityType.BikePower,
                    CapabilityType.BikeTorque,
                    CapabilityType.SpinDown};

        case SCOSCHE_SPEED_CADENCE:
            return new CapabilityType[]{CapabilityType.CrankRevs,
                    CapabilityType.WheelRevs};

        case GENERIC_BIKE_SPEED_CADENCE:
            return new CapabilityType[]{CapabilityType.WheelRevs,
                    CapabilityType.CrankRevs};

        // Two labels share the single GearSelection entry.
        case SHIMANO_DI2:
        case GENERIC_GEAR_SELECTION:
            return new CapabilityType[]{CapabilityType.GearSelection};

        case GENERIC_LEV:
            return new CapabilityType[]{CapabilityType.Lev};

        // Two entries. This is the only case that returns hemoglobin capability types.
        case GENERIC_MUSCLE_OXYGEN:
            return new CapabilityType[] {CapabilityType.HemoglobinConcentration,
                                         CapabilityType.SaturatedHemoglobin };

        case GENERIC_TYRE_PRESSURE:
            return new CapabilityType[]{CapabilityType.TyrePressure};

        case GENERIC_BIKE_RADAR:
            return new CapabilityType[]{CapabilityType.BikeRadar};

        // Eight labels fall through to a Heartrate-only array. That is the same result as a
        // separate case further down.
        case POLAR_RUN:
        case GENERIC_HEARTRATE:
        case BEETS_BLU:
        case CATEYE_HR:
        case MI_COACH_HRM:
        case SCOSCHE_HRM:
        case SLEEP_RATE_HR:
        case SMART_EASE_HR:
            return new CapabilityType[]{CapabilityType.Heartrate};

        // This case and the next two return the same pair. The case after them adds CrankLength to
        // it.
        case POLAR_LOOK_KEO:
            return new CapabilityType[]{CapabilityType.BikePower,
                    CapabilityType.CrankRevs};

        case POWERTAP_P1_LEFT:
            return new CapabilityType[]{CapabilityType.BikePower,
                                        CapabilityType.CrankRevs};

        case POWERTAP_P1_RIGHT:
            return new CapabilityType[]{CapabilityType.BikePower,
                    CapabilityType.CrankRevs};


        case POWERTAP_P1S:
            return new CapabilityType[]{CapabilityType.BikePower,
                    CapabilityType.CrankRevs,
                    CapabilityType.CrankLength};

        // The array has one entry for each class named in the block comment below, eight in all.
        case _2INPOWER:
            /*
                Available capabilities.

                Static Information Capabilities:
                      com.ralrevio.connector.capabilities.crank.CrankLength
                      com.ralrevio.connector.capabilities.power.BikePower
                Light Information Capabilities:
                      com.ralrevio.connector.capabilities.power.BikePedalPowerBalance
                      com.ralrevio.connector.capabilities.power.BikePedalPowerContribution
                Variable Information Capabilities:
                      com.ralrevio.connector.capabilities.power.BikeDeadSpotAngles
                      com.ralrevio.connector.capabilities.power.BikeExtremeMagnitudes
                Publishing Values Capabilities:
                      com.ralrevio.connector.capabilities.crank.CrankRevs
                Actions:
                      com.ralrevio.connector.capabilities.crank.ManualZeroCalibration
             */
            return new CapabilityType[]{CapabilityType.CrankLength,
                    CapabilityType.BikePower,
                    CapabilityType.BikePedalPowerBalance,
                    CapabilityType.BikePedalPowerContribution,
                    CapabilityType.BikeDeadSpotAngles,
                    CapabilityType.BikeExtremeMagnitudes,
                    CapabilityType.CrankRevs,
                    CapabilityType.ManualZeroCalibration,
            };

        // Six entries, matching the six class names in the block comment, though in a different
        // order.
        case POWER2MAX_NG:
            /*
                Available capabilities.
                com.ralrevio.connector.capabilities.power.BikePedalSmoothness
                com.ralrevio.connector.capabilities.power.BikePower
                com.ralrevio.connector.capabilities.power.BikeTorqueEffectiveness
                com.ralrevio.connector.capabilities.power.BikePedalPowerBalance
                com.ralrevio.connector.capabilities.crank.CrankRevs
                com.ralrevio.connector.capabilities.crank.ManualZeroCalibration
             */
            return new CapabilityType[]{CapabilityType.BikePower,
                    CapabilityType.BikePedalPowerBalance,
                    CapabilityType.BikePedalSmoothness,
                    CapabilityType.BikeTorqueEffectiveness,
                    CapabilityType.CrankRevs,
                    CapabilityType.ManualZeroCalibration,
            };

        // Four entries, in the same order as the block comment.
        case VIIIIVA_4IIII_PRECISION_PM:
            /*
                Available capabilities.
                com.ralrevio.connector.capabilities.power.BikePower
                com.ralrevio.connector.capabilities.power.BikeTorque
                com.ralrevio.connector.capabilities.crank.ManualZeroCalibration
                com.ralrevio.connector.capabilities.crank.CrankRevs
            */

            return new CapabilityType[]{CapabilityType.BikePower,
                    CapabilityType.BikeTorque,
                    CapabilityType.ManualZeroCalibration,
                    CapabilityType.CrankRevs,
            };

        case VIIIIVA_4IIII_HRM:
            return new CapabilityType[]{CapabilityType.Heartrate};

        // Three entries, matching the block comment.
        case GARMIN_VECTOR_3:
            /*
                com.ralrevio.connector.capabilities.power.BikePower
                com.ralrevio.connector.capabilities.crank.ManualZeroCalibration
                com.ralrevio.connector.capabilities.Battery
            */
            return new CapabilityType[]{CapabilityType.BikePower,
                    CapabilityType.ManualZeroCalibration,
                    CapabilityType.Battery,
            };

        // Three labels share one single-entry array.
        case ASSIOMA_PM_LEFT:
        case ASSIOMA_PM_RIGHT:
        case ASSIOMA_PM_UNO:
            // com.ralrevio.connector.capabilities.power.BikePower
            return new CapabilityType[]{CapabilityType.BikePower};

        case PIONEER_PM:
            return new CapabilityType[]{CapabilityType.BikePower,
                                        CapabilityType.PioneerPedalMonitor};

        // Nine entries, in the same order as the comment above them.
        case TACX_SATORI:
            /*
                Battery
                BikePedalPowerBalance
                BikePedalPowerContribution
                BikePower
                BikeTorque
                Connection
                CrankRevs
                DeviceInfo
                WheelRevs
             */
            return new CapabilityType[]{CapabilityType.Battery,
                                        CapabilityType.BikePedalPowerBalance,
                                        CapabilityType.BikePedalPowerContribution,
                                        CapabilityType.BikePower,
                                        CapabilityType.BikeTorque,
                                        CapabilityType.Connection,
                                        CapabilityType.CrankRevs,
                                        CapabilityType.DeviceInfo,
                                        CapabilityType.WheelRevs,
            };
        // This case and the next return the same pair in the same order. No break is needed
        // because each case returns.
        case TACX_NEO:
            return new CapabilityType[]{CapabilityType.WheelRevs,
                    CapabilityType.CrankRevs
            };
        case ELITE_DIRETO:
            return new CapabilityType[]{CapabilityType.WheelRevs,
                    CapabilityType.CrankRevs
            };
        }

        // Reached only for a ProductType constant that no case above names, because every case
        // returns and the switch has no default. Log.assert_ is given the type, and if that call
        // returns, the method returns an empty array.
        Log.assert_(type);
        return new CapabilityType[0];
    }

}
