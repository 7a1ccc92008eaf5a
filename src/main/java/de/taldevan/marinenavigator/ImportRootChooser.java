/*
 * Lets the user browse folders and choose a new chart root. A tap enters a folder, and the ".."
 * row goes up one level; a long tap stores the folder under MarineNavigator.BSB_ROOT in the
 * default preferences and returns it as "root_path" with RESULT_OK. The folder being browsed lives
 * in bsbRoot, which onRetainNonConfigurationInstance passes through LastState to the recreated
 * activity, so a rotation keeps the current place. Back, unmounted storage or a start folder that
 * cannot be listed end the activity with RESULT_CANCELED.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImportRootChooser extends ListActivity {

	/**
	 * Folder currently listed; it becomes the saved root only on a long tap.
	 */
	private File bsbRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// Non-null only when the activity is recreated after a configuration change; otherwise
			// browsing starts at the saved root.
			LastState lastState = (LastState)getLastNonConfigurationInstance();
			if ( lastState == null ) {
				bsbRoot = new File(
						PreferenceManager.getDefaultSharedPreferences(this)
						.getString(MarineNavigator.BSB_ROOT,
								Environment.getExternalStorageDirectory().getPath()));				
			} else {
				bsbRoot = lastState.bsbRoot;
			}

			// If the start folder can't be listed, the activity ends cancelled without a message.
			if ( bsbRoot.isDirectory() && (bsbRoot.list() != null) ) {
				ArrayList<File> dirList = new ArrayList<File>();

				setTitle( bsbRoot.getPath() );
				setTitleColor( 0xFFA0FFA0 ); // light green

				for( File file: bsbRoot.listFiles( new Helper.OnlyDirectories() ) ) {
					dirList.add(file);
				}
				Collections.sort( dirList );

				// A File named ".." serves as a marker row; the click handler replaces it with
				// bsbRoot's parent.
				dirList.add(0, new File(".."));

				setListAdapter( new FolderAdapter( this, R.layout.list_folder, dirList ) );

				final ListView lv = getListView();
				lv.setTextFilterEnabled( true );
				lv.setOnItemClickListener( new OnItemClickListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick( AdapterView<?> parent,
							View view, int position, long id ) {

						// Items are Files from dirList, and new File("..").getName() returns "..",
						// which is how the marker row is recognised.
						File newBsbRoot = (File)parent.getItemAtPosition(position); 

						if ( newBsbRoot.getName().equals("..") ) {
							newBsbRoot = bsbRoot.getParentFile();
						}

						// The readability and list() checks come before bsbRoot changes, so a
						// folder that can't be opened leaves the current listing in place.
						if ( (newBsbRoot != null) && newBsbRoot.canRead() && (newBsbRoot.list() != null) ) {
							bsbRoot = newBsbRoot;
							ArrayList<File> dirList = new ArrayList<File>();

							setTitle( bsbRoot.getPath() );

							for( File file: bsbRoot.listFiles( new Helper.OnlyDirectories() ) ) {
								dirList.add(file);
							}
							Collections.sort( dirList );
							// On later listings the ".." row is added only when there is a parent
							// to go up to.
							if ( bsbRoot.getParent() != null ) {
								dirList.add(0, new File(".."));
							}
							setListAdapter( new FolderAdapter( ImportRootChooser.this, R.layout.list_folder, dirList ) );
						} else {
							Toast toast = Toast.makeText(ImportRootChooser.this, "invalid directory", Toast.LENGTH_LONG);
							toast.show();
						}
					}
				} );
				lv.setOnItemLongClickListener( new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick( AdapterView<?> parent,
							View view, int position, long id ) {

						File newBsbRoot = (File)parent.getItemAtPosition(position); 
						// The ".." row cannot be chosen as root.
						if ( (newBsbRoot != null) && !newBsbRoot.getName().equals("..") && newBsbRoot.canRead() ) {
							SharedPreferences.Editor editor =
									PreferenceManager.getDefaultSharedPreferences(ImportRootChooser.this).edit();
							// commit() writes synchronously, so the new root is stored before the
							// caller reads it after finish().
							editor.putString( MarineNavigator.BSB_ROOT, newBsbRoot.getPath() );
							editor.commit();
							Bundle bundle = new Bundle();
							bundle.putString( "root_path", newBsbRoot.getPath() );

							Intent mIntent = new Intent();
							mIntent.putExtras(bundle);
							setResult( RESULT_OK, mIntent );
							finish();   
						} else {
							Toast toast = Toast.makeText(ImportRootChooser.this,
									"invalid directory", Toast.LENGTH_LONG);
							toast.show();
						}
						// Returning true consumes the long click, so the short-click handler does
						// not also run and change folders.
						return true;
					}
				} );
				Toast toast = Toast.makeText(this,
						"Click long on a folder to set new root", Toast.LENGTH_LONG);
				toast.show();
			} else {
				setResult( RESULT_CANCELED );
				finish();
			}
		} else {
			Toast toast = Toast.makeText( this, "MEDIA not mounted", Toast.LENGTH_LONG );
			toast.show();
			setResult( RESULT_CANCELED );
			finish();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned object comes back through getLastNonConfigurationInstance in the next
		// onCreate.
		super.onRetainNonConfigurationInstance();

		LastState lastState = new LastState();
		lastState.bsbRoot = bsbRoot;

		return( lastState );
	}

	@Override
	public void onBackPressed() {
		setResult( RESULT_CANCELED );
		finish();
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

	/**
	 * Shows only each folder's name; the ".." marker therefore appears as "..".
	 */
	private class FolderAdapter extends ArrayAdapter<File> {

		private ArrayList<File> dirs;

		public FolderAdapter(Context context, int myViewResourceId, ArrayList<File> dirs) {
			super(context, myViewResourceId, dirs);
			this.dirs = dirs;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_folder, null);
			}

			File f = dirs.get(position);

			if (f != null) {

				TextView fn = (TextView) v.findViewById(R.id.folder_filename);
				if (fn != null) {
					fn.setText( f.getName() );
				}
			}
			return v;
		}


	}

	/**
	 * Carries the folder being browsed across a configuration change.
	 */
	private static class LastState {
		File bsbRoot;
	}

}
