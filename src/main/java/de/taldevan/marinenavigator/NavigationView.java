/*
 * Draws a navigation overlay above a chart view: the ship's marker, a placed mark, and the bearing
 * between them, with matching text in TextViews of the hosting Activity. init must run before the
 * view draws, because it stores the ChartView and builds the ship, mark and bearing objects that
 * onDraw uses. Each marker keeps a geographic position and a chart-pixel position, converting
 * between them through the chart's bSBChart, and calls invalidate so onDraw repaints. syncNewChart
 * recomputes the chart positions after the chart changes.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class NavigationView extends View
{
    /**
     * A point on the chart, drawn as the bitmap resource id and described in tvPosition. ml and cp
     * must describe the same point: every setter updates both, and update recomputes cp from ml.
     * remainderX and remainderY hold drag movement that was too small to move cp yet.
     */
    public class Marker
    {
        private int id;
        private TextView tvPosition;
        private MarineLocation ml;
        private ChartPosition cp;
        private int remainderX, remainderY;
        private boolean isVisible = false;
        public Marker(int id, TextView tvPosition)
        {
            this.tvPosition = tvPosition;
            this.id = id;
        }
        /**
         * Keeps ml and recomputes cp for the current chart; does nothing while no position has
         * been set.
         */
        public void update()
        {
            if( ml != null )
            {
                cp = chart.bSBChart.getPosition( ml );
            }
        }
        /**
         * Places the marker at a geographic location, makes it visible and writes the coordinates
         * in the preferred format; a null location leaves everything unchanged.
         */
        public void setPosition(final MarineLocation ml)
        {
            if( ml != null )
            {
                this.ml = ml;
                isVisible = true;
                cp = chart.bSBChart.getPosition( ml );
                invalidate();
                // The format preference is stored as a string and parsed on each call, so a
                // non-numeric value throws NumberFormatException here.
                int positionFormat = Integer.parseInt( MarineNavigator.getPreferences().getString("position_format", "0") ); 
                tvPosition.setText( String.format( "%s %s", ml.convertLatitude(positionFormat), ml.convertLongitude( positionFormat ) ) );
                tvPosition.setVisibility(VISIBLE);
            }
        }
        public MarineLocation getPosition()
        {
            return ml;
        }
        /**
         * Places the marker at a screen point: the point becomes a chart position, and that
         * becomes ml. It clears any leftover drag remainders and selects the red crosshairs, which
         * stay until finalizePosition selects the green ones.
         */
        public void setPosition(final ScreenPosition sp)
        {
            if( sp != null )
            {
                cp = chart.getPosition( sp );
                ml = chart.bSBChart.getLocation( cp );
                remainderY = remainderX = 0;
                isVisible = true;
                id = R.drawable.crosshairs_red;
                invalidate();
                int positionFormat = Integer.parseInt( MarineNavigator.getPreferences().getString("position_format", "0") ); 
                tvPosition.setText( String.format( "%s %s", ml.convertLatitude(positionFormat), ml.convertLongitude( positionFormat ) ) );
                tvPosition.setVisibility(VISIBLE);
            }
        }
        /**
         * Moves cp by a screen drag, opposite to the drag's sign. Four units of drag move one
         * chart unit, scaled by zoom/NEUTRAL_ZOOM, and the remainders carry the movement not yet
         * applied. cp must already be set.
         */
        public void movePosition(final int dx, final int dy)
        {
            // The integer steps run left to right. With remainderX 0, dx 10 and zoom equal to
            // NEUTRAL_ZOOM, 10/4 is 2, so cp.x drops by 2 and remainderX becomes 10%4 = 2. With dx
            // 3, 3/4 is 0 and the whole 3 is carried.
            int dcpx = (remainderX + dx)/4*chart.getZoom()/Constants.NEUTRAL_ZOOM;
            if( dcpx != 0 )
            {
                cp.x -= dcpx;
                remainderX = (remainderX + dx)%4;
            }
            else
                remainderX += dx;
            int dcpy = (remainderY + dy)/4*chart.getZoom()/Constants.NEUTRAL_ZOOM;
            if( dcpy != 0 )
            {
                cp.y -= dcpy;
                remainderY = (remainderY + dy)%4;
            }
            else
                remainderY += dy;
            // ml follows the moved cp, so the text and the bearing use the new point.
            ml = chart.bSBChart.getLocation( cp );
            invalidate();
            int positionFormat = Integer.parseInt( MarineNavigator.getPreferences().getString("position_format", "0") ); 
            tvPosition.setText( String.format( "%s %s", ml.convertLatitude(positionFormat), ml.convertLongitude( positionFormat ) ) );
            tvPosition.setVisibility(VISIBLE);
        }
        public void finalizePosition()
        {
            id = R.drawable.crosshairs_green;
            invalidate();
        }
        public void hide()
        {
            isVisible = false;
            tvPosition.setVisibility(GONE);
            invalidate();
        }
        /**
         * Only a marker that already has a position is shown again, so a marker never placed stays
         * hidden.
         */
        public void show()
        {
            if( ml != null )
            {
                isVisible = true;
                invalidate();
                tvPosition.setVisibility(VISIBLE);
            }
        }
        public boolean isVisible()
        {
            return isVisible;
        }
        /**
         * Draws nothing unless the marker is visible and placed. The bitmap is decoded on each
         * call and drawn centred on the screen point, with the canvas rotated around that point by
         * cp.bearing plus the chart skew. save and restore keep that rotation from reaching the
         * later drawings.
         */
        private void draw(Canvas canvas)
        {
            if( isVisible && cp != null )
            {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), id );
                canvas.save();
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                ScreenPosition sp = MarineNavigator.getChartView().getPosition( cp );
                canvas.rotate( cp.bearing + (float)MarineNavigator.getChartView().bSBChart.skew, sp.x, sp.y );
                canvas.drawBitmap( icon, sp.x - icon.getWidth()/2, sp.y - icon.getHeight()/2, paint );
                
                if( MarineNavigator.getPreferences().getBoolean( "nav_circles", false ) && Math.abs( ml.getLatitude() ) < 85.0 )
                {
                    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    
                    // Gives screen pixels per nautical mile: the chart's value scaled by
                    // NEUTRAL_ZOOM/zoom. The radius starts as a quarter of the display width in
                    // nautical miles and is capped at (86-|lat|)*60 miles, so the ring's edge
                    // stays below 86°. At 85° the cap is 60 nm, one degree.
                    double xPixelPerDist = MarineNavigator.getChartView().getChart().getPixelPerNauticalMile( ml )*Constants.NEUTRAL_ZOOM/MarineNavigator.getChartView().getZoom();
                    double xRadius = display.getWidth()/4/xPixelPerDist;
                    xRadius = Math.min( (86.0-Math.abs( ml.getLatitude() ))*60.0, xRadius );
                    // one nautical mile is one minute of latitude
                    double xDegreesPerDist = 1.0/60.0;

                    // The radius, the pixels per unit and the degrees per unit are converted
                    // together, so radius*pixels and radius*degrees keep their meaning. The
                    // factors treat Constants.NM as metres per nautical mile. A radius under one
                    // unit switches to the smaller unit, m or yd.
                    String unit;
                    int unitSystem = Integer.parseInt( MarineNavigator.getPreferences().getString("unit_systems", "0") );
                    switch( unitSystem )
                    {
                    case 1:
                        unit = "km";
                        xRadius *= Constants.NM/1000;
                        xPixelPerDist /= Constants.NM/1000;
                        xDegreesPerDist /= Constants.NM/1000;
                        if( xRadius < 1.0 )
                        {
                            unit = "m";
                            xRadius *= 1000.0;
                            xPixelPerDist /= 1000.0;
                            xDegreesPerDist /= 1000.0;
                        }
                        break;
                    case 2:
                        unit = "mi";
                        xRadius *= Constants.NM/Constants.MI;
                        xPixelPerDist /= Constants.NM/Constants.MI;
                        xDegreesPerDist /= Constants.NM/Constants.MI;
                        if( xRadius < 1.0 )
                        {
                            unit = "yd";
                            xRadius *= Constants.YMI;
                            xPixelPerDist /= Constants.YMI;
                            xDegreesPerDist /= Constants.YMI;
                        }
                        break;
                    default:
                        unit = "nm";
                        if( xRadius < 1.0 )
                        {
                            unit = "m";
                            xRadius *= Constants.NM;
                            xPixelPerDist /= Constants.NM;
                            xDegreesPerDist /= Constants.NM;
                        }
                        break;
                    }
                    
                    // Rounds the radius down to its leading digit so the label is a round number:
                    // 37.4 gives base 10 and 30, 4.2 gives 4, and 1500 gives 1000.
                    double base = Math.pow(10, Math.floor( Math.log10( xRadius ) ) );
                    xRadius = Math.floor( xRadius / base )*base;
                    
                    float yUp,yDown,horizontalRadius,horizontalHalfWidth,verticalRadius,verticalOffset; 
                    // The chart can stretch north and south differently, so the upward and
                    // downward extents are measured separately, from chart positions one radius
                    // north and south of ml, and scaled to screen pixels. Dividing by cos(skew)
                    // gives the length along the rotated vertical axis; when the cosine is zero,
                    // the x offsets are used instead.
                    if( (float)Math.cos( MarineNavigator.getChartView().bSBChart.skew/180.0*Math.PI ) != 0.0f )
                    {
                        yUp = (cp.y-MarineNavigator.getChartView().bSBChart.getPosition( new MarineLocation( ml.getLongitude(), ml.getLatitude() + xDegreesPerDist*xRadius ) ).y)*Constants.NEUTRAL_ZOOM/MarineNavigator.getChartView().getZoom()/(float)Math.cos( MarineNavigator.getChartView().bSBChart.skew/180.0*Math.PI );
                        yDown = (MarineNavigator.getChartView().bSBChart.getPosition( new MarineLocation( ml.getLongitude(), ml.getLatitude() - xDegreesPerDist*xRadius ) ).y-cp.y)*Constants.NEUTRAL_ZOOM/MarineNavigator.getChartView().getZoom()/(float)Math.cos( MarineNavigator.getChartView().bSBChart.skew/180.0*Math.PI );
                    }
                    else
                    {
                        yUp = (cp.x-MarineNavigator.getChartView().bSBChart.getPosition( new MarineLocation( ml.getLongitude(), ml.getLatitude() + xDegreesPerDist*xRadius ) ).x)*Constants.NEUTRAL_ZOOM/MarineNavigator.getChartView().getZoom();
                        yDown = (MarineNavigator.getChartView().bSBChart.getPosition( new MarineLocation( ml.getLongitude(), ml.getLatitude() - xDegreesPerDist*xRadius ) ).x-cp.x)*Constants.NEUTRAL_ZOOM/MarineNavigator.getChartView().getZoom();
                    }
                    // The oval spans yUp above and yDown below the marker, so its centre sits
                    // verticalOffset above the marker. horizontalHalfWidth makes the ellipse
                    // measure horizontalRadius on each side at the marker's own row: a =
                    // hr*vr/sqrt(vr²-vo²). With yUp 110, yDown 90 and hr 100, vr is 100, vo is 10
                    // and the half-width is about 100.5.
                    verticalRadius = (yUp+yDown)/2.0f;
                    verticalOffset = (yUp-yDown)/2.0f;
                    horizontalRadius = (float)(xRadius*xPixelPerDist);
                    horizontalHalfWidth = horizontalRadius*verticalRadius/(float)Math.sqrt(verticalRadius*verticalRadius-verticalOffset*verticalOffset);

                    DisplayMetrics metrics = MarineNavigator.getDisplayMetrics();
                    paint.setStyle(Paint.Style.STROKE); 
                    paint.setStrokeWidth( LINE_STROKE_WIDTH*metrics.density );
                    paint.setColor(Color.rgb(0, 0xc0, 0));
                    canvas.drawOval( new RectF( sp.x - horizontalHalfWidth, sp.y - yUp, sp.x + horizontalHalfWidth, sp.y + yDown ), paint );
                    

                    // Each label is drawn twice, first as a black fill-and-stroke and then in
                    // green fill on top. This gives outlined text above the oval's top and below
                    // its bottom.
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(TEXT_SIZE_DISTANCE_CIRCLE*metrics.density);
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth( metrics.density );
                    paint.setColor(Color.BLACK);
                    canvas.drawText( String.format( "%.0f%s", xRadius, unit ), sp.x, sp.y-yUp-5.0f*metrics.density, paint );
                    canvas.drawText( String.format( "%.0f%s", xRadius, unit ), sp.x, sp.y+yDown+(TEXT_SIZE_DISTANCE_CIRCLE+3.0f)*metrics.density, paint ); 
                    paint.setStyle(Paint.Style.FILL); 
                    paint.setColor(Color.GREEN);
                    canvas.drawText( String.format( "%.0f%s", xRadius, unit ), sp.x, sp.y-yUp-5.0f*metrics.density, paint );
                    canvas.drawText( String.format( "%.0f%s", xRadius, unit ), sp.x, sp.y+yDown+(TEXT_SIZE_DISTANCE_CIRCLE+3.0f)*metrics.density, paint );
                }
                canvas.restore();
            }
        }
    }
    /**
     * The own-ship marker, which also drives the course line, the GPS status text and the
     * satellite list. Each GPS state change hides the position and the course until setPosition,
     * or a status with satellites in use, shows them again.
     */
    public class Ship extends Marker
    {
        private TextView tvCourse;
        private TextView tvGpsStatus;
        private TextView tvSatellites;
        public Ship(int id, TextView tvPosition)
        {
            super(id, tvPosition);
            tvCourse = (TextView)((Activity)getContext()).findViewById(R.id.ship_course);
            tvGpsStatus = (TextView)((Activity)getContext()).findViewById(R.id.ship_gps_status);
            tvSatellites = (TextView)((Activity)getContext()).findViewById(R.id.ship_satellites);
        }
        public void gpsOn()
        {
            tvGpsStatus.setText( "GPS on" );
            super.tvPosition.setVisibility(GONE);
            tvCourse.setVisibility(GONE);
            super.isVisible = false;
            invalidate();
        }
        public void gpsOff()
        {
            tvGpsStatus.setText( "GPS off" );
            super.tvPosition.setVisibility(GONE);
            tvCourse.setVisibility(GONE);
            super.isVisible = false;
            invalidate();
        }
        /**
         * Counts the satellites seen and those used in the fix. With none in use, the ship is
         * hidden, the status shows both counts, and the satellite line lists one signal-to-noise
         * value per satellite. Otherwise the status shows seen/used and the course, but the
         * marker's visibility is left to setPosition.
         */
        public void setStatusInfo(final GpsStatus gpsStatus)
        {
            int useableSatellites = 0;
            int seenSatellites = 0;
            Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
            // Check number of satellites in list to determine fix state
            for (GpsSatellite sat : sats) 
            {
                seenSatellites++;
                if( sat.usedInFix() )
                    useableSatellites++;
            }
            if( useableSatellites == 0 )
            {
                super.tvPosition.setVisibility(GONE);
                tvCourse.setVisibility(GONE);
                tvGpsStatus.setText( String.format( "in view:%2d  in use:%2d", seenSatellites, useableSatellites ) );
                String stat = "";
                // The list is walked a second time, so the Iterable must allow repeated iteration.
                for (GpsSatellite sat : sats) 
                {
                    stat = String.format( "%s %2.0f", stat, sat.getSnr() );
                    
                }
                tvSatellites.setText(stat);
                tvSatellites.setVisibility(VISIBLE);
                super.isVisible = false;
                invalidate();
            }
            else
            {
                super.tvPosition.setVisibility(VISIBLE);
                tvGpsStatus.setText( String.format( "%d/%d", seenSatellites, useableSatellites ) );
                tvCourse.setVisibility(VISIBLE);
                tvSatellites.setVisibility(GONE);
            }
        }
        /**
         * Besides placing the marker, clears a shown satellite list (the status reads "?/?" until
         * the next status) and writes course and speed over ground. The conversions read speed as
         * metres per second: times 3.6 for km/h, times 3600/MI or 3600/NM for mph or knots. The
         * bearing is rounded and then taken mod 360, so 359.6° shows as 0°.
         */
        @Override
        public void setPosition(final MarineLocation ml)
        {
            if( ml != null )
            {
                if( tvSatellites.isShown() )
                {
                    tvGpsStatus.setText( "?/?" );
                    tvSatellites.setVisibility(GONE);
                }
                super.setPosition(ml);
                int unitSystem = Integer.parseInt( MarineNavigator.getPreferences().getString("unit_systems", "0") );
                switch( unitSystem )
                {
                case 1:
                    tvCourse.setText( String.format( "COG:%4d° SOG: %.1fkm/h", Math.round(super.ml.getBearing())%360, super.ml.getSpeed()*3.6) );
                    break;
                case 2:
                    tvCourse.setText( String.format( "COG:%4d° SOG: %.1fmph", Math.round(super.ml.getBearing())%360, super.ml.getSpeed()*3600.0f/Constants.MI) );
                    break;
                default: 
                    tvCourse.setText( String.format( "COG:%4d° SOG: %.1fkn", Math.round(super.ml.getBearing())%360, super.ml.getSpeed()*3600.0f/Constants.NM) );
                    break;
                }
                tvCourse.setVisibility(VISIBLE);
            }
        }
        /**
         * Mirrors the location overload for a ship placed by screen point; the course text uses
         * whatever bearing and speed the converted ml carries.
         */
        @Override
        public void setPosition(final ScreenPosition sp)
        {
            if( sp != null )
            {
                if( tvSatellites.isShown() )
                {
                    tvGpsStatus.setText( "?/?" );
                    tvSatellites.setVisibility(GONE);
                }
                super.setPosition(sp);
                int unitSystem = Integer.parseInt( MarineNavigator.getPreferences().getString("unit_systems", "0") );
                switch( unitSystem )
                {
                case 1:
                    tvCourse.setText( String.format( "COG:%4d° SOG: %.1fkm/h", Math.round(super.ml.getBearing())%360, super.ml.getSpeed()*3.6) );
                    break;
                case 2:
                    tvCourse.setText( String.format( "COG:%4d° SOG: %.1fmph", Math.round(super.ml.getBearing())%360, super.ml.getSpeed()*3600.0f/Constants.MI) );
                    break;
                default: 
                    tvCourse.setText( String.format( "COG:%4d° SOG: %.1fkn", Math.round(super.ml.getBearing())%360, super.ml.getSpeed()*3600.0f/Constants.NM) );
                    break;
                }
                tvCourse.setVisibility(VISIBLE);
            }
        }
        /**
         * Private, so it hides Marker.draw instead of overriding it; onDraw reaches it through the
         * outer class, and it only delegates.
         */
        private void draw(Canvas canvas)
        {
            super.draw(canvas);
        }
    }
    
    /**
     * Connects two markers and writes the bearing and distance from the first to the second in
     * tvBearing; init passes ship as from and mark as to.
     */
    public class Bearing
    {
        private TextView tvBearing;
        private Marker from;
        private Marker to;
        public Bearing(Marker from, Marker to, TextView tvBearing)
        {
            this.tvBearing = tvBearing;
            this.from = from;
            this.to = to;
        }
        /**
         * Runs inside onDraw and also sets tvBearing's text and visibility; the text is hidden
         * when either marker is hidden. Only loxodrome mode draws a line, a wide black stroke
         * under a thinner green one, and it takes the bearing and distance from MarineLocation.
         * Every other mode uses Location's shortest-path bearing and distance.
         */
        public void draw(Canvas canvas)
        {
            if( from.isVisible && to.isVisible )
            {
                ScreenPosition fromSp = chart.getPosition( from.cp );
                ScreenPosition toSp = chart.getPosition( to.cp );
                float bearingTo;
                float distanceTo;
                String bearingType;
                if( MarineNavigator.getPreferences().getString("bearing_type", "loxodrome").equals( "loxodrome" ) )
                {
                    DisplayMetrics metrics = MarineNavigator.getDisplayMetrics();
                    
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeWidth( 4.0f*metrics.density );
                    paint.setColor(Color.BLACK);
                    canvas.drawLine( fromSp.x, fromSp.y, toSp.x, toSp.y, paint );
                    paint.setStrokeWidth( LINE_STROKE_WIDTH*metrics.density );
                    paint.setColor(Color.GREEN);
                    canvas.drawLine( fromSp.x, fromSp.y, toSp.x, toSp.y, paint );
                    bearingTo = from.ml.bearingTo( to.ml);
                    distanceTo = from.ml.distanceTo( to.ml);
                    bearingType = "LD";
                }
                else
                {
                    Location fromMl = new Location( from.ml );
                    // Location.bearingTo returns -180..180, so negative values are shifted by 360;
                    // -90° becomes 270°.
                    bearingTo = fromMl.bearingTo( to.ml ) < 0 ? fromMl.bearingTo( to.ml ) + 360.0f : fromMl.bearingTo( to.ml );
                    distanceTo = fromMl.distanceTo( to.ml );
                    bearingType = "OD";
                }
                // Distances are read as metres and divided by 1000, MI or NM for the display unit.
                int unitSystem = Integer.parseInt( MarineNavigator.getPreferences().getString("unit_systems", "0") );
                switch( unitSystem )
                {
                case 1:
                    tvBearing.setText( String.format( "BRG:%4d° DIS: %.3fkm (%s)", Math.round(bearingTo)%360, distanceTo/1000, bearingType) );
                    break;
                case 2:
                    tvBearing.setText( String.format( "BRG:%4d° DIS: %.3fmi (%s)", Math.round(bearingTo)%360, distanceTo/Constants.MI, bearingType) );
                    break;
                default: 
                    tvBearing.setText( String.format( "BRG:%4d° DIS: %.3fnm (%s)", Math.round(bearingTo)%360, distanceTo/Constants.NM, bearingType) );
                    break;
                }
                tvBearing.setVisibility(VISIBLE);
            }
            else
            {
                tvBearing.setVisibility(GONE);
            }
        }
    } 
    /**
     * ship, mark, bearing and chart stay null until init runs.
     */
    public Ship ship;
    public Marker mark;
    public Bearing bearing;
    private ChartView chart;
    /**
     * Stroke widths and text sizes are in density-independent units, multiplied by the display
     * density when drawn.
     */
    private static final float LINE_STROKE_WIDTH = 2.0f;
    private static final int TEXT_SIZE_DISTANCE_CIRCLE = 15;
    
    public NavigationView(Context context)
    {
        super(context);
    }

    public NavigationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The context must be an Activity that holds the ship_pos, mark_pos and mark_bearing views and
     * the status views that Ship looks up. The ship starts with the ship icon and the mark with
     * green crosshairs.
     */
    public void init(ChartView chart)
    {
        this.chart = chart;
        ship = new Ship(R.drawable.ship, (TextView) ((Activity)getContext()).findViewById(R.id.ship_pos));
        mark = new Marker(R.drawable.crosshairs_green, (TextView) ((Activity)getContext()).findViewById(R.id.mark_pos));
        bearing = new Bearing(ship, mark, (TextView) ((Activity)getContext()).findViewById(R.id.mark_bearing));
    }
    
    /**
     * Call after the chart changes: both markers keep their geographic positions and get new chart
     * positions.
     */
    public void syncNewChart()
    {
        ship.update();
        mark.update();
        invalidate();
    }
    
    /**
     * The draw order puts the mark over the ship and the bearing line over both.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        ship.draw(canvas);
        mark.draw(canvas);
        bearing.draw(canvas);
    }
}
