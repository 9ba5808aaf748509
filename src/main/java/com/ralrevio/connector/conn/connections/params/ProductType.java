/*
 * Lists the supported products, each with a unique numeric code and zero or more regular
 * expressions tested against advertised device names. A static block builds a code-to-constant
 * table when the class loads, and it fails on a duplicate code. fromName returns the first
 * constant, in declaration order, that has a matching pattern. fromSensorType and getSensorType
 * convert between products and sensor types, but they are not inverses: WAHOO_ELEMNT gives
 * DISPLAY, and DISPLAY gives WAHOO_RFLKT. The predicate methods sort products into families such
 * as ELEMNT, KICKR, RFLKT, trainer and wall-powered.
 */
package com.ralrevio.connector.conn.connections.params;

import android.util.SparseArray;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

/**
 * These are identifiers of the different products we support in a connection.
 */
public enum ProductType {
    /**
     * The first argument of each constant is its code and the remaining arguments are name
     * patterns. Codes do not follow declaration order (WAHOO_ELEMNT_MINI is 55 but is declared
     * after 27), so a new constant needs a code that no other constant uses, not simply the next
     * number.
     */
    BEETS_BLU(0, "^Beets BLU HRM1$"),

    CASIO_STB1000(1, "^CASIO STB-1000 $"),

    CATEYE_CSC(2, "^CATEYE_CSC$"),

    CATEYE_HR(3, "^CATEYE_HRM$"),

    CYCLEOPS_POWERCAL(4, "^PowerCal$"),

    CYCLEOPS_POWERTAP(5, "^powertap$"),

    KINETIC_IN_RIDE(6, "^InRide by Wahoo$"),

    MAGELLAN_BOISE(7, "^Boise$"),

    MAGELLAN_ECHO(8, "^Echo$"),

    MI_COACH_HRM(9, "^miCoach HRM$"),

    MIO_GLOBAL_ALPHA(10, "^ALPHA$", "^MIO GLOBAL$"),

    /**
     * A Nordic DFU Mode server.
     */
    NORDIC_DFU_MODE(11),

    PEAR_HRM(12, "^PEAR V1.7$", "^PEAR V3.0$"),

    POLAR_RUN(13, "^Polar RUN [0-9a-fA-F]{8}$"),

    POWER_BEAM_PRO_BT(14, "^powerbeam$"),

    SCOSCHE_HRM(15, "^Scosche HRM"),

    SCOSCHE_SPEED_CADENCE(16, "^Scosche BlueSC"),

    SLEEP_RATE_HR(17, "^SleepRate BLE v1.2$"),

    SMART_EASE_HR(18, "^Smart Ease HR Strap$"),

    SPREE_FITNESS_MONITOR(19, "^Spree$"),

    STAGES_POWER(20, "stages_power_meter", "^Stages( [0-9 ]{1,5})?$"),

    TACX_SATORI(21, "^Tacx Satori"),

    TIMEX_M054(22, "^TIMEX [0-9a-fA-F]{4}$", "^RUNx50 [0-9a-fA-F]{4}$"),

    VIIIIVA_4IIII_HRM(23, "^Viiiiva[0-9a-fA-F]{4}$"),

    /**
     * Wahoo Balance is a scale.
     */
    WAHOO_BALANCE(24, "^Wahoo Scale.*"),

    WAHOO_BLUEHR(25, "^Wahoo HRM.*"),

    WAHOO_BLUESC(26, "^Wahoo BlueSC.*", "^Wahoo BlueSC [0-9a-fA-F]{4}$"),

    /**
     * fromName tests WAHOO_ELEMNT before WAHOO_ELEMNT_MINI, but "ELEMNT MINI 1A2B" does not match
     * these patterns because the letters after "ELEMNT " must all be hex digits. So the MINI, BOLT
     * and RIVAL names reach their own constants.
     */
    WAHOO_ELEMNT(27, "^ELEMNT [0-9a-fA-F]{4}", "^ELEMNT [0-9a-fA-F]{6}"),

    WAHOO_ELEMNT_MINI(55, "^ELEMNT MINI [0-9a-fA-F]{4}", "^ELEMNT MINI [0-9a-fA-F]{6}"),

    WAHOO_ELEMNT_BOLT(56, "^ELEMNT BOLT [0-9a-fA-F]{4}", "^ELEMNT BOLT [0-9a-fA-F]{6}"),

    WAHOO_ELEMNT_RIVAL(60, "^ELEMNT RIVAL [0-9a-fA-F]{6}"),

    WAHOO_KICKR(28, "^Wahoo KICKR [0-9a-fA-F]{4,5}$", "^Wahoo KICKR$"),

    WAHOO_KICKR_SNAP(46, "^KICKR SNAP [0-9a-fA-F]{4}$"),

    WAHOO_RFLKT(29, "^RFLKT$"),

    WAHOO_RFLKT_PLUS(30, "^RFLKT\\+$"),

    WAHOO_RPM(31, "^Wahoo Cadence Pod$", "^Wahoo CADENCE( [0-9A-F]{4,5})?$", "^RPM$", "^RPM [0-9a-fA-F]{4}$"),

    WAHOO_TICKR(32, "^TICKR$", "^TICKR [0-9a-fA-F]{4}$"),

    WAHOO_TICKR_RUN(33, "^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"),

    WAHOO_TICKR_X(34, "^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"),

    WAHOO_TICKR_FIT(63, "^TICKR FIT [0-9a-fA-F]{4}$"),

    /**
     * Constants declared without patterns, such as the generic, internal and DFU entries, are
     * skipped by fromName. They can only be obtained through fromCode, fromSensorType or a direct
     * reference.
     */
    GENERIC_BIKE_CADENCE(35),

    GENERIC_BIKE_POWER(36),

    GENERIC_BIKE_SPEED(37),

    GENERIC_BIKE_SPEED_CADENCE(38),

    GENERIC_FOOTPOD(39),

    GENERIC_HEARTRATE(40),

    /**
     * A generic BTLE fitness equipment
     */
    GENERIC_FITNESS_EQUIPMENT(47),

    /**
     * A generic BTLE gear
     */
    GENERIC_GEAR_SELECTION(50),

    /**
     * A generic BTLE muscle oxygen sensor
     */
    GENERIC_MUSCLE_OXYGEN(49),

    /**
     * A generic BTLE tyre pressure sensor
     */
    GENERIC_TYRE_PRESSURE(68),

    /**
     * Shimano
     */
    SHIMANO_DI2(48),

    /**
     * INTERNAL_GPS is also what fromSensorType returns for a sensor type it does not map.
     */
    INTERNAL_ACCELEROMETER(41),

    INTERNAL_BAROMETER(42),

    INTERNAL_GPS(43),

    INTERNAL_TEMPERATURE(44),

    /**
     * Apple Notification Center Service.
     */
    ANCS(45),

    WAHOO_RPM_SPEED(51, "^Wahoo SPEED( [0-9A-F]{4,5})?$"),

    POWERTAP_P1_RIGHT(52, "^powertap P1.R$"),

    POWERTAP_P1_LEFT(53, "^powertap P1.L$"),

    POLAR_LOOK_KEO(54, "^Polar PWR [0-9a-fA-F]{8}$"),

    /**
     * Wahoo Device in firmware DFU mode,
     */
    WAHOO_DFU(57),

    /**
     * 2INpower Bluetooth power
     */
    _2INPOWER(58, "^2INpower_[0-9]*$"),

    /**
     * Power2Max NG Bluetooth power
     */
    POWER2MAX_NG(59, "^P2M NG [0-9]*$", "^P2M_NG [0-9]*$"),

    POWERTAP_P1S(61, "^powertap P1.S$"),

    /**
     * 4iiii "Precision" power meter
     */
    VIIIIVA_4IIII_PRECISION_PM(64, "^PRECISION$"),

    WAHOO_KICKR_CLIMB(65, "^KICKR CLIMB [0-9a-fA-F]{4}$"),

    ASSIOMA_PM_UNO(66, "^ASSIOMA([0-9]*)U$"),

    TACX_NEO(67, "^Tacx Neo [0-9]*$"),

    ELITE_DIRETO(69, "^DI$"),
    
    WAHOO_HEADWIND(70, "^HEADWIND [0-9a-fA-F]{4}$"),
    
    WAHOO_KICKR_CORE(71, "^KICKR CORE [0-9a-fA-F]{4}$"),
    
    FITIF_PM(72, "^Fitif Power!?"),
    
    PIONEER_PM(73),
    
    WAHOO_KICKR_BIKE(74, "^KICKR BIKE( [0-9A-F]{4,5})?$"),

    WAHOO_ELEMNT_ROAM(75, "^ELEMNT ROAM [0-9a-fA-F]{6}"),
    
    ASSIOMA_PM_LEFT(76, "^ASSIOMA([0-9]*)L$"),
    
    ASSIOMA_PM_RIGHT(77, "^ASSIOMA([0-9]*)R$"),
    
    GARMIN_VECTOR_3(78, "^V3 BLE:([0-9]*)$"),
    
    /**
     * Generic bike radar.
     */
    GENERIC_BIKE_RADAR(79),

    /**
     * Generic Low Energy Vehicle - electric vehicles.
     */
    GENERIC_LEV(81),

    /**
     * The lone semicolon ends the constant list so that fields and methods can follow.
     */
    ;

    /**
     * values() returns a new array on every call, so one copy is kept here for the static block
     * and for each fromName scan.
     */
    public static final ProductType[] VALUES = values(); // Cache values.

    /**
     * Filled once in the static block below and only read afterwards, by fromCode.
     */
    private static final SparseArray<ProductType> CODE_LOOKUP; // Cache values by code.
    static {
        CODE_LOOKUP = new SparseArray<>();
        for (ProductType productType : VALUES) {
            // A non-negative index means the code is already a key, so a duplicate code makes
            // class initialisation throw. The first use of the enum fails, and later uses get
            // NoClassDefFoundError.
            if (CODE_LOOKUP.indexOfKey(productType.code) >= 0)
                throw new AssertionError("Non unique code " + productType);
            CODE_LOOKUP.put(productType.code, productType);
        }
    }

    /**
     * Each ProductType must have a unique code.
     */
    private final int code;

    /**
     * These regular expressions are matched against device names.
     */
    private final String[] regex;

    /**
     * When a constant passes no patterns, the varargs array is empty rather than null, which is
     * why fromName checks the length.
     */
    private ProductType(int code, String... regexArray) {
        this.code = code;
        this.regex = regexArray;
    }

    /**
     * @return the unique code of this product type.
     */
    public int getCode() {
        return code;
    }

    /**
     * @return true if this is an ELEMNT product
     */
    public boolean isElemnt() {
        return (this == WAHOO_ELEMNT)
                || (this == WAHOO_ELEMNT_BOLT)
                || (this == WAHOO_ELEMNT_ROAM)
                || (this == WAHOO_ELEMNT_MINI)
                || (this == WAHOO_ELEMNT_RIVAL);
    }

    /**
     * @param includeBike
     * @return true if this is a KICKR product.
     */
    public boolean isKickr(boolean includeBike) {
        // includeBike decides only the WAHOO_KICKR_BIKE case. WAHOO_KICKR_CLIMB is not counted
        // here, though isWallPowered adds it.
        switch (this) {
        case WAHOO_KICKR:
        case WAHOO_KICKR_SNAP:
        case WAHOO_KICKR_CORE:
            return true;
        case WAHOO_KICKR_BIKE:
            return includeBike;
        default:
            return false;
        }
    }

    /**
     * @return true if this is an RFLKT product
     */
    public boolean isRflkt() {
        switch (this) {
        case WAHOO_RFLKT:
        case WAHOO_RFLKT_PLUS:
            return true;
        default:
            return false;
        }
    }

    /**
     * @return true if this is a trainer
     */
    public boolean isTrainer() {
        // Trainer status does not follow the sensor type: TACX_SATORI counts as a trainer here,
        // while getSensorType reports it as BIKE_POWER.
        switch (this) {
        case GENERIC_FITNESS_EQUIPMENT:

        case WAHOO_KICKR:
        case WAHOO_KICKR_SNAP:
        case WAHOO_KICKR_CORE:
        case WAHOO_KICKR_BIKE:

        case TACX_NEO:
        case TACX_SATORI:
        case ELITE_DIRETO:
            return true;
        default:
            return false;
        }
    }

    /**
     * @return true if this is a KICKR or KICKR CLIMB device
     */
    public boolean isWallPowered() {
        // True for WAHOO_KICKR_CLIMB and for every KICKR including the bike, because isKickr is
        // called with true.
        return (this == WAHOO_KICKR_CLIMB) ? true : isKickr(true);
    }

    /**
     * @param code
     * @return the ProductType identified by the unique code.
     */
    public static ProductType fromCode(int code) {
        // SparseArray.get returns null for a key it lacks, so an unused code such as 80 gives
        // null.
        return CODE_LOOKUP.get(code);
    }

    /**
     * Looks for the first match based on name.
     * 
     * @param deviceName
     * @return corresponding ProductType or null.
     */
    public static ProductType fromName(String deviceName) {
        if (deviceName == null) return null;

        for (ProductType productType : VALUES) {
            if (productType.regex.length == 0) continue; // Don't have a regex
            for (String regex : productType.regex) {
                // String.matches needs the whole name to match, so a pattern without a trailing $
                // still has to cover the entire name. For example, "^ELEMNT [0-9a-fA-F]{4}"
                // matches "ELEMNT 1A2B" but not "ELEMNT 1A2B extra".
                if (deviceName.matches(regex))
                    return productType;
            }
        }

        return null;
    }

    /**
     * Maps a sensor type to a representative product. A switch on an enum throws
     * NullPointerException when the argument is null.
     */
    public static ProductType fromSensorType(HardwareConnectorTypes.SensorType sensorType) {
        switch (sensorType) {

        case FOOTPOD:
            return ProductType.GENERIC_FOOTPOD;

        case BIKE_CADENCE:
            return ProductType.GENERIC_BIKE_CADENCE;

        case BIKE_SPEED_CADENCE:
            return ProductType.GENERIC_BIKE_SPEED_CADENCE;

        case BIKE_POWER:
            return ProductType.GENERIC_BIKE_POWER;

        case BIKE_SPEED:
            return ProductType.GENERIC_BIKE_SPEED;

        case BIKE_RADAR:
            return ProductType.GENERIC_BIKE_RADAR;

        case FITNESS_EQUIP:
            return ProductType.GENERIC_FITNESS_EQUIPMENT;

        case HEARTRATE:
            return ProductType.GENERIC_HEARTRATE;

        case MUSCLE_OXYGEN:
            return ProductType.GENERIC_MUSCLE_OXYGEN;

        case TYRE_PRESSURE:
            return ProductType.GENERIC_TYRE_PRESSURE;

        case GEAR_SELECTION:
            return ProductType.GENERIC_GEAR_SELECTION;

        // Both display-like types resolve to specific products: DISPLAY gives WAHOO_RFLKT, and
        // BOLT gives WAHOO_ELEMNT rather than WAHOO_ELEMNT_BOLT.
        case DISPLAY:
            return ProductType.WAHOO_RFLKT;

        case BOLT:
            return ProductType.WAHOO_ELEMNT;

        case GPS:
            return ProductType.INTERNAL_GPS;
        case BAROM:
            return ProductType.INTERNAL_BAROMETER;
        case TEMP:
            return ProductType.INTERNAL_TEMPERATURE;
        case ACCEL:
            return ProductType.INTERNAL_ACCELEROMETER;

        case ANCS:
            return ProductType.ANCS;

        case DFU:
            return ProductType.WAHOO_DFU;

        case HEADWIND:
            return ProductType.WAHOO_HEADWIND;

        case LEV:
            return ProductType.GENERIC_LEV;

        default:
            // Reports the unmapped type through Log.assert_ and then falls back to INTERNAL_GPS
            // instead of returning null, so callers always receive a constant for a non-null
            // input.
            Log.assert_(sensorType);
            return ProductType.INTERNAL_GPS;
        }
    }

    /**
     * @return the sensor type of this product, or null if it has none.
     */
    public HardwareConnectorTypes.SensorType getSensorType() {
        // Many products share one sensor type. KICKR, SNAP, CORE and BIKE trainers report
        // BIKE_POWER, while KICKR CLIMB, TACX_NEO and ELITE_DIRETO report FITNESS_EQUIP.
        switch (this) {
        case GENERIC_FOOTPOD:
            return HardwareConnectorTypes.SensorType.FOOTPOD;

        case GENERIC_BIKE_CADENCE:
        case WAHOO_RPM:
            return HardwareConnectorTypes.SensorType.BIKE_CADENCE;

        case GENERIC_BIKE_SPEED_CADENCE:
        case SCOSCHE_SPEED_CADENCE:
        case WAHOO_BLUESC:
        case CATEYE_CSC:
            return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;

        case GENERIC_BIKE_POWER:
        case CYCLEOPS_POWERCAL:
        case CYCLEOPS_POWERTAP:
        case KINETIC_IN_RIDE:
        case TACX_SATORI:
        case STAGES_POWER:
        case WAHOO_KICKR:
        case WAHOO_KICKR_CORE:
        case WAHOO_KICKR_BIKE:
        case WAHOO_KICKR_SNAP:
        case POWERTAP_P1_RIGHT:
        case POWERTAP_P1_LEFT:
        case POLAR_LOOK_KEO:
        case _2INPOWER:
        case POWER2MAX_NG:
        case POWERTAP_P1S:
        case VIIIIVA_4IIII_PRECISION_PM:
        case ASSIOMA_PM_UNO:
        case ASSIOMA_PM_LEFT:
        case ASSIOMA_PM_RIGHT:
        case GARMIN_VECTOR_3:
        case FITIF_PM:
        case PIONEER_PM:
            return HardwareConnectorTypes.SensorType.BIKE_POWER;

        case GENERIC_BIKE_SPEED:
        case WAHOO_RPM_SPEED:
            return HardwareConnectorTypes.SensorType.BIKE_SPEED;

        case GENERIC_BIKE_RADAR:
            return HardwareConnectorTypes.SensorType.BIKE_RADAR;

        case GENERIC_GEAR_SELECTION:
        case SHIMANO_DI2:
            return HardwareConnectorTypes.SensorType.GEAR_SELECTION;

        case GENERIC_HEARTRATE:
        case WAHOO_BLUEHR:
        case WAHOO_TICKR:
        case WAHOO_TICKR_RUN:
        case WAHOO_TICKR_X:
        case WAHOO_TICKR_FIT:
        case BEETS_BLU:
        case CATEYE_HR:
        case MI_COACH_HRM:
        case MIO_GLOBAL_ALPHA:
        case PEAR_HRM:
        case POLAR_RUN:
        case POWER_BEAM_PRO_BT:
        case SCOSCHE_HRM:
        case SLEEP_RATE_HR:
        case SMART_EASE_HR:
        case SPREE_FITNESS_MONITOR:
        case VIIIIVA_4IIII_HRM:
            return HardwareConnectorTypes.SensorType.HEARTRATE;

        case GENERIC_MUSCLE_OXYGEN:
            return HardwareConnectorTypes.SensorType.MUSCLE_OXYGEN;

        case GENERIC_FITNESS_EQUIPMENT:
        case TACX_NEO:
        case ELITE_DIRETO:
        case WAHOO_KICKR_CLIMB:
            return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;

        case GENERIC_TYRE_PRESSURE:
            return HardwareConnectorTypes.SensorType.TYRE_PRESSURE;

        case WAHOO_RFLKT:
        case WAHOO_RFLKT_PLUS:
            return HardwareConnectorTypes.SensorType.DISPLAY;

        case CASIO_STB1000:
        case MAGELLAN_BOISE:
        case MAGELLAN_ECHO:
        case TIMEX_M054:
        case WAHOO_ELEMNT:
        case WAHOO_ELEMNT_MINI:
        case WAHOO_ELEMNT_BOLT:
        case WAHOO_ELEMNT_ROAM:
        case WAHOO_ELEMNT_RIVAL:
            return HardwareConnectorTypes.SensorType.DISPLAY;

        case INTERNAL_GPS:
            return HardwareConnectorTypes.SensorType.GPS;
        case INTERNAL_BAROMETER:
            return HardwareConnectorTypes.SensorType.BAROM;
        case INTERNAL_TEMPERATURE:
            return HardwareConnectorTypes.SensorType.TEMP;
        case INTERNAL_ACCELEROMETER:
            return HardwareConnectorTypes.SensorType.ACCEL;

        // These products have no sensor type, so callers must handle null.
        case ANCS:
        case WAHOO_BALANCE:
            return null;
            
        case WAHOO_HEADWIND:
            return HardwareConnectorTypes.SensorType.HEADWIND;
            
        case WAHOO_DFU:
        case NORDIC_DFU_MODE:
            return null;
            
        case GENERIC_LEV:
            return HardwareConnectorTypes.SensorType.LEV;

        // Every constant has a case above, so this branch is reached only if a constant is added
        // without a matching case.
        default:
            Log.assert_(this);
            return null;
        }
    }
}
