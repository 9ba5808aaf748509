/*
 * Dialog for entering one interval value (distance, time, target speed or target pace) on two
 * number pickers. It converts the entry to metres, seconds or metres per second and sends it to
 * the target fragment. newInstance packs position, unit system, activity and type into arguments.
 * onCreateDialog unpacks them, and onCreateView then sets the picker ranges and labels from type.
 * Pressing add sends the converted value together with the original position, and the dialog then
 * dismisses.
 */
package com.altaza.ghostracer.ghost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.shared.Constants;

public class IntervalEditDialog extends DialogFragment implements OnClickListener
{
	private NumberPicker numberPicker;
	private NumberPicker numberPicker2;
	private TextView textViewcenter;
	private TextView textViewUnits;

	/**
	 * These defaults hold until onCreateDialog overwrites them from the arguments. type selects
	 * one of the four constants below.
	 */
	public boolean	kmUnits	= true;
	public int		activity	= Constants.CYCLING;
	public int		type		= 0;
	/**
	 * The position is echoed back in the result so the receiver knows which item was edited.
	 */
	private int position = 0;

	public Context mContext;

	public static final int DISTANCE = 0;
	public static final int TIME = 1;
	public static final int TARGET_SPEED = 2;
	public static final int TARGET_PACE = 3;

	/**
	 * onResult delivers to getTargetFragment(), so callers must also set a target fragment on the
	 * returned dialog.
	 */
	public static IntervalEditDialog newInstance(int position, boolean km, int activity, int type)
	{
		IntervalEditDialog intervalFragment = new IntervalEditDialog();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putBoolean("km", km);
		args.putInt("activity", activity);
		args.putInt("type", type);
		intervalFragment.setArguments(args);
		return intervalFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.interval_dialog, container, false);

		numberPicker = view.findViewById(R.id.numberPicker);
		numberPicker2 = view.findViewById(R.id.numberPicker2);

		// Pads the second picker to two digits, so 5 shows as 05 for seconds or hundredths.
		numberPicker2.setFormatter(new NumberPicker.Formatter()
		{
			@Override public String format(int value) { return String.format("%02d", value); }
		});

		textViewcenter = view.findViewById(R.id.textviewNumberCenter);
		textViewUnits = view.findViewById(R.id.textViewUnits);
		Button add = view.findViewById(R.id.bt_add);
		Button cancel = view.findViewById(R.id.bt_cancel);

		add.setOnClickListener(this);
		cancel.setOnClickListener(this);

		// Both methods read type and kmUnits, which are already set from the arguments at this
		// point.
		setNumberPicker();
		setUnits();

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if(getDialog() == null)
			return;

		// getDialog() is null when the fragment is not shown as a dialog. Otherwise the window is
		// widened to full width.
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	private void setUnits()
	{
		// Pace and time use a colon separator, speed and distance a decimal point. The unit label
		// follows kmUnits, and time has none.
		switch (type)
		{
			case TARGET_PACE:
				textViewcenter.setText(":");

				if(kmUnits)
					textViewUnits.setText("/km");
				else
					textViewUnits.setText("/mi");
				break;
			case TARGET_SPEED:
				textViewcenter.setText(".");

				if(kmUnits)
					textViewUnits.setText("kph");
				else
					textViewUnits.setText("mph");
				break;
			case TIME:
				textViewcenter.setText(":");
				textViewUnits.setText("");
				break;
			case DISTANCE:
				textViewcenter.setText(".");

				if(kmUnits)
					textViewUnits.setText("km");
				else
					textViewUnits.setText("mi");
				break;
		}
	}

	private void setNumberPicker()
	{
		// Pace is minutes and seconds, each 0 to 59. Time is 0 to 99 minutes and 0 to 59 seconds.
		// Speed and distance are 0 to 99 whole units plus 0 to 99 hundredths.
		switch (type)
		{
			case TARGET_PACE:
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(59);
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(59);
				textViewcenter.setText(":");
				break;
			case TARGET_SPEED:
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(99);
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(99);
				textViewcenter.setText(".");
				break;
			case TIME:
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(99);
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(59);
				textViewcenter.setText(":");
				break;
			case DISTANCE:
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(99);
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(99);
				textViewcenter.setText(".");
				break;
		}
	}

	/**
	 * Sends the value with RESULT_OK through the target fragment's onActivityResult, tagged with
	 * the edited position.
	 */
	public void onResult(float value)
	{
		Intent intent = new Intent();
		intent.putExtra("position", position);
		intent.putExtra("value", value);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}

	@Override
	public void onClick(View v)
	{
		int value = numberPicker.getValue();

		switch (v.getId())
		{
		case R.id.bt_add:
			switch (type)
			{
			case TARGET_PACE:
				// A 0:00 pace sends 0 instead of dividing by zero. Otherwise metres per km or mile
				// are divided by the total seconds, so 5:00 /km gives 1000 / 300 ≈ 3.33 m/s.
				if (numberPicker.getValue() <= 0 && numberPicker2.getValue() <= 0)
					onResult(0);
				else if (kmUnits)
					onResult((float) (1000.0 / (60.0 * numberPicker.getValue() + numberPicker2.getValue())));
				else
					onResult((float) (1609.344 / (60.0f * numberPicker.getValue() + numberPicker2.getValue())));
				break;
			case TARGET_SPEED:
				// Converts to metres per second, where 1 kph is 0.2778 m/s and 1 mph is 0.44704
				// m/s. For example, 12.50 kph gives 12 × 0.2778 + 50 × 0.002778 ≈ 3.47 m/s.
				if (kmUnits)
					onResult((float) (value * 0.277777778 + numberPicker2.getValue() * 0.00277777778));
				else
					onResult((float) (value * 0.44704 + numberPicker2.getValue() * 0.0044704));
				break;
			case TIME:
				// Minutes and seconds become total seconds, so 12:30 gives 750.
				onResult(value * 60 + numberPicker2.getValue());
				break;
			case DISTANCE:
				// Whole units plus hundredths become metres. For example, 5.25 km gives 5250, and
				// 1.50 mi gives 1609.344 + 804.672, truncated to 2414.
				if (kmUnits)
					onResult(value * 1000 + numberPicker2.getValue() * 10);
				else
					onResult((int) (value * 1609.344 + numberPicker2.getValue() * 16.09344));
				break;
			}
			// Falls through so the dialog closes after a result is sent
		case R.id.bt_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments are read here because the dialog is created before onCreateView, and that
		// method needs type and kmUnits.
		position = getArguments().getInt("position", 0);
		kmUnits = getArguments().getBoolean("km", true);
		activity = getArguments().getInt("activity", Constants.CYCLING);
		type = getArguments().getInt("type", 0);

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the title bar. This request has to come before the dialog's content is set,
		// which happens later in the lifecycle.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
}
