/*
 * Lists chart files ending in .KAP and the files accepted by Helper.OnlyChartArchives, found under
 * a chosen root folder and the external "download" folder, and returns the tapped file's path to
 * the caller as the "chart_name" extra. onCreate scans both folders with listFiles, sorts the
 * result, shows it through ChartAdapter and fills bSBInfoCache so each row can show a chart's
 * name, scale and size. A FileObserver on the download folder reports finished .ZIP or .KAP
 * writes, and FileObserverHandler passes them to handleMessage on the main thread, which appends
 * new files to the adapter. Choosing another root in ImportRootChooser rebuilds the list in
 * onActivityResult.
 */
package de.taldevan.marinenavigator;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImportList extends ListActivity {

	/**
	 * Request code that lets onActivityResult recognise the answer from ImportRootChooser.
	 */
	private static final int ACTIVITY_CHOOSE_IMPORT_ROOT = 1;

	private static final String TAG = ImportList.class.getName();

	/**
	 * Root folder, read from the default preferences under MarineNavigator.BSB_ROOT, with the
	 * external storage directory as the fallback.
	 */
	private File bsbRoot;
	/**
	 * The "download" folder of external storage, which is both scanned and watched for new charts.
	 */
	private File downLoad;
	/**
	 * Set only when the download folder exists, so onDestroy has to check for null.
	 */
	private FileObserver fileObserver;
	/**
	 * One BSBInfo per listed .KAP file, keyed by File, so getView looks it up instead of building
	 * a new one for every row it draws; archives have no entry.
	 */
	private HashMap<File, BSBInfo> bSBInfoCache = new HashMap<File, BSBInfo>();

	/**
	 * Built while the activity is constructed on the main thread, so messages posted from the
	 * FileObserver's own thread are handled there.
	 */
	final FileObserverHandler handler = new FileObserverHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.import_list_activity);

		final OnClickListener siteClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Buttons b1 to b4 map to entries 0 to 3 of chart_download_sites, and any other id
				// falls back to entry 0, so the array needs at least four entries.
				String[] sites = getResources().getStringArray(R.array.chart_download_sites);
				Uri uri;
				switch ( v.getId() ) {
				case R.id.b1:
					uri = Uri.parse( sites[0] );
					break;
				case R.id.b2:
					uri = Uri.parse( sites[1] );
					break;
				case R.id.b3:
					uri = Uri.parse( sites[2] );
					break;
				case R.id.b4:
					uri = Uri.parse( sites[3] );
					break;
				default:
					uri = Uri.parse(sites[0]);
				}

				// ACTION_VIEW hands the URL to whichever installed app handles it, usually a
				// browser.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		};
		((Button)findViewById( R.id.b1 )).setOnClickListener(siteClickListener);
		((Button)findViewById( R.id.b2 )).setOnClickListener(siteClickListener);
		((Button)findViewById( R.id.b3 )).setOnClickListener(siteClickListener);
		((Button)findViewById( R.id.b4 )).setOnClickListener(siteClickListener);

		// Nothing can be listed without mounted external storage, so in that case the activity
		// ends with RESULT_CANCELED.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			bsbRoot = new File( preferences.getString( MarineNavigator.BSB_ROOT,
					Environment.getExternalStorageDirectory().getPath() ) );

			downLoad = new File(Environment.getExternalStorageDirectory(),
					"download");
			// CLOSE_WRITE fires once a writer closes the file, not on each partial write, so a
			// download is only reported when it is complete.
			if((downLoad != null) && downLoad.isDirectory()) {
				fileObserver = new DownloadFileObserver(downLoad.getPath(),
						FileObserver.CLOSE_WRITE);
				fileObserver.startWatching();
			} else {
				Toast toast = Toast.makeText( this,
						"default download directory '" +
								downLoad.getPath() + "' doesn't exist",
								Toast.LENGTH_LONG );
				toast.show();
			}

			if ( (bsbRoot != null) && bsbRoot.isDirectory() ) {
				final ListView lv = getListView();
				lv.setTextFilterEnabled(true);
				lv.setOnItemClickListener( new OnItemClickListener() {

					@Override
					public void onItemClick( AdapterView<?> parent,
							View view, int position, long id) {

						Bundle bundle = new Bundle();
						// The list items are the File objects of chartFileList; a null item is
						// returned as an empty "chart_name".
						File file = (File)parent.getItemAtPosition(position);
						if ( file != null ) {
							bundle.putString( "chart_name", file.getPath() );
						} else {
							bundle.putString( "chart_name", "" );
						}

						Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(RESULT_OK, mIntent);
						finish();
					}
				} );

				ArrayList<File> chartFileList = new ArrayList<File>();

				setTitle("ROOT: " + bsbRoot.getPath());
				listFiles( bsbRoot, chartFileList );

				// Skipped when the download folder is the root or lies below it, which would
				// otherwise list every download twice.
				if( (downLoad != null) && downLoad.isDirectory() && !isInside(downLoad, bsbRoot) )
					listFiles(downLoad, chartFileList);

				// Rows appear in ChartFileComparator's order; files added later by handleMessage
				// go to the end.
				Collections.sort(chartFileList, new ChartFileComparator() );
				if ( chartFileList.isEmpty() ) {
					Toast toast = Toast.makeText( this,
							"No charts found. Please put charts in " + bsbRoot.getPath() +
							" Read MENU->HELP for further instructions.",
							Toast.LENGTH_LONG );
					toast.show();
				}
				// The adapter wraps chartFileList itself, and getView reads its rows from that
				// same list.
				setListAdapter(new ChartAdapter(this, R.layout.list_chart, chartFileList));

				// This runs before onCreate returns, so the cache is filled before the list first
				// draws its rows.
				for ( File file : chartFileList) {
					if( file != null ) {
						if (file.getName().toUpperCase().endsWith(".KAP")) {	
							bSBInfoCache.put(file,  new BSBInfo(file) );
						}
					}
				}

				// From Lollipop on, the layout's Toolbar acts as the action bar and a tap on it
				// opens the root chooser; on earlier versions from Ice Cream Sandwich on, the home
				// button does the same through onOptionsItemSelected.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					android.widget.Toolbar toolbar = (android.widget.Toolbar) findViewById(R.id.toolbar);
					toolbar.setTitle("BSB_ROOT:");
					toolbar.setSubtitle(bsbRoot.getPath());
					toolbar.setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									startActivityForResult( new Intent(ImportList.this, ImportRootChooser.class),
											ACTIVITY_CHOOSE_IMPORT_ROOT );
								}
							});
					setActionBar(toolbar);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					ActionBar actionBar = getActionBar();
					if (actionBar!=null) {
						actionBar.setHomeButtonEnabled(true);
						actionBar.setTitle("BSB_ROOT:");
						actionBar.setSubtitle(bsbRoot.getPath());
					}
				}

			} else {
				Toast toast = Toast.makeText(this, bsbRoot.getPath() + "is not a valid directory", Toast.LENGTH_LONG);
				toast.show();
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			Toast toast = Toast.makeText( this, "MEDIA not mounted", Toast.LENGTH_LONG );
			toast.show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the observer keeps downloads finishing after destroy from posting further
		// messages.
		if (fileObserver != null)
			fileObserver.stopWatching();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch ( requestCode) {

		case ACTIVITY_CHOOSE_IMPORT_ROOT:
			if ( resultCode == RESULT_OK ) {
				// "root_path" is the folder the chooser has just saved; the list is rebuilt from
				// it in the same steps as in onCreate.
				File bsbRoot = new File( intent.getExtras().getString("root_path") );
				if (bsbRoot != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getActionBar().setSubtitle(bsbRoot.getPath());
					} else {
						setTitle("ROOT: " + bsbRoot.getPath());
					}
					ArrayList<File> chartFileList = new ArrayList<File>();

					listFiles(bsbRoot, chartFileList);

					if ( (downLoad != null) && downLoad.isDirectory() && !isInside(downLoad, bsbRoot) )
						listFiles(downLoad, chartFileList);

					Collections.sort(chartFileList, new ChartFileComparator() );
					if (chartFileList.isEmpty()) {
						Toast toast = Toast.makeText( this, "No charts found. Please put charts in " + bsbRoot.getPath() +
								" or download from internet. Read MENU->HELP for further instructions.", Toast.LENGTH_LONG );
						toast.show();
					}
					setListAdapter(new ChartAdapter(this, R.layout.list_chart, chartFileList));

					for ( File file : chartFileList) {
						// Cache entries from earlier scans are kept, so only files seen for the
						// first time get a new BSBInfo.
						if( file != null && !bSBInfoCache.containsKey(file) ) {
							if (file.getName().toUpperCase().endsWith(".KAP")) {
								bSBInfoCache.put(file,  new BSBInfo(file) );
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Depth-first: archives, then .KAP files, then each subfolder in turn, all appended to one
	 * list. An unreadable folder, or one whose listing is denied, adds nothing and is not entered.
	 */
	private void listFiles( File path, ArrayList<File> chartFileList ) {
		// list() returns null for a non-directory or on an I/O error, and checking it first keeps
		// the three listFiles calls below from returning null.
		if (path.canRead() && (path.list() != null) && (chartFileList != null)) {
			for( File file: path.listFiles(new Helper.OnlyChartArchives()) ) {
				chartFileList.add( file );
			}

			for( File file: path.listFiles(new Helper.OnlyExtensions("KAP")) ) {
				chartFileList.add( file );
			}				
			for( File file: path.listFiles(new Helper.OnlyDirectories()) ) {
				listFiles( file, chartFileList );
			}
		}
	}

	/**
	 * True when folder is root itself or lies below it, so listFiles of root lists it already.
	 */
	private static boolean isInside( File folder, File root ) {
		// Walks up through the parents using File.equals, which compares paths as written. For
		// example, folder /sdcard/download with root /sdcard reaches /sdcard and gives true, while
		// root /sdcard/charts never matches on the way to null and gives false.
		for( File f = folder; f != null; f = f.getParentFile() ) {
			if( f.equals(root) )
				return true;
		}
		return false;
	}

	private void handleMessage( Message msg ) {
		// "path" is the name the observer reported, relative to the download folder.
		String path = msg.getData().getString("path");
		if(path != null) {
			File f = new File(downLoad, path);
			if(f != null && f.exists()) {
				@SuppressWarnings("unchecked")
				ChartAdapter adapter = (ChartAdapter)getListAdapter();
				// getPosition compares by File.equals, so a file written again keeps its single
				// row, but the toast below still shows.
				if (adapter.getPosition(f) < 0) {
					adapter.add(f);
					if (path.toUpperCase().endsWith(".KAP")) {
						bSBInfoCache.put(f,  new BSBInfo(f));
					}
				}
				Toast toast = Toast.makeText(this, "Download of chart '" + path + "'completed.",
						Toast.LENGTH_LONG );
				toast.show();
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.basic_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Reached from the action bar's home button, which is enabled for versions below Lollipop.
		case android.R.id.home: // root
			startActivityForResult( new Intent(this, ImportRootChooser.class),
					ACTIVITY_CHOOSE_IMPORT_ROOT );
			break;

		case R.id.show_help:
			startActivity( new Intent(this, Help.class) );
			break;

		case R.id.settings:
			startActivity( new Intent(this, Preferences.class) );
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Gets only touches that no view consumed; each release opens the root chooser, and
		// returning true consumes every event.
		if ( event.getAction() == MotionEvent.ACTION_UP ) {
			startActivityForResult( new Intent(ImportList.this, ImportRootChooser.class),
					ACTIVITY_CHOOSE_IMPORT_ROOT );
		}
		return true;
	}

	/**
	 * Draws one row per File, taking chart details from bSBInfoCache and counting the charts in
	 * archives.
	 */
	private class ChartAdapter extends ArrayAdapter<File> {

		private ArrayList<File> charts;

		public ChartAdapter(Context context, int myViewResourceId, ArrayList<File> charts) {
			super(context, myViewResourceId, charts);
			this.charts = charts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				// A new row is inflated only when the list has no recycled view to reuse.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_chart, null);
			}

			File f = charts.get(position);

			if (f != null) {
				BSBInfo bSBInfo = null;
				String archiveData = null;
				// Files other than .KAP are opened as zip archives on every draw, and entries
				// ending in .KAP are counted. For example, three .KAP entries and one text file
				// give "Archive with 3 charts"; any exception leaves "invalid archive".
				if (f.getName().toUpperCase().endsWith(".KAP")) {	
					bSBInfo = bSBInfoCache.get(f);
				} else {
					archiveData = "invalid archive";
					try {
						ZipFile chartArchive = new ZipFile( f );

						Enumeration<? extends ZipEntry> e = chartArchive.entries();
						int numberOfCharts = 0;
						while ( e.hasMoreElements() ) {
							if ( e.nextElement().getName().toUpperCase().endsWith(".KAP") ) {
								numberOfCharts++;
							}
						}
						chartArchive.close();
						archiveData = "Archive with " + Integer.toString( numberOfCharts ) + " charts";
					} catch( Exception e ) {};
				}

				ImageView ic = (ImageView) v.findViewById(R.id.icon);
				TextView fn = (TextView) v.findViewById(R.id.chart_filename);
				TextView na = (TextView) v.findViewById(R.id.chart_name);
				TextView da = (TextView) v.findViewById(R.id.chart_data);

				if (ic != null) {
					if( bSBInfo != null ) {
						// Shows the "ok" icon when the chart's info file (.mnx) already sits under
						// Android/data/<package>/files. Otherwise it shows the "update" icon.
						File to = new File( Environment.getExternalStorageDirectory(), "Android/data/"+MarineNavigator.class.getPackage().getName()+"/files/"+f.getName().replaceAll("(\\.kap$|\\.KAP)$", ".mnx") );
						if ( to.exists() ) {
							ic.setImageResource( R.drawable.ic_list_chart_ok );
						} else {
							ic.setImageResource( R.drawable.ic_list_chart_update );
						}
					} else {
						ic.setImageResource( R.drawable.ic_list_archive );
					}
				}


				if (fn != null) {
					// Integer division, so a 1500-byte file shows as 1kB.
					fn.setText(Html.fromHtml("<b>" + f.getName() + "</b> (" + f.length()/1024 + "kB " + f.getParent() + ")"));
				}
				if (na != null) {
					if( bSBInfo != null ) {
						na.setText(bSBInfo.name);
					} else {
						na.setText("");
					}
				}
				if (da != null) {
					if( bSBInfo != null ) {
						// A whole-number scale prints without decimals and any other with two, in
						// the default locale: 50000.0 gives "1:50000" and 12345.5 gives
						// "1:12345.50", followed by size.x and size.y, as in "(4000x3000)".
						da.setText(	"1:" +
								( bSBInfo.scale == (long)(bSBInfo.scale) ?  
										Long.toString( (long)(bSBInfo.scale) )
										:
											String.format( "%.2f", bSBInfo.scale ) ) +
											" (" + Integer.toString( bSBInfo.size.x ) +
											"x" + Integer.toString( bSBInfo.size.y ) +
											")"
								);
					} else
						da.setText( archiveData );		
				}
			}
			return v;
		}
	}

	/**
	 * Forwards finished .ZIP and .KAP files from the watched folder to the handler.
	 */
	private class DownloadFileObserver extends FileObserver {

		public DownloadFileObserver(String path) {
			super(path);
		}

		public DownloadFileObserver(String path, int mask) {
			super(path, mask);
		}

		@Override
		public void onEvent(int event, String path) {
			if(path != null) {
				if(path.toUpperCase().endsWith(".ZIP") ||
						path.toUpperCase().endsWith(".KAP")) {
					// The message id is the path's hash and pending messages with that id are
					// removed first. Several events for one file within a second therefore
					// collapse into one, delivered 1000 ms after the last.
					int what = path.hashCode();
					Message msg = handler.obtainMessage(what);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					msg.setData(bundle);
					handler.removeMessages(what);
					handler.sendMessageDelayed(msg, 1000);
				}
			}
		}
	}

	/**
	 * Static, and holding only a weak reference, so delayed messages do not keep a destroyed
	 * activity alive; when the activity has been collected, the message is dropped.
	 */
	static class FileObserverHandler extends Handler {

		private final WeakReference<ImportList> importList; 

		FileObserverHandler( ImportList il) {
			importList = new WeakReference<ImportList>(il);
		}

		@Override
		public void handleMessage( Message msg ) {
			ImportList list = importList.get();
			if ( list != null ) {
				list.handleMessage(msg);
			}
		}
	}
}
