/*
 * Screen-coordinate kind of Position that adds only its two constructors.
 */
package de.taldevan.marinenavigator;

public class ScreenPosition extends Position 
{
	public ScreenPosition ()
	{
		super();
	}
	public ScreenPosition (float x, float y)
	{
		super(x,y);
	}
}
