package de.taldevan.marinenavigator;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Helper {

	// Deletes all files and subdirectories under dir, then dir itself.
	// Returns whether dir itself could be deleted.
	public static boolean deleteDirectory(File dir) {
		if (dir.exists()) {
			// listFiles returns null if dir is a plain file or unreadable, which throws here;
			// failures to delete children are ignored.
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return dir.delete();
	}


	/**
	 * Nonzero winding-number test: upward edge crossings with p on the left add one, downward ones
	 * with p on the right subtract one; a point is inside when the sum is not zero. Edges wrap
	 * from the last vertex to the first.
	 */
	static public boolean windingNumberPolygon(ChartPosition p, ChartPosition[] v) {
		int windingNumber = 0;
		// loop through all edges of the polygon 
		for (int i=0; i<v.length; i++) {   // edge from V[i]  to V[i+1]
			// Half-open comparison (<= then >) counts a vertex lying exactly at p.y for only one
			// of its two edges.
			if (v[i].y <= p.y) {         // start y <= P.y
				if (v[(i + 1) % v.length].y > p.y)      // an upward crossing
					if (isLeft(v[i], v[(i + 1) % v.length], p) > 0)  // P left of edge
						++windingNumber;            // have  a valid up intersect
			}
			else {                       // start y > P.y (no test needed)
				if (v[(i + 1) % v.length].y <=  p.y)     // a downward crossing
					if (isLeft(v[i], v[(i + 1) % v.length], p) < 0)  // P right of edge
						--windingNumber;            // have  a valid down intersect
			}
		}
		return windingNumber != 0;
	}

	/**
	 * returns
	 * > 0 when cp2 is left of the line defined by cp0 and cp1.
	 * = 0 when cp2 is on the line.
	 * < 0 when cp2 is right of the line.
	 * @param cp0
	 * @param cp1
	 * @param cp2
	 * @return double
	 */
	private static double isLeft(ChartPosition cp0, ChartPosition cp1, ChartPosition cp2) {
		return ((cp1.x - cp0.x) * (cp2.y - cp0.y) - (cp2.x - cp0.x) * (cp1.y - cp0.y));
	}

	static public boolean windingNumberPolygon(MarineLocation p, MarineLocation[] v, boolean dateLineCorrection) {
		if (dateLineCorrection) {
			// Shifting negative longitudes by 360 lets a polygon across the 180 degree meridian
			// stay contiguous; this mutates the caller's vertices.
			if (p.getLongitude() < 0) {
				p = new MarineLocation(p.getLongitude() + 360, p.getLatitude());
			}
			for (int i=0; i<v.length; i++) {
				if (v[i].getLongitude() < 0) {
					v[i].setLongitude(v[i].getLongitude() + 360);
				}
			}
		}
		int windingNumber = 0;
		// loop through all edges of the polygon 
		for (int i=0; i<v.length; i++) {   // edge from V[i]  to V[i+1]
			if (v[i].getLatitude() <= p.getLatitude()) {         // start y <= P.y
				if (v[(i + 1) % v.length].getLatitude() > p.getLatitude())      // an upward crossing
					if (isLeft(v[i], v[(i + 1) % v.length], p) > 0)  // P left of edge
						++windingNumber;            // have  a valid up intersect
			}
			else {												 // start y > P.y (no test needed)
				if (v[(i + 1) % v.length].getLatitude() <=  p.getLatitude())     // a downward crossing
					if (isLeft(v[i], v[(i + 1) % v.length], p) < 0)  // P right of edge
						--windingNumber;            			 // have  a valid down intersect
			}
		}
		return windingNumber != 0;
	}

	/**
	 * returns
	 * > 0 when cp2 is left of the line defined by cp0 and cp1.
	 * = 0 when cp2 is on the line.
	 * < 0 when cp2 is right of the line.
	 * @param cp0
	 * @param cp1
	 * @param cp2
	 * @return double
	 */
	private static double isLeft(MarineLocation cp0, MarineLocation cp1, MarineLocation cp2) {
		return ((cp1.getLongitude() - cp0.getLongitude()) * (cp2.getLatitude() - cp0.getLatitude())
				- (cp2.getLongitude() - cp0.getLongitude()) * (cp1.getLatitude() - cp0.getLatitude()));
	}

	/**
	 * Selects directories that are readable (to be used by File.listFiles())
	 */
	public static class OnlyDirectories implements FileFilter {
		public boolean accept(File file) {
			// Only readable directories pass; plain files are rejected.
			return file.isDirectory() ? file.canRead() : false;
		}
	}

	/**
	 * Selects files with specific extension (to be used by File.list())
	 */
	public static class OnlyExtensions implements FilenameFilter {
		private String ext;

		public OnlyExtensions(String ext) {
			// Upper-casing both sides makes the match case-insensitive, e.g. "kap" matches
			// "CHART.Kap".
			this.ext = "." + ext.toUpperCase();
		}

		public boolean accept(File dir, String filename) {
			return filename.toUpperCase().endsWith(this.ext);
		}
	}

	/**
	 * Selects files that are '~.zip' chart archives (to be used by File.listFiles())
	 */
	public static class OnlyChartArchives implements FileFilter {
		public boolean accept(File file) {
			if (file.getName().toUpperCase().endsWith(".ZIP")) {
				// Any .zip that cannot be opened counts as not a chart archive.
				try (ZipFile chartArchive = new ZipFile(file)) {
					Enumeration<? extends ZipEntry> zipEntries = chartArchive.entries();
					while (zipEntries.hasMoreElements()) {
						String zipEntryName = zipEntries.nextElement().getName();
						if (zipEntryName.toUpperCase().endsWith(".KAP")) return true;
					}
				}
				catch (Exception e) {}
			}
			return false;
		}
	}
}
