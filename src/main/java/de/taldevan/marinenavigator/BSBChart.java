/*
 * Imports a raster nautical chart and converts between geographic locations and chart pixels.
 * importKap reads the header through the inherited readBSBInfo and compares its editions with any
 * existing .mnx info file. calcAdditionalInfo then picks a Mercator or polynomial projection. If
 * the raster needs rebuilding, readRasterData decodes the run-length encoded rows into zipped
 * image tiles at four zoom levels inside a temporary directory, which is then swapped into place.
 * The chart is written out with MnxSerializer. convertKapToMnxInfoFile migrates a Java-serialized
 * info file to the .mnx form. The public getPosition and getLocation wrap the projection with a
 * datum shift held in dtm.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Chart header data plus a projection. It is Serializable so that info files written with Java
 * serialization can still be read back by convertKapToMnxInfoFile.
 */
public class BSBChart extends BSBInfo implements Serializable
{
	/**
	 * Must stay unchanged, or ObjectInputStream rejects the existing serialized info files as
	 * incompatible.
	 */
	private static final long serialVersionUID = -4686516286004902169L;

	private static final String TAG = BSBChart.class.getName();

	/**
	 * Transient, so it is absent after Java deserialization. It holds the tile archives "1", "2",
	 * "4" and "8" produced by readRasterData.
	 */
	public transient File rasterDataDir;
	/**
	 * Working directory that readRasterData fills; importKap renames it to rasterDataDir once all
	 * zoom levels are written.
	 */
	public transient File rasterDataTmpDir;
	public File chartInfoFile;
	
	/**
	 * Transient fields come back null from ObjectInputStream, which is why convertKapToMnxInfoFile
	 * resets this one.
	 */
	public transient Attribute attribute = Attribute.UNSPECIFIED;

	public Projection projection;	// projection
	
	public static enum Attribute
	{
		UNSPECIFIED, ACTIVE, IN_VIEW, OUT_OF_VIEW, NO_CHART, LOCKED, CHART_SET_MISSING 
	};
	
	/**
	 * Maps between locations and pixel positions. In every method, skew is the chart rotation in
	 * degrees.
	 */
	public interface Projection
	{
		abstract MarineLocation getLocation(ChartPosition cp);
		abstract ChartPosition getPosition(MarineLocation ml);
		abstract double getPixelPerNauticalMile(MarineLocation location, double skew);
		abstract double getNorthBearing(MarineLocation location, double skew);
		abstract double getNorthBearing(ChartPosition cp, double skew);
		abstract double getError();
	};

	/**
	 * Forward polynomials wpx and wpy give x and y from (longitude, latitude); inverse polynomials
	 * pwx and pwy give longitude and latitude from (x, y). On a date-line-crossing chart, negative
	 * longitudes are lifted by 360 so the fitted surface stays continuous.
	 */
	public static class PolynomialProjection implements Projection
	{
		public Polynomial wpx, wpy, pwx, pwy;
		private boolean isDateLineCrossing;
		

		public PolynomialProjection(boolean isDateLineCrossing)
		{
			this.isDateLineCrossing = isDateLineCrossing;
		}
		
		
		public void init(Polynomial wpx, Polynomial wpy, Polynomial pwx, Polynomial pwy)
		{
			this.wpx = wpx;
			this.wpy = wpy;
			this.pwx = pwx;
			this.pwy = pwy;
		}

		
		/**
		 * Fits all four polynomials to the reference points. Fewer than 12 points give degree 1,
		 * 12 to 19 give degree 2, and 20 or more give degree 3; for example, 15 points give degree
		 * 2. Because the && chain short-circuits, the fits stop at the first failure. On failure
		 * all polynomials are nulled and false is returned, so the caller can fall back to
		 * Mercator.
		 */
		public boolean init(ArrayList<REF> ref)
		{
			int nor = ref.size();
			int degree;
			
			// determines degree of polynomial
			if (nor < 12)
				degree=1;
			else if (nor < 20)
				degree=2;
			else
				degree=3;
			
			// calculate coefficients matrices
			double[] x = new double[nor];
			double[] y = new double[nor];
			double[] lon = new double[nor];
			double[] lat = new double[nor];

			for (int i = 0; i < nor; i++) {
				x[i] = ref.get(i).position.x;
				y[i] = ref.get(i).position.y;
				lon[i] = ref.get(i).location.getLongitude();
				// For example, -179.5 becomes 180.5, next to a reference point at 179.5.
				if (isDateLineCrossing && lon[i] < 0)
					lon[i] += 360.0;
				lat[i] = ref.get(i).location.getLatitude();
			}

			this.wpx = new Polynomial(degree);
			this.wpy = new Polynomial(degree);			
			this.pwx = new Polynomial(degree);
			this.pwy = new Polynomial(degree);
			boolean ok = true;

			ok = ok && wpx.calculateCoefficients(lon, lat, x);		
			ok = ok && wpy.calculateCoefficients(lon, lat, y);
			ok = ok && pwx.calculateCoefficients(x, y, lon);
			ok = ok && pwy.calculateCoefficients(x, y, lat);

			if (ok) {
				return true;
			}
			else {
				this.wpx = this.wpy = null;
				this.pwx = this.pwy = null;
				return false;
			}
		}

		
		@Override
		public ChartPosition getPosition(MarineLocation ml)
		{
			// calculate position
			double lon = ml.getLongitude();
			if (isDateLineCrossing && lon < 0)
				lon += 360.0;
			double lat = ml.getLatitude();
			// Pixel coordinates are narrowed to float; the location's bearing is carried over
			// unchanged.
			ChartPosition cp = new ChartPosition((float)wpx.getValue(lon, lat), (float)wpy.getValue(lon, lat));
			cp.bearing = (float)ml.getBearing();
			return cp;
		}

		
		@Override
		public MarineLocation getLocation(ChartPosition cp)
		{
			// calculate location
			double lon = pwx.getValue(cp.x, cp.y);
			// Undoes the date-line lift so callers always get longitudes of at most 180; for
			// example, 180.5 becomes -179.5.
			if (lon > 180.0)
				lon -= 360.0;
			MarineLocation ml = new MarineLocation("gps");
			ml.setLongitude(lon);
			ml.setLatitude(pwy.getValue(cp.x, cp.y));
			return ml;
		}

		
		@Override
		public double getPixelPerNauticalMile(MarineLocation location, double skew)
		{
			// One minute of latitude is one nautical mile, so two points half a minute north and
			// south of the location are one mile apart. Their vertical pixel distance, divided by
			// cos(skew) to undo the rotation, is pixels per mile; for example, a 12 pixel
			// difference at skew 0 gives 12. Near a 90 degree skew the cosine is almost zero, so
			// the horizontal difference is used instead.
			MarineLocation m1 = new MarineLocation(location.getLongitude(), location.getLatitude() + 0.5/60.0);
			MarineLocation m2 = new MarineLocation(location.getLongitude(), location.getLatitude() - 0.5/60.0);

			double cosSkew = Math.cos(Math.PI*skew/180.0);
			if (cosSkew > 1e-8)
				return Math.abs((getPosition(m1).y - getPosition(m2).y)/cosSkew);
			else
				return Math.abs(getPosition(m1).x - getPosition(m2).x);
		}


		@Override
		public double getNorthBearing(MarineLocation location, double skew)
		{
			ChartPosition cp0 = getPosition(location);
			// Projects a point 0.01 degree further north. atan(dx/dy) gives the meridian's tilt in
			// degrees, and skew is added to it. When dy is zero the meridian is horizontal, and
			// the sign of dx chooses +90 or -90.
			ChartPosition cp1 = getPosition(new MarineLocation(location.getLongitude(), location.getLatitude() + 0.01));
			if (cp1.y != cp0.y) {
				return Math.atan((cp1.x - cp0.x)/(cp1.y - cp0.y))*180.0/Math.PI + skew;
			}
			else if (cp1.x > cp0.x) {
				return 90.0 + skew;
			}
			else {
				return -90 + skew;
			}
		}
		
		
		@Override
		public double getNorthBearing(ChartPosition cp, double skew)
		{
			// Converts the pixel to a location first, then applies the same two-point meridian
			// test as the location overload.
			MarineLocation location = getLocation(cp);
			ChartPosition cp0 = getPosition(new MarineLocation(location.getLongitude(), location.getLatitude()));
			ChartPosition cp1 = getPosition(new MarineLocation(location.getLongitude(), location.getLatitude() + 0.01));
			if (cp1.y != cp0.y) {
				return Math.atan((cp1.x - cp0.x)/(cp1.y - cp0.y))*180.0/Math.PI + skew;
			}
			else if (cp1.x > cp0.x) {
				return 90.0 + skew;
			}
			else {
				return -90 + skew;
			}
		}
		
		
		@Override
		public double getError()
		{
			double ret = 0.0;
			
			// Largest forward fitting error in pixels; it is 0 while the forward polynomials are
			// unset, for example after a failed init.
			if (wpx != null && wpy != null)
			   ret = Math.max(wpx.error, wpy.error);

			return ret;
		}
	}


	/**
	 * Rotates by the chart skew using cosSK and sinSK. In the unrotated frame, x is linear in
	 * longitude in radians, and y is linear in the Mercator ordinate ln((1+sin lat)/(1-sin
	 * lat))/2.
	 */
	public static class MercatorProjection implements Projection
	{
		double cosSK, sinSK;
		
		public double xPixPerRad, yPixPerRad, longitudeBase, latitudeBase, xBase, yBase;
		public double errorX = 0, errorY = 0, errorLon = 0, errorLat = 0;
		private boolean isDateLineCrossing;
		
		
		public MercatorProjection(double skew, boolean isDateLineCrossing)
		{
			this.isDateLineCrossing = isDateLineCrossing;
			this.cosSK = Math.cos(skew / 180.0 * Math.PI);
			this.sinSK = Math.sin(skew / 180.0 * Math.PI);
		}

		
		public void init(double xPixPerRad, double yPixPerRad, double longitudeBase, double latitudeBase, double xBase, double yBase, double errorX, double errorY, double errorLon, double errorLat)
		{
			this.xPixPerRad = xPixPerRad;
			this.yPixPerRad = yPixPerRad;
			this.longitudeBase = longitudeBase;
			this.latitudeBase = latitudeBase;
			this.xBase = xBase;
			this.yBase = yBase;
			this.errorX = errorX;
			this.errorY = errorY;
			this.errorLon = errorLon;
			this.errorLat = errorLat;
		}
		
		
		/**
		 * Derives scales and offsets from the reference points with the lowest and highest
		 * latitude and the smallest and largest unrotated x. At least one reference point is
		 * needed; otherwise the extreme-point variables stay null and are dereferenced below.
		 */
		public void init(ArrayList<REF> ref)
		{
			REF minLatRef = null, maxLatRef = null, minLonRef = null, maxLonRef = null;
			
			double minLat = 90.0, maxLat = -90.0, minXn = Double.MAX_VALUE, maxXn = -Double.MAX_VALUE;

			for (REF ref2 : ref) {
				double lat = ref2.location.getLatitude();
				if (lat < minLat) {
					minLat    = lat;
					minLatRef = ref2;
				}
				if (lat > maxLat) {
					maxLat    = lat;
					maxLatRef = ref2;
				}
				// Unrotated x, so that extreme longitudes are found along the chart's own
				// east-west axis rather than the screen axis.
				double xn = ref2.position.x * cosSK + ref2.position.y * sinSK;
				if (xn < minXn) {
					minXn     = xn;
					minLonRef = ref2;
				}
				if (xn > maxXn) {
					maxXn     = xn;
					maxLonRef = ref2;
				}
			}

			double maxLon  = maxLonRef.location.getLongitude();
			// On a date-line-crossing chart the east-most reference has a negative longitude, so
			// it is lifted by 360 to make the longitude span positive.
			if (isDateLineCrossing)
				maxLon += 360.0;
			double maxLonXN = cosSK * maxLonRef.position.x + sinSK * maxLonRef.position.y;
			double minLonXN = cosSK * minLonRef.position.x + sinSK * minLonRef.position.y;

			double maxLatYN = sinSK * maxLatRef.position.x - cosSK * maxLatRef.position.y;
			double minLatYN = sinSK * minLatRef.position.x - cosSK * minLatRef.position.y;
	
			// Pixel span divided by longitude span in radians; for example, 1000 pixels over 10
			// degrees gives about 5730 pixels per radian.
			xPixPerRad = (maxLonXN - minLonXN) / ((maxLon - minLonRef.location.getLongitude()) / 180.0 * Math.PI);
	
			// Mercator ordinates of the southern-most and northern-most references. With skew 0,
			// YN is -y, so yPixPerRad comes out negative: pixel rows grow southward while latitude
			// grows northward.
			double bRy = (Math.log((1 + Math.sin(minLatRef.location.getLatitude() / 180.0 * Math.PI)) / (1 - Math.sin(minLatRef.location.getLatitude() / 180.0 * Math.PI)))) / 2.0;
			double tLy = (Math.log((1 + Math.sin(maxLatRef.location.getLatitude() / 180.0 * Math.PI)) / (1 - Math.sin(maxLatRef.location.getLatitude() / 180.0 * Math.PI)))) / 2.0;
			yPixPerRad = (minLatYN - maxLatYN) / (tLy - bRy);

			// longitudeBase is the longitude at unrotated x = 0, and xBase is that longitude
			// expressed in pixels, which getPosition subtracts.
			longitudeBase = minLonRef.location.getLongitude() - (minLonXN / xPixPerRad) * 180.0 / Math.PI;
			xBase         = (longitudeBase / 180.0 * Math.PI) * xPixPerRad;
	
			// yBase is chosen so that the northern-most reference maps back to its own row.
			// latitudeBase is the inverse Mercator of yBase.
			yBase         = tLy * yPixPerRad + maxLatYN;
			latitudeBase  = 180 * Math.atan(Math.sinh(yBase / yPixPerRad)) / Math.PI;

			
			// Round-trips every reference point through both directions and keeps the largest
			// deviation. A longitude difference above 180 is wrapped, so 359.9 counts as 0.1. The
			// maxima start from the current field values.
			for (REF ref2 : ref) {
				ChartPosition cp = getPosition(new MarineLocation(ref2.location));
				MarineLocation ml = getLocation(ref2.position);

				// calculate max error in [pixel]
				double err = Math.abs(cp.x - ref2.position.x);		    
				if (err > errorX)
					errorX = err;

				err = Math.abs(cp.y - ref2.position.y);		    
				if (err > errorY)
					errorY = err;

				// calculate max error in [degree]
				err = Math.abs(ml.getLongitude() - ref2.location.getLongitude());
				if (360.0 - err < err)
					err = 360 - err;
				if (err > errorLon)
					errorLon = err;

				err = Math.abs(ml.getLatitude() - ref2.location.getLatitude());		    
				if (err > errorLat)
					errorLat = err;
		    }			
		}

		
		@Override
		public ChartPosition getPosition(MarineLocation ml)
		{
			ChartPosition cp = new ChartPosition();
			
			// calculate position
			double longitude = ml.getLongitude();
			if (isDateLineCrossing && longitude < 0)
				longitude += 360.0;
			double xN = longitude / 180.0 * Math.PI * xPixPerRad - xBase;
			// Mercator ordinate scaled to pixels and shifted by yBase, then rotated by the skew.
			double yN = (Math.log((1 + Math.sin(ml.getLatitude() / 180.0 * Math.PI)) / (1 - Math.sin(ml.getLatitude() / 180.0 * Math.PI)))) / 2.0 * yPixPerRad - yBase;
			cp.x = (float) (cosSK * xN - sinSK * yN);
			cp.y = (float) (sinSK * xN + cosSK * yN);
			cp.bearing = (float)ml.getBearing(); 
			
			return cp;
		}

		
		@Override
		public MarineLocation getLocation(ChartPosition cp)
		{
			// calculate location
			MarineLocation ml = new MarineLocation("gps");
		    // Applies the inverse rotation before undoing the scaling and offsets.
		    double xN = cosSK * cp.x + sinSK * cp.y;
		    double yN = -sinSK * cp.x + cosSK * cp.y;
		    double longitude = (xN / xPixPerRad) / Math.PI * 180.0 + longitudeBase; 
		    
		    if (longitude > 180.0)
		    	longitude -= 360.0;
		    
		    ml.setLongitude(longitude);
		    // atan(sinh(m)) inverts the Mercator ordinate back to a latitude in degrees.
		    ml.setLatitude(180.0 * Math.atan(Math.sinh((yBase + yN) / yPixPerRad)) / Math.PI);
			return ml;
		}

		
		@Override
		public double getPixelPerNauticalMile(MarineLocation location, double skew)
		{
			// One minute of longitude in radians, times xPixPerRad, gives pixels per minute of
			// longitude. That minute is cos(lat) nautical miles long, so dividing by the cosine
			// gives pixels per mile; for example, 5730 pixels per radian at 60 degrees gives about
			// 3.33. Skew is not used.
			return xPixPerRad * Math.PI / 180.0 / 60.0 / Math.cos(location.getLatitude() / 180.0 * Math.PI);
		}
		
		
		@Override
		public double getNorthBearing(MarineLocation location, double skew)
		{
			// Returns 0 for every location and skew.
			return 0;
		}
		
		
		@Override
		public double getNorthBearing(ChartPosition cp, double skew)
		{
			return 0;
		}
		
		
		@Override
		public double getError()
		{
			return Math.max(errorX, errorY);
		}
	}


	/**
	 * These Mercator parameters are read by convertKapToMnxInfoFile to rebuild a
	 * MercatorProjection from a deserialized chart.
	 */
	public double xPixPerRad;	// scaling parameter in x direction
	public double yPixPerRad;	// scaling parameter in y direction
	public double longitudeBase, latitudeBase, xBase, yBase;
	// longitude/latitude position in degrees
	// xBase, yBase position in Pixels
	transient private int importProgress;
	
	boolean isEncrypted;		// true, if chart is encrypted
	public String chartSetName;
	/**
	 * Set when the east-most reference by pixel has a smaller longitude than the west-most one.
	 */
	boolean isDateLineCrossing;

	
	/**
	 * Returns null when the header cannot be parsed; otherwise the projection and polygon are
	 * derived before the chart is returned.
	 */
	public static BSBChart getInstance(String assetFileName)
	{
		BSBChart bsbChart = new BSBChart();

		boolean ok = bsbChart.readBSBInfo(assetFileName);
		if (!ok)
			bsbChart = null;
		else {
			bsbChart.calcAdditionalInfo();
		}
		return bsbChart;
	}

	
	/**
	 * The parser is closed right after parse, so the returned chart does not depend on it staying
	 * open.
	 */
	public static BSBChart getInstance(File chartInfoFile)
	{
		MnxParser parser = new MnxParser(chartInfoFile);
		BSBChart chart = parser.parse();
		parser.close();

		return chart;
	}
	
	
	/**
	 * Reads a Java-serialized chart and fills in the fields that older streams lack. It rebuilds a
	 * Mercator projection from the stored parameters with zero errors, writes the chart as a .mnx
	 * file beside the original and deletes the original. ClassNotFoundException yields null. An
	 * IOException leaves chart as already assigned, so a chart read before the failure is still
	 * returned.
	 */
	public static BSBChart convertKapToMnxInfoFile(File chartInfoFile)
	{
		BSBChart chart = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		
		try {
			
			fis = new FileInputStream(chartInfoFile);
			// resolveClass admits only the classes accepted by isChartInfoClass. Any other class
			// throws InvalidClassException, an IOException, which is caught and logged below.
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (!isChartInfoClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in chart info file");
					return super.resolveClass(desc);
				}
			};
			chart = (BSBChart)ois.readObject();
					 
			// hasLocationData is a nullable Boolean here. It counts as true when a scale is set
			// and two distinct latitude reference points exist.
			if (chart.hasLocationData == null) {
				if (chart.scale != 0 && chart.maxLatRef != null && chart.minLatRef != null && chart.maxLatRef != chart.minLatRef)
					chart.hasLocationData = true;
				else
					chart.hasLocationData = false;
			}
	
			if (chart.attribute == null) {
				chart.attribute = Attribute.UNSPECIFIED;
			}
	
			if (chart.hasLocationData == true) {
				// The "MISSING" marker is checked by importKap, which keeps the existing raster of
				// a converted chart when the CRC matches.
				chart.projectionName = "MISSING";
	
				if (chart.maxLonRef.location.getLongitude() < chart.minLonRef.location.getLongitude()) {
					chart.isDateLineCrossing = true;
				}
	
		        chart.projection = new MercatorProjection(chart.skew, chart.isDateLineCrossing);
		        ((MercatorProjection)chart.projection).init(chart.xPixPerRad, chart.yPixPerRad, chart.longitudeBase, chart.latitudeBase, chart.xBase, chart.yBase, 0, 0, 0, 0);
		      
		        // getPosition and getLocation read dtm, so it must exist whenever hasLocationData
		        // is true.
		        chart.dtm = chart.new Dtm();
			}
	
			// Builds the outline from the four corner pixels, in order: top-left, top-right,
			// bottom-right, bottom-left. Without location data getLocation returns a bare
			// location.
			if (chart.polygon == null || chart.polygon.size() < 3) {
		        chart.polygon = new ArrayList<MarineLocation>();
		        chart.polygon.add(new MarineLocation(chart.getLocation(new ChartPosition(0, 0))));
		        chart.polygon.add(new MarineLocation(chart.getLocation(new ChartPosition(chart.size.x-1, 0))));
		        chart.polygon.add(new MarineLocation(chart.getLocation(new ChartPosition(chart.size.x-1, chart.size.y-1))));
		        chart.polygon.add(new MarineLocation(chart.getLocation(new ChartPosition(0, chart.size.y-1))));
			}

			// For example, "/charts/a.KAP" becomes "/charts/a.mnx", and the raster directory
			// becomes "/charts/a".
			File newChartInfoFile = new File(chartInfoFile.getPath().replaceAll("(\\.kap$|\\.KAP)$", ".mnx"));
			chart.chartInfoFile = newChartInfoFile;
			chart.rasterDataDir = new File(newChartInfoFile.getPath().substring(0, newChartInfoFile.getPath().lastIndexOf('.')));

			MnxSerializer ms = new MnxSerializer(newChartInfoFile);
			ms.serialize(chart);
			ms.close();

			// The old file is deleted only after serialize and close have returned without an
			// exception.
			chartInfoFile.delete();			// delete old file, new one created by ms.serialize (see above)
		}
		catch (IOException ioe) {
			Log.w(TAG, String.format("Cannot open chart info file %s", chartInfoFile.getPath()));
		}
		catch (ClassNotFoundException cnfe) {
			chart = null;
			Log.w(TAG, String.format("Incompatible chart info file %s", chartInfoFile.getPath()));
		}
		finally {
			try {
				if (ois != null)
					ois.close();
				if (fis != null)
					fis.close();
			}
			catch (IOException ioe) {
				Log.e(TAG, "Cannot close resources");
			}
		}
		
		return chart;
	}
	
	
	/**
	 * Array descriptors are unwrapped first: "[[I" is reduced to "I" and accepted as a primitive
	 * array, and "[Ljava.lang.String;" becomes "java.lang.String". Accepted classes are those in
	 * this class's package and its subpackages, direct members of java.lang and java.util, and
	 * java.io.File.
	 */
	private static boolean isChartInfoClass(String name)
	{
		String className = name;
		if (className.startsWith("[")) {
			while (className.startsWith("["))
				className = className.substring(1);
			if (className.length() == 1)
				return true;	// array of primitive type
			if (!className.startsWith("L") || !className.endsWith(";"))
				return false;
			className = className.substring(1, className.length() - 1);
		}
		String ownPackage = BSBChart.class.getName().substring(0, BSBChart.class.getName().lastIndexOf('.') + 1);
		if (className.startsWith(ownPackage))
			return true;
		// The indexOf test rejects subpackages: "java.util.ArrayList" passes,
		// "java.util.zip.ZipFile" does not.
		if (className.startsWith("java.lang.") && className.indexOf('.', "java.lang.".length()) < 0)
			return true;
		if (className.startsWith("java.util.") && className.indexOf('.', "java.util.".length()) < 0)
			return true;
		return className.equals("java.io.File");
	}
	
	
	/**
	 * With chartName null, fileToImport is the chart file itself; otherwise chartName is the entry
	 * path inside the zip fileToImport. It returns null on any read, rename or raster failure.
	 * Otherwise it returns the chart, even when neither the info nor the raster needed updating.
	 */
	public static BSBChart importKap(File fileToImport, String chartName, MarineNavigator.ReadRasterDataThread readRasterDataThread)
	{
		boolean ok;
		File mnxRoot = MarineNavigator.getAppFilesDirectory();
		BSBChart chart = new BSBChart();
		ZipFile file = null;

		try {
			if (chartName == null) {
				if (mnxRoot.isDirectory() && mnxRoot.canWrite()) {
					// For example, "123.kap" gives the raster directory root/123 and the info file
					// root/123.mnx.
					chart.rasterDataDir = new File(mnxRoot, fileToImport.getName().substring(0, fileToImport.getName().lastIndexOf('.')));
					ok = chart.readBSBInfo(new FileInputStream(fileToImport));
					if (!ok) {
						return null;
					}
					chart.chartInfoFile = new File(chart.rasterDataDir.getPath() + ".mnx");
				}
				else {
					Log.e(TAG, "Cannot write into folder " + mnxRoot.getPath());
					return null;
				}
			}
			else {
				// The entry's base name without folders or extension is used; for example,
				// "dir/abc.kap" gives root/abc.
				chart.rasterDataDir = new File(mnxRoot, chartName.substring(chartName.lastIndexOf('/') + 1, chartName.lastIndexOf('.')));
				
				file = new ZipFile(fileToImport);
				
				ZipEntry entry = file.getEntry(chartName);
				// Kept so that a later import can tell whether the zip entry changed.
				chart.crc = entry.getCrc();
				ok = chart.readBSBInfo(file.getInputStream(entry));				
				if (!ok) {
					return null;
				}
				chart.chartInfoFile = new File(chart.rasterDataDir.getPath() + ".mnx");
			}
		}
		catch (FileNotFoundException fnfe) {
			Log.w(TAG, String.format("Cannot find file %s", fileToImport.getName()));
			return null;
		}
		catch (IOException ioe) {
			Log.w(TAG, String.format("Cannot open zip entry of file %s", fileToImport.getName()));
			return null;	      
		}
		finally {
			try {
				if (file != null)
					file.close();
			}
			catch (IOException ioe) {
				Log.e(TAG, "Cannot close resources");
			}
		}

		// A converted chart with the same CRC keeps its raster and gets a new info file. Otherwise
		// editions are compared. An older source or raster edition skips both updates. An equal
		// raster edition keeps the raster and updates the info only when the NTM edition is newer;
		// for example, equal editions with NTM 2.1 against 2.0 update the info only. A newer
		// source or raster edition updates both.
		boolean updateBSBInfo = true;
		boolean updateRasterData = true;
		if (chart.chartInfoFile.exists()) {
			BSBChart oldChart = BSBChart.getInstance(chart.chartInfoFile);
			if (oldChart != null) {
				if (oldChart.hasLocationData && oldChart.projectionName.equals("MISSING") && chart.crc == oldChart.crc) {
					updateRasterData = false;
				}
				else {
					// check source edition
					if (chart.sourceEdition < oldChart.sourceEdition) {
						updateBSBInfo = false;
						updateRasterData = false;
					}
					else if (chart.sourceEdition == oldChart.sourceEdition) {

						if (chart.rasterEdition < oldChart.rasterEdition) {
							updateBSBInfo = false;
							updateRasterData = false;
						}
						else if (chart.rasterEdition == oldChart.rasterEdition) {

							// BSBInfo is considered up to date if the NTM major and minor editions are the same or older than the existing file 
							if (chart.ntmMajorEdition < oldChart.ntmMajorEdition
									|| chart.ntmMajorEdition == oldChart.ntmMajorEdition && chart.ntmMinorEdition <= oldChart.ntmMinorEdition)
								updateBSBInfo = false;
							updateRasterData = false;
						}
					}
				}
			}
		}

		// Run before the raster import so that the chart serialized below carries its projection
		// and polygon.
		chart.calcAdditionalInfo();

		if (updateRasterData) {

			// All imports share one temporary directory; leftovers from an earlier run are removed
			// before it is recreated.
			chart.rasterDataTmpDir = new File(mnxRoot, "rasterDataTmp");
			if (chart.rasterDataTmpDir.exists() && !Helper.deleteDirectory(chart.rasterDataTmpDir)) {
				Log.w(TAG, String.format("Cannot delete file %s", chart.rasterDataTmpDir.getName()));
			}
			if (!chart.rasterDataTmpDir.mkdirs()) {
				Log.w(TAG, String.format("Cannot make directory %s", chart.rasterDataTmpDir.getName()));
				return null;
			}
			
			ok = chart.readRasterData(fileToImport, chartName, readRasterDataThread);
			if (!ok) {
				if (chart.rasterDataTmpDir.exists()) {
					Log.w(TAG, "Could not read raster data");
					if (!Helper.deleteDirectory(chart.rasterDataTmpDir)) {
						Log.w(TAG, String.format("Cannot clean up %s", chart.rasterDataTmpDir.getName()));
					}
				}
				return null;
			}
			
			// Swap: the current directory is moved aside to "-tmp", the new one is renamed into
			// place, and the backup is deleted. If the second rename fails, the backup is moved
			// back.
			File rasterDataTmp2Dir = new File(chart.rasterDataDir.getPath() + "-tmp");
			if (chart.rasterDataDir.exists()) {
				if (rasterDataTmp2Dir.exists()) {
					if (!Helper.deleteDirectory(rasterDataTmp2Dir)) {
						Log.w(TAG, String.format("Cannot delete existing tmp dir %s", rasterDataTmp2Dir.getName()));
						return null;
					}
				}
				if (!chart.rasterDataDir.renameTo(rasterDataTmp2Dir)) {
					Log.w(TAG, String.format("Cannot rename file %s to tmp", chart.rasterDataDir.getName()));
					return null;
				}
			}
			if (!chart.rasterDataTmpDir.renameTo(chart.rasterDataDir)) {
				Log.w(TAG, String.format("Cannot rename file %s to rasterDataDir", chart.rasterDataTmpDir.getName()));
				if (rasterDataTmp2Dir.exists()) {
					if (!rasterDataTmp2Dir.renameTo(chart.rasterDataDir)) {
						Log.w(TAG, String.format("Cannot rename file %s back to rasterDataDir", rasterDataTmp2Dir.getName()));
					}
				}
				if (!Helper.deleteDirectory(chart.rasterDataTmpDir)) {
					Log.w(TAG, String.format("Cannot clean up dir %s", chart.rasterDataTmpDir.getName()));
				}
				return null;
			}
			if (!Helper.deleteDirectory(rasterDataTmp2Dir)) {
				Log.w(TAG, String.format("Cannot delete tmp dir %s", rasterDataTmp2Dir.getName()));
			}
		}
			
		if (updateBSBInfo) {
	      // Dropping the list entry makes later lookups parse the freshly written file.
	      MarineNavigator.getBSBChartList().remove(chart.chartInfoFile.getName());	// force re-parsing			

	      ok = true;
		  if (chart.chartInfoFile.exists()) {
			ok = chart.chartInfoFile.delete();
			if (!ok) {
				Log.w(TAG, String.format("Cannot delete file %s", chart.chartInfoFile.getName()));
			}
		  }
		  MnxSerializer ms = new MnxSerializer(chart.chartInfoFile);
		  ms.serialize(chart);
		  ms.close();
		  
		  // if the external chart folder is used, do not write into static list, just return chart instance
		  if (MarineNavigator.getPreferences().getBoolean("use_external_chart_folder", false) && chartName != null) {
			  return chart;
		  }

	      MarineNavigator.getBSBChartList().put(chart.chartInfoFile.getName(), chart);
		}
		return chart;
	}


	/**
	 * Chooses the projection in this order. A named Mercator projection comes first. Polynomial
	 * coefficients from the header come next, and their errors are measured against the reference
	 * points. Otherwise three or more reference points are fitted, falling back to Mercator if
	 * fitting fails. Failing all of these, Mercator is used. It then fills the outline from the
	 * corners if it has fewer than 3 vertices.
	 */
	private void calcAdditionalInfo()
	{
		if (hasLocationData) {
			if (maxLonRef.location.getLongitude() < minLonRef.location.getLongitude()) {
				isDateLineCrossing = true;
			}

			if (projectionName == null)
				projectionName = "UNKNOWN";
			
			if (projectionName.equals(PROJECTION_MERCATOR)) {
		        projection = new MercatorProjection(skew, isDateLineCrossing);
		        ((MercatorProjection)projection).init(ref);
		    }
		    else if (wpx != null && wpy != null && pwx != null && pwy != null) {

				double[] x = new double[ref.size()];
				double[] y = new double[ref.size()];
				double[] lat = new double[ref.size()];
				double[] lon = new double[ref.size()];

				for (int i = 0; i < ref.size(); i++) {
					x[i] = ref.get(i).position.x;
					y[i] = ref.get(i).position.y;
					lat[i] = ref.get(i).location.getLatitude();
					lon[i] = ref.get(i).location.getLongitude();
				}
				
				// Each polynomial's error field is set from its own reference data;
				// PolynomialProjection.getError reads the forward pair.
				wpx.error = wpx.calculateError(lon, lat, x);
				wpy.error = wpy.calculateError(lon, lat, y);
				pwx.error = pwx.calculateError(x, y, lon);
				pwy.error = pwy.calculateError(x, y, lat);

		        projection = new PolynomialProjection(isDateLineCrossing);
		        ((PolynomialProjection)projection).init(wpx, wpy, pwx, pwy);
			}
			else if (ref.size() >= 3) {
		        projection = new PolynomialProjection(isDateLineCrossing);
		        if (((PolynomialProjection)projection).init(ref) == false) {
		        	projection = new MercatorProjection(skew, isDateLineCrossing);
		        	((MercatorProjection)projection).init(ref);
		        }
			}
			else {
	        	projection = new MercatorProjection(skew, isDateLineCrossing);
	        	((MercatorProjection)projection).init(ref);
			}
	
			if (polygon.size() < 3) {
		        polygon.add(new MarineLocation(getLocation(new ChartPosition(0, 0))));
		        polygon.add(new MarineLocation(getLocation(new ChartPosition(size.x-1, 0))));
		        polygon.add(new MarineLocation(getLocation(new ChartPosition(size.x-1, size.y-1))));
		        polygon.add(new MarineLocation(getLocation(new ChartPosition(0, size.y-1))));
			}
		}
	}
	

	/**
	 * The datum shift in dtm is held in arc seconds, so dividing by 3600 gives degrees; for
	 * example, dlon 3.6 moves the longitude by 0.001 before projecting. Without location data a
	 * default position is returned.
	 */
	public ChartPosition getPosition(MarineLocation ml)
	{
		ChartPosition cp = new ChartPosition();

		if (hasLocationData && projection != null) {		
			cp = projection.getPosition(new MarineLocation(ml.getLongitude() - dtm.dlon/3600.0, ml.getLatitude() - dtm.dlat/3600.0, ml.getBearing()));
		}

		return cp;
	}

	
	public MarineLocation getLocation(ChartPosition cp)
	{
		MarineLocation ml;

		if (hasLocationData && projection != null) {
			ml = projection.getLocation(cp);
			// Adds back the same shift that getPosition removes, so the two calls are inverses.
			ml = new MarineLocation(ml.getLongitude() + dtm.dlon/3600.0, ml.getLatitude() + dtm.dlat/3600.0);
		}
		else {
			ml = new MarineLocation("gps");
		}
		
		return ml;
	}


	public double getPixelPerNauticalMile(MarineLocation location)
	{
		double ppm = 0;

		if (hasLocationData && projection != null) {
			ppm = projection.getPixelPerNauticalMile(location, skew);
		}
		
		return ppm;
	}


	public double getNorthBearing(MarineLocation mark)
	{
		double northBearing = 0;

		if (hasLocationData && projection != null) {
			northBearing = projection.getNorthBearing(mark, skew);
		}
		
		return northBearing;
	}
	
	
	public double getNorthBearing(ChartPosition cp)
	{
		double northBearing = 0;

		if (hasLocationData && projection != null) {
			northBearing = projection.getNorthBearing(cp, skew);
		}
		
		return northBearing;
	}
	
	
	/**
	 * Decodes the raster rows into tiles TILE_WIDTH by TILE_HEIGHT pixels in size and stores them
	 * as zip entries named "x-y" after their pixel origin in archive "1". It then builds archives
	 * "2", "4" and "8", each halving the previous one. Returns false on any exception, including a
	 * cancelled thread.
	 */
	@SuppressLint("NewApi")
	private boolean readRasterData(File fileToImport, String chartName, MarineNavigator.ReadRasterDataThread readRasterDataThread)
	{
		ZipFile tileArchive = null;
		ZipFile chartArchive = null;
		int zoom;

		// Raster output requires external storage to be mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Log.e(TAG, "cannot read/write media");
			return false;
		}

		// Tile image format and quality come from preferences, defaulting to PNG at quality 50.
		Bitmap.CompressFormat bcf = Bitmap.CompressFormat.valueOf(MarineNavigator.getPreferences().getString("bitmap_compress_format", "PNG"));
		int bcq = Integer.parseInt(MarineNavigator.getPreferences().getString("bitmap_compress_quality", "50"));

		FileOutputStream fosRaster = null;
		ZipOutputStream zos = null;
		ByteArrayOutputStream bos  = null;
		InputStream istream = null; 
		DataInputStream dis = null; 
		
		try {
			importProgress = 0;
			
			long chartDataLength;
			if (chartName == null)
				chartDataLength = fileToImport.length();
			else {
				chartArchive = new ZipFile(fileToImport);
				chartDataLength = chartArchive.getEntry(chartName).getSize();
			}
				
			
			////////////////////////////////////////////////////
			// read/write raster-data //
			////////////////////////////////////////////////////
			fosRaster = new FileOutputStream(new File(rasterDataTmpDir, String.valueOf(1)));
			zos = new ZipOutputStream(new BufferedOutputStream(fosRaster));
			// Level 0 with STORED entries: the tile images are already compressed, so the archive
			// only concatenates them.
			zos.setLevel(ZipOutputStream.STORED);
			bos = new ByteArrayOutputStream(Constants.TILE_WIDTH*Constants.TILE_HEIGHT*4);

			istream = chartName == null ? new FileInputStream(fileToImport) : chartArchive.getInputStream(chartArchive.getEntry(chartName));
			
			// The file ends with the row index: after skipping length minus (rows+1)*4 bytes,
			// size.y big-endian ints give each row's offset. Each offset must lie inside the data.
			// For example, 1000 rows in a 500000 byte file skip 495996 bytes.
			int[] dataOffsetTable = new int[size.y];
			dis = new DataInputStream(istream);
			dis.skipBytes(((int) chartDataLength) - ((size.y + 1) * 4));
			for (int i = 0; i < size.y; i++)
			{
				dataOffsetTable[i] = dis.readInt();
				if (dataOffsetTable[i] >= chartDataLength) {
					throw new Exception("corrupt file - wrong index table entry"); 
				}
			}
			dis.close();
			istream.close();
			// A DataInputStream cannot seek back, so the data is opened again to read forward from
			// the start.
			istream = chartName == null ? new FileInputStream(fileToImport) : chartArchive.getInputStream(chartArchive.getEntry(chartName));		// reopen stream to read from the beginning
			dis = new DataInputStream(istream); 

			// tiles of 240 x 320 pixels
			int[] pix = new int[Constants.TILE_WIDTH*Constants.TILE_HEIGHT];
			int p = 0;

			// In each run byte, the top bit flags that more length bytes follow, the next
			// colorDepth bits are the palette index, and the remaining bits start the run length.
			// With colorDepth 4, shift is 3, mask is 0x07 and chartMask is 0x78, so byte 0x9A
			// gives color 3 and run bits 2.
			int shift = 7 - colorDepth;
			int mask = (1<<shift)-1;
			
			int chartMask = (1<<colorDepth)-1 << shift;
			Bitmap bm = Bitmap.createBitmap(Constants.TILE_WIDTH, Constants.TILE_HEIGHT, Bitmap.Config.ARGB_8888);
			int[] colorOverflow = new int[Constants.TILE_HEIGHT];
			int[] runOverflow = new int[Constants.TILE_HEIGHT];
			int[] raster_start = new int[Constants.TILE_HEIGHT];
			int s = 0;
			
			// Moves to the first row's data.
			dis.skip(dataOffsetTable[0]); 
			
			int readBytesToCache = 0;
			byte[] cache;
			// The cache holds one band of TILE_HEIGHT rows, from the first row's offset to the
			// next band's first row. raster_start keeps each row's read position within the cache,
			// after skipping the row header bytes: all bytes with the top bit set, plus one more.
			if (size.y > Constants.TILE_HEIGHT) {
				readBytesToCache = dataOffsetTable[Constants.TILE_HEIGHT] - dataOffsetTable[0];
				cache = new byte[readBytesToCache];
				for (int offset = 0; readBytesToCache > offset;) {
			        int count = istream.read(cache, offset, readBytesToCache - offset);
			        if (count < 0)
						throw new Exception("unexpected end of file");
			        offset+=count;
				}
				for (int i = 0; i < Constants.TILE_HEIGHT; i++) {
					colorOverflow[i] = 0;
					runOverflow[i] = 0;
					raster_start[i] = dataOffsetTable[i]-dataOffsetTable[0];
					while (((cache[raster_start[i]])&0x80) != 0)	// skip compression header
						raster_start[i]++;
					raster_start[i]++;
				}
			}
			else {
				// A chart no taller than one band caches everything up to the index table.
				readBytesToCache = ((int) chartDataLength) - (size.y + 1) * 4 - dataOffsetTable[0];
				cache = new byte[readBytesToCache];
				for (int offset = 0; readBytesToCache > offset;) {
					int count = istream.read(cache, offset, readBytesToCache - offset);
					if (count < 0)
						throw new Exception("unexpected end of file"); 
					offset += count;
				}
				for (int i = 0; i < size.y; i++) {
					colorOverflow[i] = 0;
					runOverflow[i] = 0;
					raster_start[i] = dataOffsetTable[i] - dataOffsetTable[0];
					while (((cache[raster_start[i]]) & 0x80) != 0) {	// skip compression header
						raster_start[i]++;
					}
					raster_start[i]++;
				}
			}

			// Color indexes are masked to 7 bits before lookup into this copy of the chart
			// palette.
			int[] palette = new int[rgb.length];
			
			System.arraycopy(rgb, 0, palette, 0, rgb.length);

			// Each pass decodes the current band's rows for one tile column starting at x = s,
			// then writes a tile. Each row keeps its read pointer and any unfinished run in
			// raster_start, runOverflow and colorOverflow, so the next tile to the right continues
			// where this one stopped after y is rewound.
			for (int y = 0; y < size.y;) {
				do {

					int mod = y % Constants.TILE_HEIGHT;
					// A carried run shorter than the tile is emitted and decoding continues; a
					// longer one fills the whole tile row and is reduced by TILE_WIDTH.
					if (runOverflow[mod] < Constants.TILE_WIDTH) {
						for (int i = 0; i < runOverflow[mod]; i++) {
							pix[p++] = palette[colorOverflow[mod] & 0x7F];
						}
						int x;
						for (x = runOverflow[mod]; x < Constants.TILE_WIDTH;) {
							// A zero byte ends the row; pixels beyond it are not written for this
							// row.
							if ((cache[raster_start[mod]] & 0xFF) == 0) {	// end of line reached
								runOverflow[mod] = 0;
								break;
							}

							int color = (cache[raster_start[mod]] & chartMask) >> shift;	// read color value
							int run = (cache[raster_start[mod]] & mask);	// update raster counter with compression header run length
							// Extended lengths: every further byte with the top bit set
							// contributes 7 bits, and the final byte is added whole. For example,
							// 0x9A 0x05 gives 2*128+5+1 = 262 pixels of color 3, while a single
							// 0x1A gives 3 pixels.
							if(((cache[raster_start[mod]++] & 0x80) != 0)) {						// compression enabled
								while (((cache[raster_start[mod]] & 0x80) != 0)) {		// read run length
									run *= 128;
									run += (cache[raster_start[mod]++] & 0x7F);			// update raster counter with run length
								}
								run *= 128;
								run += (cache[raster_start[mod]++]);				// update raster counter with run length
							}
							run += 1;

							int xnew = x + run;
							// A run that crosses the tile edge fills up to the edge, and the rest
							// is stored to start the same row of the next tile.
							if (xnew < Constants.TILE_WIDTH) {
								for (int i = 0; i < run; i++) {
									pix[p++] = palette[color & 0x7F];
								}
								x += run;
							}
							else {
								for (int i = x; i < Constants.TILE_WIDTH; i++) {
									pix[p++] = palette[color & 0x7F];
								}
								colorOverflow[mod] = color;
								runOverflow[mod] = xnew - Constants.TILE_WIDTH;
								x = Constants.TILE_WIDTH;
								break;
							}
						}
						// In the last tile column this moves p so that every row takes exactly
						// size.x - s entries, matching the stride sx used by setPixels. For
						// example, with size.x 1000 and TILE_WIDTH 240 the last column starts at
						// 960 and is 40 wide.
						if (s + Constants.TILE_WIDTH >= size.x) {
							p += size.x - (s + x);
						}
					}
					else {
						for (int i = 0; i < Constants.TILE_WIDTH; i++) {
							pix[p++] = palette[colorOverflow[mod] & 0x7F];
						}
						runOverflow[mod] -= Constants.TILE_WIDTH;
					}
					y++;
					
				} while ((y % Constants.TILE_HEIGHT != 0) && (y < size.y));
				
				int sx = Constants.TILE_WIDTH;
				int sy = Constants.TILE_HEIGHT;
				// The bottom band may be shorter; for example, 1000 rows with TILE_HEIGHT 320
				// leave 40. The reused bitmap is cleared to white so that no earlier tile shows
				// outside the written area.
				if (y == size.y) {
					sy = size.y % Constants.TILE_HEIGHT;
					if (sy == 0)
						sy = Constants.TILE_HEIGHT;
				 	bm.eraseColor(0xFFFFFFFF);
				}
				
				// The entry name is the tile's top-left pixel, for example "480-320".
				String name = String.valueOf(s) + "-" + String.valueOf(y-sy);				
				// After the last tile column, s returns to 0 and the next band is loaded.
				// Otherwise s advances and y is rewound by sy so the same rows are decoded for the
				// next column.
				if (s + Constants.TILE_WIDTH >= size.x) {
					s = 0;
					sx = size.x % Constants.TILE_WIDTH;
					if (sx == 0)
						sx = Constants.TILE_WIDTH;
					bm.eraseColor(0xFFFFFFFF);

					// read next chunk from file
					if (y < size.y - Constants.TILE_HEIGHT && y < size.y) {
						readBytesToCache = dataOffsetTable[y+Constants.TILE_HEIGHT] - dataOffsetTable[y];
						cache = new byte[readBytesToCache];
						for (int offset = 0; readBytesToCache > offset;) {
					        int count = istream.read(cache, offset, readBytesToCache - offset);
					        if (count < 0)
								throw new Exception("unexpected end of file"); 
					        offset+=count;
						}
						for (int i = 0; i < Constants.TILE_HEIGHT; i++) {
							colorOverflow[i] = 0;
							runOverflow[i] = 0;
							raster_start[i] = dataOffsetTable[y + i] - dataOffsetTable[y];
							while (((cache[raster_start[i]]) & 0x80) != 0) {    // skip compression header
								raster_start[i]++;
							}
							raster_start[i]++;
						}
					} else if (y < size.y) {
						readBytesToCache = ((int) chartDataLength) - (size.y + 1) * 4 - dataOffsetTable[y];
						cache = new byte[readBytesToCache];
						for (int offset = 0; readBytesToCache > offset;) {
							int count = istream.read(cache, offset, readBytesToCache - offset);
							if (count < 0)
								throw new Exception("unexpected end of file");
							offset += count;
						}
						for (int i = 0; i < size.y - y; i++) {
							colorOverflow[i] = 0;
							runOverflow[i] = 0;
							raster_start[i] = dataOffsetTable[y + i] - dataOffsetTable[y];
							while (((cache[raster_start[i]]) & 0x80) != 0) {	// skip compression header
								raster_start[i]++;
							}
							raster_start[i]++;
						}
					}
				}
				else {
					s += Constants.TILE_WIDTH;
					y -= sy;
				}
				
				// Only the sx by sy area is written, with row stride sx, so the edge tiles match
				// how p was laid out.
				bm.setPixels(pix, 0, sx, 0, 0, sx, sy);
				bos.reset();
				bm.compress(bcf, bcq, bos);
	
				// Zip the raster data
				byte[] tileData = bos.toByteArray();
				
				ZipEntry ze = new ZipEntry(name);
				// STORED entries must have their size, compressed size and CRC set before
				// putNextEntry.
				ze.setMethod(ZipEntry.STORED);
				ze.setSize(tileData.length);
				ze.setCompressedSize(tileData.length);
				CRC32 crc = new CRC32();
				crc.update(tileData);
				ze.setCrc(crc.getValue()); 
				zos.putNextEntry(ze);
				zos.write(tileData);
				zos.closeEntry();
				
				// One progress step per tile, counted across all zoom levels.
				updateProgressDialog(readRasterDataThread.mHandler, ++importProgress);

				// Cancellation raises an exception so that the outer catch returns false;
				// importKap then deletes the temporary directory.
				if (readRasterDataThread.isStop()) {
					throw new Exception("thread cancelled"); 
				}

				p = 0;
			}
			dis.close();
			istream.close();
			zos.close();
			fosRaster.close();

			// Zoom 1, 2 and 4 read archive zoom and write archive zoom*2. Each output tile merges
			// the four input tiles at x, x+W and y, y+H at half scale and is named after x/2 and
			// y/2.
			for (zoom = 1; zoom < 8; zoom*=2) {

				try {
					int x, y, i, j;

					Bitmap bmIn;
					// The reuse bitmap lets BitmapFactory decode each input tile into the same
					// memory.
					BitmapFactory.Options opts = getBitmapFactoryOptions(Bitmap.createBitmap(Constants.TILE_WIDTH, Constants.TILE_HEIGHT, Bitmap.Config.ARGB_8888));
					Bitmap bmOut = Bitmap.createBitmap(Constants.TILE_WIDTH, Constants.TILE_HEIGHT, Bitmap.Config.ARGB_8888);
					Canvas cOut = new Canvas(bmOut);
					// With a scale of 0.5, drawing at (W*i, H*j) lands each input tile in one
					// quadrant of the output.
					cOut.scale(0.5f, 0.5f);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);

					tileArchive = new ZipFile(new File(rasterDataTmpDir, String.valueOf(zoom)), ZipFile.OPEN_READ);
					fosRaster = new FileOutputStream(new File(rasterDataTmpDir, String.valueOf(zoom*2)));
					zos = new ZipOutputStream(new BufferedOutputStream(fosRaster));
					zos.setLevel(ZipOutputStream.STORED);

					y = 0;
					do {
						x = 0;
						do {
							bmOut.eraseColor(0xFFFFFFFF);
							
							for (j = 0; j < 2; j++) {
								for (i = 0; i < 2; i++) {
									String name = String.valueOf(x + i*Constants.TILE_WIDTH) + "-" + String.valueOf(y + j*Constants.TILE_HEIGHT);				
										
									ZipEntry entry = tileArchive.getEntry(name);
									// Inputs missing at the right or bottom edge leave that
									// quadrant white.
									if (entry != null) {
										bmIn = BitmapFactory.decodeStream(tileArchive.getInputStream(entry), null, opts);
										if (bmIn != null) {
											cOut.drawBitmap(bmIn, bmOut.getWidth() * i, bmOut.getHeight() * j, paint);
										}
									}
								}
							}

							bos.reset();
							bmOut.compress(bcf, bcq, bos);
	
							// Zip the raster data
							byte[] tileData = bos.toByteArray();
							
							ZipEntry ze = new ZipEntry(String.valueOf(x/2) + "-" + String.valueOf(y/2));
							ze.setMethod(ZipEntry.STORED);
							ze.setSize(tileData.length);
							ze.setCompressedSize(tileData.length);
							CRC32 crc = new CRC32();
							crc.update(tileData);
							ze.setCrc(crc.getValue()); 
							zos.putNextEntry(ze);
							zos.write(tileData);
							zos.closeEntry();
							
							updateProgressDialog(readRasterDataThread.mHandler, ++importProgress);

							if (readRasterDataThread.isStop()) {
								zos.close();
								fosRaster.close();
								tileArchive.close();
								throw new Exception("thread cancelled"); 
							}

							x += 2*Constants.TILE_WIDTH;
						} while (tileArchive.getEntry(String.valueOf(x) + "-" + String.valueOf(y)) != null);
						y += 2*Constants.TILE_HEIGHT;

					} while (tileArchive.getEntry(String.valueOf(0) + "-" + String.valueOf(y)) != null);
			
					zos.close();
					fosRaster.close();
					tileArchive.close();
				}
				catch (Exception e) {
					Log.w(TAG, e);
					return false;
				}
			}
		}
		catch (Exception e) {
			Log.w(TAG, e);
			return false;
		}
		finally {
			// Closes whatever is still referenced, including streams already closed on the normal
			// path.
			try {
				if (tileArchive != null)
					tileArchive.close();
				if (chartArchive != null)
					chartArchive.close();
				if (dis != null)
					dis.close();		
				if (istream != null)
					istream.close();
				if (zos != null)
					zos.close();
				if (fosRaster != null)
					fosRaster.close();
				if (bos != null)
					bos.close();
			}
			catch (IOException ioe) {
				Log.e(TAG, "Cannot close resources");
			}
		}

		return true;
	}

	
	/**
	 * On API 11 and later, inBitmap makes the decoder reuse bmIn's memory, and inSampleSize 1
	 * keeps full size. On earlier versions default options are returned.
	 */
	@SuppressLint("NewApi")
	private BitmapFactory.Options getBitmapFactoryOptions(Bitmap bmIn)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// reuse memory block of bmIn
			opts.inBitmap = bmIn;
			opts.inSampleSize = 1;
		}
		return opts;
	}
	
	
	/**
	 * Posts the count under the "progress" key as a PROGRESS_MESSAGE; a null handler is ignored.
	 */
	private static void updateProgressDialog(Handler handler, int progress)
	{
		if (handler != null) {
			Message msg = handler.obtainMessage(MarineNavigator.PROGRESS_MESSAGE);
			Bundle b = new Bundle();
			b.putInt("progress", progress);
			msg.setData(b);
			handler.sendMessage(msg);					
		}
	}

}
