/*
 * Base of the Robolectric tests for this app. Before each test, external storage is mounted and
 * the GPS provider is enabled. start() builds MarineNavigator and keeps its controller, which
 * stop() and the tests' recreate calls use later. The helpers write KAP files and zip archives
 * under the shadowed external storage. They run an import by handing a picked path back as
 * ImportList's result and polling until the import thread is gone. They also feed GPS fixes
 * through the shadow location manager and run the main looper so the app's posted work takes
 * effect.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app as a phone does: external storage mounted, GPS on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Holds the activity started last; stop() and recreate act on it, so start() must run before
	 * either.
	 */
	protected ActivityController<MarineNavigator> controller;

	/**
	 * JUnit runs this before every test of each subclass, so start() always finds storage mounted
	 * and the GPS provider enabled.
	 */
	@Before
	public void mountStorageAndEnableGps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	protected static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	protected MarineNavigator start() {
		// setup() runs create, start, post-create, resume and visible in turn, so the activity
		// returned is fully on screen.
		controller = Robolectric.buildActivity(MarineNavigator.class).setup();
		return controller.get();
	}

	/** Ends the running app the way Exit does, so it saves its state. */
	protected void stop() {
		// Pause, stop and destroy in this order form the teardown of a finishing activity; a later
		// start() builds a new activity and a new controller.
		controller.pause().stop().destroy();
	}

	protected static File appFiles() {
		return new File(Environment.getExternalStorageDirectory(), Constants.NAVIGATOR_LITE_FILES_PATH);
	}

	protected static File bsbRoot() {
		// Source charts for the import tests go here. mkdirs leaves an existing folder as it is,
		// so repeated calls are harmless.
		File root = new File(Environment.getExternalStorageDirectory(), "BSB_ROOT");
		root.mkdirs();
		return root;
	}

	protected static File write(File file, byte[] data) throws IOException {
		// Creating the parents lets callers name files in folders that do not exist yet, such as
		// north/east under the root.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** Writes a zip archive of the given entry names and contents. */
	protected static File zip(File file, Object... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries alternate name and content. zip(f, "a.KAP", bytesA, "b.KAP", bytesB) writes
			// two entries. An odd count runs past the array, and a wrong type fails the cast.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				out.write((byte[]) entries[i + 1]);
			}
		}
		return file;
	}

	/** Draws the navigation panel, which also prints the marker's bearing and distance. */
	protected static Bitmap drawNavigation(Activity activity) {
		Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		// The bitmap is only a drawing target; tests read the TextViews that the draw updates and,
		// where asked, the bitmap's pixels.
		activity.findViewById(R.id.navigation_view).draw(new Canvas(bitmap));
		return bitmap;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the activity started last. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Feeds a picked file to the app as ImportList returns it, which starts its import. */
	protected static void startImport(MarineNavigator activity, File file) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.import_chart));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The menu item must have started ImportList for a result before the answer to that
		// request is faked.
		assertTrue(request.getComponent().getClassName().endsWith("ImportList"));
		// The picked path travels under chart_name, the same extra that ImportList returns on a
		// click in ImportListTest.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("chart_name", file.getPath()));
	}

	protected static Set<String> importFile(MarineNavigator activity, File file) throws InterruptedException {
		startImport(activity, file);
		return waitForImport(activity);
	}

	/** Returns the titles of the progress dialogs shown so far. */
	protected static Set<String> waitForImport(MarineNavigator activity) throws InterruptedException {
		// Each round advances the main looper by 100 ms and sleeps 10 ms of real time. Over 3000
		// rounds, the import thread gets about 30 s before the test fails.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ImportCtx importCtx = ReflectionHelpers.getField(activity, "importCtx");
			// The import counts as ended once the activity holds no ImportCtx, or its ImportCtx
			// has no raster thread left.
			if (importCtx == null || importCtx.readRasterDataThread == null) {
				Set<String> titles = new LinkedHashSet<>();
				// Titles come from every dialog shown so far in the test, not only this import's;
				// the LinkedHashSet drops repeats and keeps the order they were first shown in.
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof ProgressDialog) {
						titles.add(String.valueOf(shadowOf((ProgressDialog) dialog).getTitle()));
					}
				}
				return titles;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("import did not end");
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A GPS fix as the location provider reports it. */
	protected static MarineLocation fix(double lon, double lat, float bearing, float speed) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setBearing(bearing);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the registered listeners, and idle() then runs what
		// the app posted on the main looper in response.
		shadowOf(locationManager()).simulateLocation(fix);
		idle();
		// The MarineLocation is built from the same Location, so tests can compare its formatted
		// coordinates with what the screen shows.
		return new MarineLocation(fix);
	}
}
