/*
 * Runs the main chart screen of the navigator. It builds a list of charts from info and KAP files
 * on external storage and shows one in a chart view with a ship and a marker overlay. The chart
 * moves with GPS fixes, touch drags and the chosen scroll mode. State that other classes need
 * (context, chart list, chart view, preferences, display metrics, files directory) is published
 * through static getters filled in onCreate. Chart imports run on a background thread that sends
 * progress and a final message (progress -1) to the handler, which updates a progress dialog and,
 * for ZIP archives, starts the next entry. State survives configuration changes through
 * onRetainNonConfigurationInstance and onCreate, and restarts through preferences written in
 * onDestroy and read back in onCreate.
 */
package de.taldevan.marinenavigator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The activity is its own listener for clicks, long clicks, touches, location fixes and GPS
 * status, so every callback below reads and writes the same fields.
 */
public class MarineNavigator extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
		LocationListener, GpsStatus.Listener {

	/**
	 * Chooses what the chart follows. FollowShip recentres on GPS fixes, FollowMarker recentres on
	 * the marker after a drag or the follow delay, and Manual leaves the chart where touch drags
	 * put it. The mode is cycled by the scroll mode button and saved by name in preferences.
	 */
	private enum ScrollMode {
		FollowShip, FollowMarker, Manual
	}

	private static final String TAG = MarineNavigator.class.getName();

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog. The ACTIVITY_ constants below
	 * are request codes for startActivityForResult, so equal values in the two groups do not
	 * clash.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int EXIT_DIALOG = 1;
	private static final int ACTIVITY_LIST_IMPORTS = 1;
	private static final int ACTIVITY_LIST_CHARTS = 2;
	private static final int ACTIVITY_LIST_CHARTS_SHORT = 3;
	/**
	 * Preference key holding the path of the chart import root. onCreate sets it to a BSB_ROOT
	 * directory on external storage the first time the key is missing.
	 */
	public static final String BSB_ROOT = "bsb_root";

	// message types sent to the import handler
	public static final int PROGRESS_MESSAGE = 0;
	/**
	 * Both message types carry an int "progress" in their data. The handler tells them apart by
	 * progress == -1; the what codes are used only to find and remove queued messages during a
	 * configuration change.
	 */
	public static final int FINAL_PROGRESS_MESSAGE = 1;

	/**
	 * Holds a running import (file, archive entries, counters, dialog, thread) and is null when no
	 * import is in progress. It is handed to the next instance across a configuration change.
	 */
	private ImportCtx importCtx = null;

	/**
	 * Charts keyed by the name of their chart information file, plus the built-in world map under
	 * Constants.NAVIGATOR_BASE_CHART_NAME. It is filled once in onCreate and reused after a
	 * configuration change.
	 */
	private static Hashtable<String, BSBChart> bSBChartList;

	/**
	 * Static copies of this activity's context and resources, reached by other classes through the
	 * getters below. Each onCreate overwrites them with the newest instance.
	 */
	private static Context context;
	private static DisplayMetrics metrics = new DisplayMetrics();
	private static AssetManager assetManager;
	private static SharedPreferences preferences;
	private static File appFilesDirectory;

	/**
	 * Raw screen coordinates of the touch that started the current gesture (down) and of the last
	 * processed touch event (cur). onLongClick places the marker at cur.
	 */
	private static int downX;
	private static int downY;
	private static int curX;
	private static int curY;

	private static ChartView chartView;
	private NavigationView navigationView;

	private LocationManager locationManager;

	private ImageView scrollModeView;

	private ImageView zoomOutView;
	private ImageView zoomInView;

	private ImageView earthView;
	private ImageView menuView;

	private PopupMenu popupMenu;

	/**
	 * Restored from preferences in onCreate and written back in onDestroy.
	 */
	private ScrollMode scrollMode = ScrollMode.FollowShip;
	/**
	 * True while the marker is dragged after a long press. It stops touch scrolling and ship
	 * following until stopMoveMarker runs.
	 */
	private Boolean isMoveMarker = false;
	/**
	 * Cleared on every touch and set again by startFollow after a delay, so GPS fixes do not
	 * scroll the chart while the user is dragging it.
	 */
	private Boolean isFollow = true;
	/**
	 * Set in onResume and cleared in onPause. Location and GPS callbacks do nothing while it is
	 * false.
	 */
	private boolean isActivityVisible;
	/**
	 * Set by onRetainNonConfigurationInstance so that onDestroy keeps a running import thread
	 * alive for the next instance.
	 */
	boolean isConfigurationChange = false;

	/**
	 * this class is used for keeping all dynamic data that needs to persist orientation changes
	 */
	private class LastState {
		private ChartView chartView;
		private NavigationView navigationView;
		private ImportCtx importCtx;
		private Hashtable<String, BSBChart> bSBChartList;
	}

	/**
	 * Static accessors for state set in onCreate. They return null before the first onCreate,
	 * except getDisplayMetrics, whose object exists from class load and is filled in onCreate.
	 */
	public static Hashtable<String, BSBChart> getBSBChartList() {
		return MarineNavigator.bSBChartList;
	}

	public static Context getContext() {
		return MarineNavigator.context;
	}

	public static ChartView getChartView() {
		return MarineNavigator.chartView;
	}

	public static AssetManager getAssetManager() {
		return MarineNavigator.assetManager;
	}

	public static SharedPreferences getPreferences() {
		return MarineNavigator.preferences;
	}

	public static File getAppFilesDirectory() {
		return MarineNavigator.appFilesDirectory;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return MarineNavigator.metrics;
	}

	// TODO remove the usage of @SuppressWarnings
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first because the toasts below read the static context.
		context = this;
		assetManager = this.getAssets();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Fills the shared metrics object that getDisplayMetrics hands out, before any chart is
		// loaded.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Non-null only when this instance replaces one destroyed by a configuration change. It
		// then supplies the chart list, chart, zoom, position, ship, marker and import in place of
		// preferences.
		LastState lastState = (LastState) getLastNonConfigurationInstance();

		// @formatter:off
		// Set main view correct depending on Android version
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
			// Reached on API levels below 11 and above 13; on 11 to 13 the title bar is kept.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// @formatter:on

		// try fetching the last chartList. If not present, create a new one
		if ((lastState != null) && (lastState.bSBChartList != null)) {
			bSBChartList = lastState.bSBChartList;
		} else {
			// On a first start or without a retained list, charts are rebuilt from the
			// application's external files directory, the same directory appFilesDirectory points
			// to below.
			bSBChartList = new Hashtable<String, BSBChart>();
			// Look for .kap and .mnx files on the sd
			File sdcardChartDirectory = new File(Environment.getExternalStorageDirectory(),
					"Android/data/" + MarineNavigator.class.getPackage().getName() + "/files");
			File[] files;
			if (sdcardChartDirectory.exists()) {
				// look for chart information files (*.mnx) and add their classes to chart list
				files = sdcardChartDirectory.listFiles(new Helper.OnlyExtensions("MNX"));
				// Info files are loaded directly and keyed by their own file name. A file for
				// which getInstance returns null is left out.
				for (File chartInfoFile : files) {
					BSBChart bSBChart = BSBChart.getInstance(chartInfoFile);
					if (bSBChart != null) {
						bSBChartList.put(chartInfoFile.getName(), bSBChart);
					}
				}
				// look for charts (*.kap) and add their classes to chart list
				files = sdcardChartDirectory.listFiles(new Helper.OnlyExtensions("KAP"));
				// Raw KAP charts are converted and keyed by the name of the info file the
				// conversion produced, so they share the key space of the info-file entries.
				for (File chartInfoFile : files) {
					BSBChart bSBChart = BSBChart.convertKapToMnxInfoFile(chartInfoFile);
					if (bSBChart != null) {
						bSBChartList.put(bSBChart.chartInfoFile.getName(), bSBChart);
					}
				}
			}
			// at least put our own world map
			bSBChartList.put(Constants.NAVIGATOR_BASE_CHART_NAME, BSBChart.getInstance(Constants.NAVIGATOR_BASE_CHART_NAME));
		}

		// try fetching the last chart. If not present, create a new one.
		BSBChart bSBChart;
		// A chart is chosen in this order: the chart shown by the previous instance, then the
		// chart saved under "BSBChartFileName" if it is still in the list, then the world map.
		if ((lastState != null) && (lastState.chartView != null) && (lastState.chartView.bSBChart != null)) {
			bSBChart = lastState.chartView.bSBChart;
		} else {
			String bSBChartFileName = preferences.getString("BSBChartFileName", null);
			if (bSBChartFileName != null && bSBChartList.containsKey(bSBChartFileName)) {
				bSBChart = bSBChartList.get(bSBChartFileName);
			} else {
				bSBChart = bSBChartList.get(Constants.NAVIGATOR_BASE_CHART_NAME);
			}
		}

		setContentView(R.layout.main);

		// The orientation preference is stored as a string holding an ActivityInfo constant and is
		// parsed back to int. When unset it defaults to SCREEN_ORIENTATION_UNSPECIFIED.
		setRequestedOrientation(Integer.parseInt(preferences.getString("screen_orientation", "" + ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)));

		menuView = (ImageView) findViewById(R.id.menu);
		menuView.setOnClickListener(this);
		chartView = (ChartView) findViewById(R.id.chart_view);
		chartView.setOnClickListener(this);
		chartView.setClickable(true);
		chartView.setOnLongClickListener(this);
		chartView.setLongClickable(true);
		chartView.setOnTouchListener(this);

		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		navigationView.init(chartView);

		zoomOutView = (ImageView) findViewById(R.id.lupe_minus);
		zoomOutView.setOnClickListener(this);
		zoomOutView.setOnLongClickListener(this);

		zoomInView = (ImageView) findViewById(R.id.lupe_plus);
		zoomInView.setOnClickListener(this);
		zoomInView.setOnLongClickListener(this);

		int zoom;
		try {
			// A null lastState or retained chart view throws NullPointerException here. That
			// selects the saved "Zoom" preference, or NEUTRAL_ZOOM when none was saved.
			zoom = lastState.chartView.getZoom();
		} catch (NullPointerException e) {
			zoom = preferences.getInt("Zoom", Constants.NEUTRAL_ZOOM);
		}
		// Alpha 128 draws a zoom button half transparent, marking that the limit in its direction
		// is reached; 255 restores it.
		if (zoom == Constants.MIN_ZOOM) {
			zoomOutView.setAlpha(128);
		}
		if (zoom == Constants.MAX_ZOOM) {
			zoomInView.setAlpha(128);
		}

		ChartPosition midScreenPos = null;
		try {
			// Same fallback as for zoom. Without a retained view, the saved mid-screen position is
			// used only when both coordinates were saved; otherwise null goes to setChart.
			midScreenPos = lastState.chartView.getmidScreenPosition();
		} catch (NullPointerException e) {
			if (preferences.contains("MidScreenPosX") && preferences.contains("MidScreenPosY")) {
				midScreenPos = new ChartPosition();
				midScreenPos.x = preferences.getInt("MidScreenPosX", 0);
				midScreenPos.y = preferences.getInt("MidScreenPosY", 0);
			}
		}

		scrollModeView = (ImageView) findViewById(R.id.scroll_mode);
		scrollModeView.setOnClickListener(this);
		scrollModeView.setOnLongClickListener(this);
		// The saved string must match a ScrollMode constant name; valueOf throws
		// IllegalArgumentException for any other value.
		scrollMode = ScrollMode.valueOf(preferences.getString("ScrollMode", ScrollMode.FollowShip.name()));
		switch (scrollMode) {
		case FollowShip:
			scrollModeView.setImageResource(R.drawable.ic_launcher_focus_ship);
			break;
		case FollowMarker:
			scrollModeView.setImageResource(R.drawable.ic_launcher_focus_marker);
			break;
		case Manual:
			scrollModeView.setImageResource(R.drawable.ic_launcher_focus_manual);
			break;
		}

		earthView = (ImageView) findViewById(R.id.earth);
		earthView.setOnClickListener(this);
		earthView.setOnLongClickListener(this);

		// Called once chart, position and zoom are all settled, and before the ship and marker are
		// restored below.
		chartView.setChart(bSBChart, midScreenPos, zoom);

		// try fetching ship and mark position. If not present create a new one
		if (lastState != null) {
			// Each restore has its own try, so a missing ship position does not stop the marker
			// from being restored. A null retained value leaves the fresh default in place.
			try {
				navigationView.ship.setPosition(lastState.navigationView.ship.getPosition());
			} catch (NullPointerException e) {
			}
			try {
				navigationView.mark.setPosition(lastState.navigationView.mark.getPosition());
				if (!lastState.navigationView.mark.isVisible()) {
					navigationView.mark.hide();
				}
			} catch (NullPointerException e) {
			}
		} else {
			// On a fresh start the marker comes from the floats saved in onDestroy. Visibility is
			// applied only when it was saved as false.
			if (preferences.contains("MarkerLon") && preferences.contains("MarkerLat")) {
				navigationView.mark.setPosition(new MarineLocation(preferences.getFloat("MarkerLon", 0), preferences.getFloat("MarkerLat", 0)));
			}
			if (preferences.contains("MarkerVisibility") && !preferences.getBoolean("MarkerVisibility", true)) {
				navigationView.mark.hide();
			}
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// in case it's the first time the app gets started, set the BSB_ROOT
		// directory to it's default value
		if (!preferences.contains(BSB_ROOT)) {
			// Runs only when the key is absent. An existing directory is reused, and a failed
			// mkdirs shows a toast and finishes the activity.
			File bsbRoot = new File(Environment.getExternalStorageDirectory(), "BSB_ROOT");
			if (!bsbRoot.exists() && !bsbRoot.mkdirs()) {
				Toast toast = Toast.makeText(MarineNavigator.context, "Cannot create BSB_ROOT directory on SD-Card.", Toast.LENGTH_LONG);
				toast.show();
				finish();
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(BSB_ROOT, bsbRoot.getPath());
			editor.commit();
		}

		// The next statement in fact initialise the static variable 'appFilesDirectory'
		appFilesDirectory = new File(Environment.getExternalStorageDirectory(), "Android/data/" + MarineNavigator.class.getPackage().getName()
				+ "/files/");
		// Created if missing; if creation fails, a toast is shown and the activity is finished.
		if (!appFilesDirectory.exists() && !appFilesDirectory.mkdirs()) {
			Toast toast = Toast.makeText(MarineNavigator.context, "Cannot create application files directory on SD-Card.", Toast.LENGTH_LONG);
			toast.show();
			finish();
		}

		// If last state contains an import context, then reactivate it
		if ((lastState != null) && (lastState.importCtx != null)) {
			importCtx = lastState.importCtx;
			// Without this the running thread would keep sending to the handler of the instance
			// that started it.
			if (importCtx.readRasterDataThread != null) {
				importCtx.readRasterDataThread.mHandler = handler;
			}
			// Replays the final message that was removed during the configuration change, or
			// that the thread could not send while it had no handler, so the handler can close
			// the dialog and advance to the next chart. A failure toast has already been shown.
			if (importCtx.resendFinalProgressMessage) {
				importCtx.resendFinalProgressMessage = false;
				Message msg = handler.obtainMessage(FINAL_PROGRESS_MESSAGE);
				msg.getData().putInt("progress", -1);
				handler.sendMessage(msg);
			}
		}

		// Check if this is a new version
		try {
			// A missing "version_code" reads as -1, so the first start and every version change
			// store the new code and open SplashScreen.
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if (preferences.getInt("version_code", -1) != versionCode) {
				// put the new version code
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("version_code", versionCode);
				editor.commit();
				startActivity(new Intent(this, SplashScreen.class));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "Cannot get version code");
		}
	}

	/**
	 * Open main options menu of display it if already opened (depending on Android version)
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	public void openOptionsMenu() {
		// The Configuration from getResources is changed in place. When the size class is above
		// large (for example xlarge), screenLayout is replaced by SCREENLAYOUT_SIZE_LARGE while
		// the menu opens, and the original bits are put back afterwards.
		Configuration config = getResources().getConfiguration();
		int originalScreenLayout = config.screenLayout;
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			openPopupMenu();
		} else {
			super.openOptionsMenu();
		}

		config.screenLayout = originalScreenLayout;
	}

	/**
	 * Open the popup menu. Needs API level 11.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void openPopupMenu() {
		// The popup is built and inflated once, on first use. Its item clicks go to
		// onOptionsItemSelected, so the popup and the classic menu share one handler.
		if (popupMenu == null) {
			popupMenu = new PopupMenu(this, findViewById(R.id.menu));
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, popupMenu.getMenu());
		}
		// onPrepareOptionsMenu runs before each show so that the marker toggle title matches the
		// current visibility; it always returns true.
		if (onPrepareOptionsMenu(popupMenu.getMenu())) {
			popupMenu.show();
		}
	}

	/*
	 * Hide the system bars in immersive sticky mode while the window has focus.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Applied each time the window gains focus, and only on API 19 and later, where
		// IMMERSIVE_STICKY exists.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && hasFocus) {
			findViewById(R.id.screen).setSystemUiVisibility( //
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE //
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //
					| View.SYSTEM_UI_FLAG_FULLSCREEN //
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY //
			);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Location updates
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// The best provider is picked among all providers, enabled or not, because enabledOnly is
		// false. With minTime and minDistance both 0, every fix is delivered.
		String provider = locationManager.getBestProvider(criteria, false);
		if (provider != null) {
			locationManager.requestLocationUpdates(provider, 0, 0, this); // activate event
		}
		locationManager.addGpsStatusListener(this);

		// The ship's GPS indicator is set from the current provider state, since onProviderEnabled
		// and onProviderDisabled report only later changes.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			navigationView.ship.gpsOn();
		} else {
			navigationView.ship.gpsOff();
		}

		isActivityVisible = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// With "gps_activation" on, the listeners stay registered while paused. onLocationChanged
		// then does nothing, because isActivityVisible is false.
		if (!getPreferences().getBoolean("gps_activation", false)) {
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
		}

		isActivityVisible = false;
	}

	/**
	 * Keeps the chart view, navigation view, import context and chart list across a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		isConfigurationChange = true;
		LastState lastState = new LastState();
		lastState.chartView = chartView;
		lastState.navigationView = navigationView;
		if (importCtx != null) {
			// The progress dialog belongs to this window, so it is removed and its reference
			// cleared. onCreateDialog of the next instance builds a new one when the dialog is
			// shown again.
			removeDialog(MarineNavigator.PROGRESS_DIALOG);
			importCtx.progressDialog = null;
			if (importCtx.readRasterDataThread != null) {
				// Until the next onCreate attaches its handler, the thread has nowhere to send
				// messages.
				importCtx.readRasterDataThread.mHandler = null;
			}
			// Queued progress ticks are dropped because the dialog is removed and rebuilt after the
			// configuration change.
			if (handler.hasMessages(PROGRESS_MESSAGE)) {
				handler.removeMessages(PROGRESS_MESSAGE);
			}
			// A dropped final message would leave the import waiting forever. The flag makes
			// onCreate of the new instance replay it.
			if (handler.hasMessages(FINAL_PROGRESS_MESSAGE)) {
				handler.removeMessages(FINAL_PROGRESS_MESSAGE);
				// We need to remember we have to resend this message, otherwise
				// app might hang!
				importCtx.resendFinalProgressMessage = true;
			}
		}
		lastState.importCtx = importCtx;
		// Handing over the chart list lets the next onCreate skip rescanning the storage
		// directory.
		lastState.bSBChartList = bSBChartList;
		return lastState;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removed here without condition, which also covers listeners that gps_activation kept
		// registered through onPause.
		locationManager.removeUpdates(this); // deactivate event
		locationManager.removeGpsStatusListener(this);

		// On a configuration change the import thread is kept for the next instance. Otherwise the
		// thread is asked to stop and the remaining archive entries are dropped.
		if ((!isConfigurationChange) && (importCtx != null) && (importCtx.readRasterDataThread != null)) {
			importCtx.readRasterDataThread.requestStop();
			importCtx.chartsToImport = null;
		}

		// Everything saved below is read back by onCreate on the next fresh start. Keys without a
		// value are removed so that stale values are not restored.
		SharedPreferences.Editor editor = preferences.edit();
		// A chart without an info file has no name to save, so the next onCreate falls back to the
		// world map.
		if (chartView.bSBChart.chartInfoFile != null) {
			editor.putString("BSBChartFileName", chartView.bSBChart.chartInfoFile.getName());
		} else {
			editor.remove("BSBChartFileName");
		}
		// Zoom is saved only together with a position; removing it makes onCreate use
		// NEUTRAL_ZOOM.
		ChartPosition cp = chartView.getmidScreenPosition();
		if (cp != null) {
			editor.putInt("MidScreenPosX", (int) cp.x);
			editor.putInt("MidScreenPosY", (int) cp.y);
			editor.putInt("Zoom", chartView.getZoom());
		} else {
			editor.remove("MidScreenPosX");
			editor.remove("MidScreenPosY");
			editor.remove("Zoom");
		}
		MarineLocation ml = navigationView.mark.getPosition();
		if (ml != null) {
			editor.putFloat("MarkerLon", (float) ml.getLongitude());
			editor.putFloat("MarkerLat", (float) ml.getLatitude());
			editor.putBoolean("MarkerVisibility", navigationView.mark.isVisible());
		} else {
			editor.remove("MarkerLon");
			editor.remove("MarkerLat");
			editor.remove("MarkerVisibility");
		}
		editor.putString("ScrollMode", scrollMode.name());
		editor.commit();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isActivityVisible) {
			MarineLocation ml = new MarineLocation(location);
			// The chart follows a fix only in FollowShip mode, while isFollow is set and no marker
			// drag is running. The ship symbol is updated in every case.
			if (scrollMode == ScrollMode.FollowShip && isFollow && !isMoveMarker) {
				chartView.scrollChartTo(ml);
			}
			navigationView.ship.setPosition(ml);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only the GPS provider drives the ship's GPS indicator; changes to other providers are
		// ignored.
		if (isActivityVisible && LocationManager.GPS_PROVIDER.equals(provider)) {
			navigationView.ship.gpsOff();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (isActivityVisible && LocationManager.GPS_PROVIDER.equals(provider)) {
			navigationView.ship.gpsOn();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// Background thread that imports a chart and reports to the handler when done
	public class ReadRasterDataThread extends Thread {

		/**
		 * Status goes from NOT_STARTED to RUNNING when run starts, and to DONE once the final
		 * message or the failure toast has been arranged.
		 */
		public static final byte STATE_NOT_STARTED = 0;
		public static final byte STATE_RUNNING = 1;
		public static final byte STATE_DONE = 2;

		private byte status = STATE_NOT_STARTED;
		/**
		 * Set from the UI thread by the Cancel and Skip One buttons and by onDestroy. It is
		 * volatile so that isStop on this thread sees the write.
		 */
		private volatile boolean stop = false;
		/**
		 * Target of the final message. The activity swaps it across a configuration change and
		 * leaves it null in between.
		 */
		public Handler mHandler;

		ReadRasterDataThread(Handler messageHandler) {
			mHandler = messageHandler;
		}

		public void run() {
			status = STATE_RUNNING;
			BSBChart bSBChart;
			// Archives are imported one entry at a time: the entry name picks the chart inside the
			// ZIP, and null means the selected file is itself a KAP chart.
			if (importCtx.isArchive) {
				bSBChart = BSBChart.importKap(importCtx.selectedFileToImport, importCtx.activeZipEntryName, this);
			} else {
				bSBChart = BSBChart.importKap(importCtx.selectedFileToImport, null, this);
			}
			// check if we have successfully generated the chart information file
			if (bSBChart == null && !isStop()) {
				// Runs the toast on the UI thread ahead of queued progress ticks, in the activity
				// that is current then, which a rotation may have replaced since this thread
				// started. showToastAndSleep then sends the final message itself, so no final
				// message is sent from here in the failure case.
				handler.postAtFrontOfQueue(new Runnable() {
					public void run() {
						((MarineNavigator) context).showToastAndSleep.run(); // display toast using UI thread
					}
				});
			} else if (mHandler != null) { // close progress dialog
				// A stopped import reaches here even when no chart was produced, because the
				// failure toast is only for imports that were not stopped. The handler then closes
				// the dialog and moves on.
				Message msg = mHandler.obtainMessage(FINAL_PROGRESS_MESSAGE);
				Bundle b = new Bundle();
				b.putInt("progress", -1);
				msg.setData(b);
				mHandler.sendMessage(msg);
			} else {
				// No handler during a configuration change: onCreate of the new instance
				// replays the final message.
				importCtx.resendFinalProgressMessage = true;
			}
			status = STATE_DONE;
		}

		public byte getStatus() {
			return status;
		}

		public void requestStop() {
			stop = true;
		}

		public boolean isStop() {
			return stop;
		}
	}

	// Define the Handler that receives progress messages from the import thread
	// and updates the progress dialog
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Get the progressn from the Message:
			int progress = msg.getData().getInt("progress");
			// If we have reached the end, close the progressDialog:
			if (progress == -1) {
				// The dialog and thread are released before deciding whether another archive entry
				// follows, so onCreateDialog can build a fresh dialog for it.
				removeDialog(MarineNavigator.PROGRESS_DIALOG);
				importCtx.progressDialog = null;
				importCtx.readRasterDataThread = null;
				// Check if this part of an archive, if true then activate next chart
				if (importCtx.isArchive) {
					// Cancel and onDestroy set chartsToImport to null, which ends the archive here
					// even if entries remained.
					if (importCtx.chartsToImport != null && importCtx.chartsToImport.hasNext()) {
						importCtx.activeZipEntryName = importCtx.chartsToImport.next();
						// activeChartNumber feeds the "Importing chart n of m" dialog title.
						importCtx.activeChartNumber++;
						BSBInfo bSBInfo = null;
						ZipFile zipFile = null;
						InputStream is = null;
						try {
							try {
								zipFile = new ZipFile(importCtx.selectedFileToImport);
								ZipEntry zipEntry = zipFile.getEntry(importCtx.activeZipEntryName);
								is = zipFile.getInputStream(zipEntry);
								bSBInfo = new BSBInfo(is);
							} catch (IOException e) {
								Log.i("Navi", String.format("Cannot open entry %s of archive %s", importCtx.activeZipEntryName, importCtx.selectedFileToImport));
							}
						} finally {
							try {
								if (zipFile != null) {
									zipFile.close();
								}
								if (is != null) {
									is.close();
								}
							} catch (Exception e) {
								throw new RuntimeException("Cannot close resources");
							}
						}
						// If the entry could not be read, the tick count and name of the previous
						// entry are kept for the new dialog.
						if (bSBInfo != null) {
							// Ticks count tiles. A chart spanning 9 full tiles across and 5 down
							// gives (9+1)*(5+1) = 60 tiles, and 60 * 4 / 3 = 80 ticks. Multiplying
							// before dividing leaves the integer rounding to the last step.
							importCtx.numberOfProgressTicks = ((bSBInfo.size.x / Constants.TILE_WIDTH) + 1)
									* ((bSBInfo.size.y / Constants.TILE_HEIGHT) + 1) * 4 / 3;
							importCtx.chartName = bSBInfo.name;
						}
						// The new thread reports to this instance's handler. showDialog then opens
						// a dialog built from the updated counters.
						importCtx.readRasterDataThread = new ReadRasterDataThread(handler);
						importCtx.readRasterDataThread.start();
						showDialog(PROGRESS_DIALOG);
					} else {
						// The archive is finished: the context is dropped and no imported chart is
						// made active.
						importCtx = null;
					}
				} else {
					// Looked up by the name of the imported file's info file, e.g. "A1.KAP" becomes
					// "A1.mnx"; if the import produced no entry the current chart stays active.
					BSBChart bSBChart = bSBChartList.get(importCtx.selectedFileToImport.getName().replaceAll("(\\.kap$|\\.KAP)$", ".mnx"));
					// Showing the imported chart resets both zoom buttons and switches to Manual,
					// so that GPS fixes do not move the chart away from it.
					if (bSBChart != null) {
						zoomInView.setAlpha(255);
						zoomOutView.setAlpha(255);
						// activate the chart just imported
						MarineNavigator.chartView.setChart(bSBChart);
						navigationView.syncNewChart();
						scrollModeView.setImageResource(R.drawable.ic_launcher_focus_manual);
						scrollMode = ScrollMode.Manual;
					}
					importCtx = null;
				}
			} else {
				// update progress bar
				if (importCtx.progressDialog != null) {
					importCtx.progressDialog.setProgress(progress);
				}
			}
		}
	};

	// Display a toast showing that we were not able to generate the mnx file
	private Runnable showToastAndSleep = new Runnable() {
		@Override
		public void run() {
			// The final message is built here because the thread skips it on failure. The handler
			// then continues as it does after a success.
			Message msg = handler.obtainMessage(FINAL_PROGRESS_MESSAGE);
			Bundle b = new Bundle();
			b.putInt("progress", -1);
			msg.setData(b);
			Toast toast;
			// For an archive the next entry starts only after 3000 ms, while the toast is visible;
			// a single file ends at once.
			if (importCtx.isArchive) {
				toast = Toast.makeText(MarineNavigator.context, String.format("Unable to import chart: %s", importCtx.activeZipEntryName), Toast.LENGTH_SHORT);
				// sends the message to the handler after 3 seconds
				handler.sendMessageDelayed(msg, 3000);
			} else {
				toast = Toast.makeText(MarineNavigator.context, String.format("Unable to import chart: %s", importCtx.selectedFileToImport.getName()),
						Toast.LENGTH_SHORT);
				// Sends the message to the handler after it
				handler.sendMessage(msg);
			}
			toast.show();
		}
	};

	/**
	 * Scheduled 1000 ms after a long press and after each finger lift during a drag, and cancelled
	 * by every move. The drag therefore ends one second after the finger leaves the screen.
	 */
	private Runnable stopMoveMarker = new Runnable() {
		@Override
		public void run() {
			isMoveMarker = false;
			navigationView.mark.finalizePosition();
			if ((scrollMode == ScrollMode.FollowMarker) && (navigationView.mark.getPosition() != null)) {
				chartView.scrollChartTo(navigationView.mark.getPosition());
			}
		}
	};

	/**
	 * Posted 2000 ms after the last touch, and 500 ms after some scroll mode changes. It enables
	 * following again and jumps at once to the target of the current mode instead of waiting for
	 * the next GPS fix; a target without a position is skipped.
	 */
	private Runnable startFollow = new Runnable() {
		@Override
		public void run() {
			isFollow = true;
			if ((scrollMode == ScrollMode.FollowMarker) && (navigationView.mark.getPosition() != null)) {
				chartView.scrollChartTo(navigationView.mark.getPosition());
			}
			if ((scrollMode == ScrollMode.FollowShip) && (navigationView.ship.getPosition() != null)) {
				chartView.scrollChartTo(navigationView.ship.getPosition());
			}
		}
	};

	@Override
	public void onClick(View view) {
		// Each zoom step enables the opposite button and dims this one when zoom returns the limit
		// value; for example, stepping out to MIN_ZOOM dims the minus button.
		if (view == zoomOutView) {
			zoomInView.setAlpha(255);
			if (chartView.zoom(false) == Constants.MIN_ZOOM) {
				zoomOutView.setAlpha(128);
			}
		} else if (view == zoomInView) {
			zoomOutView.setAlpha(255);
			if (chartView.zoom(true) == Constants.MAX_ZOOM) {
				zoomInView.setAlpha(128);
			}
		} else if (view == scrollModeView) {
			// The button cycles FollowShip, FollowMarker, Manual and back to FollowShip, skipping
			// FollowMarker while the marker is hidden.
			switch (scrollMode) {
			case FollowShip:
				if (navigationView.mark.isVisible()) {
					scrollModeView.setImageResource(R.drawable.ic_launcher_focus_marker);
					scrollMode = ScrollMode.FollowMarker;
					// create a little delay before effectively following the
					// marker
					handler.removeCallbacks(startFollow);
					handler.postDelayed(startFollow, 500);
				} else {
					scrollModeView.setImageResource(R.drawable.ic_launcher_focus_manual);
					scrollMode = ScrollMode.Manual;
				}
				break;
			case FollowMarker:
				scrollModeView.setImageResource(R.drawable.ic_launcher_focus_manual);
				scrollMode = ScrollMode.Manual;
				break;
			case Manual:
				scrollModeView.setImageResource(R.drawable.ic_launcher_focus_ship);
				scrollMode = ScrollMode.FollowShip;
				// create a little delay before effectively following the ship
				isFollow = false;
				handler.removeCallbacks(startFollow);
				handler.postDelayed(startFollow, 500);
				break;
			}
		} else if (view == earthView) {
			// The full and the short chart lists return under different request codes, but
			// onActivityResult handles both the same way.
			Intent i = new Intent(this, ChartList.class);
			startActivityForResult(i, ACTIVITY_LIST_CHARTS);
		} else if (view == menuView) {
			openOptionsMenu();
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (view == zoomOutView) {
			// A long press on a zoom button jumps straight to that limit.
			chartView.zoom(Constants.MIN_ZOOM);
			zoomOutView.setAlpha(128);
			zoomInView.setAlpha(255);
		} else if (view == zoomInView) {
			chartView.zoom(Constants.MAX_ZOOM);
			zoomInView.setAlpha(128);
			zoomOutView.setAlpha(255);
		} else if (view == scrollModeView) {
			// A long press on the scroll mode button centres the chart without changing the scroll
			// mode.
			chartView.scrollChartTo(new ChartPosition(chartView.bSBChart.size.x / 2, chartView.bSBChart.size.y / 2));
		} else if (view == earthView) {
			Intent i = new Intent(this, ShortChartList.class);
			startActivityForResult(i, ACTIVITY_LIST_CHARTS_SHORT);
		} else { // move marker
			// The marker jumps to the last touch point, in raw screen coordinates, and enters drag
			// mode; onTouch then moves it with the finger.
			navigationView.mark.setPosition(new ScreenPosition(curX, curY));
			isMoveMarker = true;
			handler.removeCallbacks(stopMoveMarker);
			handler.postDelayed(stopMoveMarker, 1000);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; only the Yes button of the exit dialog finishes the
		// activity.
		showDialog(EXIT_DIALOG);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Down and current points both start at the touch point, so the first move is measured
			// from it.
			curX = downX = (int) event.getRawX();
			curY = downY = (int) event.getRawY();
		}

		// The squared distance from the down point to the last processed point is compared with (8
		// × density)², which avoids a square root. At density 2, a drag beyond 16 pixels (256
		// squared) cancels the pending long press. During a marker drag the long press is
		// cancelled on every move.
		if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			// if user did start moving, cancel long press event
			if (isMoveMarker || (curX - downX) * (curX - downX) + (curY - downY) * (curY - downY) > MarineNavigator.metrics.density
					* MarineNavigator.metrics.density * 64f) {
				view.cancelLongPress();
			}
			// Deltas run from the new point back to the previous one: a finger moving from x=100
			// to x=110 gives -10. The delta goes to scrollChartBy, or to movePosition during a
			// marker drag.
			if (!isMoveMarker) {
				((ChartView) view).scrollChartBy(curX - (int) event.getRawX(), curY - (int) event.getRawY());
			} else {
				handler.removeCallbacks(stopMoveMarker);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					handler.postDelayed(stopMoveMarker, 1000);
				}
				navigationView.mark.movePosition(curX - (int) event.getRawX(), curY - (int) event.getRawY());
			}
			curX = (int) event.getRawX();
			curY = (int) event.getRawY();
		}

		// Every touch event, down included, restarts the two-second startFollow timer.
		isFollow = false;
		handler.removeCallbacks(startFollow);
		handler.postDelayed(startFollow, 2000);

		// Returning false leaves the event to the view, so its click and long-click listeners
		// still fire.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_LIST_IMPORTS:
			if (resultCode == RESULT_OK) {
				// Check if this the first time of the import call, if true, create a new progressDialog
				if (importCtx == null || importCtx.readRasterDataThread == null) {
					importCtx = new ImportCtx();
					importCtx.selectedFileToImport = new File(intent.getExtras().getString("chart_name"));
					// Whether the file is an archive is decided by its name alone, ignoring case.
					if (importCtx.selectedFileToImport.getName().toUpperCase().endsWith(".ZIP")) {
						importCtx.isArchive = true;
						ZipFile zipFile = null;
						try {
							importCtx.chartsToImport = null;
							zipFile = new ZipFile(importCtx.selectedFileToImport);
							Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
							ArrayList<String> charts = new ArrayList<String>();
							while (zipEntries.hasMoreElements()) {
								ZipEntry zipEntry = zipEntries.nextElement();
								String zipEntryName = zipEntry.getName();
								// Only KAP entries count. The key is the entry's base name with
								// its extension swapped, for example "charts/A1.kap" becomes
								// "A1.mnx", matching the keys of the chart list.
								if (zipEntryName.toUpperCase().endsWith(".KAP")) {
									String name = zipEntryName.substring(zipEntryName.lastIndexOf('/') + 1, zipEntryName.length()).replaceAll("(\\.kap$|\\.KAP)$",
											".mnx");
									if (getBSBChartList().containsKey(name)) {
										BSBChart chart = getBSBChartList().get(name);
										// import only if error on mnx file or if crc are different
										if ((!chart.hasLocationData || !chart.projectionName.equals("MISSING")) && chart.crc == zipEntry.getCrc()) {
											continue;
										}
									}
									charts.add(zipEntryName);
								}
							}
							importCtx.chartsToImport = charts.iterator();
							// numberOfCharts counts only the entries left to import, so the dialog
							// title's total covers just those.
							importCtx.numberOfCharts = charts.size();
						} catch (IOException e) {
							Log.i("Navi", "invalid zip archive");
						} finally {
							try {
								if (zipFile != null) {
									zipFile.close();
								}
							} catch (Exception e) {
								throw new RuntimeException("Cannot close resources");
							}
						}
						// An unreadable ZIP leaves chartsToImport null and ends like an archive
						// with nothing to import. break leaves the switch without starting a
						// thread or showing the dialog.
						if ((importCtx.chartsToImport != null) && importCtx.chartsToImport.hasNext()) {
							importCtx.activeZipEntryName = importCtx.chartsToImport.next();
							++importCtx.activeChartNumber;
						} else {
							Toast.makeText(MarineNavigator.context, "No charts found or all charts are up-to-date", Toast.LENGTH_LONG).show();
							break;
						}
					}
					// The first chart's header is read the same way the handler reads later
					// entries, to size the progress bar and name the dialog.
					BSBInfo bSBInfo = null;
					if (importCtx.isArchive) {
						ZipFile zipFile = null;
						InputStream is = null;
						try {
							try {
								zipFile = new ZipFile(importCtx.selectedFileToImport);
								ZipEntry zipEntry = zipFile.getEntry(importCtx.activeZipEntryName);
								is = zipFile.getInputStream(zipEntry);
								bSBInfo = new BSBInfo(is);
							} catch (IOException e) {
								Log.i("Navi", String.format("Cannot open entry %s of archive %s", importCtx.activeZipEntryName, importCtx.selectedFileToImport));
							}
						} finally {
							try {
								if (zipFile != null) {
									zipFile.close();
								}
								if (is != null) {
									is.close();
								}
							} catch (Exception e) {
								throw new RuntimeException("Cannot close resources");
							}
						}
					} else {
						bSBInfo = new BSBInfo(importCtx.selectedFileToImport);
					}
					// When the header could not be read, the tick count and chart name stay as
					// they are in the context.
					if (bSBInfo != null) {
						// calculate how much ticks a progress bar contains assuming that creating chart information file needs 3/4 of time and reducing colors to 256 needs 1/4 of time
						importCtx.numberOfProgressTicks = ((bSBInfo.size.x / Constants.TILE_WIDTH) + 1) * ((bSBInfo.size.y / Constants.TILE_HEIGHT) + 1) * 4
								/ 3;
						importCtx.chartName = bSBInfo.name;
					}
					importCtx.readRasterDataThread = new ReadRasterDataThread(handler);
					importCtx.readRasterDataThread.start();
				}
				showDialog(PROGRESS_DIALOG);
			}
			break;
		case ACTIVITY_LIST_CHARTS:
		case ACTIVITY_LIST_CHARTS_SHORT:
			if (resultCode == RESULT_OK) {
				// Both zoom buttons return to full opacity, since the new chart's zoom is not
				// checked against the limits here.
				zoomInView.setAlpha(255);
				zoomOutView.setAlpha(255);
				BSBChart bSBChart = bSBChartList.get(intent.getExtras().getString("chart_name"));
				if (bSBChart != null) {
					// For IN_VIEW charts, the geographic point at the centre of the current chart
					// is converted into the new chart's coordinates, so the same place stays
					// centred at NEUTRAL_ZOOM. Other charts open with setChart's own defaults.
					if (bSBChart.attribute == BSBChart.Attribute.IN_VIEW) {
						MarineLocation ml = chartView.bSBChart.getLocation(chartView.getmidScreenPosition());
						chartView.setChart(bSBChart, bSBChart.getPosition(ml), Constants.NEUTRAL_ZOOM);
					} else {
						chartView.setChart(bSBChart);
					}

					navigationView.syncNewChart();
				} else {
					Log.w(TAG, "wrong chart name returned");
				}
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:
			// A dialog is built only while an import exists and has no dialog yet; otherwise break
			// makes the method return null.
			if (importCtx != null && importCtx.progressDialog == null) {
				importCtx.progressDialog = new ProgressDialog(MarineNavigator.this);
				importCtx.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				if (importCtx.isArchive) {
					importCtx.progressDialog.setTitle(String.format("Importing chart %d of %d", importCtx.activeChartNumber, importCtx.numberOfCharts));
					if (importCtx.chartName != null) {
						importCtx.progressDialog.setMessage(importCtx.chartName);
					}
				} else {
					importCtx.progressDialog.setTitle("Importing...");
					if (importCtx.chartName != null) {
						importCtx.progressDialog.setMessage(importCtx.chartName);
					}
				}
				importCtx.progressDialog.setMax(importCtx.numberOfProgressTicks);
				// Cancel stops the current chart and empties the archive queue, so the handler's
				// final message ends the whole import.
				importCtx.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (importCtx.readRasterDataThread != null) {
							importCtx.readRasterDataThread.requestStop();
							importCtx.chartsToImport = null;
						}
					}
				});
				if (importCtx.isArchive) {
					// Skip One stops only the current entry; with the queue intact, the handler
					// then starts the next one.
					importCtx.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Skip One", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (importCtx.readRasterDataThread != null) {
								importCtx.readRasterDataThread.requestStop();
							}
						}
					});
				}
				return importCtx.progressDialog;
			}
			break;
		case EXIT_DIALOG:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Exit");
			alertDialogBuilder.setMessage("Are you sure?");
			alertDialogBuilder.setIcon(R.drawable.ic_dialog_exit);
			// the dialog can only be closed by its buttons
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MarineNavigator.this.finish();
				}
			});
			alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			return alertDialogBuilder.create();
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs both for the classic options menu and before each popup show.
		MenuItem item = menu.findItem(R.id.toggle_marker);
		if (navigationView.mark.isVisible()) {
			item.setTitle("Hide Marker");
		} else {
			item.setTitle("Show Marker");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retStatus = true;
		Intent intent;
		// Handle item selection:
		switch (item.getItemId()) {
		case R.id.show_help:
			intent = new Intent(this, Help.class);
			startActivity(intent);
			break;
		case R.id.settings:
			intent = new Intent(this, Preferences.class);
			startActivity(intent);
			break;
		case R.id.import_chart:
			// While an import dialog exists, this entry reopens it instead of picking another
			// file.
			if ((importCtx != null) && (importCtx.progressDialog != null)) {
				showDialog(PROGRESS_DIALOG);
			} else {
				Intent i = new Intent(this, ImportList.class);
				startActivityForResult(i, ACTIVITY_LIST_IMPORTS);
			}
			break;
		case R.id.upgrade:
			// start upgrade Activity without parameter
			intent = new Intent(this, SplashScreen.class);
			startActivity(intent);
			break;
		case R.id.toggle_marker:
			if (navigationView.mark.isVisible()) {
				navigationView.mark.hide();
				// Hiding the marker leaves nothing to follow, so FollowMarker falls back to
				// Manual.
				if (scrollMode == ScrollMode.FollowMarker) {
					scrollModeView.setImageResource(R.drawable.ic_launcher_focus_manual);
					scrollMode = ScrollMode.Manual;
				}
			} else {
				navigationView.mark.show();
			}
			break;
		case R.id.exit:
			showDialog(EXIT_DIALOG);
			break;
		default:
			retStatus = super.onOptionsItemSelected(item);
			break;
		}
		return retStatus;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Started and stopped events switch the ship's GPS indicator. Satellite updates pass the
		// current GpsStatus to the ship for its status display.
		if (isActivityVisible) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				navigationView.ship.gpsOn();
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				navigationView.ship.gpsOff();
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				navigationView.ship.setStatusInfo(gpsStatus);
				break;
			}
		}
	}
}
