/*
 * Tests chart import from start to finish. A KAP file or a zip of them is picked through AppTest's
 * helpers, and the import runs on its own thread. The results are then checked in the files
 * folder, the chart list, the chart view and the toasts. The tests cover the tile archives of each
 * reduction level and the saved chart info of Mercator and polynomial charts. They also cover
 * archives with several charts or already imported ones, the progress dialog's skip and cancel
 * buttons, and a corrupt chart that must leave no files behind.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;
import java.util.zip.ZipFile;

public class ImportTest extends AppTest {

	@Test
	public void singleKapBecomesShownTiledChart() throws Exception {
		File kap = write(new File(bsbRoot(), "A1.KAP"),
				Kap.chart("Test Bay"));
		MarineNavigator activity = start();
		importFile(activity, kap);

		BSBChart shown = MarineNavigator.getChartView().getChart();
		assertEquals("Test Bay", shown.name);
		assertEquals(new File(appFiles(), "A1.mnx"), shown.chartInfoFile);
		// Level 1 tiles sit in the zip A1/1, with entries named by their top-left pixel. Tiles are
		// 240 x 320, so (260, 330) falls in the entry 240-320 at local pixel (20, 10).
		try (ZipFile tiles = new ZipFile(new File(appFiles(), "A1/1"))) {
			// The points hit both sides of each tile border and the far corner (299, 399), which
			// lies inside the 60 x 80 remainder tile.
			for (int[] p : new int[][] { { 10, 10 }, { 239, 319 }, { 240, 0 }, { 299, 399 }, { 260, 330 } }) {
				String name = (p[0] / 240 * 240) + "-" + (p[1] / 320 * 320);
				Bitmap tile = BitmapFactory.decodeStream(tiles.getInputStream(tiles.getEntry(name)));
				// Each pixel must keep the palette colour that Kap.color gives for it, so a row or
				// run decoded out of place fails here.
				assertEquals(name, Kap.PALETTE[Kap.color(p[0], p[1])], tile.getPixel(p[0] % 240, p[1] % 320));
			}
		}
		for (String level : new String[] { "2", "4", "8" }) {
			try (ZipFile reduced = new ZipFile(new File(appFiles(), "A1/" + level))) {
				// Each of levels 2, 4 and 8 must have at least its top-left tile.
				assertNotNull(reduced.getEntry("0-0"));
			}
		}
		BSBChart parsed = BSBChart.getInstance(new File(appFiles(), "A1.mnx"));
		assertEquals("Test Bay", parsed.name);
		assertEquals(300, parsed.size.x);
		assertEquals(400, parsed.size.y);
		assertEquals(50000f, parsed.scale, 0);
		assertTrue(parsed.projection instanceof BSBChart.MercatorProjection);
		// The bottom-right pixel (300, 400) must map to the corner REF point at 54.0 N, 10.3 E
		// that Kap.chart writes there.
		MarineLocation corner = parsed.getLocation(new ChartPosition(300, 400));
		assertEquals(54.0, corner.getLatitude(), 1e-6);
		assertEquals(10.3, corner.getLongitude(), 1e-6);

		// After stop and a new start, the chart is still in the list, so the list outlives the
		// activity.
		stop();
		start();
		assertTrue(MarineNavigator.getBSBChartList().containsKey("A1.mnx"));
	}

	@Test
	public void polynomialChartsRoundTrip() throws Exception {
		// lon = 10 + 0.001 x, lat = 54.2 - 0.0005 y, given as coefficients in one header and
		// only as REF points of a non-Mercator projection in the other
		MarineNavigator activity = start();
		for (String[] chart : new String[][] { { "P1", Kap.polynomialHeader("Given", true) }, { "P2", Kap.polynomialHeader("Fitted", false) } }) {
			importFile(activity, write(new File(bsbRoot(), chart[0] + ".KAP"), Kap.build(chart[1], 300, 400)));
			BSBChart parsed = BSBChart.getInstance(new File(appFiles(), chart[0] + ".mnx"));
			assertTrue(chart[0], parsed.projection instanceof BSBChart.PolynomialProjection);
			MarineLocation ml = parsed.getLocation(new ChartPosition(120, 80));
			// From lon = 10 + 0.001 x and lat = 54.2 - 0.0005 y, pixel (120, 80) gives 10.12 and
			// 54.16.
			assertEquals(chart[0], 10.12, ml.getLongitude(), 1e-6);
			assertEquals(chart[0], 54.16, ml.getLatitude(), 1e-6);
			ChartPosition cp = parsed.getPosition(new MarineLocation(10.25, 54.05));
			// The inverse: 10.25 gives x = 0.25 / 0.001 = 250, and 54.05 gives y = 0.15 / 0.0005 =
			// 300, within 0.01 px.
			assertEquals(chart[0], 250, cp.x, 1e-2);
			assertEquals(chart[0], 300, cp.y, 1e-2);
		}

		// REF points on one diagonal give no polynomial fit, so the chart falls back to Mercator
		String diagonal = "BSB/NA=Diagonal,NU=3,RA=300,400\r\nKNP/SC=25000,PR=POLYCONIC,SK=0.0,UN=METERS\r\n"
				+ "REF/1,0,0,54.2,10.0\r\nREF/2,100,100,54.15,10.1\r\nREF/3,200,200,54.1,10.2\r\nREF/4,300,300,54.05,10.3\r\n" + Kap.palette();
		// All four points satisfy x = y, so the fit cannot tell x from y.
		importFile(activity, write(new File(bsbRoot(), "P3.KAP"), Kap.build(diagonal, 300, 400)));
		assertTrue(BSBChart.getInstance(new File(appFiles(), "P3.mnx")).projection instanceof BSBChart.MercatorProjection);
	}

	@Test
	public void archiveImportsEachNewChart() throws Exception {
		File archive = zip(new File(bsbRoot(), "set.zip"), "set/A1.KAP", Kap.chart("One"), "set/A2.KAP", Kap.chart("Two"));
		MarineNavigator activity = start();
		// importFile returns the progress titles, and each chart of the archive must have had its
		// own "Importing chart i of 2" dialog.
		Set<String> titles = importFile(activity, archive);
		assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Importing chart 1 of 2", "Importing chart 2 of 2")));
		assertEquals("One", BSBChart.getInstance(new File(appFiles(), "A1.mnx")).name);
		assertEquals("Two", BSBChart.getInstance(new File(appFiles(), "A2.mnx")).name);

		// A second import of the same archive finds both charts current, imports nothing and only
		// shows the toast.
		importFile(activity, archive);
		assertEquals("No charts found or all charts are up-to-date", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void skipOneAndCancelStopTheRunningChart() throws Exception {
		// At 2400 x 3200 pixels, the first chart of each archive is still being imported when the
		// dialog button is pressed.
		byte[] large = Kap.build(Kap.mercatorHeader("Large", 2400, 3200, 55, 10, 54, 12), 2400, 3200);
		MarineNavigator activity = start();
		// startImport does not wait, so the latest dialog is the large chart's progress dialog;
		// its negative button skips only that chart, and S1 after it is still imported.
		startImport(activity, zip(new File(bsbRoot(), "skip.zip"), "L1.KAP", large, "S1.KAP", Kap.chart("Small")));
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForImport(activity);
		assertFalse(new File(appFiles(), "L1.mnx").exists());
		assertTrue(new File(appFiles(), "S1.mnx").exists());

		// The positive button cancels the whole archive: neither chart keeps its info file, and
		// the rasterDataTmp file is gone too.
		startImport(activity, zip(new File(bsbRoot(), "cancel.zip"), "L2.KAP", large, "S2.KAP", Kap.chart("Small")));
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForImport(activity);
		assertFalse(new File(appFiles(), "L2.mnx").exists());
		assertFalse(new File(appFiles(), "S2.mnx").exists());
		assertFalse(new File(appFiles(), "rasterDataTmp").exists());
	}

	@Test
	public void brokenChartEndsInToastAndLeavesNothing() throws Exception {
		// Kap.build ends with one int per row, 400 here, followed by the table's own offset: 401
		// ints. So row 0's entry starts 401 * 4 bytes before the end.
		byte[] data = Kap.chart("Broken");
		// the first row's entry of the index table points past the end of the file
		java.nio.ByteBuffer.wrap(data).putInt(data.length - 401 * 4, data.length + 10);
		MarineNavigator activity = start();
		importFile(activity, write(new File(bsbRoot(), "B1.KAP"), data));
		// A failed import shows this toast and leaves no chart info, no tile folder, no
		// rasterDataTmp file and no list entry.
		assertEquals("Unable to import chart: B1.KAP", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(appFiles(), "B1.mnx").exists());
		assertFalse(new File(appFiles(), "B1").exists());
		assertFalse(new File(appFiles(), "rasterDataTmp").exists());
		assertFalse(MarineNavigator.getBSBChartList().containsKey("B1.mnx"));
	}
}
