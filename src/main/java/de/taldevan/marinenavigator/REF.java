/*
 * Pairs a chart pixel position with a geographic location and writes them out by hand as two ints
 * followed by two doubles, longitude before latitude.
 */
package de.taldevan.marinenavigator;

import android.location.Location;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class REF implements Externalizable 
{
	private static final long serialVersionUID = -2141370615228442127L;
	public ChartPosition	position;
	public Location		location;
	
	public REF()
	{
		position = new ChartPosition();
		location = new Location("gps");
	}
	
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// The int cast truncates any fractional pixel coordinate, so a round trip keeps only whole
		// pixels.
		out.writeInt((int)position.x);
		out.writeInt((int)position.y);
		out.writeDouble(location.getLongitude());
		out.writeDouble(location.getLatitude());
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException 
	{
		// Reads must follow the write order exactly and fill the objects created by the
		// constructor in place.
		position.x = in.readInt(); 
		position.y = in.readInt(); 
		location.setLongitude(in.readDouble());
		location.setLatitude(in.readDouble());
	}
}
