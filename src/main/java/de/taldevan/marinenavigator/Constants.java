package de.taldevan.marinenavigator;

public class Constants {
	// Earth's radius := 6 371 km
	public static final float EARTH_RADIUS = 6371000;
	
	public static final float NM = 1852;		// nautical mile in m
	public static final float MI = 1609.344f;	// international mile in m
	public static final float YMI = 1760;		// yards per mile

	/**
	 * Zoom values are divisors: 8 shows tiles 1:1, so the largest value gives the smallest map and
	 * is named MIN_ZOOM.
	 */
	public static final int NEUTRAL_ZOOM = 8;
	public static final int MIN_ZOOM = 64;
	public static final int MAX_ZOOM = 1;

	// Arbeitsverzeichnis im public Verzeichnisbaum
	public static final String APP_FILES_PATH = "Android/data/%s/files";
	public static final String NAVIGATOR_LITE_FILES_PATH = String.format(APP_FILES_PATH, "de.taldevan.marinenavigator");

	public static final String NAVIGATOR_BASE_CHART_NAME = "world.kap";
	
	// Tile Dimensions
	public static final int TILE_WIDTH = 240;
	public static final int TILE_HEIGHT = 320;
	
	
	/**
	 * Fixed for the app because String.hashCode is defined by the language, widened from int.
	 */
	public static final long UNIQUE_MARINE_NAVIGATOR_ID = "Marine Navigator".hashCode();
	
	public static final long UNIQUE_HW_ID_VERSION = 1;
}
