/*
 * Robolectric tests that drive the map screens through the app's own activities. They cover the
 * resort location map and its marker pop-up, the satellite trail view that turns OSM ways into
 * coloured polylines and name markers, the edit-data screen, and the resort action bar with
 * favorites. Each test gets a fresh application, host state and database from setUp. Several tests
 * write a raw .osm file into the save path's xml folder before opening the satellite screen, which
 * then draws from that file. The private helpers at the end tap pop-ups, collect started intents,
 * wait for the drawing worker and read back what the map drew.
 */
package valdavex.com;

import static valdavex.com.UpdateTest.waitFor;
import static valdavex.com.UpdateTest.waitForDialogGone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import valdavex.com.satellite.OSMResort;
import valdavex.com.satellite.ReadOSM;
import valdavex.com.satellite.SatelliteView;

/** The resort map with its pop-up, the satellite trails from the stand-in XAPI, and the resort action bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
	/**
	 * Reassigned before every test by setUp, so no state carries over between tests through this
	 * field.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host.Host.setUp(app);
		// Builds the database with the resort and map tables the tests read, such as t_resorts and
		// t_maps.
		new DBHelper(app).createDatabase();
	}

	@After
	public void tearDown() {
		// Undoes the host setup after each test, so files and preferences from one test do not
		// reach the next.
		host.Host.tearDown();
	}

	@Test
	public void resortMapPopUpOpensEachChoice() {
		// The resort list for the COLORADO state; its menu and item clicks start the map screens.
		TrailMapList list = Robolectric.buildActivity(TrailMapList.class,
				new Intent().putExtra("TYPE", 4).putExtra("STATE", "COLORADO")).setup().get();
		shadowOf(list).clickMenuItem(2); // Show on Map
		// Feeds the intent the list started into a real LocationMapView, so the extras the list
		// built are the ones under test.
		LocationMapView lmv = Robolectric.buildActivity(LocationMapView.class, shadowOf(list).getNextStartedActivity()).setup().get();
		GoogleMap map = map(lmv);
		assertEquals(2, map.getMarkers().size());
		assertEquals("Eagle Crest", map.getMarkers().get(0).getTitle());
		// The camera centres on the midpoint of the two resorts: (39.6203 + 39.4807) / 2 =
		// 39.5505.
		assertEquals((39.6203 + 39.4807) / 2, map.getCameraPosition().target.latitude, 1e-9);

		assertEquals("vail3", choose(lmv, "Eagle Crest", 0, 2).getStringExtra("MAP_NAME")); // three maps: a choice
		choose(lmv, "Eagle Crest", 1); // first trial-gated start: its notice, then Ok
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DetailsView_SnowReport.class.getName(), next(lmv).getComponent().getClassName());
		assertEquals(DetailsView_WeatherReport.class.getName(), choose(lmv, "Eagle Crest", 2).getComponent().getClassName());
		// Item 3 opens a webcam list, and item 1 there picks the second webcam, whose URL is
		// passed on.
		assertEquals("http://www.eaglecrest.example/webcams/base-village.jpg", choose(lmv, "Eagle Crest", 3, 1).getStringExtra("URL"));
		assertEquals(DetailsView_ResortInfo.class.getName(), choose(lmv, "Silver Fox Mountain", 4).getComponent().getClassName());
		Intent sat = choose(lmv, "Silver Fox Mountain", 5);
		assertEquals(SatelliteView.class.getName(), sat.getComponent().getClassName());
		// The satellite screen is told which resort to load by the RESORT_CODE extra.
		assertEquals("silverfox1", sat.getStringExtra("RESORT_CODE"));
	}

	@Test
	public void popUpChoicesWithoutDataShowTheirNotices() {
		// Resorts are passed as SIZE plus indexed CODE_n, LAT_n and LONG_n extras; the second
		// resort gets no position extras.
		Intent i = new Intent().putExtra("SIZE", 2).putExtra("CODE_0", "valneve1").putExtra("LAT_0", 46.5342).putExtra("LONG_0", 12.1357)
				.putExtra("CODE_1", "mapleridge1");
		LocationMapView lmv = Robolectric.buildActivity(LocationMapView.class, i).setup().get();
		assertEquals("valneve1", choose(lmv, "Val Neve", 0).getStringExtra("MAP_NAME")); // one map opens directly
		choose(lmv, "Val Neve", 1);
		choose(lmv, "Val Neve", 3);
		choose(lmv, "Val Neve", 4);
		choose(lmv, "Maple Ridge", 2);
		assertNull(choose(lmv, "Maple Ridge", 5)); // no position: no satellite view
		// Each choice without data shows its own toast named after the report.
		for (String s : new String[] { "Snow report", "Webcam", "Resort info", "Weather report" })
			assertTrue(s, ShadowToast.showedToast(s + " is not available"));
	}

	@Test
	public void withoutOpenGlEs2TheMapScreensClose() {
		// An empty ConfigurationInfo reports an OpenGL ES version of 0, so both map screens finish
		// during setup.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(new ConfigurationInfo());
		Intent i = new Intent().putExtra("RESORT_CODE", "vail1").putExtra("SIZE", 1).putExtra("CODE_0", "vail1");
		assertTrue(Robolectric.buildActivity(LocationMapView.class, i).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(SatelliteView.class, i).setup().get().isFinishing());
		assertTrue(ShadowToast.showedToast("Device does not support satellite trail maps"));
	}

	@Test
	public void satelliteDrawsTheResortsTrailsAndLifts() throws Exception {
		// With this preference a tap on a list item starts the satellite view, not the trail map
		// image.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DefaultLoad", "Satellite Image").commit();
		TrailMapList list = Robolectric.buildActivity(TrailMapList.class,
				new Intent().putExtra("TYPE", 4).putExtra("STATE", "COLORADO")).setup().get();
		shadowOf(list.getListView()).performItemClick(0); // Eagle Crest
		SatelliteView sat = satellite(shadowOf(list).getNextStartedActivity());
		GoogleMap map = map(sat);
		assertEquals("Eagle Crest", sat.getTitle().toString());
		// Here the camera starts on the resort's own latitude, not on a midpoint as on the
		// location map.
		assertEquals(39.6203, map.getCameraPosition().target.latitude, 1e-9);
		// the nine downhill pistes and lifts of the server's box, coloured by difficulty (United States symbols)
		assertArrayEquals(new int[] { 0xFF339933, 0xFF339933, 0xFF006699, Color.BLACK, Color.BLACK, 0xFFF5B800, Color.RED, Color.RED,
				Color.LTGRAY }, colours(map));
		assertEquals(8, map.getMarkers().size()); // a name label for each named way
		// The seventh label uses the same red as the lines drawn in red under these symbols.
		assertEquals(Color.RED, label(map.getMarkers().get(6)));
		assertNull(shadowOf(sat).getNextStartedActivity()); // enough data: no edit screen
		// Loaded data is cached as xml/<code>.xml under the save path; the refresh below removes
		// this file.
		File xml = new File(ValdavexTools.determineSavePath(app) + "/xml/vail1.xml");
		assertTrue(xml.exists());

		shadowOf(sat).clickMenuItem(25875); // Edit Map Data
		assertEquals(LaunchEditOSM.class.getName(), shadowOf(sat).getNextStartedActivity().getComponent().getClassName());
		shadowOf(sat).clickMenuItem(25874); // Refresh Map Data
		// Refresh removes the cache and finishes the screen, then starts a new satellite screen
		// for the same resort.
		assertFalse(xml.exists());
		assertTrue(sat.isFinishing());
		assertEquals("vail1", satellite(shadowOf(sat).getNextStartedActivity()).getIntent().getStringExtra("RESORT_CODE"));
		// The restarted screen has drawn its lines by the time satellite returns, so it has saved
		// the cache again.
		assertTrue(xml.exists());
	}

	@Test
	public void sparseDataOpensTheEditScreenWhoseButtonMailsTheResort() throws Exception {
		SatelliteView sat = satellite(new Intent().putExtra("RESORT_CODE", "silverfox1"));
		// Silver Fox has only two ways, which the screen treats as too little data, so the edit
		// screen starts on its own.
		assertEquals(2, map(sat).getPolylines().size());
		Intent edit = shadowOf(sat).getNextStartedActivity();
		assertEquals(LaunchEditOSM.class.getName(), edit.getComponent().getClassName());
		LaunchEditOSM e = Robolectric.buildActivity(LaunchEditOSM.class, edit).setup().get();
		e.findViewById(R.id.btnEmailOSM).performClick();
		// The started intent wraps the mail intent in EXTRA_INTENT, as Intent.createChooser does.
		Intent mail = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Edit Ski Map - Silver Fox Mountain", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body links to the resort's position, the same latitude 39.4807 used for the midpoint
		// in the first test.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("?lat=39.4807&lng=-106.0519"));
	}

	@Test
	public void editScreenReadsTheResortWhenBuiltForACurrentPlatform() {
		// The app is made to target N; the edit screen, started with only RESORT_CODE, must still
		// look up the resort's name.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		LaunchEditOSM e = Robolectric.buildActivity(LaunchEditOSM.class, new Intent().putExtra("RESORT_CODE", "silverfox1")).setup().get();
		e.findViewById(R.id.btnEmailOSM).performClick();
		Intent mail = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Edit Ski Map - Silver Fox Mountain", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void readOsmKeepsDownhillPistesAndLiftsAndReadsTheCacheAfter() throws Exception {
		File dir = new File(ValdavexTools.determineSavePath(app) + "/xml");
		dir.mkdirs();
		File osm = new File(dir, "vail1.osm");
		String ways = "";
		// Each entry completes a k/v pair. The upper-case DOWNHILL value still counts as a
		// downhill piste, while nordic and highway ways are dropped.
		String[] tags = { "piste:type\" v=\"DOWNHILL", "aerialway\" v=\"drag_lift", "piste:type\" v=\"nordic", "highway\" v=\"track" };
		for (int i = 0; i < tags.length; i++)
			ways += "<way id=\"" + (11 + i) + "\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"" + tags[i] + "\"/><tag k=\"name\" v=\"W" + i + "\"/></way>";
		Files.writeString(osm.toPath(), "<osm><node id=\"1\" lat=\"39.62\" lon=\"-106.37\"/><node id=\"2\" lat=\"39.63\" lon=\"-106.36\"/>" + ways + "</osm>");
		// the .osm is there, so nothing is downloaded: only its downhill piste and lift are drawn
		SatelliteView sat = satellite(new Intent().putExtra("RESORT_CODE", "vail1"));
		// Only two lines are drawn, one for each kept way.
		assertArrayEquals(new int[] { Color.LTGRAY, Color.RED }, colours(map(sat)));
		osm.delete();
		// With the .osm gone, the ways can only come from the xml cache the satellite screen
		// wrote.
		OSMResort cached = new ReadOSM(new Resort("vail1"), app).readFile(new Resort("vail1"), app);
		assertEquals(2, cached.getWays().size());
		assertEquals("W1", cached.getWays().get(1).getTagValue("name"));
		// The cached lift W1 keeps both of its nodes.
		assertEquals(2, cached.getWays().get(1).getNodes().size());
	}

	@Test
	public void closestPathIsTheWayNearestThePoint() throws Exception {
		File dir = new File(ValdavexTools.determineSavePath(app) + "/xml");
		dir.mkdirs();
		// pistes A and B along latitudes 39.62 and 39.63, three nodes each, and a nordic trail C at 39.64
		String osm = "<osm>";
		for (int i = 0; i < 9; i++)
			osm += "<node id=\"" + i + "\" lat=\"" + (39.62 + i / 3 / 100.0) + "\" lon=\"" + (-106.37 + i % 3 / 100.0) + "\"/>";
		for (int w = 0; w < 3; w++)
			osm += "<way id=\"" + w + "\"><nd ref=\"" + 3 * w + "\"/><nd ref=\"" + (3 * w + 1) + "\"/><nd ref=\"" + (3 * w + 2)
					+ "\"/><tag k=\"piste:type\" v=\"" + (w < 2 ? "downhill" : "nordic") + "\"/><tag k=\"name\" v=\"" + (char) ('A' + w) + "\"/></way>";
		Files.writeString(new File(dir, "vail1.osm").toPath(), osm + "</osm>");
		List<Object> loaded = new ArrayList<Object>();
		ParseOSM parse = new ParseOSM();
		// readFile returns true on success and reports the loaded resort to the handler; only
		// messages with what 100013 are collected.
		assertTrue(parse.readFile("vail1", app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				if (m.what == 100013) loaded.add(m.obj);
			}
		}));
		// Idling the main looper delivers the messages readFile posted, so loaded is filled before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((valdavex.com.OSMResort) loaded.get(0)).getWays().size()); // the cached pistes only
		ReadOSM read = new ReadOSM(new Resort("vail1"), app);
		read.readFile(new Resort("vail1"), app);
		// 39.622 is 0.002 from A's latitude and 0.008 from B's, and 39.628 is the reverse;
		// longitude -106.355 lies between two nodes of each piste.
		GeoPoint nearA = new GeoPoint(39.622, -106.355), nearB = new GeoPoint(39.628, -106.355);
		assertEquals("A", parse.findClosestPathName(nearA));
		assertEquals("B", parse.findClosestPathName(nearB));
		assertEquals("A", read.findClosestPathName(nearA));
		assertEquals("B", read.findClosestPathName(nearB));
		// GeoPoint keeps 39.622 as microdegrees: 39.622 × 1,000,000 = 39,622,000.
		assertEquals(39622000, nearA.getLatitudeE6());
	}

	@Test
	public void rawDataThatFailsToLoadOrSaveLeavesNoCacheAndNoTrails() throws Exception {
		File dir = new File(ValdavexTools.determineSavePath(app) + "/xml");
		dir.mkdirs();
		File osm = new File(dir, "vail1.osm"), xml = new File(dir, "vail1.xml");
		// One node and an open chair-lift way that refers to node 1; each raw text below completes
		// or truncates it.
		String start = "<osm><node id=\"1\" lat=\"39.62\" lon=\"-106.37\"/><way id=\"11\"><tag k=\"aerialway\" v=\"chair_lift\"/><nd ref=\"1\"/>";
		// a lift whose second node is missing, and a lift whose file is cut short
		for (String raw : new String[] { start + "<nd ref=\"2\"/></way></osm>", start }) {
			Files.writeString(osm.toPath(), raw);
			// Neither broken file parses, and no cache is written.
			assertFalse(new ParseOSM().readFile("vail1", app, new Handler(Looper.getMainLooper())));
			assertFalse(xml.exists());
			// Built directly rather than through satellite, because that helper waits for lines
			// that never come.
			SatelliteView sat = Robolectric.buildActivity(SatelliteView.class, new Intent().putExtra("RESORT_CODE", "vail1")).setup().get();
			waitForDialogGone();
			assertFalse(xml.exists());
			assertTrue(map(sat).getPolylines().isEmpty());
		}
		osm.delete();
		// With no .osm at all, readFile also fails and leaves no cache behind.
		assertFalse(new ParseOSM().readFile("vail1", app, new Handler(Looper.getMainLooper())));
		assertFalse(xml.exists());
	}

	@Test
	public void aDownloadThatCannotBeSavedShowsTheServerToastAndNoTrails() throws Exception {
		File dir = new File(ValdavexTools.determineSavePath(app) + "/xml");
		dir.getParentFile().mkdirs();
		// The parent is created first so that a plain file can occupy the path of the xml folder,
		// and saving the data there fails.
		assertTrue(dir.createNewFile()); // a file where the xml folder belongs
		SatelliteView sat = Robolectric.buildActivity(SatelliteView.class, new Intent().putExtra("RESORT_CODE", "vail1")).setup().get();
		waitForDialogGone();
		// A download that cannot be saved is reported with the same toast as a failed connection.
		assertTrue(ShadowToast.showedToast("Unable to connect to server.  Try again later"));
		assertTrue(map(sat).getPolylines().isEmpty());
		assertNull(shadowOf(sat).getNextStartedActivity()); // no edit screen for data never loaded
	}

	@Test
	public void theSatelliteMapFollowsTheUserAgainAfterAnotherScreen() throws Exception {
		// GPS is declared before the screen starts, so it can follow location fixes.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		ActivityController<SatelliteView> c = Robolectric.buildActivity(SatelliteView.class, new Intent().putExtra("RESORT_CODE", "vail1")).setup();
		// Waits for the drawing to finish before the lifecycle round trip, so the worker does not
		// overlap the restart.
		waitFor(() -> !map(c.get()).getPolylines().isEmpty());
		// Leaving for another screen and returning; the fix sent after resume must still move the
		// camera.
		c.pause().stop().restart().start().resume();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.63);
		fix.setLongitude(-106.36);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Delivers the simulated fix to the screen's listener before the camera is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(39.63, map(c.get()).getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void europeanSymbolsRecolourLinesAndLabels() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Symbols", "Europe").commit();
		GoogleMap map = map(satellite(new Intent().putExtra("RESORT_CODE", "vail1")));
		// Under European symbols the same nine ways get another set of colours, and three of them
		// are light grey.
		assertArrayEquals(new int[] { 0xFF339933, 0xFF006699, Color.RED, Color.BLACK, 0xFFFFA500, 0xFFF5B800, Color.LTGRAY,
				Color.LTGRAY, Color.LTGRAY }, colours(map));
		// The label that is red under United States symbols is light grey here.
		assertEquals(Color.LTGRAY, label(map.getMarkers().get(6)));
	}

	@Test
	public void resortActionBarTogglesFavoriteAndOpensMapsWebcamsAndHome() throws Exception {
		SatelliteView sat = satellite(new Intent().putExtra("RESORT_CODE", "vail1"));
		MenuBuilder menu = new MenuBuilder(sat);
		// The menu is built by hand so its submenus can be reached; clickMenuItem only fires an
		// item by id.
		sat.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// The same item adds the resort on the first tap and removes it on the second.
		shadowOf(sat).clickMenuItem(R.id.menu_fav);
		assertTrue(ManageFavorites.inFavorites(app, "vail1"));
		assertTrue(ShadowToast.showedToast("Added to Favorites"));
		shadowOf(sat).clickMenuItem(R.id.menu_fav);
		assertFalse(ManageFavorites.inFavorites(app, "vail1"));
		assertTrue(ShadowToast.showedToast("Removed from Favorites"));

		Menu maps = menu.findItem(R.id.menu_maps).getSubMenu();
		// Submenu titles combine the resort name and the map name.
		assertEquals("Eagle Crest - Far East Bowls", maps.getItem(2).getTitle().toString());
		assertFalse(maps.getItem(1).hasSubMenu()); // plain items: a submenu holds no submenus
		// Picks the second map; its intent is kept to open the trail map at the end.
		sat.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, maps.getItem(1));
		Intent chosen = next(sat);
		assertEquals("vail2", chosen.getStringExtra("MAP_NAME"));
		sat.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(6).getSubMenu().getItem(2)); // Webcam
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the trial notice's Ok, the webcam screen opens with the webcam's name.
		assertEquals("Eagle Crest Back Bowls", next(sat).getStringExtra("NAME"));
		shadowOf(sat).clickMenuItem(android.R.id.home);
		Intent home = next(sat);
		assertEquals(MainMenu.class.getName(), home.getComponent().getClassName());
		// Masking with the flag checks only that CLEAR_TOP is set, whatever other flags the intent
		// carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// the chosen map, not yet on the device, is downloaded, shown and titled
		TrailMapView view = Robolectric.buildActivity(TrailMapView.class, chosen).setup().get();
		// The title is set only after the image has been downloaded, so the wait also covers the
		// download.
		waitFor(() -> "Eagle Crest - Back Bowls".equals(view.getTitle().toString()));
		File vail2 = new File(ValdavexTools.determineSavePath(app), "vail2");
		// The saved file must match, byte for byte, the image in the test data folder named by the
		// stub.data property.
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.data"), "maps/vail2.jpg").toPath()), Files.readAllBytes(vail2.toPath()));
		Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.TrailView)).getDrawable()).getBitmap();
		// The image on screen matches the image decoded from the saved file.
		assertTrue(shown.sameAs(BitmapFactory.decodeFile(vail2.getPath())));
	}

	@Test
	public void aResortsMapListsComeFromTheDatabaseAndAreEmptyWithoutIt() {
		// The database file in the app's private databases folder that the map lists read.
		String db = "/data/data/valdavex.com/databases/Maps.db";
		SQLExec sql = new SQLExec(app, db);
		// getMaps returns every map code of the given resort from the named table: vail1 has
		// three.
		assertArrayEquals(new String[] { "vail1", "vail2", "vail3" }, sql.getMaps("t_maps", new String[] { "vail1" }));
		sql.executeNonQuery("delete from t_maps where map_code = 'vail3'"); // getMaps leaves the connection open
		assertEquals(2, sql.getMaps("t_maps", new String[] { "vail1" }).length);
		new File(db).delete();
		// With the database file deleted, a resort's map list is empty.
		assertEquals(0, new ResortMaps("vail1").getCount());
	}

	@Test
	public void favoritesFillTheFirstFreeSlotUntilAllTwentyFiveAreTaken() {
		for (int i = 0; i < 25; i++)
			ManageFavorites.addToFavorites(app, "r" + i);
		ManageFavorites.removeFromFavorites(app, "r3");
		ManageFavorites.addToFavorites(app, "vail1");
		// The slot freed by r3 is FAV3, the first free one, and it is reused for the next
		// favorite.
		assertEquals("vail1", app.getSharedPreferences("MENU_STATUS", 0).getString("FAV3", ""));
		ManageFavorites.addToFavorites(app, "alta1");
		// A 26th resort is not added while all slots are taken, and a dialog says so.
		assertFalse(ManageFavorites.inFavorites(app, "alta1"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Maximum resorts reached"));
	}

	/** Taps the marker titled title, then the pop-up item items[0], then items[1] in the list that follows; the screen started. */
	private static Intent choose(LocationMapView lmv, String title, int... items) {
		// The marker's title is found as on-screen text in the decor view, and the tap opens the
		// pop-up.
		find(lmv.getWindow().getDecorView(), title).performClick();
		for (int item : items)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(lmv);
	}

	private static Intent next(Activity a) {
		// Idling first lets posted work start the activity before its intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static View find(View v, String text) {
		// contentEquals compares the text whatever CharSequence type the view holds.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		// Depth-first search: it returns the first matching view in child order, or null if none
		// matches.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Starts the satellite screen and waits for PrepareOSM's worker to draw the ways. */
	private static SatelliteView satellite(Intent i) throws InterruptedException {
		SatelliteView sat = Robolectric.buildActivity(SatelliteView.class, i).setup().get();
		waitFor(() -> !map(sat).getPolylines().isEmpty());
		return sat;
	}

	private static GoogleMap map(Activity a) {
		// Both the location map and the satellite screen host their map in the satellitemap
		// fragment.
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.satellitemap)).getMap();
	}

	private static int[] colours(GoogleMap map) {
		// The colours come out in the order the polylines were added.
		return map.getPolylines().stream().mapToInt(p -> p.getColor()).toArray();
	}

	/** The background colour of a name label. */
	private static int label(Marker m) {
		// The pixel in row 1, halfway across, sits above the label text, so it shows the
		// background.
		return m.getIcon().getBitmap().getPixel(m.getIcon().getBitmap().getWidth() / 2, 1);
	}
}
