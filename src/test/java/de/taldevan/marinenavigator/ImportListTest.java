/*
 * Tests the ImportList activity, which MarineNavigator opens for a result from its import menu
 * item. Each test places KAP files and archives under BSB_ROOT or the download folder, then builds
 * ImportList from the request the main activity started. The tests check the listed files and
 * their order, and whether each icon marks a chart as imported, as an update or as an archive.
 * They also cover the result returned on a click, the chart-site buttons, and a file that appears
 * through the folder observer. Finally, they check the root chooser, which sets the BSB_ROOT
 * preference and makes the list reread.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class ImportListTest extends AppTest {

	private static File download() {
		// The download folder on external storage: a second place whose charts the list shows next
		// to the root's.
		File dir = new File(Environment.getExternalStorageDirectory(), "download");
		dir.mkdirs();
		return dir;
	}

	private ImportList openImportList(MarineNavigator activity) {
		// The list is built from the very intent MarineNavigator started, so any extras it puts in
		// reach ImportList.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.import_chart));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ImportList.class, request).setup().get();
	}

	private static int iconOf(ImportList list, int position) {
		ListView lv = list.getListView();
		// A null convertView makes the adapter inflate a fresh row. getCreatedFromResId then names
		// the drawable resource that the row's icon came from.
		ImageView icon = lv.getAdapter().getView(position, null, lv).findViewById(R.id.icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsChartsAndMarksImportedOnes() throws Exception {
		File a1 = write(new File(bsbRoot(), "A1.KAP"), Kap.chart("One"));
		File d1 = write(new File(download(), "D1.KAP"), Kap.chart("Downloaded"));
		File archive = zip(new File(bsbRoot(), "set.zip"), "S1.KAP", Kap.chart("Set"));
		MarineNavigator activity = start();
		// Importing A1 first lets the list tell an already imported chart from one that is not
		// imported.
		importFile(activity, a1);

		ImportList list = openImportList(activity);
		ListView lv = list.getListView();
		// Three rows are expected, in this order: the archive, the imported root chart, then the
		// downloaded chart.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(archive, lv.getAdapter().getItem(0));
		assertEquals(R.drawable.ic_list_archive, iconOf(list, 0));
		assertEquals(a1, lv.getAdapter().getItem(1));
		assertEquals(R.drawable.ic_list_chart_ok, iconOf(list, 1));
		assertEquals(d1, lv.getAdapter().getItem(2));
		assertEquals(R.drawable.ic_list_chart_update, iconOf(list, 2));

		// Clicking row 2 returns D1's path under chart_name with RESULT_OK, which is the answer
		// that startImport in AppTest fakes.
		lv.performItemClick(null, 2, 2);
		assertEquals(d1.getPath(), shadowOf(list).getResultIntent().getStringExtra("chart_name"));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		// a root that holds the download folder lists each download once
		PreferenceManager.getDefaultSharedPreferences(list).edit()
				.putString(MarineNavigator.BSB_ROOT, Environment.getExternalStorageDirectory().getPath()).commit();
		// With the root at the top of storage, both BSB_ROOT and download lie inside it, yet the
		// count stays three rather than four.
		assertEquals(3, openImportList(activity).getListView().getAdapter().getCount());
	}

	@Test
	public void siteButtonsOpenTheirAddresses() {
		ImportList list = openImportList(start());
		String[] sites = list.getResources().getStringArray(R.array.chart_download_sites);
		int[] buttons = { R.id.b1, R.id.b2, R.id.b3, R.id.b4 };
		// The four buttons map in order to the four entries of chart_download_sites; each click
		// starts ACTION_VIEW on that string.
		for (int i = 0; i < 4; i++) {
			list.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(list).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(sites[i], intent.getDataString());
		}
	}

	@Test
	public void chartClosedInDownloadFolderAppearsInList() throws Exception {
		download();
		ImportList list = openImportList(start());
		// The file is written after the list has opened, so it can only reach the list through the
		// file observer.
		write(new File(download(), "D2.KAP"), Kap.chart("Fresh"));
		// the kernel's report that the file's writer has closed it
		FileObserver observer = ReflectionHelpers.getField(list, "fileObserver");
		// onEvent is called directly with CLOSE_WRITE, and idleFor then gives the main looper a
		// second to run what the observer posted.
		observer.onEvent(FileObserver.CLOSE_WRITE, "D2.KAP");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView lv = list.getListView();
		// The new chart must be the last row, and a toast must name it.
		assertEquals(new File(download(), "D2.KAP"), lv.getAdapter().getItem(lv.getAdapter().getCount() - 1));
		assertEquals("Download of chart 'D2.KAP'completed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rootChooserBrowsesFoldersAndSetsTheRoot() throws Exception {
		File east = new File(bsbRoot(), "north/east");
		File e1 = write(new File(east, "E1.KAP"), Kap.chart("East"));
		ImportList list = openImportList(start());
		// A click on the toolbar starts ImportRootChooser for a result; the chooser is built from
		// that request.
		list.findViewById(R.id.toolbar).performClick();
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		ImportRootChooser chooser = Robolectric.buildActivity(ImportRootChooser.class, request).setup().get();
		ListView lv = chooser.getListView();
		// Row 0 leads to the parent folder, and row 1 is the first subfolder, here north.
		assertEquals("north", ((File) lv.getAdapter().getItem(1)).getName());

		// A short click descends into a folder and row 0 goes back up. A long click picks the
		// folder as root: it stores the path under BSB_ROOT and finishes the chooser.
		lv.performItemClick(null, 1, 1);
		assertEquals(east, lv.getAdapter().getItem(1));
		lv.performItemClick(null, 0, 0);
		assertEquals(new File(bsbRoot(), "north"), lv.getAdapter().getItem(1));
		lv.performItemClick(null, 1, 1);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		assertEquals(east.getPath(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(MarineNavigator.BSB_ROOT, null));
		assertTrue(chooser.isFinishing());

		// Handing the chooser's result back makes the list reread from the new root, where E1 is
		// the first row.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals(e1, list.getListView().getAdapter().getItem(0));
	}
}
