/*
 * Settings screen: onCreate fills it from the preferences XML resource, and its options menu
 * offers only a help item that opens the Help activity.
 */
package de.taldevan.marinenavigator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Settings, written to the default shared preferences that the app reads.
 */
public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_only_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item goes to the superclass's default handling, so its return value decides
		// whether the menu treats the item as handled.
		if (item.getItemId() == R.id.show_help) {
			startActivity(new Intent(this, Help.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
