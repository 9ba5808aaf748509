/*
 * Connects to an ANT+ bike power meter through the plugin, then relays calculated power and crank
 * cadence to the shared sensor listener and to one optional TheListener, and runs a manual
 * calibration. Construction through AntSensor calls createReceiver and then requestAccessToPcc.
 * When access succeeds, the result receiver stores pcc and subscribes to power and cadence events.
 * The nested ViewInfo builds the device dialog and registers itself as the TheListener. It starts
 * calibration from its button and shows readings and calibration status, posting every view change
 * to the main looper.
 */
package com.altaza.ghostracer.ant;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.dialog_fragments.AntDialogFragment;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.Sensor;
import com.altaza.ghostracer.shared.view.WearViewTitleAbove;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusPower extends AntSensor {
	/**
	 * Only one listener is held, so each new ViewInfo replaces the previous one through
	 * setListener.
	 */
	private TheListener mTheListener;
	/**
	 * Latches true on the first cadence above zero and is never reset, so ViewInfo decides whether
	 * to show the cadence view from whether pedalling was ever reported.
	 */
	boolean hasCadence = false;
	/**
	 * One-element arrays reused for every event, so the sensor listener always receives the same
	 * array instance with its value overwritten in place.
	 */
	float[] power = new float[1];
	float[] cadence = new float[1];

	public AntPlusPower(Context context, Device device) {
		super(context, device);
		// Set after the super constructor has already created the receiver and requested access,
		// so type still holds the base default while those calls run.
		type = Sensor.POWER;
	}

	public interface TheListener{
		void calibrationMessageReceiver(AntPlusBikePowerPcc.CalibrationMessage calibrationMessage);
		void onNewCalculatedCrankCadence(int rpm);
		void onNewCalculatedPower(int power);
		void onNewRequestFinished(RequestStatus requestStatus);
	}

	public void setListener(TheListener listener) {
		this.mTheListener = listener;
	}

	@Override
	public void onDestroy() {
		// Passing null removes the power and cadence subscriptions before super releases plugin
		// access; skipped when access never succeeded and pcc is still null.
		if(pcc != null) {
			((AntPlusBikePowerPcc) pcc).subscribeCalculatedCrankCadenceEvent(null);
			((AntPlusBikePowerPcc) pcc).subscribeCalculatedPowerEvent(null);
		}
		super.onDestroy();
	}


	@Override
	public void createReceiver() {
		// Runs from the AntSensor constructor, before this class's field initializers; the
		// receiver field below has no initializer, because one would overwrite the receiver
		// assigned here.
		base_IPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>(){
			@Override
			public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState){
				// The initial device state is applied for every result code, so the Device update
				// and broadcast happen even when access fails.
				setDeviceState(initialDeviceState.getIntValue());

				// Only SUCCESS stores pcc and subscribes, which subscribeToEvents needs because it
				// casts pcc; any other result leaves pcc null, so autoZero and onDestroy skip
				// their plugin calls.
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
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> base_IPluginAccessResultReceiver;

	@Override
	public void requestAccessToPcc() {
		// The access result arrives at base_IPluginAccessResultReceiver, and later state changes
		// go to the base class receiver, which updates status and the Device.
		pccReleaseHandle = AntPlusBikePowerPcc.requestAccess(mContext, deviceNumber, 0, base_IPluginAccessResultReceiver, base_IDeviceStateChangeReceiver);
	}

	@Override
	public void subscribeToEvents() {
		((AntPlusBikePowerPcc) pcc).subscribeCalculatedPowerEvent(new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
			@Override
			public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower) {
				// intValue truncates the decimal power, so 250.7 W is stored as 250.0.
				power[0] = calculatedPower.intValue();

				// The timestamp passed on is always -1 here; the plugin's estTimestamp is not
				// forwarded.
				if(sensorListener != null)
					sensorListener.onSensorChanged(-1L, device, Sensor.POWER, power);
				if(mTheListener != null) {
					mTheListener.onNewCalculatedPower((int) power[0]);
				}
			}
		});
		((AntPlusBikePowerPcc) pcc).subscribeCalculatedCrankCadenceEvent(new AntPlusBikePowerPcc.ICalculatedCrankCadenceReceiver() {
			@Override
			public void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedCrankCadence) {
				// Truncated like power; hasCadence is updated before the coast handling below, so
				// a coasting report never clears it.
				cadence[0] = calculatedCrankCadence.intValue();

				if(cadence[0] > 0) {
					hasCadence = true;
				}

				if(sensorListener != null)
					sensorListener.onSensorChanged(-1L, device, Sensor.BIKE_CADENCE, cadence);
				if(mTheListener != null) {
					mTheListener.onNewCalculatedCrankCadence((int) cadence[0]);
				}

				// On a coast or stop, the value just reported is followed by a second
				// sensor-listener report of 0, so that listener ends at 0, while TheListener only
				// receives the first, unzeroed value.
				switch(dataSource) {
					case COAST_OR_STOP_DETECTED:
						cadence[0] = 0;
						if(sensorListener != null)
							sensorListener.onSensorChanged(-1L, device, Sensor.BIKE_CADENCE, cadence);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Receives the outcome of the calibration request made in autoZero and forwards it to
	 * TheListener, where ViewInfo turns it into status text.
	 */
	final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver(){
		@Override
		public void onNewRequestFinished(RequestStatus requestStatus){
			if(mTheListener != null){
				mTheListener.onNewRequestFinished(requestStatus);
			}
		}
	};

	/**
	 * Forwards each calibration message from the same request; ViewInfo shows its calibrationData.
	 */
	final AntPlusBikePowerPcc.ICalibrationMessageReceiver calibrationMessageReceiver = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
		@Override
		public void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
			if(mTheListener != null) mTheListener.calibrationMessageReceiver(calibrationMessage);
		}
	};

	// Measurement output is not used
	final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver measurementOutputDataReceiver = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
		@Override
		public void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int updateEventCount, int factoryId, BigDecimal measuredTorque, BigDecimal measuredPower) {
		}
	};

	/**
	 * Starts a manual calibration using the three receivers above; does nothing until access has
	 * succeeded and pcc is set.
	 */
	public void autoZero(){
		if(pcc != null) {
			((AntPlusBikePowerPcc) pcc).requestManualCalibration(requestFinishedReceiver, calibrationMessageReceiver, measurementOutputDataReceiver);
		}
	}

	public boolean hasCadence() {
		return hasCadence;
	}

	@Override
	public AntDialogFragment.DeviceDialogLayout getDialogLayout() {
		// need to pass instance of ourselves...
		return new ViewInfo(mContext, this);
	}

	/**
	 * Dialog content for the power meter: a vertical root holding a horizontal row of power and
	 * cadence views, the calibrate button and a status line. Callbacks may arrive on any thread,
	 * so every view change is posted to the main looper.
	 */
	public static class ViewInfo implements TheListener, AntDialogFragment.DeviceDialogLayout {

		LinearLayout root;	// The first View to be added to!
		private LinearLayout values;
		private Button button;
		private WearViewTitleAbove powerView;
		private WearViewTitleAbove cadenceView;
		private TextView textView;
		private Context mContext;

		public ViewInfo(Context context, AntPlusPower antPlusPower) {
			mContext = context;

			root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			root.setLayoutParams(params);

			button = new Button(context);
			button.setLayoutParams(params);
			button.setText(context.getString(R.string.calibrate));
			// A click starts calibration and disables the button; the next power reading
			// re-enables it, not the calibration result, so it stays disabled if no power arrives.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					antPlusPower.autoZero();
					button.setEnabled(false);
				}
			});

			values = new LinearLayout(mContext);
			values.setOrientation(LinearLayout.HORIZONTAL);
			values.setLayoutParams(params);

			// margin is 8 dp in pixels and the sides get half of it. With 16 px, each view has 8
			// px left and right and 16 px above and below, putting 16 px between the two views.
			// Integer division rounds down, so 15 px gives 7 px sides.
			ViewGroup.MarginLayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) Conversions.convertDpToPixel(8, context);
			params1.setMargins(margin / 2, margin, margin / 2, margin);

			// The second argument is passed through to WearViewTitleAbove as its type.
			powerView = AntSensor.getSenorLiveView(mContext, 8);
			cadenceView = AntSensor.getSenorLiveView(mContext, 7);
			// Hidden until the sensor has reported a cadence above zero;
			// onNewCalculatedCrankCadence shows it again on its first callback, even for 0 rpm.
			if(!antPlusPower.hasCadence())
				cadenceView.setVisibility(View.GONE);

			values.addView(powerView, params1);
			values.addView(cadenceView, params1);

			textView = new TextView(mContext);

			root.addView(values);
			root.addView(button);
			root.addView(textView);

			// Resolves to the TheListener overload and replaces any earlier dialog's listener;
			// readings reach this view only after this call.
			antPlusPower.setListener(this);
		}

		@Override
		public LinearLayout getLayout() {
			return root;
		}

		@Override
		public void onNewRequestFinished(RequestStatus requestStatus) {
			// SUCCESS shows a fixed literal, while FAIL_PLUGINS_SERVICE_VERSION and every other
			// status show the same error string.
			switch(requestStatus) {
				case SUCCESS:
					setStatusText("message sent");
					break;
				case FAIL_PLUGINS_SERVICE_VERSION:
					setStatusText(mContext.getString(R.string.error));
					break;
				default:
					setStatusText(mContext.getString(R.string.error));
					break;
			}
		}

		@Override
		public void calibrationMessageReceiver(AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
			setStatusText(mContext.getString(R.string.calibrate_success) + " = " + calibrationMessage.calibrationData);
		}

		private void setStatusText(final String text) {
			// Each call posts to a new Handler on the main looper, so text updates run on the UI
			// thread in posting order.
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					textView.setText(text);
				}
			});
		}

		private void setDataView(final WearViewTitleAbove view, final String text) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					view.setDataText(text);
				}
			});
		}

		private void setVisibility(final WearViewTitleAbove view, final int visibility) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(visibility);
				}
			});
		}

		@Override
		public void onNewCalculatedPower(int watts) {
			// Each power reading also re-enables the calibrate button, ending the disabled state
			// set by a click.
			if(powerView != null) {
				setDataView(powerView, watts + "");
				if(button != null) {
					new Handler(mContext.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							button.setEnabled(true);
						}
					});
				}
			}
		}

		@Override
		public void onNewCalculatedCrankCadence(int rpm) {
			if(cadenceView != null) {
				setVisibility(cadenceView, View.VISIBLE);
				setDataView(cadenceView, rpm + "");
			}
		}
	}
}
