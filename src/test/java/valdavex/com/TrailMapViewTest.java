/*
 * Tests the trail map screen: opening a resort's map images, zooming, switching maps from the
 * action bar, and the handling of local map files. Maps are stored in the app's save path under
 * their map code. A .up marker means the map is due to be downloaded again, and a .tmp file is a
 * download left unfinished. Each test arranges these files, opens the screen, and compares the
 * result byte for byte with the image read from the stub.data folder. Further tests cover no
 * network, an unknown map, web map panning and a long press without webcams.
 */
package valdavex.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valdavex.com.UpdateTest.waitFor;
import static valdavex.com.UpdateTest.waitForDialogGone;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.Window;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** "Trail map": a resort's map images from the stand-in map image site. */
@RunWith(RobolectricTestRunner.class)
public class TrailMapViewTest {
	private Application app;
	private File dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		new DBHelper(app).createDatabase();
		// The folder where downloaded maps are written. Tests create it with mkdirs before placing
		// files in it.
		dir = new File(ValdavexTools.determineSavePath(app));
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	private TrailMapView open(String resort) {
		return Robolectric.buildActivity(TrailMapView.class, new Intent().putExtra("RESORT_CODE", resort)).setup().get();
	}

	/**
	 * Reads the image served for a map code from the stub.data folder, so a download can be
	 * compared exactly.
	 */
	private static byte[] served(String map) throws Exception {
		return Files.readAllBytes(new File(System.getProperty("stub.data"), "maps/" + map + ".jpg").toPath());
	}

	@Test
	public void rowOpensMapAndSecondMapFromActionBar() throws Exception {
		TrailMapList list = Robolectric.buildActivity(TrailMapList.class,
				new Intent().putExtra("TYPE", 4).putExtra("STATE", "COLORADO")).setup().get();
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemAtPosition(i).toString().equals("Eagle Crest")) shadowOf(rows).performItemClick(i);
		Intent next = shadowOf(list).getNextStartedActivity();
		TrailMapView view = Robolectric.buildActivity(TrailMapView.class, next).setup().get();
		assertEquals("Additional maps are available by pressing the menu button",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		waitFor(() -> "Eagle Crest - Front Side".equals(view.getTitle().toString()));
		ImageView image = (ImageView) view.findViewById(R.id.TrailView);
		// The displayed bitmap must be the downloaded image, which is checked here by its width of
		// 400 pixels.
		assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertArrayEquals(served("vail1"), Files.readAllBytes(new File(dir, "vail1").toPath()));

		int width = image.getWidth();
		// The zoom-in button sits inside the ZoomControls widget under the platform's internal id.
		view.findViewById(R.id.ZoomControls01).findViewById(com.android.internal.R.id.zoomIn).performClick();
		// Zooming in must widen the image view itself.
		assertTrue(image.getWidth() > width);

		// the options menu as the window builds it when the action bar's menu opens
		MenuBuilder menu = new MenuBuilder(view);
		view.onCreateOptionsMenu(menu);
		// Item 1 of the maps sub-menu is the second map, which is Back Bowls.
		MenuItem second = menu.findItem(R.id.menu_maps).getSubMenu().getItem(1);
		view.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, second);
		// Switching maps shows a dialog; once it is gone, the new map has been downloaded and
		// titled.
		waitForDialogGone();
		assertEquals("Eagle Crest - Back Bowls", view.getTitle().toString());
		assertArrayEquals(served("vail2"), Files.readAllBytes(new File(dir, "vail2").toPath()));
	}

	@Test
	public void upMarkedMapAndStaleTmpAreDownloadedAgain() throws Exception {
		dir.mkdirs();
		// Sets up an old alta1 of 12000 zero bytes, its .up marker, and a 100-byte leftover .tmp
		// beside it.
		try (FileOutputStream old = new FileOutputStream(new File(dir, "alta1"))) {
			old.write(new byte[12000]);
		}
		new File(dir, "alta1.up").createNewFile();
		try (FileOutputStream stale = new FileOutputStream(new File(dir, "alta1.tmp"))) {
			stale.write(new byte[100]);
		}
		// alta2 has no marker, and the 1 in its first byte sets it apart from a zeroed file. It
		// must come through unchanged.
		byte[] kept = new byte[12000];
		kept[0] = 1;
		Files.write(new File(dir, "alta2").toPath(), kept);
		TrailMapView view = open("alta1");
		waitFor(() -> "Altamont Basin - Trail Map".equals(view.getTitle().toString()));

		assertArrayEquals(served("alta1"), Files.readAllBytes(new File(dir, "alta1").toPath()));
		// After the download, both the marker and the leftover .tmp are removed.
		assertFalse(new File(dir, "alta1.up").exists());
		assertFalse(new File(dir, "alta1.tmp").exists());
		assertArrayEquals(kept, Files.readAllBytes(new File(dir, "alta2").toPath()));
	}

	@Test
	public void twoUpMarkedMapsAreBothDownloadedAgain() throws Exception {
		dir.mkdirs();
		for (String map : new String[] { "alta1", "alta2" }) {
			Files.write(new File(dir, map).toPath(), new byte[12000]);
			new File(dir, map + ".up").createNewFile();
		}
		open("alta1");
		// Opening alta1 alone must also download alta2 again, so the wait covers both markers
		// clearing.
		waitFor(() -> !new File(dir, "alta1.up").exists() && !new File(dir, "alta2.up").exists());

		assertArrayEquals(served("alta1"), Files.readAllBytes(new File(dir, "alta1").toPath()));
		assertArrayEquals(served("alta2"), Files.readAllBytes(new File(dir, "alta2").toPath()));
	}

	@Test
	public void tmpLeftByAnInterruptedDownloadIsDownloadedAgain() throws Exception {
		dir.mkdirs();
		// Only a .tmp exists and no finished map, so the screen downloads the map and the .tmp
		// goes away.
		Files.write(new File(dir, "sugarloaf1.tmp").toPath(), new byte[12000]);
		open("sugarloaf1");
		waitForDialogGone();

		assertArrayEquals(served("sugarloaf1"), Files.readAllBytes(new File(dir, "sugarloaf1").toPath()));
		assertFalse(new File(dir, "sugarloaf1.tmp").exists());
	}

	@Test
	public void updateWithoutNetworkSaysSo() throws Exception {
		dir.mkdirs();
		// The map already holds the served bytes, so only the .up marker asks for a download. A
		// null active network makes that download fail.
		Files.write(new File(dir, "sugarloaf1").toPath(), served("sugarloaf1"));
		new File(dir, "sugarloaf1.up").createNewFile();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open("sugarloaf1");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Unable to connect to the server, please check your connection and try again",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webMapPansByEachMoveOfADrag() {
		WebView web = (WebView) Robolectric.buildActivity(TrailMapWebView.class).setup().get().findViewById(R.id.webview);
		// The finger moves from (100,100) to (90,95) to (80,90). The last pan is the step between
		// the two moves, 90-80=10 and 95-90=5, not the whole drag of 20 and 10.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, 100, 100, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 1010, MotionEvent.ACTION_MOVE, 90, 95, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 1020, MotionEvent.ACTION_MOVE, 80, 90, 0));
		assertEquals("javascript:map.pan(10.0, 5.0);", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void longPressWithoutWebcamsGivesNoMenu() throws Exception {
		TrailMapView view = open("sugarloaf1");
		waitForDialogGone();
		// showContextMenu returns false when no menu is built, as for sugarloaf1, which has no
		// webcams.
		assertFalse(view.findViewById(R.id.TrailView).showContextMenu());
	}

	@Test
	public void unknownMapImageClosesTheScreen() throws Exception {
		// Flag 0 is OPEN_READWRITE. The inserted row names a map for which no image is served.
		SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/valdavex.com/databases/Maps.db", null, 0);
		db.execSQL("INSERT INTO t_maps (resort_code, map_code, map_desc) VALUES (?, ?, ?)",
				new Object[] { "ghost1", "ghost1", "Ghost - Trail Map" });
		db.close();
		TrailMapView view = open("ghost1");
		waitForDialogGone();

		assertEquals("Cannot find file, please try again later", ShadowToast.getTextOfLatestToast());
		// The screen finishes itself and leaves no ghost1 file behind.
		assertTrue(view.isFinishing());
		assertFalse(new File(dir, "ghost1").exists());
	}
}
