/*
 * Starts the navigator fresh and checks its default state: the World base chart with no chart info
 * file, zoom 8, and the GPS status panel reading GPS on.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startShowsBaseChartAtNeutralZoom() {
		MarineNavigator activity = start();
		ChartView chartView = MarineNavigator.getChartView();
		assertEquals("World", chartView.getChart().name);
		assertNull(chartView.getChart().chartInfoFile);
		assertEquals(8, chartView.getZoom());
		assertEquals("GPS on", ((TextView) activity.findViewById(R.id.ship_gps_status)).getText().toString());
	}
}
