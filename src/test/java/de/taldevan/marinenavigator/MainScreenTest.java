/*
 * Tests the main chart screen. They cover the zoom buttons and their long presses, dragging, and
 * the scroll mode button. They cover GPS fixes and satellite status, and the marker set by a long
 * press with its bearing, distance and circles. They cover the full and short chart lists and
 * chart deletion. They check the state kept across exit, rotation and a running import, and the
 * conversion of chart info saved in an older serialized form. Each test starts MarineNavigator
 * through AppTest and reads views and static accessors such as getChartView, reaching private
 * fields through ReflectionHelpers where no accessor exists.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

public class MainScreenTest extends AppTest {

	private static int imageOf(Activity activity, int id) {
		// getCreatedFromResId gives the drawable resource an ImageView shows, so button images are
		// compared by resource id.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int alphaOf(Activity activity, int id) {
		return ((ImageView) activity.findViewById(id)).getImageAlpha();
	}

	/**
	 * The chart view is a grid: its children are LinearLayout columns of ImageViews. Any tile
	 * whose image is not out_of_range counts as shown.
	 */
	private static int shownTiles(ChartView chartView) {
		int shown = 0;
		for (int j = 0; j < chartView.getChildCount(); j++) {
			LinearLayout column = (LinearLayout) chartView.getChildAt(j);
			for (int i = 0; i < column.getChildCount(); i++) {
				if (shadowOf(((ImageView) column.getChildAt(i)).getDrawable()).getCreatedFromResId() != R.drawable.out_of_range) {
					shown++;
				}
			}
		}
		return shown;
	}

	private static void touch(View view, int action, int x, int y) {
		// Down time and event time are both 0, so no gesture here lasts long enough to count as a
		// long press; tests trigger long presses with performLongClick.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static File importChart(MarineNavigator activity, String name, double north, double west, double south, double east)
			throws Exception {
		// Writes a 300 x 400 chart with the given corners, imports it, and returns the chart info
		// file the import is expected to write.
		File kap = write(new File(bsbRoot(), name + ".KAP"), Kap.chart(name, north, west, south, east));
		importFile(activity, kap);
		return new File(appFiles(), name + ".mnx");
	}

	@Test
	public void zoomButtonsHalveAndDoubleAndShowTheLevelsTiles() {
		MarineNavigator activity = start();
		ChartView chartView = MarineNavigator.getChartView();
		assertEquals(4, shownTiles(chartView));
		// The zoom value is a reduction factor: plus halves it and minus doubles it. The start
		// value 8 thus becomes 4, then 8 and 16.
		activity.findViewById(R.id.lupe_plus).performClick();
		assertEquals(4, chartView.getZoom());
		activity.findViewById(R.id.lupe_minus).performClick();
		activity.findViewById(R.id.lupe_minus).performClick();
		assertEquals(16, chartView.getZoom());
		// At 16, only one tile of the grid still shows chart content.
		assertEquals(1, shownTiles(chartView));

		// A long press on minus jumps to 64, the largest value, and dims that button to alpha 128.
		// One step back in restores full alpha to it.
		activity.findViewById(R.id.lupe_minus).performLongClick();
		assertEquals(64, chartView.getZoom());
		assertEquals(128, alphaOf(activity, R.id.lupe_minus));
		activity.findViewById(R.id.lupe_plus).performClick();
		assertEquals(32, chartView.getZoom());
		assertEquals(255, alphaOf(activity, R.id.lupe_minus));
		// A long press on plus jumps to 1, the smallest value, and dims plus; a further click
		// leaves the zoom at 1.
		activity.findViewById(R.id.lupe_plus).performLongClick();
		assertEquals(1, chartView.getZoom());
		assertEquals(128, alphaOf(activity, R.id.lupe_plus));
		activity.findViewById(R.id.lupe_plus).performClick();
		assertEquals(1, chartView.getZoom());
	}

	@Test
	public void dragScrollsTheChartAndLongPressOnScrollModeCentresIt() {
		MarineNavigator activity = start();
		ChartView chartView = MarineNavigator.getChartView();
		// The chart follows the finger, so moving it by -40, -30 moves the mid-screen chart
		// position to 280, 270. A long press on the scroll mode button then returns it to 240,
		// 240.
		touch(chartView, MotionEvent.ACTION_DOWN, 100, 100);
		touch(chartView, MotionEvent.ACTION_MOVE, 60, 70);
		touch(chartView, MotionEvent.ACTION_UP, 60, 70);
		assertEquals(280, chartView.getmidScreenPosition().x, 0);
		assertEquals(270, chartView.getmidScreenPosition().y, 0);

		activity.findViewById(R.id.scroll_mode).performLongClick();
		assertEquals(240, chartView.getmidScreenPosition().x, 0);
		assertEquals(240, chartView.getmidScreenPosition().y, 0);
	}

	@Test
	public void scrollModeButtonCyclesThroughTheModes() {
		MarineNavigator activity = start();
		View button = activity.findViewById(R.id.scroll_mode);
		// Without a marker position, the modes alternate between ship and manual. Once the marker
		// has a position, the cycle from ship goes to marker and then to manual.
		assertEquals(R.drawable.ic_launcher_focus_ship, imageOf(activity, R.id.scroll_mode));
		button.performClick();
		assertEquals(R.drawable.ic_launcher_focus_manual, imageOf(activity, R.id.scroll_mode));
		button.performClick();
		assertEquals(R.drawable.ic_launcher_focus_ship, imageOf(activity, R.id.scroll_mode));

		NavigationView navigationView = activity.findViewById(R.id.navigation_view);
		// MarineLocation takes longitude first, as fix(lon, lat) does, so the marker goes to 20 E,
		// 10 N.
		navigationView.mark.setPosition(new MarineLocation(20, 10));
		button.performClick();
		assertEquals(R.drawable.ic_launcher_focus_marker, imageOf(activity, R.id.scroll_mode));
		// After a second of looper time, marker mode has centred the chart on the marker, to
		// within 0.001 px in x.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ChartPosition marker = MarineNavigator.getChartView().getChart().getPosition(new MarineLocation(20, 10));
		assertEquals(marker.x, MarineNavigator.getChartView().getmidScreenPosition().x, 1e-3);
		button.performClick();
		assertEquals(R.drawable.ic_launcher_focus_manual, imageOf(activity, R.id.scroll_mode));
	}

	/** Two GPS satellites of signal 30 and 25; the first one is used in the fix if asked. */
	private static GnssStatus twoSatellites(boolean firstInFix) {
		// Arguments in order: constellation, satellite id, signal, elevation and azimuth, then the
		// ephemeris, almanac and used-in-fix flags; the carrier and baseband values are unused.
		return new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 45f, 90f, true, true, firstInFix, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 25f, 30f, 180f, true, true, false, false, 0f, false, 0f).build();
	}

	@Test
	public void gpsMovesTheShipAndShowsItsStatus() {
		MarineNavigator activity = start();
		// 5 m/s is 5 * 3600 / 1852 ≈ 9.72 kn, shown as 9.7kn, with the 90° course as COG.
		MarineLocation ml = fix(10, 20, 90, 5);
		NavigationView navigationView = activity.findViewById(R.id.navigation_view);
		assertEquals(10, navigationView.ship.getPosition().getLongitude(), 0);
		assertEquals(ml.convertLatitude(0) + " " + ml.convertLongitude(0), text(activity, R.id.ship_pos));
		assertEquals("COG:  90° SOG: 9.7kn", text(activity, R.id.ship_course));
		ChartPosition ship = MarineNavigator.getChartView().getChart().getPosition(ml);
		// In ship mode, the chart centres on the fix in both axes.
		assertEquals(ship.x, MarineNavigator.getChartView().getmidScreenPosition().x, 1e-3);
		assertEquals(ship.y, MarineNavigator.getChartView().getmidScreenPosition().y, 1e-3);

		// Turning the provider off shows GPS off, and a GNSS start event then shows GPS on.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals("GPS off", text(activity, R.id.ship_gps_status));
		shadowOf(locationManager()).simulateGnssStatusStarted();
		idle();
		assertEquals("GPS on", text(activity, R.id.ship_gps_status));

		shadowOf(locationManager()).simulateGnssStatus(twoSatellites(false));
		idle();
		// With no satellite in the fix, the status gives counts in view and in use and lists the
		// signals, and the position line is hidden.
		assertEquals("in view: 2  in use: 0", text(activity, R.id.ship_gps_status));
		assertEquals(" 30 25", text(activity, R.id.ship_satellites));
		assertEquals(View.GONE, activity.findViewById(R.id.ship_pos).getVisibility());

		shadowOf(locationManager()).simulateGnssStatus(twoSatellites(true));
		idle();
		// Once one satellite is in the fix, the status switches to the short form in view/in use
		// and the position line shows again.
		assertEquals("2/1", text(activity, R.id.ship_gps_status));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ship_pos).getVisibility());
		shadowOf(locationManager()).simulateGnssStatusStopped();
		idle();
		assertEquals("GPS off", text(activity, R.id.ship_gps_status));
	}

	@Test
	public void longPressSetsTheMarkerWhichMeasuresBearingAndDistance() {
		MarineNavigator activity = start();
		fix(0, 0, 0, 0);
		NavigationView navigationView = activity.findViewById(R.id.navigation_view);
		ChartView chartView = MarineNavigator.getChartView();
		// The down event records where the press lands. performLongClick then places the marker
		// there with red crosshairs and shows its position.
		touch(chartView, MotionEvent.ACTION_DOWN, 200, 300);
		chartView.performLongClick();
		assertEquals(R.drawable.crosshairs_red, (int) ReflectionHelpers.getField(navigationView.mark, "id"));
		MarineLocation placed = navigationView.mark.getPosition();
		assertEquals(placed.convertLatitude(0) + " " + placed.convertLongitude(0), text(activity, R.id.mark_pos));
		// A drag after placing moves the marker, not the chart: 20 pixels left gives a smaller
		// longitude. After a second of looper time, the crosshairs turn green.
		touch(chartView, MotionEvent.ACTION_MOVE, 180, 300);
		touch(chartView, MotionEvent.ACTION_UP, 180, 300);
		assertTrue(navigationView.mark.getPosition().getLongitude() < placed.getLongitude());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.crosshairs_green, (int) ReflectionHelpers.getField(navigationView.mark, "id"));

		drawNavigation(activity);
		// By default, the text ends in nm and (LD). Setting bearing_type to orthodrome and
		// unit_systems to 2 makes it mi and (OD).
		assertTrue(text(activity, R.id.mark_bearing), text(activity, R.id.mark_bearing).matches("BRG: +\\d+° DIS: \\d+\\.\\d{3}nm \\(LD\\)"));
		MarineNavigator.getPreferences().edit().putString("bearing_type", "orthodrome").putString("unit_systems", "2").commit();
		drawNavigation(activity);
		assertTrue(text(activity, R.id.mark_bearing), text(activity, R.id.mark_bearing).matches("BRG: +\\d+° DIS: \\d+\\.\\d{3}mi \\(OD\\)"));

		int circle = 0xFF00C000;
		// The circle colour appears nowhere in the panel until nav_circles is turned on.
		assertFalse(contains(drawNavigation(activity), circle));
		MarineNavigator.getPreferences().edit().putBoolean("nav_circles", true).commit();
		assertTrue(contains(drawNavigation(activity), circle));

		RoboMenu menu = new RoboMenu();
		// The menu is filled by onCreateOptionsMenu. The toggle hides the marker and its position
		// line, onPrepareOptionsMenu then titles the item Show Marker, and a second toggle shows
		// the marker again.
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.toggle_marker));
		assertFalse(navigationView.mark.isVisible());
		assertEquals(View.GONE, activity.findViewById(R.id.mark_pos).getVisibility());
		activity.onPrepareOptionsMenu(menu);
		assertEquals("Show Marker", menu.findItem(R.id.toggle_marker).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(R.id.toggle_marker));
		assertTrue(navigationView.mark.isVisible());
	}

	private static boolean contains(Bitmap bitmap, int color) {
		// Scans row by row and stops at the first matching pixel, so a miss costs a full pass.
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void chartListsOpenChartsAndDeleteThem() throws Exception {
		MarineNavigator activity = start();
		// C lies far off at 40 N, 70 W, and B covers a wider area around A. A is imported last and
		// is the chart shown.
		File far = importChart(activity, "C", 40.2, -70.0, 40.0, -69.7);
		importChart(activity, "B", 54.4, 9.8, 53.9, 10.6);
		importChart(activity, "A", 54.2, 10.0, 54.0, 10.3);
		ChartView chartView = MarineNavigator.getChartView();
		// The location at mid-screen is kept to check that switching charts stays on the same
		// place.
		MarineLocation centre = chartView.getChart().getLocation(chartView.getmidScreenPosition());

		activity.findViewById(R.id.earth).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		ChartList list = Robolectric.buildActivity(ChartList.class, request).setup().get();
		ListView lv = list.getListView();
		// The expected rows are A, B, World, then the far chart C last, each with its own icon.
		String[] names = { "A", "B", "World", "C" };
		int[] icons = { R.drawable.ic_list_chart_ok, R.drawable.ic_list_chart_update, R.drawable.ic_list_chart_update, R.drawable.ic_list_chart };
		for (int i = 0; i < 4; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.chart_name)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		}
		lv.performItemClick(null, 1, 1);
		// Feeding the list's result back switches the view to B, with the mid-screen latitude
		// unchanged to within 0.001°.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("B", chartView.getChart().name);
		assertEquals(centre.getLatitude(), chartView.getChart().getLocation(chartView.getmidScreenPosition()).getLatitude(), 1e-3);

		// A long press on the earth button opens ShortChartList, which shows three of the four
		// charts.
		activity.findViewById(R.id.earth).performLongClick();
		request = shadowOf(activity).getNextStartedActivityForResult().intent;
		ShortChartList shortList = Robolectric.buildActivity(ShortChartList.class, request).setup().get();
		assertEquals(3, shortList.getListView().getAdapter().getCount());

		list = Robolectric.buildActivity(ChartList.class, request).setup().get();
		lv = list.getListView();
		ContextMenuBuilder offered = new ContextMenuBuilder(list);
		// Deletion is offered for row 3 but not for row 2, the world chart.
		list.onCreateContextMenu(offered, lv, new AdapterContextMenuInfo(null, 2, 2));
		assertNull(offered.findItem(R.id.delete_chart));
		list.onCreateContextMenu(offered, lv, new AdapterContextMenuInfo(null, 3, 3));
		assertNotNull(offered.findItem(R.id.delete_chart));
		// The anonymous item supplies the menu info that a real context menu would carry, pointing
		// at row 3.
		list.onContextItemSelected(new RoboMenuItem(R.id.delete_chart) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 3, 3);
			}
		});
		// Deleting C removes its chart info file, its tile folder and its list entry, leaving
		// three rows.
		assertFalse(far.exists());
		assertFalse(new File(appFiles(), "C").exists());
		assertFalse(MarineNavigator.getBSBChartList().containsKey("C.mnx"));
		assertEquals(3, lv.getAdapter().getCount());
	}

	@Test
	public void exitAndRotationKeepTheState() throws Exception {
		MarineNavigator activity = start();
		importChart(activity, "A", 54.2, 10.0, 54.0, 10.3);
		activity.findViewById(R.id.lupe_plus).performClick();
		ChartView chartView = MarineNavigator.getChartView();
		touch(chartView, MotionEvent.ACTION_DOWN, 100, 100);
		touch(chartView, MotionEvent.ACTION_UP, 90, 80);
		// The centre after the gesture is kept so that the exact same position can be compared
		// after the restart.
		ChartPosition centre = new ChartPosition(chartView.getmidScreenPosition().x, chartView.getmidScreenPosition().y);
		NavigationView navigationView = activity.findViewById(R.id.navigation_view);
		navigationView.mark.setPosition(new MarineLocation(10.1, 54.1));
		// the import left the mode on Manual: FollowShip, then FollowMarker
		activity.findViewById(R.id.scroll_mode).performClick();
		activity.findViewById(R.id.scroll_mode).performClick();

		// recreate() replaces the activity the way a rotation does; the chart, the zoom and the
		// marker must carry over.
		activity = controller.recreate().get();
		assertEquals("A", MarineNavigator.getChartView().getChart().name);
		assertEquals(4, MarineNavigator.getChartView().getZoom());
		assertEquals(10.1, ((NavigationView) activity.findViewById(R.id.navigation_view)).mark.getPosition().getLongitude(), 1e-6);

		// Back asks for confirmation, and its positive button finishes the activity; stop() then
		// completes the teardown.
		activity.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		stop();

		// The new start must restore the chart, the zoom, the exact centre, the visible marker and
		// the marker scroll mode.
		activity = start();
		chartView = MarineNavigator.getChartView();
		assertEquals("A", chartView.getChart().name);
		assertEquals(4, chartView.getZoom());
		assertEquals(centre.x, chartView.getmidScreenPosition().x, 0);
		assertEquals(centre.y, chartView.getmidScreenPosition().y, 0);
		navigationView = activity.findViewById(R.id.navigation_view);
		assertTrue(navigationView.mark.isVisible());
		assertEquals(54.1, navigationView.mark.getPosition().getLatitude(), 1e-5);
		assertEquals(R.drawable.ic_launcher_focus_marker, imageOf(activity, R.id.scroll_mode));
	}

	/** Makes the running import end while the activity is replaced, when no handler takes its final message. */
	private static void endImportOnDestroy(Activity activity) {
		Thread importThread = ((ImportCtx) ReflectionHelpers.getField(activity, "importCtx")).readRasterDataThread;
		// Callbacks registered on an Activity fire only for that activity, so only its own
		// destruction waits; the other callbacks do nothing.
		activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity destroyed) {
				try {
					// join blocks the main thread until the import thread ends; an interrupt fails
					// the test.
					importThread.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void onActivityCreated(Activity a, Bundle state) {}
			@Override
			public void onActivityStarted(Activity a) {}
			@Override
			public void onActivityResumed(Activity a) {}
			@Override
			public void onActivityPaused(Activity a) {}
			@Override
			public void onActivityStopped(Activity a) {}
			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
		});
	}

	@Test
	public void rotationKeepsARunningImportGoing() throws Exception {
		File kap = write(new File(bsbRoot(), "L.KAP"), Kap.build(Kap.mercatorHeader("Large", 2400, 3200, 55, 10, 54, 12), 2400, 3200));
		MarineNavigator activity = start();
		startImport(activity, kap);
		ImportCtx importCtx = ReflectionHelpers.getField(activity, "importCtx");
		endImportOnDestroy(activity);
		// The new activity must take over the running import and end with the Large chart shown
		// and its level 8 tiles written.
		activity = controller.recreate().get();
		waitForImport(activity);
		assertEquals("Large", MarineNavigator.getChartView().getChart().name);
		assertTrue(new File(appFiles(), "L/8").exists());
		// the final message is replayed once, with no failure toast for a success
		assertFalse(importCtx.resendFinalProgressMessage);
		assertFalse(ShadowToast.showedToast("Unable to import chart: L.KAP"));

		// an archive entry that fails while the activity is replaced reports to the new one
		byte[] broken = Kap.build(Kap.mercatorHeader("Broken", 2400, 3200, 55, 10, 54, 12), 2400, 3200);
		// row 2880's entry of the index table points back to row 0, which fails late in the import
		ByteBuffer.wrap(broken).putInt(broken.length - 321 * 4, ByteBuffer.wrap(broken).getInt(broken.length - 3201 * 4));
		// B fails while the activity is replaced. The new activity must drop importCtx and show
		// B's failure toast, and still import S after it.
		startImport(activity, zip(new File(bsbRoot(), "rot.zip"), "B.KAP", broken, "S.KAP", Kap.chart("Small")));
		endImportOnDestroy(activity);
		activity = controller.recreate().get();
		waitForImport(activity);
		assertNull(ReflectionHelpers.getField(activity, "importCtx"));
		assertTrue(ShadowToast.showedToast("Unable to import chart: B.KAP"));
		assertTrue(new File(appFiles(), "S.mnx").exists());
	}

	@Test
	public void oldSerializedChartInfoIsConvertedAtStart() throws Exception {
		start();
		// This rebuilds the older form: the Mercator fields are copied onto the chart itself and
		// the projection is cleared. The result is saved with Java serialization as OLD.kap.
		BSBChart old = BSBChart.getInstance("world.kap");
		BSBChart.MercatorProjection mercator = (BSBChart.MercatorProjection) old.projection;
		old.xPixPerRad = mercator.xPixPerRad;
		old.yPixPerRad = mercator.yPixPerRad;
		old.longitudeBase = mercator.longitudeBase;
		old.latitudeBase = mercator.latitudeBase;
		old.xBase = mercator.xBase;
		old.yBase = mercator.yBase;
		old.projection = null;
		old.name = "Old";
		File oldFile = new File(appFiles(), "OLD.kap");
		old.chartInfoFile = oldFile;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(oldFile))) {
			out.writeObject(old);
		}
		stop();

		// The next start must convert the file: OLD.mnx appears in the list and on disk, and
		// OLD.kap is gone.
		start();
		BSBChart converted = MarineNavigator.getBSBChartList().get("OLD.mnx");
		assertEquals("Old", converted.name);
		assertFalse(oldFile.exists());
		assertEquals("Old", BSBChart.getInstance(new File(appFiles(), "OLD.mnx")).name);
		// Pixel (360, 120) still maps to longitude 90, so the copied Mercator fields reached the
		// new projection.
		MarineLocation ml = converted.getLocation(new ChartPosition(360, 120));
		assertEquals(90, ml.getLongitude(), 1e-6);
	}
}
