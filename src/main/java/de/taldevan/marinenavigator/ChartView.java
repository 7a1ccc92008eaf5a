/*
 * Shows a raster chart as a grid of tile images with one more column and row than the screen
 * needs, so the view can scroll pixel by pixel and reloads tiles only when a whole tile has
 * passed. The grid is a horizontal row of vertical column layouts holding ImageViews. createView
 * sizes and builds the grid for the current zoom, redrawChart fills every cell around midScreen,
 * and scrollChartBy moves midScreen and recycles one edge row or column at a time. Tiles come from
 * a zip archive per zoom level in the chart's raster directory, or from the app assets when there
 * is none. Screen pixels equal chart pixels times NEUTRAL_ZOOM divided by zoom, and both
 * getPosition methods convert with that factor.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class ChartView extends LinearLayout {

	public BSBChart bSBChart;
	/**
	 * On-screen size of one cell: the stored tile size, stretched by NEUTRAL_ZOOM/zoom when zoom
	 * is below NEUTRAL_ZOOM (zoom 2 gives 960 by 1280).
	 */
	private int scaledTileWidth;
	private int scaledTileHeight;
	private int columns;
	private int rows;
	/**
	 * Scaled-pixel position of the top-left corner of the first column's first cell; scrollChartBy
	 * shifts it by one tile whenever it recycles an edge.
	 */
	private int left;
	private int top;
	/**
	 * Chart position shown at the screen centre. setChart and scrollChartTo store the caller's
	 * object itself, and scrollChartBy changes it in place, so holders of that object see it move.
	 */
	private ChartPosition midScreen;
	/**
	 * Chart pixels per NEUTRAL_ZOOM screen pixels: at 8 one chart pixel is one screen pixel, at 16
	 * the chart appears half size, and at 1 it appears eight times larger.
	 */
	private int zoom;

	public ChartView(Context context) {
		super(context);
		midScreen = new ChartPosition();
		zoom = 1;
		init();
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		midScreen = new ChartPosition();
		zoom = 1;
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		left = 0;
		top = 0;
	}

	public int getZoom() {
		return zoom;
	}

	private void createView() {
		removeAllViews();
		
		// Below NEUTRAL_ZOOM no finer archive is used; the level-1 tiles are stretched, so the
		// cells grow by NEUTRAL_ZOOM/zoom.
		if (zoom < Constants.NEUTRAL_ZOOM) {
			scaledTileWidth = Constants.TILE_WIDTH * Constants.NEUTRAL_ZOOM / zoom;
			scaledTileHeight = Constants.TILE_HEIGHT * Constants.NEUTRAL_ZOOM / zoom;
		}
		else {
			scaledTileWidth = Constants.TILE_WIDTH;
			scaledTileHeight = Constants.TILE_HEIGHT;
		}
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// The extra column keeps a partly scrolled grid free of gaps: a width of 1080 with
		// 240-wide tiles gives 1079/240 + 2 = 6 columns.
		columns = (display.getWidth() - 1) / scaledTileWidth + 2;
		rows = (display.getHeight() - 1) / scaledTileHeight + 2;
		
		
		LinearLayout.LayoutParams imageViewlp = new LinearLayout.LayoutParams(scaledTileWidth, scaledTileHeight);
		
		for (int j = 0; j < columns; j++) {
			LinearLayout llCol = new LinearLayout(getContext());
			llCol.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(scaledTileWidth, scaledTileHeight * rows);
			llCol.setLayoutParams(lp);
			for (int i = 0; i < rows; i++) {
				ImageView iv = new ImageView(getContext());
				iv.setLayoutParams(imageViewlp);
				iv.setBackgroundColor(Color.WHITE);
				llCol.addView(iv);
			}
			addView(llCol);
		}
	}

	private void invalidateNavView() {
		// The context must be an Activity, or the cast throws; the navigation overlay is redrawn
		// so it follows the chart.
		View view = ((Activity) getContext()).findViewById(R.id.navigation_view);
		if (view != null) view.invalidate();
	}

	public int zoom(boolean zoomIn) {
		// Zooming in halves the factor down to MAX_ZOOM, and zooming out doubles it up to
		// MIN_ZOOM; at a limit the grid is still rebuilt and redrawn.
		if (zoomIn) {
			if (zoom > Constants.MAX_ZOOM) zoom /= 2;
		}
		else {
			if (zoom < Constants.MIN_ZOOM ) zoom *= 2;
		}
		createView();
		scrollChartTo(midScreen);
		return zoom;
	}

	/**
	 * direct setting of cartographic zoom level (1 = 100%, 64 = 1.5625%)
	 * 
	 * @param zoom
	 */
	public void zoom(int zoom) {
		// Only values from MAX_ZOOM to MIN_ZOOM (1 to 64) are applied; any other value leaves the
		// view as it is.
		if (Constants.MIN_ZOOM < zoom || zoom < Constants.MAX_ZOOM) {
			return;
		}
		this.zoom = zoom;
		createView();
		scrollChartTo(midScreen);
	}

	public void setChart(BSBChart bSBChart) {
		this.bSBChart = bSBChart;
		// A new chart starts at the neutral 1:1 scale, centred on the chart's middle.
		this.zoom = Constants.NEUTRAL_ZOOM;
		scaledTileWidth = Constants.TILE_WIDTH;
		scaledTileHeight = Constants.TILE_HEIGHT;
		midScreen.x = bSBChart.size.x/2;
		midScreen.y = bSBChart.size.y/2;
		createView();
		redrawChart();
	}

	public void setChart(BSBChart bSBChart, ChartPosition cp, int zoom) {
		this.bSBChart = bSBChart;

		// largest power of two not above the requested zoom
		this.zoom = 1;
		// For a request of 20 the loop goes 1, 2, 4, 8, 16 and stops because 16 exceeds 10; a
		// request of 1 or less keeps 1.
		while (this.zoom <= Constants.MIN_ZOOM && this.zoom <= zoom/2) {
			this.zoom *= 2;
		}
		
		if (cp != null) {
			midScreen = cp;
		}
		else {
			midScreen.x = bSBChart.size.x/2;
			midScreen.y = bSBChart.size.y/2;			
		}
		createView();
		redrawChart();
	}

	public BSBChart getChart() {
		return bSBChart;
	}

	public ChartPosition getmidScreenPosition() {
		return midScreen;
	}

	private void redrawChart() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int scrollX;
		// The offset is the scaled-pixel position of the screen's top-left corner. left is that
		// offset rounded down to a whole tile and scrollX is the rest, so left + scrollX equals
		// the offset.
		if (midScreen.x*Constants.NEUTRAL_ZOOM/zoom - display.getWidth()/2 >= 0) {
			left = (((int)midScreen.x*Constants.NEUTRAL_ZOOM/zoom - display.getWidth()/2) / scaledTileWidth * scaledTileWidth);
			scrollX = (((int)midScreen.x*Constants.NEUTRAL_ZOOM/zoom - display.getWidth()/2) % scaledTileWidth);
		}
		else {
			// Java division truncates toward zero, so a negative offset needs one tile subtracted
			// and a positive remainder: an offset of -100 with 240-wide tiles gives left -240 and
			// scrollX 140.
			left = (((int)midScreen.x*Constants.NEUTRAL_ZOOM/zoom - display.getWidth()/2) / scaledTileWidth - 1) * scaledTileWidth;
			scrollX = scaledTileWidth + (((int)midScreen.x*Constants.NEUTRAL_ZOOM/zoom - display.getWidth()/2) % scaledTileWidth);
		}

		int scrollY;
		if (midScreen.y*Constants.NEUTRAL_ZOOM/zoom - display.getHeight()/2 >= 0) {
			top = (((int)midScreen.y*Constants.NEUTRAL_ZOOM/zoom - display.getHeight()/2) / scaledTileHeight * scaledTileHeight);
			scrollY = (((int)midScreen.y*Constants.NEUTRAL_ZOOM/zoom - display.getHeight()/2) % scaledTileHeight);
		}
		else {
			top = (((int)midScreen.y*Constants.NEUTRAL_ZOOM/zoom - display.getHeight()/2) / scaledTileHeight - 1) * scaledTileHeight;
			scrollY = scaledTileHeight + (((int)midScreen.y*Constants.NEUTRAL_ZOOM/zoom - display.getHeight()/2) % scaledTileHeight);
		}

		
		ZipFile zipFile = null;
		if (bSBChart != null && bSBChart.rasterDataDir != null) {
			try {
				// The archive is named by zoom/NEUTRAL_ZOOM above NEUTRAL_ZOOM and by 1 otherwise
				// (zoom 32 opens "4"). If it cannot be opened, the redraw stops with the cells and
				// the scroll unchanged.
				zipFile = new ZipFile(new File(bSBChart.rasterDataDir, String.valueOf((zoom > Constants.NEUTRAL_ZOOM ? zoom/Constants.NEUTRAL_ZOOM : 1))), ZipFile.OPEN_READ);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}	
		}
		
		for (int j = 0; j < columns; j++) {
			LinearLayout llCol = (LinearLayout) getChildAt(j);
			
			for (int i = 0; i < rows; i++) {
				ImageView iv = (ImageView) llCol.getChildAt(i);
				try {
					InputStream is = openImage(zipFile, left + j * scaledTileWidth , top + i * scaledTileHeight);
					
					Bitmap bm = BitmapFactory.decodeStream(is);
					if (bm == null) throw new Exception();
					iv.setImageBitmap(bm);
					is.close();
				} catch (Exception e) {
					// A missing or undecodable tile, or any other failure, shows the out_of_range
					// image in that cell.
					iv.setImageResource(R.drawable.out_of_range);
				}
			}
		}
		
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		scrollTo(scrollX, scrollY);
		invalidateNavView();
	}

	public void scrollChartTo(ChartPosition cp) {
		midScreen = cp;
		redrawChart();	
	}
	
	public void scrollChartTo(MarineLocation ml) {
		// The call is ignored when the chart has no location data; bSBChart must already be set.
		if (bSBChart.hasLocationData) {
			midScreen = bSBChart.getPosition(ml);
			redrawChart();	
		}
	}

	public void scrollChartBy(int dx, int dy) {
		ZipFile zipFile = null;
		if (bSBChart.rasterDataDir != null) {
			try {
				zipFile = new ZipFile(new File(bSBChart.rasterDataDir, String.valueOf((zoom > Constants.NEUTRAL_ZOOM ? zoom/Constants.NEUTRAL_ZOOM : 1))), ZipFile.OPEN_READ);
			} catch (IOException e) {
				e.printStackTrace();
				// midScreen is not moved yet, so position and view stay in step.
				return;
			}	
		}

		// Below NEUTRAL_ZOOM the move is cut to whole chart pixels and converted back, so the view
		// scrolls exactly as far as midScreen moved: at zoom 2, dx 5 becomes 1 chart pixel and a
		// 4-pixel scroll.
		if (zoom < Constants.NEUTRAL_ZOOM) {
			dx *= zoom;
			dx /= Constants.NEUTRAL_ZOOM;
			dy *= zoom;
			dy /= Constants.NEUTRAL_ZOOM;
			midScreen.x += dx;
			midScreen.y += dy;
			dx *= Constants.NEUTRAL_ZOOM;
			dx /= zoom;
			dy *= Constants.NEUTRAL_ZOOM;
			dy /= zoom;
		}
		else {
			// Here one screen pixel covers at least one chart pixel, so dx is kept: at zoom 16, dx
			// 5 moves midScreen by 10.
			midScreen.x += zoom * dx / Constants.NEUTRAL_ZOOM;
			midScreen.y += zoom * dy / Constants.NEUTRAL_ZOOM;
		}
		
		// Past a full tile, the top cell of each column gets the tile below the grid and moves to
		// the bottom, and dy loses one tile height so the content stays put. With 320-high tiles,
		// scrollY 300 plus dy 40 ends at scroll 20. At most one row and one column are recycled
		// per call.
		if (getScrollY() + dy > scaledTileHeight) {
			for (int j = 0; j < columns; j++) {
				LinearLayout llCol = (LinearLayout) getChildAt(j);
				ImageView iv = (ImageView) llCol.getChildAt(0);
				llCol.removeViewAt(0);
				try {
					InputStream is = openImage(zipFile, left + j * scaledTileWidth, top + rows * scaledTileHeight);
					Bitmap bm = BitmapFactory.decodeStream(is);
					if (bm == null) throw new Exception();
					iv.setImageBitmap(bm);
					is.close();
				} catch (Exception e) {
					iv.setImageResource(R.drawable.out_of_range);
				}
				llCol.addView(iv);
			}
			dy -= scaledTileHeight;
			top += scaledTileHeight;
		}
		if (getScrollY() + dy < 0) {
			for (int j = 0; j < columns; j++) {
				LinearLayout llCol = (LinearLayout) getChildAt(j);
				ImageView iv = (ImageView) llCol.getChildAt(rows - 1);
				llCol.removeViewAt(rows - 1);
				try {
					InputStream is = openImage(zipFile, left + j * scaledTileWidth, top - scaledTileHeight);
					Bitmap bm = BitmapFactory.decodeStream(is);
					if (bm == null) throw new Exception();
					iv.setImageBitmap(bm);
					is.close();
				} catch (Exception e) {
					iv.setImageResource(R.drawable.out_of_range);
				}
				llCol.addView(iv, 0);
			}
			dy += scaledTileHeight;
			top -= scaledTileHeight;
		}

		// The leftmost column is refilled with the tiles to the right of the grid and appended at
		// the end; the branch below does the mirror case.
		if (getScrollX() + dx > scaledTileWidth) {
			LinearLayout llCol = (LinearLayout) getChildAt(0);			
			removeViewAt(0);
			for (int i = 0; i < rows; i++) {
				try {
					InputStream is = openImage(zipFile, left + columns * scaledTileWidth, top + i * scaledTileHeight);
					Bitmap bm = BitmapFactory.decodeStream(is);
					if (bm == null) throw new Exception();
					((ImageView) llCol.getChildAt(i)).setImageBitmap(bm);
					is.close();
				} catch (Exception e) {
					((ImageView) llCol.getChildAt(i)).setImageResource(R.drawable.out_of_range);
				}
			}
			addView(llCol);
			dx -= scaledTileWidth;
			left += scaledTileWidth;
		}
		if (getScrollX() + dx < 0) {
			LinearLayout llCol = (LinearLayout) getChildAt(columns - 1);			
			removeViewAt(columns - 1);
			for (int i = 0; i < rows; i++) {
				try {
					InputStream is = openImage(zipFile, left - scaledTileWidth, top + i * scaledTileHeight);
					Bitmap bm = BitmapFactory.decodeStream(is);
					if (bm == null) throw new Exception();
					((ImageView) llCol.getChildAt(i)).setImageBitmap(bm);
					is.close();
				} catch (Exception e) {
					((ImageView) llCol.getChildAt(i)).setImageResource(R.drawable.out_of_range);
				}
			}
			addView(llCol, 0);
			dx += scaledTileWidth;
			left -= scaledTileWidth;
		}
		
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// dx and dy now hold the screen scroll left over after any recycled tile.
		scrollBy(dx, dy);

		invalidateNavView();
	}

	private InputStream openImage(ZipFile zipFile, int x, int y) throws IOException {
		// Turns a scaled-pixel cell position into the tile name x-y. Below NEUTRAL_ZOOM the cells
		// are stretched level-1 tiles, so positions are scaled back: at zoom 2, x 960 names tile
		// 240. Without an archive the tile is read from the assets under world/<level>/.
		if (zoom < Constants.NEUTRAL_ZOOM) {
			x *= zoom;
			x /= Constants.NEUTRAL_ZOOM;
			y *= zoom;
			y /= Constants.NEUTRAL_ZOOM;
		}
		InputStream is;
		if (zipFile != null) {
			is = zipFile.getInputStream(zipFile.getEntry(String.valueOf(x) + "-" + String.valueOf(y)));
		}
		else {
			is = MarineNavigator.getAssetManager().open("world/" + (zoom > Constants.NEUTRAL_ZOOM ? zoom/Constants.NEUTRAL_ZOOM : 1) + "/"
					+ String.valueOf(x) + "-" + String.valueOf(y));
		}
		return is;
	}

	public ScreenPosition getPosition(ChartPosition cp) {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Chart to screen: the distance from midScreen times NEUTRAL_ZOOM/zoom, added to the
		// screen centre. At zoom 16 a point 100 chart pixels right of midScreen lands 50 pixels
		// right of the centre; the other getPosition reverses this.
		return new ScreenPosition(display.getWidth()/2 + (cp.x - midScreen.x) * Constants.NEUTRAL_ZOOM / zoom,
				display.getHeight()/2 + (cp.y - midScreen.y) * Constants.NEUTRAL_ZOOM / zoom);
	}

	public ChartPosition getPosition(ScreenPosition sp) {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return new ChartPosition(midScreen.x + (sp.x - display.getWidth()/2) * zoom / Constants.NEUTRAL_ZOOM,
				midScreen.y + (sp.y - display.getHeight()/2) * zoom / Constants.NEUTRAL_ZOOM);
	}
}
