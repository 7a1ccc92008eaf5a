/*
 * Drives the main navigator through its options menu and checks what each item opens: help,
 * settings whose choices change the panel texts, and the splash screen with its store link. The
 * first start's splash intent is taken off with nextStarted before select is used.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class MenuActivitiesTest extends AppTest {

	/**
	 * Feeds the item id through the activity's own menu handler and returns the next started
	 * intent, which is null when nothing was started.
	 */
	private static Intent select(MarineNavigator activity, int item) {
		activity.onOptionsItemSelected(new RoboMenuItem(item));
		return nextStarted(activity);
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		MarineNavigator activity = start();
		nextStarted(activity); // the splash screen of the first start
		Intent intent = select(activity, R.id.show_help);
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		// read() gives the first byte or -1 at the end, so a positive value shows the bundled page
		// is present and not empty.
		assertTrue(help.getAssets().open("help.html").read() > 0);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsChangeWhatThePanelsPrint() {
		MarineNavigator activity = start();
		nextStarted(activity);
		Intent intent = select(activity, R.id.settings);
		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		((ListPreference) preferences.findPreference("unit_systems")).setValue("1");
		((ListPreference) preferences.findPreference("position_format")).setValue("1");
		preferences.onOptionsItemSelected(new RoboMenuItem(R.id.show_help));
		assertEquals(Help.class.getName(), shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());

		// The expected texts trace the arguments: 54.25° is 54°15.000'N, 10.5° is 10°30.000'E, and
		// speed 5 times 3.6 gives 18.0 km/h.
		fix(10.5, 54.25, 45, 5);
		assertEquals("COG:  45° SOG: 18.0km/h", text(activity, R.id.ship_course));
		assertEquals("54°15.000'N  10°30.000'E", text(activity, R.id.ship_pos));

		((NavigationView) activity.findViewById(R.id.navigation_view)).mark.setPosition(new MarineLocation(10.5, 54.35));
		drawNavigation(activity);
		assertTrue(text(activity, R.id.mark_bearing), text(activity, R.id.mark_bearing).matches("BRG:   0° DIS: 11\\.1\\d\\dkm \\(LD\\)"));
	}

	@Test
	public void splashScreenShowsOncePerVersionAndOffersTheStore() {
		MarineNavigator activity = start();
		Intent intent = nextStarted(activity);
		assertEquals(SplashScreen.class.getName(), intent.getComponent().getClassName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
		splash.findViewById(R.id.buy_full_version).performClick();
		Intent store = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=de.taldevan.marinenavigator", store.getDataString());
		assertFalse(splash.isFinishing());
		splash.findViewById(R.id.proceed_with_lite_version).performClick();
		assertTrue(splash.isFinishing());

		assertEquals(SplashScreen.class.getName(), select(activity, R.id.upgrade).getComponent().getClassName());
		stop();
		// After a restart nothing is started, so the splash does not repeat for the same version.
		assertNull(nextStarted(start()));
	}
}
