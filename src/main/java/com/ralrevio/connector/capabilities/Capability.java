package com.ralrevio.connector.capabilities;

/**
 * Base interface for all capabilities. A capability is a specific feature like hr, torque, etc.
 */
public interface Capability {

    /**
     * All data provided by a capability must be derived from this interface.
     */
    public static interface Data {

        /**
         * Used to properly order incoming data and display multiple capability data at the same
         * time.
         *
         * @return the data's timestamp.
         */
        long getTimeMs();

    }

    /**
     * Identifies the type of each capability.
     */
    static enum CapabilityType {

        /**
         * Only the names carry meaning here. Inserting a value anywhere but the end shifts the
         * ordinal() of every later value. That matters wherever ordinals are stored or compared.
         */
        CrankRevs,
        Heartrate,
        WheelRevs,
        FirmwareUpgrade,
        Battery,
        BatteryPercent,
        Rflkt,
        FirmwareDebug,
        CalibrationStatus,
        ManualZeroCalibration,
        CrankLength,

        // Bike Power Capabilities
        BikeTorque,
        /**
         * The grouping comment above is for reading only. These values behave like every other
         * constant in the enum.
         */
        BikePower,
        BikeDeadSpotAngles,
        BikeEnergy,
        BikeExtremeMagnitudes,
        BikePedalPowerBalance,
        BikePedalPowerContribution,
        BikePedalSmoothness,
        BikeTorqueEffectiveness,

        DeviceInfo,
        ConfirmConnection,
        RunStepRate,
        RunSpeed,
        RunDistance,
        RunStride,
        RunSteps,
        RunMotion,
        ActivityDownload,
        RunSmoothness,
        DeviceTap,
        ActivityControl,
        Connection,
        RunCalibration,
        FirmwareVersion,
        XMotion,
        Gps,
        BoltWifi,
        BoltCfg,

        /**
         * Names such as PressureCapability and TemperatureCapability match interfaces in this
         * package. Renaming either side does not rename the other.
         */
        PressureCapability,
        TemperatureCapability,
        BoltShare,
        BoltWorkout,
        Accelerometer,
        SpinDown,
        Kickr,
        KickrAdvanced,
        KickrCfg,
        BoltNotif,
        BoltSensor,
        FEMeasurement,
        FEType,
        FEState,
        FEStateName,
        FEProgramName,
        FESensorInput,
        ButtonInput,
        FEUserDataControlPoint,
        FEControl,
        GearSelection,
        SaturatedHemoglobin,
        HemoglobinConcentration,
        SpinDownAdvanced,
        BoltFit,
        SessionStateControlPoint,
        GenericSpeed,
        GenericCadence,
        GenericPower,
        GenericGrade,
        KickrSerialCheck,
        TyrePressure,
        BoltFile,
        Headwind,
        PioneerPedalMonitor,
        RawAnt,
        CruxCapability,
        KickrBike,
        BikeRadar,
        WahooSensorDiagnostic,
        Lev,
        /**
         * The trailing comma is legal Java, so new values can be appended after this line without
         * editing it.
         */
        BoltAngi,
    }
}
