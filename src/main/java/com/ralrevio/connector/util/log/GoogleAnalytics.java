/*
 * Turns connection, error, firmware and calibration events into an action name, a text label and
 * an optional numeric value, then hands them to send. Labels usually join a result with the
 * product type in parentheses, and numbers are packed into the long value. send goes through
 * getSender.
 */
package com.ralrevio.connector.util.log;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.conn.connections.params.ProductType;

public abstract class GoogleAnalytics {

    /**
     * Declares no methods; it is only the type that getSender returns.
     */
    public interface IGoogleAnalyticsSender {

    }

    public static void btConnected(Context context, ProductType cType) {
        send(context, "btConnected", cType.name(), null);
    }

    public static void deviceError(Context context, ProductType cType, HardwareConnectorEnums.SensorConnectionError error) {
        // Uses toString of both values, unlike the neighbouring methods that use name(), giving
        // "<error> (<product>)".
        send(context, "deviceError", error + " (" + cType + ")", null);
    }

    public static void discoveredDevice(Context context, ProductType cType) {
        send(context, "discoveredDevice", cType.name(), null);
    }

    public static void error(Context context, String classname, String functionName, Object... params) {
        StringBuilder sb = new StringBuilder()
                .append(classname)
                .append(".")
                .append(functionName)
                .append(": ");

        // Each parameter is followed by a space and a null prints as "null"; ("Foo", "bar", 3,
        // "x") builds "Foo.bar: 3 x " and the trim drops the trailing space, and with no
        // parameters the label is "Foo.bar:".
        for (Object param : params) {
            sb.append(param).append(" ");
        }

        String label = sb.toString().trim();
        send(context, "error", label, null);
        // The same label is also written to the local error log under the class name.
        L.e("error", classname, label);
    }

    public static void firmwareUpgradeResultCp(Context context, ProductType cType, String result) {
        send(context, "firmwareUpgradeResultCp", result + " (" + cType.name() + ")", null);
    }

    public static void firmwareUpgradeResultDfu(
                                                Context context,
                                                ProductType cType,
                                                String result,
                                                int major,
                                                int minor) {
        // Version is packed as major*10000+minor, computed in int and then widened; major 2, minor
        // 15 gives 20015, so a minor above 9999 would run into the next major.
        send(context, "firmwareUpgradeResultDfu", result + " (" + cType.name() + ")", (long)((major*10000) + minor));
    }

    public static void firmwareUpgradeTime(Context context, ProductType cType, long duration) {
        // The duration goes in unchanged as the value, in whatever unit the caller supplies.
        send(context, "firmwareUpgradeTime", cType.name(), duration);
    }

    public static void rflktLoadResult(Context context, ProductType cType, Rflkt.LoadConfigResult result) {
        send(context, "rflktLoadResult", result + " (" + cType.name() + ")", null);
    }

    public static void runCalibrationResult(Context context, RunCalibration.Result result) {
        send(context, "runCalibrationResult", result.name(), null);
    }

    public static void runCalibrationValue(Context context, double shift) {
        // Scaled by 100 and truncated toward zero, so a shift of 1.237 gives 123 and -0.019 gives
        // -1.
        send(context, "runCalibrationValue", "shiftMethod", (long)(shift * 100));
    }

    public static void spindownComplete(Context context, ProductType cType, long result) {
        send(context, "spindownComplete", cType.name(), result);
    }

    public static Logger L = new Logger("GoogleAnalytics");

    public static IGoogleAnalyticsSender getSender() {
        // Takes and releases the class lock with an empty block, then returns null.
        synchronized (GoogleAnalytics.class) {
        }

        return null;
    }

    public static void send(Context context, String action, String label, Long value) {
        getSender();
    }
}
