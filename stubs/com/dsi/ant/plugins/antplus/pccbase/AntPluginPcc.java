// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), a host program that no registry serves: only what
// the project calls, written from its callers.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.utility.log.LogAnt;

/**
 * A connection to one ANT+ sensor through the plugin service. Here the sensor is simulated: access is granted to
 * any device number, the answer comes on the main looper with the sensor still SEARCHING, and from then on the
 * sensor sends one message a second. The first message turns the state to TRACKING; each message goes to
 * handlePluginEvent, where the PCC hands its readings to the subscribed receivers.
 */
public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    /** Time between two messages of a simulated sensor. */
    public static final long MESSAGE_PERIOD_MS = 1000;

    /** The plugin service's thread; the simulated sensor's messages and all answers come on it. */
    protected final Handler radio = new Handler(Looper.getMainLooper());

    private DeviceState deviceState = DeviceState.CLOSED;

    private IDeviceStateChangeReceiver stateReceiver;

    private int messageCount;

    private final Runnable sensorMessage = new Runnable() {
        @Override
        public void run() {
            if (deviceState != DeviceState.TRACKING) {
                deviceState = DeviceState.TRACKING;
                if (stateReceiver != null) {
                    stateReceiver.onDeviceStateChange(deviceState);
                }
            }
            // arg1 counts the sensor's messages from 1, so it is also the seconds since access was granted
            handlePluginEvent(radio.obtainMessage(0, ++messageCount, 0));
            radio.postDelayed(this, MESSAGE_PERIOD_MS);
        }
    };

    /**
     * Grants the access that a PCC's requestAccess asks for and starts its simulated sensor.
     */
    protected static <T extends AntPluginPcc> PccReleaseHandle startAccess(final T pcc,
            final IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        LogAnt.v("AntPluginPcc", "access granted: " + pcc);
        final AntPluginPcc base = pcc;
        base.stateReceiver = stateReceiver;
        base.deviceState = DeviceState.SEARCHING;
        base.radio.post(new Runnable() {
            @Override
            public void run() {
                resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.SEARCHING);
            }
        });
        base.radio.postDelayed(base.sensorMessage, MESSAGE_PERIOD_MS);
        return new PccReleaseHandle(pcc);
    }

    /**
     * One message of the simulated sensor; msg.arg1 is its number, counted from 1.
     */
    protected abstract void handlePluginEvent(Message msg);

    protected String getPluginPrintableName() {
        return getClass().getSimpleName();
    }

    /** The plugin service version this PCC needs: the stand-in service has none to check. */
    protected int getRequiredServiceVersionForBind() {
        return 0;
    }

    /** The intent that binds the plugin service: the stand-in service is not bound. */
    protected Intent getServiceBindIntent() {
        return null;
    }

    public DeviceState getCurrentDeviceState() {
        return deviceState;
    }

    /**
     * Ends the access: the sensor's messages and any answer not yet delivered are dropped.
     */
    public void releaseAccess() {
        LogAnt.v("AntPluginPcc", "access released: " + this);
        radio.removeCallbacksAndMessages(null);
        deviceState = DeviceState.CLOSED;
    }

    @Override
    public String toString() {
        return getPluginPrintableName();
    }
}
