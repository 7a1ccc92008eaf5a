/*
 * Orders charts by how near their raster center lies to the location under the middle of the
 * current chart view. That location is captured once, when the comparator is built, and charts
 * without location data sort last.
 */
package de.taldevan.marinenavigator;

import java.util.Comparator;

public class ChartComparator implements Comparator<BSBChart> {
    MarineLocation ml;

    ChartComparator() {
        BSBChart c = MarineNavigator.getChartView().bSBChart;
        ChartPosition cp = MarineNavigator.getChartView().getmidScreenPosition();
        ml = c.getLocation(cp);
    }

    @Override
    public int compare(BSBChart chartA, BSBChart chartB) {
            return Double.compare(distanceTo(chartA), distanceTo(chartB));
    }

    private double distanceTo(BSBChart ch) {
        double d;
        if (ch.hasLocationData) {
            MarineLocation ml2 = ch.getLocation(new ChartPosition(ch.size.x / 2, ch.size.y / 2));
            double deltaLat = ml2.getLatitude() - ml.getLatitude();
            double deltaLon = ml2.getLongitude() - ml.getLongitude();
            // A sum of squared degree differences with no scaling: charts 1 degree of latitude and
            // 2 degrees of longitude apart give 5.
            d = deltaLat * deltaLat + deltaLon * deltaLon;
        } else {
            d = Double.MAX_VALUE;
        }
        return d;
    }
}
