/*
 * Extends the platform Location with a spherical Mercator model for navigation and with
 * serialisation of its fields. writeExternal and readExternal exchange one HashMap keyed by the
 * string constants, so both must agree on keys and boxed types: Double for latitude, longitude and
 * altitude, Float for accuracy and speed, Long for time. bearingTo, distanceTo and destination
 * take degrees from the getters and convert to radians inside; distanceTo and destination scale by
 * Constants.EARTH_RADIUS, so their distances share its unit. convertLatitude and convertLongitude
 * format the coordinates as display text.
 */
package de.taldevan.marinenavigator;

import android.location.Location;
import android.os.Bundle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/*
 * the ellipsoid calculations of Location are not used here,
 * spherical Mercator projection is used for
 * bearing to/distance to/destination calculations.
 */
public class MarineLocation extends Location implements Externalizable {
	public static final long serialVersionUID = 1L;
	/**
	 * Keys of the serialised map and of the extras bundle; LABEL is read and written by neither
	 * serialisation method.
	 */
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	public static final String ALTITUDE = "Altitude";
	public static final String ACCURACY = "Accuracy";
	public static final String SPEED = "Speed";
	public static final String TIME = "Time";
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	public static final String COMMENT = "Comment";
	public static final String SYMBOL = "Symbol";
	public static final String LABEL = "Label";

	public MarineLocation(String provider) {
		super(provider);
		setLatitude(0);
		setLongitude(0);
	}
	
	public MarineLocation(Location location) {
		super(location);
	}

	/**
	 * Arguments are longitude first, then latitude, and destination builds its result through this
	 * order; the provider is always "gps".
	 */
	public MarineLocation(double longitude, double latitude) {
		super("gps");
		setLongitude(longitude);
		setLatitude(latitude);
	}

	public MarineLocation(double longitude, double latitude, float bearing) {
		super("gps");
		setLongitude(longitude);
		setLatitude(latitude);
		setBearing(bearing);
	}

	public MarineLocation() {
		super("gps");
	}
	
	/**
	 * Only non-null string extras under NAME, DESCRIPTION, COMMENT and SYMBOL are kept; bearing,
	 * provider and every other extra are not written.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		Map<String, Object> mapObject = new HashMap<String, Object>();
		mapObject.put(LATITUDE, getLatitude());
		mapObject.put(LONGITUDE, getLongitude());
		mapObject.put(ALTITUDE, getAltitude());
		mapObject.put(ACCURACY, getAccuracy());
		mapObject.put(SPEED, getSpeed());
		mapObject.put(TIME, getTime());
		Bundle bundle = getExtras();
		if(bundle != null) {
			String str;
			if((str = bundle.getString(NAME)) != null) {
				mapObject.put(NAME, str);
			}
			if((str = bundle.getString(DESCRIPTION)) != null) {
				mapObject.put(DESCRIPTION, str);
			}
			if((str = bundle.getString(COMMENT)) != null) {
				mapObject.put(COMMENT, str);
			}
			if((str = bundle.getString(SYMBOL)) != null) {
				mapObject.put(SYMBOL, str);
			}
		}
		out.writeObject(mapObject);
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException {
		try {
			// Each value is unboxed through a cast, so a map lacking one of the six numeric keys
			// or holding another box type throws a runtime exception here, not an IOException.
			Map<String, Object> mapObject = (Map<String, Object>)in.readObject();
			setLatitude((Double)mapObject.get(LATITUDE));
			setLongitude((Double)mapObject.get(LONGITUDE));
			setAltitude((Double)mapObject.get(ALTITUDE));
			setAccuracy((Float)mapObject.get(ACCURACY));
			setSpeed((Float)mapObject.get(SPEED));
			setTime((Long)mapObject.get(TIME));
			Bundle bundle = new Bundle();
			if(mapObject.containsKey(NAME)) {
				bundle.putString(NAME, (String)mapObject.get(NAME));
			}
			if(mapObject.containsKey(DESCRIPTION)) {
				bundle.putString(DESCRIPTION, (String)mapObject.get(DESCRIPTION));
			}
			if(mapObject.containsKey(COMMENT)) {
				bundle.putString(COMMENT, (String)mapObject.get(COMMENT));
			}
			if(mapObject.containsKey(SYMBOL)) {
				bundle.putString(SYMBOL, (String)mapObject.get(SYMBOL));
			}
			// Extras are replaced only when at least one string came back, so a map without
			// strings leaves the current extras as they are.
			if(bundle.isEmpty() == false) {
				setExtras(bundle);
			}
		} catch (ClassNotFoundException e) {
			// Wraps the ClassNotFoundException from readObject so that it fits the Externalizable
			// signature.
			throw new IOException("Class Map not found");
		}
	}

	/*
	 * uses spherical Mercator projection here
	 */
	@Override
	public float bearingTo(Location dest) {
		float bearing;

		// Shifting this location's longitude by 360 degrees keeps both longitudes on the same side
		// of the date line, e.g. 179 and -179 become 179 and 181. Only a local copy is shifted.
		double longitude = getLongitude();
		if (Math.abs(dest.getLongitude() - longitude) > 180) {
			if (longitude < 0) {
				longitude += 360;
			} else {
				longitude -= 360;
			}
		}

		// Mercator y is ln(tan(lat/2 + pi/4)); dividing degrees by 360 and multiplying by pi gives
		// half the latitude in radians.
		final double yb = Math.log(Math.tan((dest.getLatitude()
				/ 360 * Math.PI) + (Math.PI / 4)));
		final double ya = Math.log(Math.tan((getLatitude()
				/ 360 * Math.PI) + (Math.PI / 4)));
		final double xb = (dest.getLongitude() / 180 * Math.PI);
		final double xa = (longitude / 180 * Math.PI);

		double diffX = xb - xa;
		if (diffX > Math.PI) {
			diffX = diffX - (2 * Math.PI);
		} else if (diffX < -Math.PI) {
			diffX = diffX + (2 * Math.PI);
		}
		// atan2 counts counter-clockwise from east, and 90 minus it gives a compass bearing from
		// north; e.g. due north gives atan2 = 90 and bearing 0, due east gives 0 and bearing 90,
		// due west gives 180 and bearing -90, lifted to 270 below.
		bearing = 90.0f - (float) (Math.atan2((yb - ya), diffX) / Math.PI * 180.0);
		if (bearing < 0) {
			bearing += 360.0f;
		}

		return bearing;
	}
	
	/*
	 * uses rhumb line formula
	 */
	@Override
	public float distanceTo(Location dest) {
		// dPhi is the difference of the two Mercator y values, and dLat/dPhi is the rhumb line
		// stretch factor q.
		double dPhi = Math.log(Math.tan((dest.getLatitude() / 2 / 180 * Math.PI) + Math.PI / 4)/Math.tan((getLatitude() / 2 / 180 * Math.PI) + Math.PI / 4));
		double dLat = (dest.getLatitude() - getLatitude()) / 180 * Math.PI;
		// At 60 degrees the fallback gives q = 0.5, so an east-west span counts half its longitude
		// in radians.
		double q = !Double.isNaN(dLat / dPhi) ? dLat / dPhi : Math.cos(getLatitude() / 180 * Math.PI);
		double dLon = (dest.getLongitude() - getLongitude()) / 180 * Math.PI;
		// A span over 180 degrees is taken the short way round; e.g. +350 degrees (6.11 rad)
		// becomes -(2pi - 6.11) = -0.17 rad, 10 degrees west.
		if (Math.abs(dLon) > Math.PI) {
		  dLon = dLon > 0 ? -(2 * Math.PI - dLon) : (2 * Math.PI + dLon);
		}
		// The result is in metres on a sphere of the earth radius and is cut down to float.
		return (float)(Math.sqrt(dLat * dLat + q * q * dLon * dLon) * Constants.EARTH_RADIUS);
	}
	
	/*
	 * uses rhumb line formula
	 */
	public MarineLocation destination(float bearing, float distance) {
		// The distance must be in metres; dividing by the earth radius gives radians.
		double d = distance/Constants.EARTH_RADIUS; // angular distance

		// Turns degrees into a fraction of 180 so that bearing * pi is radians; e.g. 90 becomes
		// 0.5 and the angle pi/2.
		bearing /= 180.0f;
		
		double dLat = d * Math.cos(bearing * Math.PI);
		double lat2 = (getLatitude() / 180 * Math.PI) + dLat;
		double dPhi = Math.log(Math.tan(lat2 / 2.0 + Math.PI / 4.0) / Math.tan(Math.PI / 4.0 + (getLatitude() / 360 * Math.PI)));
		// A course without change of latitude gives dLat/dPhi as 0/0 = NaN (or infinite), so the
		// cosine of the start latitude is used instead.
		double q = !Double.isInfinite(dLat / dPhi) && !Double.isNaN(dLat / dPhi) ? dLat / dPhi : Math.cos(getLatitude() / 180 * Math.PI);
		// Dividing by q widens the longitude change nearer the poles for the same distance east.
		double dLon = d * Math.sin(bearing * Math.PI) / q; 
		
		// A latitude past a pole is mirrored back; e.g. 95 degrees becomes 180 - 95 = 85.
		if (Math.abs(lat2) > Math.PI / 2)
			lat2 = lat2 > 0 ? Math.PI - lat2 : -Math.PI - lat2;
		// Normalises the longitude into -pi..pi; floor also wraps a sum below -pi, where Java's %
		// would keep the dividend's sign.
		dLon = (getLongitude() / 180 * Math.PI) + dLon;
		dLon -= 2 * Math.PI * Math.floor((dLon + Math.PI) / (2 * Math.PI));
		
		return new MarineLocation(180 * dLon / Math.PI, 180 * lat2 / Math.PI);
	}

	/*
	 * outputType: 0 decimal degrees, 1 degrees and minutes, 2 degrees, minutes and seconds
	 */
	public String convertLatitude(int outputType) {
		// Any outputType other than 0, 1 or 2 returns null.
		String strLatitude = null;
		
		double degrees = Math.floor(Math.abs(getLatitude()));
		// Latitude 0 gets 'S', since only values above 0 get 'N'.
		char cLatitude = getLatitude() > 0 ? 'N' : 'S';
		
		switch(outputType) {
		case 0:
			// Subtracting half a unit of the fifth decimal makes the rounding of %8.5f act as
			// truncation, e.g. 12.345678 becomes 12.345673 and prints 12.34567; the outer abs
			// keeps a value like 0.000003 from turning into -0.000002 and showing a minus sign.
			strLatitude = String.format("%8.5f°%c", Math.abs(Math.abs(getLatitude()) - 0.000005), cLatitude);
			break;
		case 1:
			// Minutes are the fractional degrees times 60, cut to three decimals by the same
			// half-unit subtraction.
			strLatitude = String.format("%2.0f°%06.3f'%c", degrees, Math.abs((Math.abs(getLatitude()) - degrees) * 60.0 - 0.0005), cLatitude);
			break;
		case 2:
			// Whole minutes by floor; the remaining seconds are cut to one decimal by subtracting
			// 0.05 before %04.1f.
			double minutes = Math.floor((Math.abs(getLatitude()) - degrees) * 60.0);
			strLatitude = String.format("%2.0f°%02.0f'%04.1f\"%c", degrees, minutes, Math.abs((Math.abs(getLatitude()) - degrees - minutes / 60.0) * 3600.0 - 0.05), cLatitude);
			break;
		}
		return strLatitude;
	}

	/**
	 * Same three layouts as convertLatitude with three-digit degrees and E or W; longitude 0 gets
	 * 'W'.
	 */
	public String convertLongitude(int outputType) {
		String strLongitude = null;
		double degrees = Math.floor(Math.abs(getLongitude()));
		char cLongitude = getLongitude() > 0 ? 'E' : 'W'; 
		
		switch(outputType) {
		case 0:
			strLongitude = String.format("%9.5f°%c", Math.abs(Math.abs(getLongitude()) - 0.000005), cLongitude);
			break;
		case 1:
			strLongitude = String.format("%3.0f°%06.3f'%c", degrees, Math.abs((Math.abs(getLongitude()) - degrees) * 60.0 - 0.0005), cLongitude);
			break;
		case 2:
			double minutes = Math.floor((Math.abs(getLongitude()) - degrees) * 60.0);
			strLongitude = String.format("%3.0f°%02.0f'%04.1f\"%c", degrees, minutes, Math.abs((Math.abs(getLongitude()) - degrees - minutes / 60.0) * 3600.0 - 0.05), cLongitude);
			break;
		}
		return strLongitude;
	}
}
