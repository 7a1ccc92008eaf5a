/*
 * A Position with a bearing; only the three-argument constructor sets the bearing, the others
 * leave it 0.
 */
package de.taldevan.marinenavigator;

public class ChartPosition extends Position {
    public float bearing;

    public ChartPosition() {

    }

    public ChartPosition(float x, float y) {
        super(x, y);
    }

    public ChartPosition(int x, int y, float bearing) {
        this.x = x;
        this.y = y;
        this.bearing = bearing;
    }
}
