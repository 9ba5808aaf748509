/*
 * Reads temperature from an ANT+ environment plugin and forwards each reading to the shared
 * SensorListener as TEMPERATURE and to an optional TheListener, which the nested ViewInfo uses to
 * show it live. createReceiver must run before requestAccessToPcc, because the request passes the
 * receiver that createReceiver builds. Only a SUCCESS result stores the plugin handle and
 * subscribes. onDestroy removes the subscription before the base teardown.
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
import com.dsi.ant.plugins.antplus.pcc.AntPlusEnvironmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusEnviroment extends AntSensor {

	/**
	 * A single-element array that each reading overwrites and that is handed to the
	 * SensorListener.
	 */
	private float[] temp = new float[1];

	private TheListener mTheListener;

	public interface TheListener {
		void onNewTempData(float temp);
	}

	public void setListener(TheListener theListener) {
		mTheListener = theListener;
	}

	public AntPlusEnviroment(Context context, Device device) {
		super(context, device);
		type = 1;
	}

	@Override
	public void onDestroy() {
		// The null subscription is sent only when access succeeded earlier, since nothing else in
		// this class sets pcc.
		if (pcc != null) {
			((AntPlusEnvironmentPcc) pcc).subscribeTemperatureDataEvent(null);
		}
		super.onDestroy();
	}

	@Override
	public void requestAccessToPcc() {
		pccReleaseHandle = AntPlusEnvironmentPcc.requestAccess(mContext, deviceNumber, 0, base_IPluginAccessResultReceiver, base_IDeviceStateChangeReceiver);
	}

	@Override
	public void subscribeToEvents() {
		((AntPlusEnvironmentPcc) pcc).subscribeTemperatureDataEvent(new AntPlusEnvironmentPcc.ITemperatureDataReceiver() {

			@Override
			public void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal temperature, long eventCount, BigDecimal lowestTemperature, BigDecimal highestTemperature) {

				// floatValue keeps the fraction, so a reading of 21.5 is stored, and later
				// displayed, as 21.5.
				temp[0] = temperature.floatValue();

				if (sensorListener != null) {
					sensorListener.onSensorChanged(-1, device, Sensor.TEMPERATURE, temp);
				}

				if (mTheListener != null) {
					mTheListener.onNewTempData(temp[0]);
				}
			}
		});
	}

	protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc> base_IPluginAccessResultReceiver;

	@Override
	public void createReceiver() {
		base_IPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc>() {
			@Override
			public void onResultReceived(AntPlusEnvironmentPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
				// The initial device state is recorded whatever the result code. Failures leave
				// pcc unchanged and subscribe to no events.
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
		private LinearLayout values;
		private WearViewTitleAbove temperatureView;
		private Context mContext;

		/**
		 * Lays out a vertical root with one horizontal row that holds the temperature view. It
		 * makes itself the sensor's TheListener, so only the most recently built ViewInfo gets
		 * updates.
		 */
		public ViewInfo(Context context, AntPlusEnviroment envDevice) {
			mContext = context;
			root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			root.setLayoutParams(params);

			values = new LinearLayout(mContext);
			values.setOrientation(LinearLayout.HORIZONTAL);
			values.setLayoutParams(params);

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int padding = (int) Conversions.convertDpToPixel(8, context);
			// With 8 dp converted to, say, 24 px, the view gets 12 px left and right and 24 px
			// above and below.
			params2.setMargins(padding / 2, padding, padding / 2, padding);
			temperatureView = AntSensor.getSenorLiveView(mContext, 6);
			values.addView(temperatureView, params2);

			root.addView(values);

			envDevice.setListener(this);
		}

		@Override
		public LinearLayout getLayout() {
			return root;
		}

		private void setDataView(final WearViewTitleAbove view, final String data) {
			// A new Handler on the main looper is made for each reading, so the text is set on the
			// UI thread.
			Handler handler = new Handler(mContext.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					view.setDataText(data);
				}
			});
		}

		@Override
		public void onNewTempData(float temp) {
			if (temperatureView != null) {
				setDataView(temperatureView,  temp + "");
			}
		}
	}
}
