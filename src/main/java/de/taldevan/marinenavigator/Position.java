package de.taldevan.marinenavigator;

/**
 * A point in pixels, the base of chart and screen positions.
 */
public class Position
{
	/**
	 * Public and mutable; callers set x and y directly.
	 */
	public float x, y;

	/**
	 * Starts at 0, 0.
	 */
	public Position()
	{
	}

	public Position(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
