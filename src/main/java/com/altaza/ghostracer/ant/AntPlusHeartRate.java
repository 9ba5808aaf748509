/*
 * Reads computed heart rate from an ANT+ heart rate plugin and forwards each value to the shared
 * SensorListener as HEARTRATE and to an optional TheListener, through which the nested ViewInfo
 * shows it live. requestAccessToPcc passes the access-result receiver built in createReceiver, so
 * that receiver must exist first. On SUCCESS the plugin handle is stored and the heart rate event
 * is subscribed. onDestroy clears that subscription before the base teardown.
 */
package com.altaza.ghostracer.ant;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.altaza.ghostracer.dialog_fragments.AntDialogFragment;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.Sensor;
import com.altaza.ghostracer.shared.view.WearViewTitleAbove;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRate extends AntSensor {
	
    /**
     * Holds the int beats per minute as a float, so it goes to the SensorListener in the same
     * float-array form the other sensors use. The array is reused for each reading.
     */
    private float[] bpm = new float[1];

    private TheListener mTheListener;
	
	public interface TheListener {
	    void onNewHeartRateData(int bpm);
	}
	
	public void setListener(TheListener theListener) {
	    mTheListener = theListener;
	}
	
	public AntPlusHeartRate(Context context, Device device) {
		super(context, device);
		type = Sensor.HEARTRATE;
	}

	@Override
	public void onDestroy() {
		if (pcc != null) {
			((AntPlusHeartRatePcc)pcc).subscribeHeartRateDataEvent(null);
		}
		super.onDestroy();
	}
			
	@Override
	public void requestAccessToPcc() {
		// Uses the field set in createReceiver; if createReceiver has not run, a null result
		// receiver is passed.
		pccReleaseHandle = AntPlusHeartRatePcc.requestAccess(mContext, deviceNumber, 0, base_IPluginAccessResultReceiver, base_IDeviceStateChangeReceiver);
	}

	@Override
	public void subscribeToEvents() {
		((AntPlusHeartRatePcc)pcc).subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
			@Override
			public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, final int computedHeartRate, final long heartBeatCount, final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {

				// An int bpm such as 72 is stored as 72.0 and cast back to 72 for TheListener.
				bpm[0] = computedHeartRate;

				if (sensorListener != null) {
					sensorListener.onSensorChanged(-1, device, Sensor.HEARTRATE, bpm);
				}
				
				if (mTheListener != null) {
				    mTheListener.onNewHeartRateData((int) bpm[0]);
				}
			}
		});	
	}
	
	protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> base_IPluginAccessResultReceiver;

	@Override
	public void createReceiver() {
		base_IPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
			@Override
			public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
				// Records the initial state on every result. Any code other than SUCCESS keeps pcc
				// as it was and subscribes nothing.
				setDeviceState(initialDeviceState.getIntValue());
				switch (resultCode) {
				case SUCCESS:
					pcc = result;
					subscribeToEvents();
					break;
				default:
					break;
				}
			}
		};
	}
	
	@Override
	public AntDialogFragment.DeviceDialogLayout getDialogLayout() {
		return new ViewInfo(mContext, this);
	}
	
	public static class ViewInfo implements TheListener, AntDialogFragment.DeviceDialogLayout {

		LinearLayout root;
		private Context mContext;
		private LinearLayout values;
        private WearViewTitleAbove heartView;
		
		/**
		 * Builds the same vertical root and horizontal row as the other sensor views and adds one
		 * live view for the rate. It becomes the sensor's single TheListener, which replaces any
		 * earlier one.
		 */
		public ViewInfo(Context context, AntPlusHeartRate hrDevice) {
			mContext = context;			
			root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// This one params object carries the centring for both the root and the row.
			params.gravity = Gravity.CENTER_HORIZONTAL;
			root.setLayoutParams(params);

			values = new LinearLayout(mContext);
			values.setOrientation(LinearLayout.HORIZONTAL);
			values.setLayoutParams(params);
			
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int padding = (int) Conversions.convertDpToPixel(8, context);
			// The sides get half the padding and the top and bottom the full amount, e.g. 8 dp at
			// 3 px per dp gives 12, 24, 12, 24.
			params2.setMargins(padding / 2, padding, padding / 2, padding);
            heartView = AntSensor.getSenorLiveView(mContext, 6);
			values.addView(heartView, params2);	

			root.addView(values);
			
			hrDevice.setListener(this);
		}
		
		@Override
		public LinearLayout getLayout() {
			return root;
		}
		
		private void setDataView(final WearViewTitleAbove view, final String data) {
			// Each update builds a Handler on the main looper and posts to it, so the view is
			// changed on the UI thread.
			Handler handler = new Handler(mContext.getMainLooper());
			handler.post(new Runnable() {
			  public void run() {
			    view.setDataText(data);
			  }
			});
		}

        @Override
        public void onNewHeartRateData(int bpm) {
            if (heartView != null) {
                setDataView(heartView, bpm + "");
            }
        }
	}
}
