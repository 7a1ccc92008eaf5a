/*
 * Tests chart data away from the screen. They write and read the chart index through MnxSerializer
 * and MnxParser, and refit a Polynomial. They check rhumb-line destinations across the date line
 * and with zero distance. They also read a chart info file that starts with a byte-order mark in
 * UTF-8, UTF-16BE or UTF-16LE. The index and mark tests start the app first, so the files folder,
 * the chart list and the world chart are in place.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

public class ChartDataTest extends AppTest {

	@Test
	public void chartListFileKeepsChartsAfterAPolynomialOne() throws Exception {
		MarineNavigator activity = start();
		// Both charts are imported rather than built by hand, so the serialized entries are the
		// app's own: one polynomial, one Mercator.
		importFile(activity, write(new File(bsbRoot(), "P.KAP"), Kap.build(Kap.polynomialHeader("Poly", true), 300, 400)));
		importFile(activity, write(new File(bsbRoot(), "M.KAP"),
				Kap.chart("Merc")));
		ConcurrentHashMap<String, BSBChart> charts = new ConcurrentHashMap<>();
		charts.put("P.mnx", MarineNavigator.getBSBChartList().get("P.mnx"));
		charts.put("M.mnx", MarineNavigator.getBSBChartList().get("M.mnx"));

		File index = new File(appFiles(), "index.mnx");
		MnxSerializer serializer = new MnxSerializer(index);
		serializer.serialize(charts);
		serializer.close();
		String xml = new String(Files.readAllBytes(index.toPath()), "UTF-8");
		// Order matters for the parse below: the Mercator entry must still be read after the
		// polynomial entry and its extra data.
		assertTrue("polynomial chart first", xml.indexOf("<na>Poly</na>") < xml.indexOf("<na>Merc</na>"));

		ConcurrentHashMap<String, BSBChart> parsed = new ConcurrentHashMap<>();
		MnxParser parser = new MnxParser(index);
		// The callback never cancels and ignores the percentages, so parse always reads the whole
		// file.
		MnxParser.IUpdateProgress progress = new MnxParser.IUpdateProgress() {
			public boolean isTaskCancelled() {
				return false;
			}

			public void setProgress(float percent) {
			}
		};
		parser.parse(parsed, progress);
		parser.close();
		assertEquals(2, parsed.size());
		assertTrue(parsed.get("P.mnx").projection instanceof BSBChart.PolynomialProjection);
		assertEquals("Merc", parsed.get("M.mnx").name);

		// a chart without the optional pr/un pair, followed by another one
		String merc = xml.substring(xml.lastIndexOf("<bc "), xml.lastIndexOf("</bc>") + 5).replaceAll("<pr>.*</un>", "");
		// The regex has no DOTALL flag, so it removes the span from <pr> to </un> only where both
		// sit on one line. The trimmed element is written twice, once renamed to N.mnx, so the
		// parse must carry on to the entry after one that lacks the pair.
		write(index, ("<bcl>" + merc.replace("M.mnx", "N.mnx") + merc + "</bcl>").getBytes("UTF-8"));
		parsed.clear();
		parser = new MnxParser(index);
		parser.parse(parsed, progress);
		parser.close();
		assertEquals(2, parsed.size());
		assertEquals("Merc", parsed.get("M.mnx").name);
	}

	@Test
	public void polynomialRefitLeavesNoTermOfTheEarlierOne() {
		Polynomial p = new Polynomial(2);
		// Every earlier coefficient is nonzero, so any term that the refit does not overwrite
		// would show in the value checked below.
		p.setCoefficients("2,1,1,1,1,1,1".split(","), 0);
		// b = 1 + 2x + 3y on three points, which only the linear terms can fit
		assertTrue(p.calculateCoefficients(new double[] { 0, 1, 0 }, new double[] { 0, 0, 1 }, new double[] { 1, 3, 4 }));
		// With b = 1 + 2x + 3y, the point (2, 2) gives 1 + 4 + 6 = 11; any leftover quadratic term
		// would change this value.
		assertEquals(11, p.getValue(2, 2), 1e-9);
	}

	@Test
	public void rhumbLineDestinationWrapsTheDateLineAndStaysForZeroDistance() {
		// One nautical mile as an arc on a sphere of radius 6371000 m: NM / R gives radians, and
		// times 180 / π gives degrees.
		double mile = Constants.NM / 6371000.0 * 180 / Math.PI;
		MarineLocation west = new MarineLocation(-179.99, 0).destination(270, Constants.NM);
		// Going west from -179.99 passes -180, so the expected longitude is the unwrapped one plus
		// 360; going east it is minus 360.
		assertEquals(-179.99 - mile + 360, west.getLongitude(), 1e-6);
		assertEquals(0, west.getLatitude(), 1e-9);
		MarineLocation east = new MarineLocation(179.99, 0).destination(90, Constants.NM);
		assertEquals(179.99 + mile - 360, east.getLongitude(), 1e-6);

		// A zero distance must return the start point unchanged, in both longitude and latitude.
		MarineLocation same = new MarineLocation(10, 45).destination(90, 0);
		assertEquals(10, same.getLongitude(), 1e-9);
		assertEquals(45, same.getLatitude(), 1e-9);
	}

	@Test
	public void chartInfoWithAByteOrderMarkIsReadInItsEncoding() throws Exception {
		start();
		BSBChart world = BSBChart.getInstance("world.kap");
		world.name = "Wörld";
		File plain = new File(appFiles(), "W.mnx");
		world.chartInfoFile = plain;
		MnxSerializer serializer = new MnxSerializer(plain);
		serializer.serialize(world);
		serializer.close();
		String xml = new String(Files.readAllBytes(plain.toPath()), "UTF-8");
		for (String encoding : new String[] { "UTF-8", "UTF-16BE", "UTF-16LE" }) {
			// Prefixing U+FEFF and encoding in each charset writes that charset's mark first. The
			// umlaut in the name reads back correctly only if the reader uses the encoding the
			// mark chose.
			write(plain, ("\uFEFF" + xml).getBytes(encoding));
			assertEquals(encoding, "Wörld", BSBChart.getInstance(plain).name);
		}
	}
}
