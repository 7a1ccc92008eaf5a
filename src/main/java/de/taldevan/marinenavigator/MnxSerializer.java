/*
 * Writes chart metadata as an XML document into one file, through an XmlPull serializer over a
 * buffered file writer that the constructor opens. Callers build it on a target file, call one
 * serialize overload, then call close. Both overloads write the same mnx root and a metadata time
 * stamp, then either a bcl list of charts or a single chart. serializeChart writes each chart as
 * short-named child elements and hands projection polynomials to serializePolynomial. Errors are
 * logged and never thrown to the caller.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MnxSerializer {

	private static final String TAG = MnxSerializer.class.getName();
	
	private XmlSerializer xs;
	private BufferedWriter buf;
	private File file;
	/**
	 * Formats the metadata time stamp and the edition and notice dates as two-digit month,
	 * two-digit day and four-digit year; Locale.US keeps the output independent of the device
	 * locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	
	public MnxSerializer(File toFile) {
		file = toFile;
		try {
			// If the factory or the file cannot be created, buf stays null, so both serialize
			// methods return at once without writing anything.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
			xs = factory.newSerializer();
			// FileWriter truncates any existing file at toFile here, before anything is
			// serialized.
			buf = new BufferedWriter(new FileWriter(toFile));
			xs.setOutput(buf);
		} catch (XmlPullParserException e) {
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}
	
	/**
	 * Call this once writing is done to release the file. Nulling buf turns any later serialize
	 * call into a no-op, and a second close does nothing.
	 */
	public void close() {
		try {
			if (buf != null) buf.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot close resources");
		}
		buf = null;
	}
	
	/**
	 * Writes every chart in the map whose info file sits in the same directory as the output file,
	 * compared case-insensitively. For example, output /a/b/x.mnx and chart info /A/B/c.kap match,
	 * so that chart is written. A null or empty map yields an empty bcl element.
	 */
	public void serialize(ConcurrentHashMap<String, BSBChart> chartList) {
		if (buf == null) return;
		
		try {
		xs.startDocument(null, null);
		// Declares the xsi prefix before the root tag opens, so the declaration lands on mnx.
		xs.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		xs.startTag(null, "mnx");		
		xs.attribute(null, "version", "1");
		xs.attribute(null, "creator", "Marine Navigator");
		// xmlns is written as an ordinary attribute, so the root carries a default namespace even
		// though every tag is started with a null namespace.
		xs.attribute(null, "xmlns", "http://www.mnx.example/MNX/1");
		xs.startTag(null, "metadata");
		xs.startTag(null, "time");
		xs.text(sdf.format(new Date()));
		xs.endTag(null, "time");
		xs.endTag(null, "metadata");  
		
		xs.startTag(null, "bcl");
		if (chartList != null) {
			for (BSBChart c : chartList.values()) {
				// Charts without an info file are skipped, because the cn attribute is taken from
				// that file's name.
				if (c.chartInfoFile == null) continue;
				if (!c.chartInfoFile.getParent().equalsIgnoreCase(file.getParent())) continue;
				serializeChart(c);
			}
		}
		xs.endTag(null, "bcl");
		xs.endTag(null, "mnx");
		xs.endDocument();
		} catch (Exception e) {Log.w(TAG, e);}
	}
	
	
	/**
	 * Writes one chart directly under mnx, with no bcl wrapper and no directory check. If the
	 * chart has no info file, the document holds only the metadata.
	 */
	public void serialize(BSBChart c) {
		if (buf == null) return;
		
		try {
		xs.startDocument(null, null);
		xs.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		xs.startTag(null, "mnx");		
		xs.attribute(null, "version", "1");
		xs.attribute(null, "creator", "Marine Navigator");
		xs.attribute(null, "xmlns", "http://www.mnx.example/MNX/1");
		xs.startTag(null, "metadata");
		xs.startTag(null, "time");
		xs.text(sdf.format(new Date()));
		xs.endTag(null, "time");
		xs.endTag(null, "metadata");  
		
		if (c.chartInfoFile != null) {
			serializeChart(c);
		}
		xs.endTag(null, "mnx");
		xs.endDocument();
		} catch (Exception e) {Log.w(TAG, e);}
	}
	
	
	/**
	 * Element order here is the file layout. hld is always written, but dlc only when location
	 * data exists. Mercator fields and polynomial sets each appear only for their own projection
	 * type.
	 */
	private void serializeChart(BSBChart c)  throws IOException  {
		xs.startTag(null, "bc");
		xs.attribute(null, "cn", c.chartInfoFile.getName());
		xs.startTag(null, "na"); xs.text(c.name); xs.endTag(null, "na");
		xs.startTag(null, "crc"); xs.text(Long.toString(c.crc)); xs.endTag(null, "crc");
		xs.startTag(null, "sz");
		xs.startTag(null, "x"); xs.text(Integer.toString(c.size.x)); xs.endTag(null, "x");
		xs.startTag(null, "y"); xs.text(Integer.toString(c.size.y)); xs.endTag(null, "y");
		xs.endTag(null, "sz");
		// A whole-number scale is written without a fraction: 50000.0 becomes "50000", while 2.5
		// stays "2.5".
		xs.startTag(null, "sc"); xs.text((c.scale!=(long)c.scale) ? Float.toString(c.scale) : Long.toString((long)c.scale)); xs.endTag(null, "sc");
		xs.startTag(null, "sk"); xs.text(Double.toString(c.skew)); xs.endTag(null, "sk");
		xs.startTag(null, "nu"); xs.text(Integer.toString(c.number)); xs.endTag(null, "nu");
		xs.startTag(null, "os"); xs.text(Integer.toString(c.offsetStrip)); xs.endTag(null, "os");
		xs.startTag(null, "hld"); xs.text(Boolean.toString(c.hasLocationData)); xs.endTag(null, "hld");
		if (c.hasLocationData) {
			xs.startTag(null, "dlc"); xs.text(Boolean.toString(c.isDateLineCrossing)); xs.endTag(null, "dlc");
		}
		xs.startTag(null, "plg");
		for (MarineLocation ml : c.polygon) {
			xs.startTag(null, "ml");
		xs.startTag(null, "lon"); xs.text(Double.toString(ml.getLongitude())); xs.endTag(null, "lon");
		xs.startTag(null, "lat"); xs.text(Double.toString(ml.getLatitude())); xs.endTag(null, "lat");
			xs.endTag(null, "ml");
		}
		xs.endTag(null, "plg");
		
		xs.startTag(null, "se"); xs.text(Integer.toString(c.sourceEdition)); xs.endTag(null, "se");
		xs.startTag(null, "re"); xs.text(Integer.toString(c.rasterEdition)); xs.endTag(null, "re");
		// A null date still writes an empty ed element, so the element is always present; nd below
		// works the same way.
		xs.startTag(null, "ed"); if (c.editionDate != null) xs.text(sdf.format(c.editionDate)); xs.endTag(null, "ed");
		xs.startTag(null, "nae"); xs.text(Integer.toString(c.ntmMajorEdition)); xs.endTag(null, "nae");
		xs.startTag(null, "nie"); xs.text(Integer.toString(c.ntmMinorEdition)); xs.endTag(null, "nie");
		xs.startTag(null, "nd"); if (c.ntmDate != null) xs.text(sdf.format(c.ntmDate)); xs.endTag(null, "nd");
		
		if (c.projection instanceof BSBChart.MercatorProjection) {
			xs.startTag(null, "xpr"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).xPixPerRad)); xs.endTag(null, "xpr");
			xs.startTag(null, "ypr"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).yPixPerRad)); xs.endTag(null, "ypr");
			xs.startTag(null, "lonb"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).longitudeBase)); xs.endTag(null, "lonb");
			xs.startTag(null, "latb"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).latitudeBase)); xs.endTag(null, "latb");
			xs.startTag(null, "xb"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).xBase)); xs.endTag(null, "xb");
			xs.startTag(null, "yb"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).yBase)); xs.endTag(null, "yb");
			xs.startTag(null, "errx"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).errorX)); xs.endTag(null, "errx");
			xs.startTag(null, "erry"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).errorY)); xs.endTag(null, "erry");
			xs.startTag(null, "errlon"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).errorLon)); xs.endTag(null, "errlon");
			xs.startTag(null, "errlat"); xs.text(Double.toString(((BSBChart.MercatorProjection)c.projection).errorLat)); xs.endTag(null, "errlat");
		}
		
		xs.startTag(null, "ie"); xs.text(Boolean.toString(c.isEncrypted)); xs.endTag(null, "ie");
		xs.startTag(null, "csn"); if (c.chartSetName != null) xs.text(c.chartSetName); xs.endTag(null, "csn");
		xs.startTag(null, "pr"); if (c.projectionName != null) xs.text(c.projectionName); xs.endTag(null, "pr");
		xs.startTag(null, "un"); if (c.soundingUnits != null) xs.text(c.soundingUnits); xs.endTag(null, "un");

		// The datum shift block is omitted when both offsets are zero. A shift with dlon 0 and
		// dlat 0.5 is still written.
		if (c.dtm.dlon != 0 || c.dtm.dlat != 0) {
			xs.startTag(null, "dtm");
			xs.startTag(null, "dlon");xs.text(Double.toString(c.dtm.dlon));xs.endTag(null, "dlon");
			xs.startTag(null, "dlat");xs.text(Double.toString(c.dtm.dlat));xs.endTag(null, "dlat");
			xs.endTag(null, "dtm");
		}

		if (c.projection instanceof BSBChart.PolynomialProjection) {
			serializePolynomial("wpx", ((BSBChart.PolynomialProjection)c.projection).wpx);
			serializePolynomial("wpy", ((BSBChart.PolynomialProjection)c.projection).wpy);
			serializePolynomial("pwx", ((BSBChart.PolynomialProjection)c.projection).pwx);
			serializePolynomial("pwy", ((BSBChart.PolynomialProjection)c.projection).pwy);
		}
		
		xs.endTag(null, "bc");
	} 
	
	
	/**
	 * Coefficients are written cumulatively by degree: degree 1 writes a to c from co[0..2],
	 * degree 2 adds d to f, and degree 3 adds g to j, for ten in all. err is written for any
	 * degree up to 3, including 0. A degree above 3 leaves the element empty.
	 */
	private void serializePolynomial(String tag,  Polynomial p) throws IOException {
		xs.startTag(null, tag);
		int degree = p.getDegree();
		if (degree <= 3) {
			if (degree >= 1) {
				xs.startTag(null, "a");xs.text(Double.toString(p.co[0]));xs.endTag(null, "a");
				xs.startTag(null, "b");xs.text(Double.toString(p.co[1]));xs.endTag(null, "b");
				xs.startTag(null, "c");xs.text(Double.toString(p.co[2]));xs.endTag(null, "c");
			}
			if (degree >= 2) {
				xs.startTag(null, "d");xs.text(Double.toString(p.co[3]));xs.endTag(null, "d");
				xs.startTag(null, "e");xs.text(Double.toString(p.co[4]));xs.endTag(null, "e");
				xs.startTag(null, "f");xs.text(Double.toString(p.co[5]));xs.endTag(null, "f");
			}
			if (degree == 3) {
				xs.startTag(null, "g");xs.text(Double.toString(p.co[6]));xs.endTag(null, "g");
				xs.startTag(null, "h");xs.text(Double.toString(p.co[7]));xs.endTag(null, "h");
				xs.startTag(null, "i");xs.text(Double.toString(p.co[8]));xs.endTag(null, "i");
				xs.startTag(null, "j");xs.text(Double.toString(p.co[9]));xs.endTag(null, "j");
			}
			xs.startTag(null, "err");xs.text(Double.toString(p.error));xs.endTag(null, "err");
		}
		xs.endTag(null, tag);
	}
}
