/*
 * Narrows the chart list to the charts whose outline contains the location at the screen centre of
 * the displayed chart, and sets each chart's attribute along the way.
 */
package de.taldevan.marinenavigator;

import java.util.ArrayList;

public class ShortChartList extends ChartList 
{

	// Keeps only the charts whose outline contains the location at the middle of the screen
	@Override
	protected ArrayList<BSBChart> collectCharts() 
	{
		// A copy is filtered, so removals do not disturb the loop over the map's values.
		ArrayList<BSBChart> chartlist = new ArrayList<BSBChart>(MarineNavigator.getBSBChartList().values());
    	BSBChart c = MarineNavigator.getChartView().bSBChart;
		ChartPosition cp = MarineNavigator.getChartView().getmidScreenPosition();
		MarineLocation ml = c.getLocation(cp);
    	for(BSBChart chart : MarineNavigator.getBSBChartList().values())
    	{
    		if(chart.hasLocationData)
    		{
    			if(Helper.windingNumberPolygon(ml,chart.polygon.toArray(new MarineLocation[chart.polygon.size()]),chart.isDateLineCrossing))
    				chart.attribute = BSBChart.Attribute.IN_VIEW;
    			else
    				chartlist.remove(chart);
    		}
    		else
    			chart.attribute = BSBChart.Attribute.NO_CHART;
    	}
		// This is set after the loop, so the displayed chart ends up ACTIVE even if the loop
		// marked it IN_VIEW.
		c.attribute = BSBChart.Attribute.ACTIVE;
		return chartlist;
	}

}
