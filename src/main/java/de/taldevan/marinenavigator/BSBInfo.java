/*
 * Parses the text header of a BSB chart file into public fields that describe the chart: name,
 * raster size, scale, skew, projection, editions, color table, reference points, outline polygon
 * and the WPX/WPY/PWX/PWY polynomials. The constructors set defaults and then feed a file, stream
 * or asset through one line-oriented parser. That parser joins continuation lines, dispatches on
 * the tag before the first "/", and finally shifts the outline by the DTM offsets. hasLocationData
 * is set at the end only when a scale and at least two REF points were read.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BSBInfo implements Serializable {
    private static final long serialVersionUID = 2446917238512917527L;
    private transient static final String TAG = BSBInfo.class.getName();

    public final static String PROJECTION_MERCATOR = "MERCATOR";

    public String name;
    /**
     * crc starts at -1 and is not set by the parsing shown here.
     */
    public long crc = -1;
    public Size size;
    public Date editionDate = null;
    public Date ntmDate = null;
    public int number;
    public float scale;
    public double skew;
    public String projectionName;
    public String soundingUnits;
    public int offsetStrip;
    /**
     * Transient fields are not serialized, and deserialization does not run this class's
     * constructors. So colorDepth, rgb, ref and sdf come back as 0 or null on a deserialized
     * instance.
     */
    public transient byte colorDepth;
    public transient int[] rgb;
    /**
     * The four extreme reference points are the min/max latitude and the min/max pixel x after
     * rotation by the skew angle. All stay null when no REF line is read.
     */
    public REF minLatRef = null;
    public REF maxLatRef = null;
    public REF minLonRef = null;
    public REF maxLonRef = null;
    public transient ArrayList<REF> ref;
    /**
     * True only after a parse that found a nonzero scale and at least two REF points.
     */
    public Boolean hasLocationData = false;
    public ArrayList<MarineLocation> polygon =  new ArrayList<>();
    public int sourceEdition = -1;
    public int rasterEdition = -1;
    public int ntmMajorEdition = -1;
    public int ntmMinorEdition = -1;

    public Polynomial wpx;
    public Polynomial wpy;
    public Polynomial pwx;
    public Polynomial pwy;

    public Dtm dtm;

    private transient SimpleDateFormat sdf;

    /**
     * Gives every field a usable default before parsing. A header that stops early still leaves a
     * 128-entry color table, an empty REF list, a zero Size and a zero DTM offset.
     */
    protected BSBInfo() {
        dtm = new Dtm();
        sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        scale = 0;
        skew = 0;
        rgb = new int[128];
        ref = new ArrayList<>();
        size = new Size();
    };

    /**
     * Opening the file and parsing share one catch, so a missing file is logged the same way as a
     * bad header and the object keeps its defaults. The parser closes the stream.
     */
    public BSBInfo(File chartFile) {
        this();

        try {
            FileInputStream chartIs = new FileInputStream(chartFile);
            readBSBInfo(chartIs);
        } catch (Exception e) {
            Log.i(TAG, "invalid BSB header");
        }
    }

    /**
     * The parser's result is discarded; callers see what was read only through fields such as
     * hasLocationData.
     */
    public BSBInfo(InputStream chartIs) {
        this();
        readBSBInfo(chartIs);
    }

    /**
     * Decodes as ISO-8859-1 so each byte maps to one char, falling back to the platform default
     * charset if that name is rejected.
     */
    protected Boolean readBSBInfo(InputStream chartIs) {
        BufferedReader buf;
        InputStreamReader isr;
        try {
            isr = new InputStreamReader(chartIs,"ISO-8859-1");
        } catch (Exception e) {
            isr = new InputStreamReader(chartIs);
        }
        buf = new BufferedReader(isr);
        return readBSBInfo(buf);
    }

    /**
     * Returns false only when the asset cannot be opened; once it is open, the parser's result is
     * returned.
     */
    protected Boolean readBSBInfo(String assetFileName) {
        BufferedReader buf;
        try {
            InputStream is = MarineNavigator.getAssetManager().open(assetFileName);
            InputStreamReader isr;

            try {
                isr = new InputStreamReader(is,"ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                isr = new InputStreamReader(is);
            }
            buf = new BufferedReader(isr);
        } catch (IOException e) {
            Log.i(TAG, String.format("Cannot open asset %s", assetFileName));
            return false;
        }
        return readBSBInfo(buf);
    }



    /**
     * Reads statements until a 0x1A character or the end of the stream. Any exception stops
     * parsing but keeps the fields already set, and the reader is closed in every case. The result
     * is true on every path, so a damaged header shows only in fields left at their defaults.
     */
    private Boolean readBSBInfo(BufferedReader buf) {
        try {
            String line;
            String[] variable;
            String[] variableList;
            // Each extreme starts at the opposite end of its range, so the first REF point sets
            // both the min and the max of each pair.
            double minLat = 90;
            double maxLat = -90;
            double minXn = Double.MAX_VALUE;
            double maxXn = -Double.MAX_VALUE;
            // Skew rotation defaults to 0 degrees (cos 1, sin 0); an SK value only affects REF
            // lines that come after it.
            double cosSK = 1;
            double sinSK = 0;

            // read the .kap file line by line
            buf.mark(1);
            // mark(1) lets one char be peeked: if it is not 0x1A, reset rewinds so readLine gets
            // the whole line. Every path that loops again calls mark(1) first, or reset would fail
            // or rewind to a stale position.
            while (buf.read() != 0x1a) {
                buf.reset();
                line = buf.readLine();
                if (line == null)
                    break;
                // ignore empty lines and comments
                if (line.length() == 0) {
                    buf.mark(1);
                    continue;
                }
                if (line.charAt(0) == '!') {
                    buf.mark(1);
                    continue;
                }
                // read BSB header variables until we reach a new statement
                // this is for multiline commands
                buf.mark(1);
                // A line starting with a space continues the previous statement. The space and
                // three more chars are skipped and the rest is appended after a comma, e.g.
                // "KNP/SC=120000" followed by "    PR=MERCATOR" becomes
                // "KNP/SC=120000,PR=MERCATOR".
                int c = buf.read();
                while (c == ' ') {
                    // skip 3 characters
                    buf.skip(3);
                    line += "," + buf.readLine();
                    buf.mark(1);
                    c = buf.read();
                }
                // At end of stream there is nothing to rewind; the loop ends when the next
                // readLine returns null.
                if (c != -1)
                    buf.reset();

                // get the different statements
                String[] statement = line.trim().split("/", 2);

                // BSB; NA = MADAGASCAR - NORTHERN PART, NU = 61473, RA = 5190, 3420, DU = 600
                if (statement[0].equals("BSB")) {
                    // find the name, chart number and raster size

                    // split wherever there is a comma and two capital letters followed by the "=" sign
                    variableList = statement[1].split(",(?=\\p{Upper}{2}=)");
                    // The regex cuts only at a comma directly followed by two capitals and "=". So
                    // "NA=A, B,NU=5" gives "NA=A, B" and "NU=5", and commas inside a name survive.
                    // Keys are matched with equals, so "NU =5" is not recognised. A tag without
                    // "/" has no statement[1], and the resulting exception ends the parse.
                    for (int i = 0; i < variableList.length; i++) {
                        variable = variableList[i].split("=", 2);
                        if (variable[0].equals("NA"))
                            // find name
                            name = variable[1];
                        else if (variable[0].equals("RA")) {
                            // find raster size
                            String[] parameterList = variable[1].split(",");
                            // "RA=5190,3420" gives size.x 5190 and size.y 3420.
                            size.x = Integer.parseInt(parameterList[0].trim());
                            size.y = Integer.parseInt(parameterList[1].trim());
                        } else if (variable[0].equals("NU")) {
                            // find chart number
                            // if there is no valid number set it to 0
                            try {
                                // A non-numeric NU sets number to 0 instead of stopping the parse.
                                number = Integer.parseInt(variable[1].trim());
                            } catch (Exception e) {
                                number = 0;
                            }
                        }
                    }
                }

                // KNP; SC = 120000, GD = WGS 84, PR = MERCATOR, PP = 75, PI = 30,
                // SP = 14 42, SK = 0.0, TA = 90, UN = METERS, SD = UNKNOWN
                else if (statement[0].equals("KNP")) {
                    variableList = statement[1].split(",(?=\\p{Upper}{2}=)");
                    for (int i = 0; i < variableList.length; i++) {
                        variable = variableList[i].split("=", 2);
                        if (variable[0].equals("SC"))
                            // find scale
                            scale = Float.parseFloat(variable[1].trim());
                        else if (variable[0].equals("SK")) {
                            // find skew factor and prerun the rotation for easier calculations
                            skew = Double.parseDouble(variable[1].trim());
                            // Degrees are converted to radians once here. For example, SK=90 gives
                            // cos 0 and sin 1, so later REF points are ranked by their y pixel.
                            cosSK = Math.cos(skew / 180.0 * Math.PI);
                            sinSK = Math.sin(skew / 180.0 * Math.PI);
                        }
                        else if (variable[0].equals("PR")) {
                            // find projection name
                            projectionName = variable[1].trim().toUpperCase();
                        } else if (variable[0].equals("UN")) {
                            // find sounding units of measurement
                            soundingUnits = variable[1].trim().toUpperCase();
                        }
                    }
                }

                // OST; 157
                else if (statement[0].equals("OST")) {
                    // offset of image from defined origin in pixels
                    offsetStrip = Integer.parseInt(statement[1].trim());
                }

                // IFM; BIT/PIXEL = 7
                else if (statement[0].equals("IFM")) {
                    // color depth of image
                    colorDepth = Byte.parseByte(statement[1].trim());
                }

                // RGB; 001,  10,  44, 120
                else if (statement[0].equals("RGB")) {
                    // color table definition
                    variableList = statement[1].split(",");
                    // store a value with an alpha channel
                    int rgb = 0xff;
                    // Packs alpha 0xFF, then red, green and blue, into one int: "RGB/1,10,44,120"
                    // stores 0xFF0A2C78 at index 1. An index outside 0..127 throws and ends the
                    // parse.
                    rgb <<= 8;
                    rgb |= Integer.parseInt(variableList[1].trim());
                    rgb <<= 8;
                    rgb |= Integer.parseInt(variableList[2].trim());
                    rgb <<= 8;
                    rgb |= Integer.parseInt(variableList[3].trim());
                    this.rgb[Integer.parseInt(variableList[0].trim())] = rgb;
                }

                // REF; 001,     0,     0,  -1d03'07.40"N,  48d25'19.10"E
                else if (statement[0].equals("REF")) {
                    // reference point definition
                    // store the coordinates in an array for calculating the chart size
                    variableList = statement[1].split(",");
                    REF ref = new REF();
                    ref.position.x = Integer.parseInt(variableList[1].trim());
                    ref.position.y = Integer.parseInt(variableList[2].trim());
                    // Coordinates are read with Double.parseDouble, so they must be plain decimal
                    // degrees. A bad field here throws and ends the whole parse, unlike a bad PLY
                    // entry.
                    ref.location.setLatitude(Double.parseDouble(variableList[3].trim()));
                    ref.location.setLongitude(Double.parseDouble(variableList[4].trim()));
                    this.ref.add(ref);

                    // Strict comparisons keep the first of several points with equal latitude or
                    // equal rotated x.
                    double lat = ref.location.getLatitude();
                    if (lat < minLat) {
                        minLatRef = ref;
                        minLat = lat;
                    }
                    if (lat > maxLat) {
                        maxLatRef = ref;
                        maxLat = lat;
                    }

                    // Projects the pixel onto the skew-rotated x axis. With no skew, xn is just
                    // position.x, so minLonRef and maxLonRef are the leftmost and rightmost
                    // points.
                    double xn = ref.position.x * cosSK + ref.position.y * sinSK;
                    if (xn < minXn) {
                        minLonRef = ref;
                        minXn = xn;
                    }
                    if (xn > maxXn) {
                        maxLonRef = ref;
                        maxXn = xn;
                    }
                }

                // PLY; 001,-1d03'07.40"N, 48d25'19.10"E
                else if (statement[0].equals("PLY")) {
                    // chart corner
                    variableList = statement[1].split(",");
                    // Only entries of exactly index, latitude and longitude are kept. Bad numbers
                    // or wrong field counts are logged and skipped without ending the parse.
                    if (variableList.length == 3) {
                        try {
                            MarineLocation ml = new MarineLocation();
                            ml.setLatitude(Double.parseDouble(variableList[1].trim()));
                            ml.setLongitude(Double.parseDouble(variableList[2].trim()));
                            polygon.add(ml);
                        } catch (NumberFormatException e) {
                            Log.i(TAG, String.format("polygon point couldn't be converted: " + variableList[1] + "," + variableList[2]));
                        }
                    } else {
                        Log.i(TAG, String.format("polygon point with invalid numbers of parameters: " + statement[1]));
                    }
                }

                // CED; SE = 4.0, RE = 9, ED = 1978-03-01
                else if (statement[0].equals("CED")) {
                    // find specific edition
                    variableList = statement[1].split(",(?=\\p{Upper}{2}=)");
                    for (int i = 0; i < variableList.length; i++) {
                        variable = variableList[i].split("=", 2);
                        // Each CED field fails on its own: a bad value is logged, and that field
                        // keeps its -1 or null default.
                        if (variable[0].equals("SE")) {
                            // find source edition
                            try {
                                sourceEdition = Integer.parseInt(variable[1].trim());
                            } catch (NumberFormatException e) {
                                Log.i(TAG, String.format("source edition couldn't be converted: " + variable[1]));
                            }
                        } else if (variable[0].equals("RE")) {
                            // find raster edition
                            try {
                                rasterEdition = Integer.parseInt(variable[1].trim());
                            } catch (NumberFormatException e) {
                                Log.i(TAG, String.format("rastern edition couldn't be converted: " + variable[1]));
                            }
                        } else if (variable[0].equals("ED")) {
                            // find edition date
                            try {
                                // Parsed with the US MM/dd/yyyy pattern, so 06/07/2010 is June 7,
                                // 2010; text that does not fit is logged and editionDate stays
                                // null.
                                editionDate = sdf.parse(variable[1]);
                            } catch (ParseException e) {
                                Log.i(TAG, String.format("edition date couldn't be converted: " + variable[1]));
                            }
                        }
                    }
                }

                // NTM; NE=4.2, ND=06/07/2010
                else if (statement[0].equals("NTM")) {
                    // find NTM edition
                    variableList = statement[1].split(",(?=\\p{Upper}{2}=)");
                    for (int i = 0; i < variableList.length; i++) {
                        variable = variableList[i].split("=", 2);
                        if (variable[0].equals("NE")) {
                            // find NTM edition
                            String[] parameterList = variable[1].split("\\.");
                            try {
                                // "4.2" sets major 4 and minor 2, "4" sets only major 4, and
                                // "4.2.1" is logged and ignored.
                                if (parameterList.length == 2) {
                                    ntmMajorEdition = Integer.parseInt(parameterList[0].trim());
                                    ntmMinorEdition = Integer.parseInt(parameterList[1].trim());
                                } else if (parameterList.length == 1) {
                                    ntmMajorEdition = Integer.parseInt(parameterList[0].trim());
                                } else {
                                    Log.i(TAG, "invalid parameter NE (NTM edition)");
                                }
                            } catch (NumberFormatException e) {
                                // If the minor part fails after the major was set, as with "4.x",
                                // the major is reset to -1 so a half-read edition is not kept.
                                ntmMajorEdition = -1;
                                Log.i(TAG, String.format("rastern edition couldn't be converted: " + variable[1]));
                            }
                        } else if (variable[0].equals("ND")) {
                            // find NTM date
                            try {
                                // Uses the same MM/dd/yyyy pattern as the edition date.
                                ntmDate = sdf.parse(variable[1]);
                            } catch (ParseException e) {
                                Log.i(TAG, String.format("ntm date couldn't be converted: " + variable[1]));
                            }
                        }
                    }
                }

                // DTM; 0.000000,0.000467,0.000000,0.000093
                else if (statement[0].equals("DTM")) {
                    variableList = statement[1].split(",");
                    // A later DTM line replaces an earlier one; the first value is the latitude
                    // offset and the second the longitude offset.
                    dtm = new Dtm();
                    dtm.dlat = Double.parseDouble(variableList[0].trim());
                    dtm.dlon = Double.parseDouble(variableList[1].trim());
                }

                // WPX; 3,-6372965.500000, 0.002454, 0.000000, 0.037230, 0.000000
                else if (statement[0].equals("WPX")) {
                    variableList = statement[1].split(",");
                    // The first field goes to the Polynomial constructor and the whole list to
                    // setCoefficients; a false result leaves wpx null.
                    wpx = new Polynomial(Integer.parseInt(variableList[0].trim()));
                    if (! wpx.setCoefficients(variableList, -1))
                        wpx = null;
                }

                // WPY; 3,-3974221.500000, 0.000000, -0.000203, 0.000000, -0.000001
                else if (statement[0].equals("WPY")) {
                    variableList = statement[1].split(",");
                    wpy = new Polynomial(Integer.parseInt(variableList[0].trim()));
                    if (! wpy.setCoefficients(variableList, -1))
                        wpy = null;
                }

                // PWX; 3,-2596.200212,13.612376,0.007352,19.554693,0.053024
                else if (statement[0].equals("PWX")) {
                    variableList = statement[1].split(",");
                    pwx = new Polynomial(Integer.parseInt(variableList[0].trim()));
                    if (! pwx.setCoefficients(variableList, -1))
                        pwx = null;
                }

                // PWY; 3,-2424.920992,-11.025832,-0.873619,-13.142298,-0.008515
                else if (statement[0].equals("PWY")) {
                    variableList = statement[1].split(",");
                    pwy = new Polynomial(Integer.parseInt(variableList[0].trim()));
                    if (! pwy.setCoefficients(variableList, -1))
                        pwy = null;
                }
                // Re-marks so the loop condition can peek at the next char and rewind.
                buf.mark(1);
            }

            // apply datum transformation offsets
            if (dtm != null && (dtm.dlat != 0.0 || dtm.dlon != 0.0)) {
                // shift the polygon points by the offsets given in seconds
                for (MarineLocation ml: polygon) {
                    // Offsets are in arc seconds, so dlon 36 adds 0.01 degree to each longitude.
                    // Only the polygon is shifted, not the REF points.
                    ml.setLongitude(ml.getLongitude() + dtm.dlon / 3600.);
                    ml.setLatitude(ml.getLatitude() + dtm.dlat / 3600.);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "invalid BSB header");
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped stream, including the
                // FileInputStream opened by the File constructor.
                buf.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close resources");
            }
        }


        // Runs even after a parse error, so partly read data can still mark the chart as located.
        if (scale != 0 && ref.size() >= 2) {
            hasLocationData = true;
        }

        return true;
    }

    /**
     * A non-static inner class, so each Dtm holds a reference to its enclosing BSBInfo and is
     * serialized with it. Zero offsets mean no shift is applied.
     */
    public class Dtm implements Serializable {
        private static final long serialVersionUID = 1L;
        double dlon = 0;
        double dlat = 0;
    }
}
