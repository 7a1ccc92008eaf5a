/*
 * Reads an XML chart catalogue with a pull parser and turns each <bc> element into a BSBChart,
 * either filling a shared map from a <bcl> list or returning a single chart. The constructor opens
 * the file and attaches the reader; a parse method then walks the events and hands each <bc> to
 * processBc, which reads the child elements in a fixed order and calls processRef and
 * processPolynomial for nested blocks. Each step advances with next() and checks the expected tag
 * with require(), so the input must have no text or whitespace between elements and the optional
 * blocks must come in the shown order. Parse, I/O and runtime errors end the walk and are only
 * logged; close releases the reader.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MnxParser {
	private final static String TAG = MnxParser.class.getName();
	/**
	 * Callback of the map-filling parse: isTaskCancelled is polled after each chart, setProgress
	 * gets a percentage at most every 200 ms.
	 */
	public interface IUpdateProgress {
		public boolean isTaskCancelled();
		public void setProgress(float percent);
	}
	private XmlPullParser xpp;
	private File file;
	private BufferedReader buf = null;
	
	/*
	 * File based parser
	 */
	public MnxParser(File file) {
		// Failures here are only logged; if the factory fails, xpp stays null and a later parse
		// stops at its first use with an exception it catches and logs.
		this.file = file;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			
			xpp = factory.newPullParser();
			buf = new BufferedReader(new UnicodeReader(new FileInputStream(file), null));
			xpp.setInput(buf);
		} catch (XmlPullParserException e) {
			Log.w(TAG, e);		
		} catch (FileNotFoundException e) {
			Log.w(TAG, e);
		}
	}
	
	/**
	 * Clearing buf makes a second call do nothing.
	 */
	public void close() {
		try {
			if(buf != null) {
				buf.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot close resources");
		}
		buf = null;
	}
	
	public void parse(ConcurrentHashMap<String, BSBChart> bSBChartList, IUpdateProgress task) {
		long last = System.currentTimeMillis();
		// The file length in bytes serves as the 100 percent mark.
		long end = file.length();
		
		try {
			xpp.getEventType();
			xpp.require(XmlPullParser.START_DOCUMENT, null, null);
			
			for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				// Only <bc> elements inside a <bcl> are read; every other element is passed over.
				if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("bcl")) {
					xpp.require(XmlPullParser.START_TAG, null, "bcl");
					// Each pass calls processBc with the parser on a <bc> start tag; processBc
					// returns on the matching </bc>, so the loop's next() reaches the next <bc> or
					// the closing </bcl>.
					for (eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("bcl")); eventType = xpp.next()) {
						BSBChart chart = processBc();
						synchronized(bSBChartList) {
							// Keyed by the chart info file name, so a repeated name replaces the
							// earlier chart.
							bSBChartList.put(chart.chartInfoFile.getName(), chart);
						}
						// Cancelling returns at once and keeps the charts already put into the
						// map.
						if(task.isTaskCancelled()) {
							return;
						}
						long current = System.currentTimeMillis();
						if((current - last) > 200L) {
							// The column number stands for the read position, which follows the
							// file only while the document sits on one line; e.g. column 5000 in a
							// 20000-byte file gives 5000*100/20000 = 25 by long division.
							task.setProgress(xpp.getColumnNumber() * 100 / end);
							last = current;
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			Log.w(TAG, e);		}
		catch (IOException e) {
			Log.w(TAG, e);
		}
		catch (RuntimeException e) {
			Log.w(TAG, e);
		}
	}
	
	/**
	 * Reads every <bc> in the document and returns the last one completed, or null when none was
	 * completed before the end or an error.
	 */
	public BSBChart parse() {
		BSBChart chart = null;

		try {
			xpp.getEventType();
			xpp.require(XmlPullParser.START_DOCUMENT, null, null);
		
			for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("bc")) {
					chart = processBc();
				}
			}
		} catch (XmlPullParserException e) {
			Log.w(TAG, e);		}
		catch (IOException e) {
			Log.w(TAG, e);
		}
		catch (RuntimeException e) {
			Log.w(TAG, e);
		}
		return chart;
	}
	
	/**
	 * Month/day/year in the US locale, used for both date fields of each chart this parser reads.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	
	private BSBChart processBc() throws XmlPullParserException, IOException {
		BSBChart chart = new BSBChart();
		
		xpp.require(XmlPullParser.START_TAG, null, "bc");
		// The first attribute of <bc> names the chart info file, resolved in the directory of the
		// catalogue file; the raster directory is that path cut at its last dot.
		chart.chartInfoFile = new File(file.getParent(), xpp.getAttributeValue(0));
		chart.rasterDataDir = new File(chart.chartInfoFile.getPath().substring(0, chart.chartInfoFile.getPath().lastIndexOf('.')));
		xpp.next();
		xpp.require(XmlPullParser.START_TAG, null, "na");
	    // nextText leaves the parser on the element's end tag, so each following next() moves to
	    // the next sibling's start tag.
	    chart.name = xpp.nextText();
	    xpp.next();
	    xpp.require(XmlPullParser.START_TAG, null, "crc");
	    chart.crc = Long.parseLong(xpp.nextText());
	    xpp.next();
	    
	    xpp.require(XmlPullParser.START_TAG, null, "sz");
	    xpp.next();
	    xpp.require(XmlPullParser.START_TAG, null, "x");
	    chart.size.x = Integer.parseInt(xpp.nextText());
	    xpp.next();
	    xpp.require(XmlPullParser.START_TAG, null, "y");
	    chart.size.y = Integer.parseInt(xpp.nextText());
	    // Two steps: from </y> to </sz>, then on to <sc>.
	    xpp.next();
	    xpp.next();
	    
	    xpp.require(XmlPullParser.START_TAG, null, "sc");
	    chart.scale = Float.parseFloat(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "sk");
	    chart.skew = Double.parseDouble(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "nu");
	    chart.number = Integer.parseInt(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "os");
	    chart.offsetStrip = Integer.parseInt(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "hld");
	    // With location data, either four reference blocks or a single <dlc> flag follow.
	    chart.hasLocationData = Boolean.parseBoolean(xpp.nextText());
	    if(chart.hasLocationData) {
		    int eventType = xpp.next();
		    if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("xlat")) {
			    // The latitude references are read only to move the parser past them; their values
			    // are dropped.
			    processRef();
			    xpp.next();

				xpp.require(XmlPullParser.START_TAG, null, "nlat");
			    processRef();
			    xpp.next();

				xpp.require(XmlPullParser.START_TAG, null, "xlon");
			    REF xlon = processRef();
			    xpp.next();

			    xpp.require(XmlPullParser.START_TAG, null, "nlon");
			    REF nlon = processRef();
			    // A chart whose <xlon> longitude lies below its <nlon> longitude is flagged as
			    // crossing the date line.
			    if(xlon.location.getLongitude() < nlon.location.getLongitude()) {
			    	chart.isDateLineCrossing = true;
			    }
		    } else {
			    xpp.require(XmlPullParser.START_TAG, null, "dlc");
			    chart.isDateLineCrossing = Boolean.parseBoolean(xpp.nextText());
			}
	    }
	    // Each branch above stops on an end tag (</hld>, </nlon> or </dlc>), so one next() reaches
	    // <plg>.
	    xpp.next();
	    xpp.require(XmlPullParser.START_TAG, null, "plg");
	    // Each <ml> holds <lon> then <lat>; an empty <plg> leaves the polygon empty.
	    for (int eventType = xpp.next(); !(eventType == XmlPullParser.END_TAG && xpp.getName().equals("plg")); eventType = xpp.next()) {
		    xpp.require(XmlPullParser.START_TAG, null, "ml");	    
	    	MarineLocation ml = new MarineLocation();
		    xpp.next();
		    xpp.require(XmlPullParser.START_TAG, null, "lon");
		    ml.setLongitude(Double.parseDouble(xpp.nextText()));
		    xpp.next();
		    xpp.require(XmlPullParser.START_TAG, null, "lat");
		    ml.setLatitude(Double.parseDouble(xpp.nextText()));
		    chart.polygon.add(ml);
		    // Moves from </lat> to </ml>; the loop's next() then reaches the next <ml> or </plg>.
		    xpp.next();
	    }
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "se");
	    chart.sourceEdition = Integer.parseInt(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "re");
	    chart.rasterEdition = Integer.parseInt(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "ed");
	    String time = xpp.nextText();
	    // An empty date leaves the field unset; one that fails to parse is logged and also left
	    // unset.
	    if(time.length() != 0) {
	    	try {
	    		chart.editionDate = new Date(sdf.parse(time).getTime());
	    	} catch(ParseException e) {
	    		Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", time, xpp.getLineNumber(), xpp.getColumnNumber()));
	    	}
	    }
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "nae");
	    chart.ntmMajorEdition = Integer.parseInt(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "nie");
	    chart.ntmMinorEdition = Integer.parseInt(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "nd");
	    time = xpp.nextText();
	    if(time.length() != 0) {
	    	try {
	    		chart.ntmDate = new Date(sdf.parse(time).getTime());
	    	} catch(ParseException e) {
	    		Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", time, xpp.getLineNumber(), xpp.getColumnNumber()));
	    	}
	    }
	    
	    int eventType = xpp.next();
	    // The Mercator block is optional; without it the parser already stands on <ie>, which the
	    // require after the block expects.
	    if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("xpr")) {
 	   		double xPixPerRad = Double.parseDouble(xpp.nextText());
 	   		xpp.next();

 	   		xpp.require(XmlPullParser.START_TAG, null, "ypr");	   
 	   		double yPixPerRad = Double.parseDouble(xpp.nextText());
 	   		xpp.next();

 	   		xpp.require(XmlPullParser.START_TAG, null, "lonb");	   
 	   		double longitudeBase = Double.parseDouble(xpp.nextText());
 	   		xpp.next();

 	   		xpp.require(XmlPullParser.START_TAG, null, "latb");	   
 	   		double latitudeBase = Double.parseDouble(xpp.nextText());
 	   		xpp.next();

 	   		xpp.require(XmlPullParser.START_TAG, null, "xb");	   
 	   		double xBase = Double.parseDouble(xpp.nextText());
 	   		xpp.next();

 	   		xpp.require(XmlPullParser.START_TAG, null, "yb");	   
 	   		double yBase = Double.parseDouble(xpp.nextText());
 	   		
 	   		// The error terms stay 0 when no <errx> block follows.
 	   		double errorX = 0.0;
 	   		double errorY = 0.0;
 	   		double errorLon = 0.0;
            double errorLat = 0.0;
 	   		
 	   		eventType = xpp.next();
 	   		if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("errx")) {
 	   			errorX = Double.parseDouble(xpp.nextText());
 	   			xpp.next();

 	   			xpp.require(XmlPullParser.START_TAG, null, "erry");
 	   			errorY = Double.parseDouble(xpp.nextText());
 	   			xpp.next();

 	   			xpp.require(XmlPullParser.START_TAG, null, "errlon");	   
 	   			errorLon = Double.parseDouble(xpp.nextText());
 	   			xpp.next();

 	   			xpp.require(XmlPullParser.START_TAG, null, "errlat");	   
 	   			errorLat = Double.parseDouble(xpp.nextText());
 	   			xpp.next();
 	   		}

 	   		// A later <wpx> block overwrites this projection.
 	   		chart.projection = new BSBChart.MercatorProjection(chart.skew, chart.isDateLineCrossing);
 	   		((BSBChart.MercatorProjection)chart.projection).init(xPixPerRad, yPixPerRad, 
 	   				longitudeBase, latitudeBase, 
 	   				xBase, yBase, 
 	   				errorX, errorY, 
 	   				errorLon, errorLat);
 	   	 }
	    
	    xpp.require(XmlPullParser.START_TAG, null, "ie");
	    chart.isEncrypted = Boolean.parseBoolean(xpp.nextText());
	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "csn");
	    String csn = xpp.nextText();
	    if(csn.length() != 0) {
	    	chart.chartSetName = csn; 
	    }
	    eventType = xpp.next();
	    
	    // A start tag here must be <pr> followed by <un>; otherwise the parser stands on </bc> and
	    // the checks below are skipped.
	    if(eventType == XmlPullParser.START_TAG) {
	    	xpp.require(XmlPullParser.START_TAG, null, "pr");
		    String pr = xpp.nextText();
		    if(pr.length() != 0) {
		    	chart.projectionName = pr; 
		    }
		    xpp.next();
	
		    xpp.require(XmlPullParser.START_TAG, null, "un");
		    String un = xpp.nextText();
		    if(un.length() != 0) {
		    	chart.soundingUnits = un; 
		    }
		    eventType = xpp.next();
	    }
	    
	    if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("dtm")) {
		    // Steps into <dtm>; after <dlat> two steps pass </dtm> to the following tag.
		    xpp.next();
	
		    xpp.require(XmlPullParser.START_TAG, null, "dlon");
		    chart.dtm.dlon = Double.parseDouble(xpp.nextText());
		    xpp.next();
	
		    xpp.require(XmlPullParser.START_TAG, null, "dlat");
		    chart.dtm.dlat = Double.parseDouble(xpp.nextText());
		    xpp.next();
		    eventType = xpp.next();
	    }
		
	    // Four polynomials in the order wpx, wpy, pwx, pwy build a PolynomialProjection.
	    if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("wpx")) {
 	   		Polynomial wpx = processPolynomial();
 	   		xpp.next();

 	   		xpp.require(XmlPullParser.START_TAG, null, "wpy");	   
 	   		Polynomial wpy = processPolynomial();
 	   		xpp.next();

 	   		xpp.require(XmlPullParser.START_TAG, null, "pwx");	   
 	   		Polynomial pwx = processPolynomial();
 	   		xpp.next();
 	   	 
 	   		xpp.require(XmlPullParser.START_TAG, null, "pwy");	   
 	   		Polynomial pwy = processPolynomial();
 	   		xpp.next();

 	   		chart.projection = new BSBChart.PolynomialProjection(chart.isDateLineCrossing);
 	   		((BSBChart.PolynomialProjection)chart.projection).init(wpx, wpy, pwx, pwy);
 	   	}
	    // Every path reaches this return with the parser on </bc>, which both parse methods depend
	    // on.
	    return chart;
	}
	
	/**
	 * Expects the parser on a reference element's start tag, reads <x>, <y>, <lon> and <lat> in
	 * that order and returns on that element's end tag; the END_TAG checks confirm that nextText
	 * stopped where expected.
	 */
	private REF processRef() throws XmlPullParserException, IOException {
		REF ref = new REF();
	    
	    xpp.next();
	    xpp.require(XmlPullParser.START_TAG, null, "x");	    
	    ref.position.x = Float.parseFloat(xpp.nextText());
	    xpp.require(XmlPullParser.END_TAG, null, "x");	    

	    xpp.next();
	    xpp.require(XmlPullParser.START_TAG, null, "y");	    
	    ref.position.y = Float.parseFloat(xpp.nextText());
	    xpp.require(XmlPullParser.END_TAG, null, "y");	    

	    xpp.next();
	    xpp.require(XmlPullParser.START_TAG, null, "lon");	    
	    ref.location.setLongitude(Double.parseDouble(xpp.nextText()));
	    xpp.require(XmlPullParser.END_TAG, null, "lon");	    

	    xpp.next();
	    xpp.require(XmlPullParser.START_TAG, null, "lat");	    
	    ref.location.setLatitude(Double.parseDouble(xpp.nextText()));
	    xpp.require(XmlPullParser.END_TAG, null, "lat");	    

	    xpp.next();

	    return ref;
	}

	/**
	 * Reads coefficients a to c for degree 1, plus d to f for degree 2 and g to j for degree 3,
	 * then a required <err> value; if setCoefficients reports false, null is returned.
	 */
	private Polynomial processPolynomial() throws XmlPullParserException, IOException {
		Polynomial polynomial = null;
		
	    xpp.next();
	    
	    int degree = 1;	   
	    List<String> coefficients = new ArrayList<String>();
	    
	    xpp.require(XmlPullParser.START_TAG, null, "a");	    		    
	    coefficients.add(xpp.nextText());

	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "b");
	    coefficients.add(xpp.nextText());

	    xpp.next();

	    xpp.require(XmlPullParser.START_TAG, null, "c");
	    coefficients.add(xpp.nextText());

	    int eventType = xpp.next(); 
	    if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("d")) {
		    ++degree;
		    coefficients.add(xpp.nextText());
	
		    xpp.next();
	
		    xpp.require(XmlPullParser.START_TAG, null, "e");
		    coefficients.add(xpp.nextText());
	
		    xpp.next();
	
		    xpp.require(XmlPullParser.START_TAG, null, "f");
		    coefficients.add(xpp.nextText());
	
		    if(xpp.next() == XmlPullParser.START_TAG && xpp.getName().equals("g")) {
			    ++degree;
			    coefficients.add(xpp.nextText());
		
			    xpp.next();
		
			    xpp.require(XmlPullParser.START_TAG, null, "h");
			    coefficients.add(xpp.nextText());
		
			    xpp.next();
		
			    xpp.require(XmlPullParser.START_TAG, null, "i");
			    coefficients.add(xpp.nextText());
	
			    xpp.next();
	
			    xpp.require(XmlPullParser.START_TAG, null, "j");
			    coefficients.add(xpp.nextText());
	
			    xpp.next();
		    }
	    }
	    
	    xpp.require(XmlPullParser.START_TAG, null, "err");	    		    
	    double err = Double.parseDouble(xpp.nextText());
	    // Moves from </err> to the end tag of the polynomial element, where the caller's next()
	    // continues.
	    xpp.next();
	    // The degree goes first in the array; e.g. degree 2 yields seven entries, "2" and a to f.
	    coefficients.add(0, Integer.toString(degree));
	    
	    polynomial = new Polynomial(degree);
	    String[] data = new String[0];
	    boolean result = polynomial.setCoefficients(coefficients.toArray(data), err);
	    if(!result) {
	    	polynomial = null;
	    }
		
	    return polynomial;
	}
}
