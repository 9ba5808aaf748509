/*
 * Reads calculated cadence from an ANT+ bike cadence plugin and forwards it both to the shared
 * SensorListener and to an optional TheListener, which the nested ViewInfo uses to show the value
 * live. createReceiver must run before requestAccessToPcc, because the request passes the receiver
 * that createReceiver builds. A successful result stores the plugin handle and subscribes to
 * events. When the plugin reports a combined speed-and-cadence sensor, subscribing also asks the
 * owning AntDevice to add a speed sensor.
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
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusCadence extends AntSensor {

	/**
	 * A one-element array that is reused for every reading and passed to the SensorListener as is.
	 */
	float[] cadence = new float[1];

	private TheListener mTheListener;

	public interface TheListener {
		void onNewCadenceData(int cadence);
	}

	public void setListener(TheListener theListener) {
		mTheListener = theListener;
	}

	public AntPlusCadence(Context context, Device device, boolean combined) {
		super(context, device, combined);
		type = Sensor.BIKE_CADENCE;
	}

	@Override
	public void onDestroy() {
		if (pcc != null) {
			((AntPlusBikeCadencePcc) pcc).subscribeCalculatedCadenceEvent(null);
		}
		super.onDestroy();
	}

	@Override
	public void requestAccessToPcc() {
		// The combined flag from the constructor is forwarded in the plugin request.
		pccReleaseHandle = AntPlusBikeCadencePcc.requestAccess(mContext, deviceNumber, 0, combined, base_IPluginAccessResultReceiver, base_IDeviceStateChangeReceiver);
	}

	@Override
	public void subscribeToEvents() {
		((AntPlusBikeCadencePcc) pcc).subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
			@Override
			public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal calculatedCadence) {

				// intValue drops the fraction, so 87.6 rpm is sent as 87.
				cadence[0] = calculatedCadence.intValue();

				if (sensorListener != null) {
					sensorListener.onSensorChanged(-1, device, Sensor.BIKE_CADENCE, cadence);
				}

				if (mTheListener != null) {
					mTheListener.onNewCadenceData((int) cadence[0]);
				}
			}
		});

		// a combined speed and cadence sensor also gets a speed sensor
		if (((AntPlusBikeCadencePcc) pcc).isSpeedAndCadenceCombinedSensor()) {
			((AntDevice) device).addCombinedSpeedSenosor();
		}
	}

	AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> base_IPluginAccessResultReceiver;

	@Override
	public void createReceiver() {
		base_IPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
			// Handle the result
			public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
				// The device state is set from the initial state on every result. Only SUCCESS
				// stores the handle and subscribes; any other result leaves pcc as it was.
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
		private WearViewTitleAbove cadenceView;
		private Context mContext;

		/**
		 * Builds a vertical root holding one horizontal row with a single live view. It then
		 * registers itself as the sensor's only TheListener, which replaces any earlier one.
		 */
		public ViewInfo(Context context, AntPlusCadence cadenceDevice) {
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
			// The margins are half of the 8 dp padding at the sides and the full padding above and
			// below, e.g. 16 px of padding at density 2 gives 8, 16, 8, 16.
			params2.setMargins(padding / 2, padding, padding / 2, padding);
			cadenceView = AntSensor.getSenorLiveView(mContext, 7);
			values.addView(cadenceView, params2);

			root.addView(values);

			cadenceDevice.setListener(this);
		}

		@Override
		public LinearLayout getLayout() {
			return root;
		}

		private void setDataView(final WearViewTitleAbove view, final String data) {
			// Posting to the main looper puts the text change on the UI thread, whatever thread
			// the data callback arrives on.
			Handler handler = new Handler(mContext.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					view.setDataText(data);
				}
			});
		}

		@Override
		public void onNewCadenceData(int cadence) {
			if (cadenceView != null) {
				setDataView(cadenceView,  cadence + "");
			}
		}
	}
}
