/*
 * Stand-in for the phone: starts the app as a tap on its icon does, under Robolectric, the only
 * host here. Run with `mvn -q test -Dtest=Launch`; it prints what the main screen shows and saves
 * the drawn window as target/screen.png.
 */
package de.taldevan.marinenavigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		MarineNavigator activity = Robolectric.buildActivity(MarineNavigator.class).setup().get();

		ChartView chartView = MarineNavigator.getChartView();
		System.out.println("chart: " + chartView.getChart().name + ", zoom " + chartView.getZoom());
		System.out.println("GPS: " + ((TextView) activity.findViewById(R.id.ship_gps_status)).getText());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}
}
