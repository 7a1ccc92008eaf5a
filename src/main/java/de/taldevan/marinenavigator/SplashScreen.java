package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Shown on the first start of a new version and from the menu's Upgrade item: either open the
 * app's store page or go on to the chart.
 */
public class SplashScreen extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		findViewById(R.id.buy_full_version).setOnClickListener(this);
		findViewById(R.id.proceed_with_lite_version).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.buy_full_version) {
			// The market: scheme opens the store page for this package; the splash is not finished
			// and stays under it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} else {
			// Any other clicked view, the proceed button, closes the splash and returns to the
			// activity below.
			finish();
		}
	}
}
