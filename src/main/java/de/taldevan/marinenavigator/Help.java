package de.taldevan.marinenavigator;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page shipped in the assets.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold a WebView with id webview; the page is read from the APK's assets.
		setContentView(R.layout.help);
		((WebView) findViewById(R.id.webview)).loadUrl("file:///android_asset/help.html");
	}
}
