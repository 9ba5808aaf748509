/*
 * Defines the int codes for system strings on the display and converts between a code and its
 * constant name. The codes run from 1 to 72 with no gaps, then jump to 241 and 242, and 0 is
 * UNKNOWN. toString switches on the code and returns the name; for any other code it logs through
 * Logger.assert_ and returns an empty string. fromString walks VALUES, calls toString for each
 * entry, and compares the result with the input after lowercasing both with Locale.US and
 * trimming. Every code defined here appears once in VALUES and has one case in toString, and all
 * names differ, so each name maps back to its own code.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

public abstract class DisplaySystemStringKey {

    /**
     * Returned by fromString when no name matches; it is also the code that the name "UNKNOWN"
     * itself maps to.
     */
    public static final int UNKNOWN = 0;
    /**
     * Codes 1 to 11 cover the startup, search, reset, connection, sync, update and alert texts,
     * and VALUES lists them in this same order.
     */
    public static final int systemStringStartupCopyright = 1;
    public static final int systemStringStartupRights = 2;
    public static final int systemStringInitialURL = 3;
    public static final int systemStringSearchInform = 4;
    public static final int systemStringFactoryResetAsk = 5;
    public static final int systemStringAlertConnectionFoundInform = 6;
    public static final int systemStringAlertConnectionLostInform = 7;
    public static final int systemStringSyncInform = 8;
    public static final int systemStringSoftwareUpdateInform = 9;
    public static final int systemStringAlertBatteryLowInform = 10;
    public static final int systemStringAlertAutoPowerDownTap = 11;
    /**
     * Full weekday names run from 12 to 18 with Sunday first, so a zero-based weekday index d maps
     * to 12 + d; for example, Wednesday is 12 + 3 = 15.
     */
    public static final int systemStringCalendarDayOfWeekFullSun = 12;
    public static final int systemStringCalendarDayOfWeekFullMon = 13;
    public static final int systemStringCalendarDayOfWeekFullTue = 14;
    public static final int systemStringCalendarDayOfWeekFullWed = 15;
    public static final int systemStringCalendarDayOfWeekFullThu = 16;
    public static final int systemStringCalendarDayOfWeekFullFri = 17;
    public static final int systemStringCalendarDayOfWeekFullSat = 18;
    /**
     * Abbreviated weekdays follow in the same order from 19 to 25, each exactly 7 above its full
     * form; for example, Wednesday is 15 + 7 = 22.
     */
    public static final int systemStringCalendarDayOfWeekAbbrSun = 19;
    public static final int systemStringCalendarDayOfWeekAbbrMon = 20;
    public static final int systemStringCalendarDayOfWeekAbbrTue = 21;
    public static final int systemStringCalendarDayOfWeekAbbrWed = 22;
    public static final int systemStringCalendarDayOfWeekAbbrThu = 23;
    public static final int systemStringCalendarDayOfWeekAbbrFri = 24;
    public static final int systemStringCalendarDayOfWeekAbbrSat = 25;
    /**
     * Month abbreviations run from January to December as 26 to 37, so a zero-based month m maps
     * to 26 + m; for example, October is 26 + 9 = 35.
     */
    public static final int systemStringCalendarMonthAbbrJan = 26;
    public static final int systemStringCalendarMonthAbbrFeb = 27;
    public static final int systemStringCalendarMonthAbbrMar = 28;
    public static final int systemStringCalendarMonthAbbrApr = 29;
    public static final int systemStringCalendarMonthAbbrMay = 30;
    public static final int systemStringCalendarMonthAbbrJun = 31;
    public static final int systemStringCalendarMonthAbbrJul = 32;
    public static final int systemStringCalendarMonthAbbrAug = 33;
    public static final int systemStringCalendarMonthAbbrSep = 34;
    public static final int systemStringCalendarMonthAbbrOct = 35;
    public static final int systemStringCalendarMonthAbbrNov = 36;
    public static final int systemStringCalendarMonthAbbrDec = 37;
    /**
     * Three consecutive codes, 38 to 40, hold a weekly total's name, value and units.
     */
    public static final int systemStringTotalWeeklyVariableName = 38;
    public static final int systemStringTotalWeeklyVariableValue = 39;
    public static final int systemStringTotalWeeklyVariableUnits = 40;
    /**
     * Codes 41 to 44 name device and language details. 44 ends the run that VALUES lists in
     * unbroken numeric order starting at 12.
     */
    public static final int systemStringLanguageLocale = 41;
    public static final int systemStringLanguageName = 42;
    public static final int systemStringDeviceSerialNumber = 43;
    public static final int systemStringSoftwareVersion = 44;
    /**
     * Numbered 45 even though its partner systemStringAlertAutoPowerDownTap is 11. VALUES lists it
     * right after 11, and toString places its case right after 10, rather than in numeric
     * position.
     */
    public static final int systemStringAlertAutoPowerDownInform = 45;
    /**
     * 46 and 47 come directly after 44 in VALUES, because 45 appears earlier in that array.
     */
    public static final int systemStringSystemTime = 46;
    public static final int systemStringSystemDate = 47;
    public static final int systemStringSoftwareUpdateSuccessfulInform = 48;
    public static final int systemStringSoftwareUpdateFailedInform = 49;
    public static final int systemStringAlertCloseInstruct = 50;
    public static final int systemStringInitialInform = 51;
    public static final int systemStringGoal = 52;
    /**
     * The spelling Averge is part of the name that toString returns, so input to fromString must
     * be spelled the same way to return 53.
     */
    public static final int systemStringWeekAverge = 53;
    /**
     * Measurement labels fill 54 to 68 and resume at 72, after the three non-measurement codes 69
     * to 71, so the measurement codes are not one contiguous range.
     */
    public static final int systemStringMeasurementSteps = 54;
    public static final int systemStringMeasurementMeters = 55;
    /**
     * MeterAbbrU and MeterAbbrL, like the kilometer pair at 59 and 60, are separate codes. Their
     * names differ in the last letter, which stays different after lowercasing, so the
     * case-insensitive match in fromString keeps them apart.
     */
    public static final int systemStringMeasurementMeterAbbrU = 56;
    public static final int systemStringMeasurementMeterAbbrL = 57;
    public static final int systemStringMeasurementKilometers = 58;
    public static final int systemStringMeasurementKilometerAbbrU = 59;
    public static final int systemStringMeasurementKilometerAbbrL = 60;
    public static final int systemStringMeasurementFeet = 61;
    public static final int systemStringMeasurementFeetAbbr = 62;
    public static final int systemStringMeasurementMile = 63;
    public static final int systemStringMeasurementMileAbbr = 64;
    public static final int systemStringMeasurementCalories = 65;
    public static final int systemStringMeasurementSleep = 66;
    public static final int systemStringMeasurementTotal = 67;
    public static final int systemStringMeasurementLap = 68;
    public static final int systemStringActivitySavingInform = 69;
    public static final int systemStringInstructTap = 70;
    public static final int systemStringContinueAsk = 71;
    /**
     * 72 is the highest code in the contiguous run, and nothing is defined from 73 to 240.
     */
    public static final int systemStringMeasurementHours = 72;
    /**
     * 241 and 242 stand apart from the 1 to 72 run, and any code in the gap between them falls to
     * the default branch of toString.
     */
    public static final int systemStringMobileDeviceName = 241;
    public static final int systemStringApplicationName = 242;

    /**
     * Search order for fromString, which returns the first match. Because all names differ, the
     * order affects only speed: each lookup may call toString and lowercase up to 75 times. 45
     * appears right after 11 instead of in numeric position, and UNKNOWN is last so that it is
     * tried only after every real key.
     */
    public static final int VALUES[] = new int[] {
        systemStringStartupCopyright,
        systemStringStartupRights,
        systemStringInitialURL,
        systemStringSearchInform,
        systemStringFactoryResetAsk,
        systemStringAlertConnectionFoundInform,
        systemStringAlertConnectionLostInform,
        systemStringSyncInform,
        systemStringSoftwareUpdateInform,
        systemStringAlertBatteryLowInform,
        systemStringAlertAutoPowerDownTap,
        systemStringAlertAutoPowerDownInform,
        systemStringCalendarDayOfWeekFullSun,
        systemStringCalendarDayOfWeekFullMon,
        systemStringCalendarDayOfWeekFullTue,
        systemStringCalendarDayOfWeekFullWed,
        systemStringCalendarDayOfWeekFullThu,
        systemStringCalendarDayOfWeekFullFri,
        systemStringCalendarDayOfWeekFullSat,
        systemStringCalendarDayOfWeekAbbrSun,
        systemStringCalendarDayOfWeekAbbrMon,
        systemStringCalendarDayOfWeekAbbrTue,
        systemStringCalendarDayOfWeekAbbrWed,
        systemStringCalendarDayOfWeekAbbrThu,
        systemStringCalendarDayOfWeekAbbrFri,
        systemStringCalendarDayOfWeekAbbrSat,
        systemStringCalendarMonthAbbrJan,
        systemStringCalendarMonthAbbrFeb,
        systemStringCalendarMonthAbbrMar,
        systemStringCalendarMonthAbbrApr,
        systemStringCalendarMonthAbbrMay,
        systemStringCalendarMonthAbbrJun,
        systemStringCalendarMonthAbbrJul,
        systemStringCalendarMonthAbbrAug,
        systemStringCalendarMonthAbbrSep,
        systemStringCalendarMonthAbbrOct,
        systemStringCalendarMonthAbbrNov,
        systemStringCalendarMonthAbbrDec,
        systemStringTotalWeeklyVariableName,
        systemStringTotalWeeklyVariableValue,
        systemStringTotalWeeklyVariableUnits,
        systemStringLanguageLocale,
        systemStringLanguageName,
        systemStringDeviceSerialNumber,
        systemStringSoftwareVersion,
        systemStringSystemTime,
        systemStringSystemDate,
        systemStringSoftwareUpdateSuccessfulInform,
        systemStringSoftwareUpdateFailedInform,
        systemStringAlertCloseInstruct,
        systemStringInitialInform,
        systemStringGoal,
        systemStringWeekAverge,
        systemStringMeasurementSteps,
        systemStringMeasurementMeters,
        systemStringMeasurementMeterAbbrU,
        systemStringMeasurementMeterAbbrL,
        systemStringMeasurementKilometers,
        systemStringMeasurementKilometerAbbrU,
        systemStringMeasurementKilometerAbbrL,
        systemStringMeasurementFeet,
        systemStringMeasurementFeetAbbr,
        systemStringMeasurementMile,
        systemStringMeasurementMileAbbr,
        systemStringMeasurementCalories,
        systemStringMeasurementSleep,
        systemStringMeasurementTotal,
        systemStringMeasurementLap,
        systemStringActivitySavingInform,
        systemStringInstructTap,
        systemStringContinueAsk,
        systemStringMeasurementHours,
        systemStringMobileDeviceName,
        systemStringApplicationName,
        UNKNOWN
    };

    public static int fromString(String string) {
        for (int key : VALUES) {
            // The name is recomputed and lowercased for every entry on every call, because no
            // lookup table is kept.
            if (toString(key).toLowerCase(Locale.US).trim().equals(string.toLowerCase(Locale.US).trim())) {
                return key;
            }
        }
        // An empty or unmatched string ends here with 0.
        return UNKNOWN;
    }

    /**
     * The cases are not in numeric order, but each code has exactly one case, so the order has no
     * effect on the result.
     */
    public static String toString(int value) {
        switch (value) {
            case UNKNOWN:
                return "UNKNOWN";
            case systemStringStartupCopyright:
                return "systemStringStartupCopyright";
            case systemStringStartupRights:
                return "systemStringStartupRights";
            case systemStringInitialURL:
                return "systemStringInitialURL";
            case systemStringSearchInform:
                return "systemStringSearchInform";
            case systemStringFactoryResetAsk:
                return "systemStringFactoryResetAsk";
            case systemStringAlertConnectionFoundInform:
                return "systemStringAlertConnectionFoundInform";
            case systemStringAlertConnectionLostInform:
                return "systemStringAlertConnectionLostInform";
            case systemStringSyncInform:
                return "systemStringSyncInform";
            case systemStringSoftwareUpdateInform:
                return "systemStringSoftwareUpdateInform";
            case systemStringAlertBatteryLowInform:
                return "systemStringAlertBatteryLowInform";
            case systemStringAlertAutoPowerDownInform:
                return "systemStringAlertAutoPowerDownInform";
            // The returned name ends with a space, as does the one for 242. fromString still finds
            // 51 from input without the space because it trims both sides, but an exact string
            // comparison against this result needs the space.
            case systemStringInitialInform:
                return "systemStringInitialInform ";
            case systemStringSystemTime:
                return "systemStringSystemTime";
            case systemStringSystemDate:
                return "systemStringSystemDate";
            case systemStringSoftwareUpdateSuccessfulInform:
                return "systemStringSoftwareUpdateSuccessfulInform";
            case systemStringSoftwareUpdateFailedInform:
                return "systemStringSoftwareUpdateFailedInform";
            case systemStringAlertAutoPowerDownTap:
                return "systemStringAlertAutoPowerDownTap";
            case systemStringAlertCloseInstruct:
                return "systemStringAlertCloseInstruct";
            case systemStringWeekAverge:
                return "systemStringWeekAverge";
            case systemStringGoal:
                return "systemStringGoal";
            case systemStringMeasurementSteps:
                return "systemStringMeasurementSteps";
            case systemStringMeasurementMeters:
                return "systemStringMeasurementMeters";
            case systemStringMeasurementMeterAbbrU:
                return "systemStringMeasurementMeterAbbrU";
            case systemStringMeasurementMeterAbbrL:
                return "systemStringMeasurementMeterAbbrL";
            case systemStringMeasurementKilometers:
                return "systemStringMeasurementKilometers";
            case systemStringMeasurementKilometerAbbrU:
                return "systemStringMeasurementKilometerAbbrU";
            case systemStringMeasurementKilometerAbbrL:
                return "systemStringMeasurementKilometerAbbrL";
            case systemStringMeasurementFeet:
                return "systemStringMeasurementFeet";
            case systemStringMeasurementFeetAbbr:
                return "systemStringMeasurementFeetAbbr";
            case systemStringMeasurementMile:
                return "systemStringMeasurementMile";
            case systemStringMeasurementMileAbbr:
                return "systemStringMeasurementMileAbbr";
            case systemStringMeasurementCalories:
                return "systemStringMeasurementCalories";
            case systemStringMeasurementSleep:
                return "systemStringMeasurementSleep";
            case systemStringMeasurementLap:
                return "systemStringMeasurementLap";
            case systemStringMeasurementTotal:
                return "systemStringMeasurementTotal";
            case systemStringActivitySavingInform:
                return "systemStringActivitySavingInform";
            case systemStringInstructTap:
                return "systemStringInstructTap";
            case systemStringContinueAsk:
                return "systemStringContinueAsk";
            case systemStringCalendarDayOfWeekFullSun:
                return "systemStringCalendarDayOfWeekFullSun";
            case systemStringCalendarDayOfWeekFullMon:
                return "systemStringCalendarDayOfWeekFullMon";
            case systemStringCalendarDayOfWeekFullTue:
                return "systemStringCalendarDayOfWeekFullTue";
            case systemStringCalendarDayOfWeekFullWed:
                return "systemStringCalendarDayOfWeekFullWed";
            case systemStringCalendarDayOfWeekFullThu:
                return "systemStringCalendarDayOfWeekFullThu";
            case systemStringCalendarDayOfWeekFullFri:
                return "systemStringCalendarDayOfWeekFullFri";
            case systemStringCalendarDayOfWeekFullSat:
                return "systemStringCalendarDayOfWeekFullSat";
            case systemStringCalendarDayOfWeekAbbrSun:
                return "systemStringCalendarDayOfWeekAbbrSun";
            case systemStringCalendarDayOfWeekAbbrMon:
                return "systemStringCalendarDayOfWeekAbbrMon";
            case systemStringCalendarDayOfWeekAbbrTue:
                return "systemStringCalendarDayOfWeekAbbrTue";
            case systemStringCalendarDayOfWeekAbbrWed:
                return "systemStringCalendarDayOfWeekAbbrWed";
            case systemStringCalendarDayOfWeekAbbrThu:
                return "systemStringCalendarDayOfWeekAbbrThu";
            case systemStringCalendarDayOfWeekAbbrFri:
                return "systemStringCalendarDayOfWeekAbbrFri";
            case systemStringCalendarDayOfWeekAbbrSat:
                return "systemStringCalendarDayOfWeekAbbrSat";
            case systemStringCalendarMonthAbbrJan:
                return "systemStringCalendarMonthAbbrJan";
            case systemStringCalendarMonthAbbrFeb:
                return "systemStringCalendarMonthAbbrFeb";
            case systemStringCalendarMonthAbbrMar:
                return "systemStringCalendarMonthAbbrMar";
            case systemStringCalendarMonthAbbrApr:
                return "systemStringCalendarMonthAbbrApr";
            case systemStringCalendarMonthAbbrMay:
                return "systemStringCalendarMonthAbbrMay";
            case systemStringCalendarMonthAbbrJun:
                return "systemStringCalendarMonthAbbrJun";
            case systemStringCalendarMonthAbbrJul:
                return "systemStringCalendarMonthAbbrJul";
            case systemStringCalendarMonthAbbrAug:
                return "systemStringCalendarMonthAbbrAug";
            case systemStringCalendarMonthAbbrSep:
                return "systemStringCalendarMonthAbbrSep";
            case systemStringCalendarMonthAbbrOct:
                return "systemStringCalendarMonthAbbrOct";
            case systemStringCalendarMonthAbbrNov:
                return "systemStringCalendarMonthAbbrNov";
            case systemStringCalendarMonthAbbrDec:
                return "systemStringCalendarMonthAbbrDec";
            case systemStringTotalWeeklyVariableName:
                return "systemStringTotalWeeklyVariableName";
            case systemStringTotalWeeklyVariableValue:
                return "systemStringTotalWeeklyVariableValue";
            case systemStringTotalWeeklyVariableUnits:
                return "systemStringTotalWeeklyVariableUnits";
            case systemStringLanguageLocale:
                return "systemStringLanguageLocale";
            case systemStringLanguageName:
                return "systemStringLanguageName";
            case systemStringDeviceSerialNumber:
                return "systemStringDeviceSerialNumber";
            case systemStringSoftwareVersion:
                return "systemStringSoftwareVersion";
            case systemStringMeasurementHours:
                return "systemStringMeasurementHours";
            case systemStringMobileDeviceName:
                return "systemStringMobileDeviceName";
            // Ends with the same trailing space as the name for 51, with the same effect on exact
            // comparisons.
            case systemStringApplicationName:
                return "systemStringApplicationName ";
            // Any code outside 0 to 72, 241 and 242, such as 73 or -1, goes to Logger.assert_ and
            // yields an empty string. fromString never reaches this branch, because VALUES holds
            // only defined codes.
            default:
                Logger.assert_(value);
                return "";
        }
    }

}
