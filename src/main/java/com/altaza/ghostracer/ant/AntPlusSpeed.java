/*
 * Connects to an ANT+ bike speed sensor, optionally as a combined sensor, and relays the plugin's
 * calculated speed to the shared sensor listener and to one optional TheListener. Construction
 * through AntSensor creates the access-result receiver and requests access. On success the
 * receiver stores pcc and subscribes to speed events using the device's wheel size. The nested
 * ViewInfo builds a one-value dialog view, registers itself as the TheListener and posts each
 * formatted speed to the main looper.
 */
package com.altaza.ghostracer.ant;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altaza.ghostracer.dialog_fragments.AntDialogFragment;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.Sensor;
import com.altaza.ghostracer.shared.view.WearViewTitleAbove;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusSpeed extends AntSensor {
	private TheListener mTheListener;
	/**
	 * Holds -1 until the first speed event; after that the same array is reused and overwritten
	 * for every event.
	 */
	float[] speed = new float[]{-1};

	public AntPlusSpeed(Context context, Device device, boolean combined){
		// The base constructor stores combined before it calls requestAccessToPcc, so the flag
		// reaches the access request.
		super(context, device, combined);
		type = Sensor.BIKE_SPEED;
	}

	public interface TheListener{
		void onNewSpeedData(double speed);
	}

	public void setListener(TheListener listener) {
		this.mTheListener = listener;
	}

	@Override
	public void onDestroy() {
		// Removes the speed subscription by passing null before super releases access; skipped
		// while pcc is null.
		if(pcc != null) {
			((AntPlusBikeSpeedDistancePcc) pcc).subscribeCalculatedSpeedEvent(null);
		}
		super.onDestroy();
	}


	@Override
	public void createReceiver() {
		// Called from the base constructor before this class's field initializers run, which is
		// why the receiver field below has no initializer. Only SUCCESS stores pcc and subscribes;
		// other results just record the device state.
		base_IPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>(){
			@Override
			public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState){
				setDeviceState(initialDeviceState.getIntValue());

				switch(resultCode){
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
	protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> base_IPluginAccessResultReceiver;

	@Override
	public void requestAccessToPcc() {
		// combined is passed to the plugin; the access result and later state changes come back
		// through the two receivers.
		pccReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(mContext, deviceNumber, 0, combined, base_IPluginAccessResultReceiver, base_IDeviceStateChangeReceiver);
	}

	@Override
	public void subscribeToEvents() {
		// Divides the stored wheel size by 1000, so 2096 gives about 2.096. new BigDecimal(float)
		// keeps the float's exact binary value, so the result is not exactly 2.096. The value is
		// read once here, so a later wheel size change takes effect only with a new subscription.
		BigDecimal wheel_circumference = new BigDecimal(device.wheel_size/1000f);

		((AntPlusBikeSpeedDistancePcc) pcc).subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(wheel_circumference) {
			@Override
			public void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed) {
				// The timestamp passed on is always -1; TheListener gets the same value widened to
				// double.
				speed[0] = calculatedSpeed.floatValue();
				if(sensorListener != null)
					sensorListener.onSensorChanged(-1L, device, Sensor.BIKE_SPEED, speed);
				if(mTheListener != null)
					mTheListener.onNewSpeedData(speed[0]);
			}
		});
	}

	@Override
	public AntDialogFragment.DeviceDialogLayout getDialogLayout() {
		// need to pass instance of ourselves...
		return new ViewInfo(mContext, this);
	}

	/**
	 * Dialog content holding a single speed view inside a horizontal row; each speed is formatted
	 * with Conversions.MetersToSpeed and posted to the main looper.
	 */
	public static class ViewInfo implements TheListener, AntDialogFragment.DeviceDialogLayout {

		LinearLayout root;	// The first View to be added to!
		private LinearLayout values;
		private WearViewTitleAbove speedView;
		private Context mContext;

		public ViewInfo(Context context, AntPlusSpeed antPlusSpeed) {
			mContext = context;

			root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			root.setLayoutParams(params);

			values = new LinearLayout(mContext);
			values.setOrientation(LinearLayout.HORIZONTAL);
			values.setLayoutParams(params);

			// Same spacing as the power dialog: half the 8 dp margin left and right, and the full
			// margin above and below.
			ViewGroup.MarginLayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) Conversions.convertDpToPixel(8, context);
			params1.setMargins(margin / 2, margin, margin / 2, margin);

			speedView = AntSensor.getSenorLiveView(mContext, 7);

			values.addView(speedView, params1);

			root.addView(values);

			// Replaces any earlier TheListener on this sensor.
			antPlusSpeed.setListener(this);
		}

		@Override
		public LinearLayout getLayout() {
			return root;
		}

		private void setDataView(final WearViewTitleAbove view, final String text) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					view.setDataText(text);
				}
			});
		}

		@Override
		public void onNewSpeedData(double speed) {
			// Skipped while speedView is null; the two boolean flags are passed to the formatter
			// unchanged.
			if(speedView != null)
				setDataView(speedView, Conversions.MetersToSpeed(speed, true, false));
		}

	}
}
