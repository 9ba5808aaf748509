/*
 * Drives a SmartWatch 2 control screen that shows live workout data taken from PhoneRecordService.
 * onStart registers a local broadcast receiver and a preference listener, onResume binds to the
 * service while recording runs, and timerRunnable, posted on timerHandler, calls UpdateViews once
 * a second while bound. Swipes move the static page index through three text pages and an optional
 * map page. Each text page shows three of the nine DataField ids in DataViews, which are loaded
 * from per-activity preferences. Menu items start, pause, resume or stop the recording and
 * announce it with a local broadcast, which the same receiver uses to bind, restart or stop the
 * timer. mBound, mService and watchMap are shared state that is cleared together on unbind or
 * disconnect.
 */
package com.altaza.ghostracer.smartwatch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.PhoneRecordService;
import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.Utils.PreferencesUtils;
import com.altaza.ghostracer.shared.view.BaseDataView;
import com.altaza.ghostracer.shared.view.DataField;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

/**
 * Watch control with four pages: pages 0–2 each show three data fields (title plus value), page 3
 * shows a map. Values refresh from a bound PhoneRecordService once a second.
 */
public class WatchControlSmartWatch2 extends ControlExtension implements OnSharedPreferenceChangeListener {
	private String TAG = "smartwatch control";
	Context mContext;

	// Define menu items and options
	private static final int MENU_ITEM_START = 0;
	private static final int MENU_ITEM_STOP = 1;
	private static final int MENU_ITEM_PAUSE = 2;
	private static final int MENU_ITEM_RESUME = 3;
	/**
	 * Menu bundles filled once by initializeMenus; Menu() shows one of these arrays depending on
	 * the recording state.
	 */
	Bundle mMenuItemsStopped[] = new Bundle[1];
	Bundle mMenuItemsRunning[] = new Bundle[2];
	Bundle mMenuItemsPaused[] = new Bundle[2];
	private PhoneRecordService mService;
	private Handler timerHandler;
	boolean mBound = false;
	// True from a successful bindService call until doUnbindService releases it.
	boolean mBindRequested = false;
	/**
	 * Set by the "newLocation" broadcast and cleared at the end of each UpdateViews call.
	 */
	boolean newLocation = false;
	/**
	 * Static, so every instance shares it and it survives the control being recreated: 0–2 are
	 * text pages and 3 is the map.
	 */
	private static int page = 0;
	/**
	 * Index i holds the view for slot i of the current page, which shows DataViews[page * 3 + i].
	 */
	private int[] titles = {R.id.title0, R.id.title1, R.id.title2};
	private int[] values = {R.id.value0, R.id.value1, R.id.value2};
	/**
	 * Nine DataField ids, three per page in page order. setDefaultDataViews overwrites them from
	 * preferences in onStart.
	 */
	private int[] DataViews = {DataField.TIME, DataField.DISTANCE, DataField.AVGPACE, DataField.DISTANCE, DataField.PACE, DataField.HEARTRATE, DataField.STARTFINISH, DataField.SPLITTIME, DataField.SPLITDISTANCE};
	/**
	 * Used when no preference is stored for a slot. The riding set below is used only for
	 * Constants.CYCLING.
	 */
	private int[] DataViewsRunningDefault = {DataField.TIME, DataField.DISTANCE, DataField.AVGPACE, DataField.DISTANCE, DataField.PACE, DataField.HEARTRATE, DataField.STARTFINISH, DataField.SPLITTIME, DataField.SPLITDISTANCE};
	private int[] DataViewsRidingDefault = {DataField.TIME, DataField.DISTANCE, DataField.SPEED, DataField.SPEED, DataField.CADENCE, DataField.HEARTRATE, DataField.STARTFINISH, DataField.SPLITTIME, DataField.SPLITSPEED};
	private int activityType = Constants.RUNNING; // 0 = riding  1 = running
	private boolean kmUnits = true;
	private boolean metersUnits = true;
	private Boolean showMap = true;
	private WatchMap watchMap;
	private SharedPreferences settings;
	/**
	 * Time of the last map render, in epoch seconds. UpdateViews redraws the map only once this is
	 * more than three seconds old.
	 */
	private long lastUpdate = 0;
	/**
	 * WatchRegistrationInformation compares the host display size against this width and the
	 * height below.
	 */
	public static int getSupportedControlWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
	}

	public static int getSupportedControlHeight(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
	}

	/**
	 * The handler argument is only checked for null. The timer uses its own Handler, which
	 * attaches to the calling thread's Looper. Menus and settings are set up here because Menu()
	 * and onStart rely on them.
	 */
	WatchControlSmartWatch2(final String hostAppPackageName, final Context context, Handler handler) {
		super(context, hostAppPackageName);
		if (handler == null) {
			Log.i(TAG, "handler = null");
			throw new IllegalArgumentException("handler == null");
		}
		mContext = context;
		timerHandler = new Handler();
		initializeMenus();
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
		timerHandler.removeCallbacks(timerRunnable);
		// After this, the receiver and service-connection callbacks see null and skip their timer
		// work.
		timerHandler = null;
		if (mBindRequested) {
			doUnbindService();
		}
		mBound = false;
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		// The same receiver handles all five actions, including the ones onMenuItemSelected sends
		// through SendLocalBroadcast.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
				new IntentFilter("newLocation"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
				new IntentFilter("start"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
				new IntentFilter("stop"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
				new IntentFilter("pause"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
				new IntentFilter("resume"));
		activityType = PreferencesUtils.getActivityType(mContext);
		// String.valueOf turns a null value into the text "null", which compares false here.
		metersUnits = String.valueOf(settings.getString("pref_altitude", "meters")).equals("meters");
		kmUnits = String.valueOf(settings.getString("pref_units", "kph")).equals("kph");
		settings.registerOnSharedPreferenceChangeListener(this);
		// Must run after activityType is read above, because the preference keys and defaults
		// depend on it.
		setDefaultDataViews();
		showMap = settings.getBoolean("pref_sw2_map", true);
		// The low-power preference picks between two screen states. onSharedPreferenceChanged
		// applies the same choice when the preference changes.
		if (settings.getBoolean("pref_sw2_active_low_power", false)) {
			setScreenState(0);
		} else {
			setScreenState(3);

		}
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		timerHandler.removeCallbacks(timerRunnable);
		settings.unregisterOnSharedPreferenceChangeListener(this);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding is asynchronous, so mBound is still false right after this. In that case the
		// timer is started by onServiceConnected instead of below.
		if (PhoneRecordService.isRunning && !mBound) {
			doBindService();
		}
		Log.i(TAG, "onResume");
		// Because page is static, resuming shows whichever page was last active.
		if (page == 3) {
			showMap();
			showMap();
		} else {
			showMyLayout();
		}
		if (mBound && PhoneRecordService.isRunning) {
			timerHandler.postDelayed(timerRunnable, 1000);
		}
	}

	@Override
	public void onPause() {
		// Releasing the bind here means no service reference is held while paused. onResume binds
		// again if recording is still running.
		if (mBindRequested) {
			doUnbindService();
		}
		Log.i(TAG, "onPause");
		timerHandler.removeCallbacks(timerRunnable);
		super.onPause();
	}

	/**
	 * Builds six text bundles, the titles and reset values for the current page's three fields.
	 * For example, page 1 uses DataViews[3..5]. Live values replace the placeholders on the next
	 * UpdateViews.
	 */
	private void showMyLayout() {
		Bundle titleBundle0 = new Bundle();
		titleBundle0.putInt("layout_reference", R.id.title0);
		titleBundle0.putString("text_from extension", DataField.DATA_FIELDS.get(DataViews[(page * 3) + 0]).getName(mContext));
		Bundle titleBundle1 = new Bundle();
		titleBundle1.putInt("layout_reference", R.id.title1);
		titleBundle1.putString("text_from extension", DataField.DATA_FIELDS.get(DataViews[(page * 3) + 1]).getName(mContext));
		Bundle titleBundle2 = new Bundle();
		titleBundle2.putInt("layout_reference", R.id.title2);
		titleBundle2.putString("text_from extension", DataField.DATA_FIELDS.get(DataViews[(page * 3) + 2]).getName(mContext));
		Bundle valueBundle0 = new Bundle();
		valueBundle0.putInt("layout_reference", R.id.value0);
		valueBundle0.putString("text_from extension", BaseDataView.resetText(mContext, DataViews[page * 3 + 0]));
		Bundle valueBundle1 = new Bundle();
		valueBundle1.putInt("layout_reference", R.id.value1);
		valueBundle1.putString("text_from extension", BaseDataView.resetText(mContext, DataViews[page * 3 + 1]));
		Bundle valueBundle2 = new Bundle();
		valueBundle2.putInt("layout_reference", R.id.value2);
		valueBundle2.putString("text_from extension", BaseDataView.resetText(mContext, DataViews[page * 3 + 2]));
		
		// Each bundle pairs a view id ("layout_reference") with its text for the smart_watch_main
		// layout.
		Bundle[] layoutData = new Bundle[6];
		layoutData[0] = titleBundle0;
		layoutData[1] = titleBundle1;
		layoutData[2] = titleBundle2;
		layoutData[3] = valueBundle0;
		layoutData[4] = valueBundle1;
		layoutData[5] = valueBundle2;

		showLayout(R.layout.smart_watch_main, layoutData);
	}

	/**
	 * When bound, creates a WatchMap lazily with the auto-zoom preference and reuses it until
	 * unbind or disconnect clears it. When unbound, draws a 220×176 blue placeholder with a red
	 * ring of radius 15 centred at (110, 88).
	 */
	private void showMap() {
		lastUpdate = System.currentTimeMillis()/1000L;
		Bitmap bitmap = null;
		if (mBound) {	
			if (watchMap == null) {
				Boolean zoomAuto = settings.getBoolean("pref_sw2_map_zoom_auto", false);
				watchMap = new WatchMap(mContext, mService, zoomAuto);
			}
			bitmap = watchMap.createMap();
			showBitmap(bitmap);
		} else {
			int dimension = 176;
			bitmap = Bitmap.createBitmap(220, dimension, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bitmap);
			c.drawColor(Color.BLUE);
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStrokeWidth(4);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			c.drawCircle(220 / 2, dimension / 2, 15, paint);
			showBitmap(bitmap);
		}
	}

	/**
	 * The stopped menu offers only Start. The running and paused menus each offer two items, and
	 * their ids match the cases in onMenuItemSelected.
	 */
	private void initializeMenus() {
		// start
		Bundle menu = new Bundle();
		menu.putInt("menuItemId", MENU_ITEM_START);
		menu.putString("menuItemText", "Start");
		mMenuItemsStopped[0] = menu;
		// pause
		menu = new Bundle();
		menu.putInt("menuItemId", MENU_ITEM_PAUSE);
		menu.putString("menuItemText", "Pause");
		mMenuItemsRunning[0] = menu;
		// stop
		menu = new Bundle();
		menu.putInt("menuItemId", MENU_ITEM_STOP);
		menu.putString("menuItemText", "Stop");
		mMenuItemsRunning[1] = menu;
		// resume
		menu = new Bundle();
		menu.putInt("menuItemId", MENU_ITEM_RESUME);
		menu.putString("menuItemText", "Resume");
		mMenuItemsPaused[0] = menu;
		// stop
		menu = new Bundle();
		menu.putInt("menuItemId", MENU_ITEM_STOP);
		menu.putString("menuItemText", "Stop");
		mMenuItemsPaused[1] = menu;
	}

	@Override
	public void onKey(final int action, final int keyCode, final long timeStamp) {
		// key release of the menu key
		if (action == 1 && keyCode == 8) {
			Menu();
		}
	}

	@Override
	public void onTouch(final ControlTouchEvent event) {
		Bitmap bitmap = null;
		switch (event.getAction()) {
		case 0:
		case 1:
			break;
		case 2:
			switch (page) {
			case 0:
			case 1:
			case 2:
				break;
			case 3:
				// tap on the left half zooms out, on the right half zooms in
				if (event.getX() < 110) {
					if (watchMap != null && mBound) {
						// Stamping lastUpdate holds off the timer's map redraw for at least three
						// seconds, so the zoomed bitmap stays on screen.
						lastUpdate = System.currentTimeMillis()/1000L;
						bitmap = watchMap.ZoomOut();
					} else {
						return;
					}
					
				} else {
					if (watchMap != null && mBound) {
						lastUpdate = System.currentTimeMillis()/1000L;
						bitmap = watchMap.ZoomIn();
					} else {
						return;
					}
				}
				
				showBitmap(bitmap);
			}

		}
	}

	@Override
	public void onSwipe(final int direction) {
		switch (page) {
		case 0:
			page++;
			setDataViews();
			if (!mBound || mService == null)
				return;
			break;
		case 1:
			page++;
			setDataViews();
			if (!mBound || mService == null)
				return;
			break;
		case 2:
			if (showMap) {
				page = 3;
				lastUpdate = System.currentTimeMillis()/1000L;
				// Returns early because showMap already rendered the page, so no UpdateViews call
				// is needed.
				showMap();
				return;
			} else {
				page = 0;
				setDataViews();
				if (!mBound || mService == null) {
					return;
				}
				break;
			}

		case 3:
			page = 0;
			// The map page replaced the layout with a bitmap, so the text layout must be restored
			// before titles are sent into it.
			showMyLayout();
			setDataViews();
			if (!mBound || mService == null) {
				return;
			}
			break;
		default:
			return;
		}
		UpdateViews();
	}

	@Override
	public void onError(final int errorCode) {
		Log.i(TAG, "error code : " + errorCode);
		if (timerHandler == null) {
			Log.i(TAG, "handler = null ");
		} else {
			Log.i(TAG, "handler != null ");
		}
	}

	@Override
	public void onMenuItemSelected(final int menuItemId) {
		String msg = null;
		switch (menuItemId) {
		case MENU_ITEM_START:
			mContext.startService(new Intent(mContext, PhoneRecordService.class));
			msg = "start";
			break;
		case MENU_ITEM_STOP:
			PhoneRecordService.isRunning = false;
			mService.finishRecording(true);
			// Stop sends its own broadcast and returns, skipping the shared send at the end. The
			// receiver's later doUnbindService finds nothing left to release.
			SendLocalBroadcast("stop");
			doUnbindService();
			return;
		case MENU_ITEM_PAUSE:
			if ((mBound == false) || (mService == null)) {
				return;
			} else {
				mService.pauseRecording();
				msg = "pause";
			}

			break;
		case MENU_ITEM_RESUME:
			if (!mBound || (mService == null)) {
				return;
			} else {
				mService.resumeRecording();
				msg = "resume";
			}
			break;
		default:
			return;
		}
		SendLocalBroadcast(msg);
	}

	/**
	 * Sends an Intent whose action is msg; the filters registered in onStart match on that action.
	 */
	private void SendLocalBroadcast(String msg) {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(msg));
	}

	private void Menu() {
		Bundle[] menu;
		// If recording runs but the service is not yet bound, no menu is shown at all.
		if (!PhoneRecordService.isRunning) {
			menu = mMenuItemsStopped;
		} else {
			if (mService == null) {
				return;
			} else {
				if (mService.isPaused()) {
					// Paused
					menu = mMenuItemsPaused;
				} else {
					// Running
					menu = mMenuItemsRunning;
				}
			}
		}
		showMenu(menu);
	}

	/**
	 * "start" binds if needed, leaving onServiceConnected to start the timer, or else restarts the
	 * timer at once. "pause" only stops the timer and "resume" restarts it while bound.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getAction();
			if ("newLocation".equals(message)) {
				newLocation = true;
			} else if ("start".equals(message)) {
				if (!mBound) {
					doBindService();
					return;
				} else if (timerHandler == null) {
					return;
				}
				timerHandler.postDelayed(timerRunnable, 0); // timer for update
															// watch
			} else if ("stop".equals(message)) {
				doUnbindService();
			} else if ("resume".equals(message)) {
				if (!mBound || timerHandler == null) {
					return;
				}
				timerHandler.postDelayed(timerRunnable, 0); // timer for update
															// watch
			} else if ("pause".equals(message)) {
				if (timerHandler != null) {
					timerHandler.removeCallbacks(timerRunnable);
				}				
			}
		}
	};

	/**
	 * Reposts itself every second even when nothing is updated. Only removeCallbacks stops it.
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBound && PhoneRecordService.isRunning && mService != null) {
				UpdateViews();
			}
			timerHandler.postDelayed(this, 1000);
		}
	};

	private void UpdateViews() {
		// Refreshing the ghost first means ghost-related fields in this same pass reflect the
		// newest position.
		if (newLocation) { // if new location is recorded force ghostmanager to
							// update current position
			if (mService != null) {
				mService.getGhostManager().updateCurrentGhost();
			}
		}
		switch (page) {
		case 0:
			for (int i = 0; i < 3; i++) {
				sendText(values[i],
						BaseDataView.update(DataViews[i], mService, kmUnits, metersUnits));
			}
			break;
		case 1:
			for (int i = 3; i < 6; i++) {
				sendText(values[i - 3],
						BaseDataView.update(DataViews[i], mService, kmUnits, metersUnits));
			}
			break;
		case 2:
			for (int i = 6; i < 9; i++) {
				sendText(values[i - 6],
						BaseDataView.update(DataViews[i], mService, kmUnits, metersUnits));
			}
			break;
		case 3:
			// Example: with lastUpdate = 100, a call at 104 gives 100 < 101 and redraws, while a
			// call at 103 gives 100 < 100, which is false, and skips.
			if (lastUpdate < System.currentTimeMillis()/1000L - 3) {
				showMap();
			}
			break;
		}
		// Cleared on every page, so one location broadcast triggers at most one ghost refresh.
		newLocation = false;
	}

	/**
	 * Key format is activity string + "SW2DataView" + slot, for example slot 4 → "…SW2DataView4".
	 * Any activity type other than CYCLING gets the running defaults.
	 */
	private void setDefaultDataViews() {

		int[] DataViewsDefault;
		if (activityType == Constants.CYCLING) { // riding default
			DataViewsDefault = DataViewsRidingDefault;
		} else { // running default
			DataViewsDefault = DataViewsRunningDefault;
		}

		for (int i = 0; i < 9; i++) {
			DataViews[i] = settings.getInt(Conversions.getActivityString(activityType) + "SW2DataView" + i, DataViewsDefault[i]);
		}
	}

	/**
	 * Re-sends the current page's titles. Values are reset only when unbound, since a bound timer
	 * overwrites them within a second. The map page sends nothing.
	 */
	private void setDataViews() {
		switch (page) {
		case 0:
			for (int i = 0; i < 3; i++) {
				sendText(titles[i], DataField.DATA_FIELDS.get(DataViews[i]).getName(mContext));
				if (!mBound) {
					sendText(values[i], BaseDataView.resetText(mContext, DataViews[i]));
				}
			}
			break;
		case 1:
			for (int i = 3; i < 6; i++) {
				sendText(titles[i - 3], DataField.DATA_FIELDS.get(DataViews[i]).getName(mContext));
				if (!mBound) {
					sendText(values[i - 3], BaseDataView.resetText(mContext, DataViews[i]));
				}
			}
			break;
		case 2:
			for (int i = 6; i < 9; i++) {
				sendText(titles[i - 6], DataField.DATA_FIELDS.get(DataViews[i]).getName(mContext));
				if (!mBound) {
					sendText(values[i - 6], BaseDataView.resetText(mContext, DataViews[i]));
				}
			}
			break;
		}
	}

	/**
	 * Called on unbind and disconnect, so the watch shows placeholders instead of the last live
	 * numbers.
	 */
	private void resetDataViews() {
		switch (page) {
		case 0:
			for (int i = 0; i < 3; i++) {
				sendText(values[i], BaseDataView.resetText(mContext, DataViews[i]));
			}
			break;
		case 1:
			for (int i = 3; i < 6; i++) {
				sendText(values[i - 3], BaseDataView.resetText(mContext, DataViews[i]));
			}
			break;
		case 2:
			for (int i = 6; i < 9; i++) {
				sendText(values[i - 6], BaseDataView.resetText(mContext, DataViews[i]));
			}
			break;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to PhoneRecordService, cast the IBinder and get
			// the PhoneRecordService instance
			PhoneRecordService.LocalBinder binder = (PhoneRecordService.LocalBinder) service;
			mService = binder.getService();
			Log.i("SonyWatch Service", "Service connected");
			mBound = true;
			if (!mService.isPaused()) {
				if (timerHandler != null) {
					timerHandler.postDelayed(timerRunnable, 0);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears the same shared state as doUnbindService and stops the timer.
			mBound = false;
			mService = null;
			watchMap = null;
			resetDataViews();
			if (timerHandler != null) {
				timerHandler.removeCallbacks(timerRunnable);
			}
			Log.i("SonyWatch Service", "Service disconnected");
		}
	};

	void doBindService() {
		// Records whether the bind request was accepted. mBound becomes true only later, in
		// onServiceConnected.
		mBindRequested = mContext.bindService(new Intent(mContext, PhoneRecordService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		Log.i(TAG, "doBindService");
	}

	void doUnbindService() {
		// A no-op when no bind was requested, so repeated "stop" handling is harmless. A bind
		// still pending (mBound is false) is released too.
		if (mBindRequested) {
			// Detach our existing connection.
			Log.i(TAG, "do unBindService");
			if (timerHandler != null) {
				timerHandler.removeCallbacks(timerRunnable);
			}

			mContext.unbindService(mConnection);
			mBindRequested = false;
			// unbindService does not call onServiceDisconnected, so the state is cleared here by
			// hand.
			watchMap = null;
			mBound = false;
			mService = null;
			resetDataViews();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("pref_activity")) {
			activityType = sharedPreferences.getInt("pref_activity", Constants.RUNNING);
			setDefaultDataViews();
			setDataViews();
		} else if (key.equals("pref_units")) {
			kmUnits = String.valueOf(sharedPreferences.getString("pref_units", "kph")).equals("kph");
			setDataViews();
		} else if (key.equals("pref_altitude")) {
			metersUnits = String.valueOf(sharedPreferences.getString("pref_altitude", "meters")).equals("meters");
			setDataViews();
		} else if (key.equals("pref_sw2_active_low_power")) {
			if (settings.getBoolean("pref_sw2_active_low_power", false)) {
				setScreenState(0);
			} else {
				setScreenState(3);
			}
		} else if (key.equals("pref_sw2_map")) {
			if (settings.getBoolean(key, true)) {
				showMap = true;
			} else {
				showMap = false;
				// Disabling the map while it is showing jumps straight to page 0.
				if (page == 3) {
					page = 0;
					showMyLayout();
					setDataViews();
					if (!mBound || mService == null) {
						return;
					} else {
						UpdateViews();
					}
				}
			}
		} else if (key.equals("pref_sw2_map_zoom_auto")) {
			if (watchMap != null) {
				watchMap.setZoom(settings.getBoolean(key, false));
			}		
		} else {
			// Only keys for the current activityType match. Changes to another activity's slots
			// are ignored until onStart or an activity change reloads them.
			for (int i = 0; i < 9; i++) {
				if (key.equals(Conversions.getActivityString(activityType) + "SW2DataView" + i)) {
					DataViews[i] = sharedPreferences.getInt(Conversions.getActivityString(activityType) + "SW2DataView" + i, DataViews[i]);
					setDataViews();
				}
			}

		}
	}

	@Override
	public void onActiveLowPowerModeChange(boolean activeLowPower) {
	}
}
