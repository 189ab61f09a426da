/*
 * Exercises the trail map app from MainMenu: favorites, browsing by country and region, search,
 * nearby resorts, the list's row tap and context menu, the settings screen and the trial counter.
 * Each test reaches screens the way a user would, clicking a view and building the activity that
 * click started; the helpers run the main looper after each step so posted work and dialogs
 * settle. The second group checks the rules behind those screens directly: the favorite slots in
 * MENU_STATUS, the nearby distance filter read from preferences, and the counter that gates starts
 * through ValdavexTools.
 */
package valdavex.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import valdavex.com.satellite.SatelliteView;

/** Favorites, browse, search, nearby, the list's actions, settings and the trial gate (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class FindResortsTest {
	/**
	 * Application context; holds the preferences and location service the tests set.
	 */
	private Context app;
	private MainMenu menu;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host.Host.setUp(app);
		// a device that has started before: the welcome message was seen
		app.getSharedPreferences("MENU_STATUS", 0).edit().putInt("WELCOME_MSG_COUNTER", 18).commit();
		// setup() runs create, start and resume, so the buttons are ready to click.
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	@After
	public void tearDown() {
		host.Host.tearDown();
	}

	// ---- the jobs, from MainMenu ----

	@Test
	public void favoritesListTheDefaultsAndRemoveOne() {
		TrailMapList fav = tap(menu, R.id.imgBtnFavorites);
		assertEquals("Favorites", fav.getTitle());
		// the seeded top 10 that the bundled database holds
		assertEquals(Arrays.asList("Altamont Basin", "Bow Lake Peaks", "Coast Range Twin Peaks", "Deer Hollow",
				"Eagle Crest", "Granite Dome", "Sierra Crest"), rows(fav));
		// Removing clears that slot to "" and closes the list; a fresh open then shows 6 rows.
		contextItem(fav, 0, "Remove from favorites");
		assertTrue(fav.isFinishing());
		assertEquals("", prefs().getString("FAV0", null));
		assertEquals(6, rows(tap(menu, R.id.imgBtnFavorites)).size());
	}

	@Test
	public void browseUnitedStatesStateAndEuropeanCountry() {
		BrowseCountryList countries = tap(menu, R.id.imgBtnBrowse);
		List<String> names = rows(countries);
		assertTrue(names.containsAll(Arrays.asList("UNITED STATES", "CANADA", "FRANCE", "AUSTRIA", "NEW ZEALAND")));
		// EUROPE is not listed as a country.
		assertFalse(names.contains("EUROPE"));

		// A country with regions opens a region list; row 1 there is COLORADO, which titles its
		// map list.
		TrailRegionList states = open(countries, names.indexOf("UNITED STATES"));
		assertEquals(Arrays.asList("CALIFORNIA", "COLORADO", "MAINE", "UTAH", "VERMONT"), rows(states));
		TrailMapList colorado = open(states, 1);
		assertEquals("COLORADO", colorado.getTitle());
		assertEquals(Arrays.asList("Eagle Crest", "Silver Fox Mountain"), rows(colorado));

		// France has no region list: its row opens the map list directly, with TYPE 4.
		TrailMapList france = open(countries, names.indexOf("FRANCE"));
		assertEquals(4, france.getIntent().getIntExtra("TYPE", 0));
		assertEquals(Arrays.asList("Chamois Blanc"), rows(france));
		for (int i = 0; i < names.size(); i++) { // a flag on every country row
			View row = countries.getListAdapter().getView(i, null, countries.getListView());
			assertNotNull(names.get(i), ((ImageView) row.findViewById(R.id.imgFlag)).getDrawable());
		}
	}

	@Test
	public void searchHitAndMiss() {
		menu.findViewById(R.id.imgBtnSearch).performClick();
		// Robolectric's search service knows no searchable, so its dialog stays hidden: the request
		// is seen on the activity's SearchManager, and the search intent goes where the manifest
		// sends it (application default_searchable, SearchResult's ACTION_SEARCH filter).
		Object searchManager = ReflectionHelpers.getField(menu, "mSearchManager");
		assertNotNull(ReflectionHelpers.getField(searchManager, "mSearchDialog"));

		TrailMapList hit = search("crest");
		// The query reaches the list upper-cased in SEARCH and matches both Crest resorts without
		// a dialog.
		assertEquals("CREST", hit.getIntent().getStringExtra("SEARCH"));
		assertEquals(Arrays.asList("Eagle Crest", "Sierra Crest"), rows(hit));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A miss still opens the list, shows "No maps found" and finishes only after OK.
		TrailMapList miss = search("nowhere");
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No maps found", shadowOf(none).getMessage());
		assertFalse(miss.isFinishing());
		ok(none);
		assertTrue(miss.isFinishing());
	}

	@Test
	public void nearbyWaitsForTheFixThenListsNearestFirst() {
		ImageButton radar = (ImageButton) menu.findViewById(R.id.imgBtnNearby);
		radar.performClick();
		// Before any fix the button only toasts and starts nothing.
		assertEquals("Please wait for location", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());

		fix(39.50, -106.07);
		// The fix turns the radar icon blue, and the same button now opens the nearby list with
		// TYPE 3.
		assertEquals(R.drawable.radar_128_blue, shadowOf(radar.getDrawable()).getCreatedFromResId());
		TrailMapList near = tap(menu, R.id.imgBtnNearby);
		assertEquals(3, near.getIntent().getIntExtra("TYPE", 0));
		// Silver Fox (3 km) before Eagle Crest (29 km); the Utah resorts lie beyond 100 miles
		assertEquals(Arrays.asList("Silver Fox Mountain", "Eagle Crest"), rows(near));
	}

	@Test
	public void rowTapFollowsDefaultLoadAndMapFilesAreDeleted() throws Exception {
		TrailMapList fav = tap(menu, R.id.imgBtnFavorites);
		// With no files for the row, deleting reports "Map not found".
		contextItem(fav, 0, "Delete Map");
		assertEquals("Map not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		File dir = new File(ValdavexTools.determineSavePath(app));
		File first = new File(dir, "alta1"), second = new File(dir, "alta2");
		// Two files in the save path; deleting the map removes both.
		assertTrue(first.createNewFile() && second.createNewFile());
		contextItem(fav, 0, "Delete Map");
		assertEquals("Map deleted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(first.exists() || second.exists());

		// Download Map deletes the files and then acts as a row tap (DefaultLoad "Map Image")
		assertTrue(first.createNewFile());
		// The map view then gets the resort code and name as extras.
		contextItem(fav, 0, "Download Map");
		assertFalse(first.exists());
		Intent map = shadowOf(fav).getNextStartedActivity();
		assertEquals(TrailMapView.class.getName(), map.getComponent().getClassName());
		assertEquals("alta1", map.getStringExtra("RESORT_CODE"));
		assertEquals("Altamont Basin", map.getStringExtra("RESORT"));
		// A plain row tap starts the same screen.
		clickRow(fav, 0);
		assertEquals(map.getComponent(), shadowOf(fav).getNextStartedActivity().getComponent());

		// Webcams only toasts and starts nothing.
		setPref("DefaultLoad", "Webcams");
		clickRow(fav, 0);
		assertEquals("Not yet implemented", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fav).getNextStartedActivity());
		// Satellite Image opens SatelliteView.
		setPref("DefaultLoad", "Satellite Image");
		clickRow(fav, 0);
		assertEquals(SatelliteView.class.getName(), shadowOf(fav).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsDialogsLinksAndListPreferences() {
		Settings settings = tap(menu, R.id.imgBtnSettings);
		// About shows a dialog; FAQ below opens a view intent on the FAQ page.
		clickPref(settings, "prefAbout");
		assertEquals("Ski TrailMaps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickPref(settings, "prefFAQ");
		Intent faq = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals("http://www.support.example/faq", faq.getDataString());

		// Feedback asks first; OK wraps an ACTION_SEND mail intent in a chooser.
		clickPref(settings, "prefFeedback");
		ok(ShadowAlertDialog.getLatestAlertDialog());
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// the list preferences store what TrailMapList reads: a row tap now opens the snow report
		clickPref(settings, "DefaultLoad");
		// DefaultLoad item 1 stores "Snow Report" and GPS_Max_Distance item 0 stores "16093.44";
		// idle lets both dialogs finish.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		clickPref(settings, "GPS_Max_Distance");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("Snow Report", PreferenceManager.getDefaultSharedPreferences(app).getString("DefaultLoad", null));
		assertEquals("16093.44", PreferenceManager.getDefaultSharedPreferences(app).getString("GPS_Max_Distance", null));
		// With Snow Report set, the favorite row tap shows a dialog starting "The free version".
		clickRow(tap(menu, R.id.imgBtnFavorites), 0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The free version"));

		// The home item returns to MainMenu with CLEAR_TOP, dropping the settings screen above it.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void favoriteSlotsSeedingAddClearAndLimit() {
		// The first favorites open seeds FAV0 to FAV9 from FAVORITES, sets FAV10 to FAV24 to ""
		// and clears FAVORITES_DEFAULT, so it never seeds again.
		TrailMapList fav = list(new Intent().putExtra("TYPE", 1));
		for (int i = 0; i < 25; i++) {
			assertEquals(i < 10 ? TrailMapList.FAVORITES[i] : "", prefs().getString("FAV" + i, null));
		}
		assertFalse(prefs().getBoolean("FAVORITES_DEFAULT", true));

		// Menu item 0 empties every slot and closes the list.
		shadowOf(fav).clickMenuItem(0); // Clear Favorites
		assertTrue(fav.isFinishing());
		assertEquals("", prefs().getString("FAV0", null));
		assertTrue(rows(list(new Intent().putExtra("TYPE", 1))).isEmpty()); // not seeded again

		TrailMapList colorado = list(new Intent().putExtra("STATE", "COLORADO"));
		// Adding fills the first empty slot: row 1, Silver Fox, lands in FAV0, then row 0, Eagle
		// Crest, in FAV1.
		contextItem(colorado, 1, "Add to favorites");
		contextItem(colorado, 0, "Add to favorites");
		assertEquals("silverfox1", prefs().getString("FAV0", null));
		assertEquals("vail1", prefs().getString("FAV1", null));
		SharedPreferences.Editor full = prefs().edit();
		// With all 25 slots taken, one more add is refused with the limit message.
		for (int i = 0; i < 25; i++) full.putString("FAV" + i, "x" + i);
		full.commit();
		contextItem(colorado, 0, "Add to favorites");
		assertEquals("Maximum resorts reached.  Remove one resort before adding another.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Menu item 1 restores the top 10 and empties the slots after them, so 7 rows show again
		// and FAV10 is "".
		fav = list(new Intent().putExtra("TYPE", 1));
		shadowOf(fav).clickMenuItem(1); // Set favorites to top 10 Resorts
		assertEquals(7, rows(list(new Intent().putExtra("TYPE", 1))).size());
		assertEquals("", prefs().getString("FAV10", null));
	}

	@Test
	public void nearbyDistanceFilter() {
		setPref("GPS_Max_Distance", "16093.44"); // 10 miles
		assertEquals(Arrays.asList("Eagle Crest"), rows(nearby(39.60, -106.30))); // 6.5 km, Silver Fox 25 km
		setPref("GPS_Max_Distance", "160934.4");
		// At 100 miles nothing lies near this point, so the list toasts and finishes itself.
		TrailMapList none = nearby(45.0, 0.5);
		assertEquals("No ski areas nearby", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void trialCounterNoticesAtZeroTwelveFourteenThenExpired() {
		Intent snow = new Intent(menu, DetailsView_SnowReport.class);
		String path = ValdavexTools.determineSavePath(menu);
		// Fifteen allowed starts: notices come at counts 0, 12 and 14, and then the activity
		// starts only after OK.
		for (int count = 0; count < 15; count++) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			ValdavexTools.startActivityIfAllowed(menu, snow);
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			boolean shown = notice != before;
			assertEquals("count " + count, count == 0 || count == 12 || count == 14, shown);
			if (shown) {
				assertNull(shadowOf(menu).getNextStartedActivity());
				ok(notice);
			}
			// Every one of the 15 still starts the activity, and each raises the count by one.
			assertEquals(snow.getComponent(), shadowOf(menu).getNextStartedActivity().getComponent());
			assertEquals(count + 1, ValdavexTools.checkUpdateCount(path));
		}
		assertTrue(new File(path, "android.sys").exists());
		// The sixteenth call shows the expiry message, starts nothing and leaves the count at 15.
		ValdavexTools.startActivityIfAllowed(menu, snow);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Your trial of TrailMaps Pro has expired."));
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(15, ValdavexTools.checkUpdateCount(path));
	}

	// ---- helpers ----

	private static void idle() {
		// Runs pending main-thread work, such as posted clicks, dialog dismissals and preference
		// writes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ok(AlertDialog d) {
		// Clicks the positive button and lets its handler's work finish.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Builds the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Activity from) {
		// Idles first so a start posted by the click is recorded; the class is resolved by name
		// and built with the same intent, extras included.
		idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		try {
			return (T) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Clicks a view by id and returns the screen it opened.
	 */
	private static <T extends Activity> T tap(Activity a, int button) {
		a.findViewById(button).performClick();
		return start(a);
	}

	private static void clickRow(ListActivity a, int position) {
		ListView lv = a.getListView();
		lv.setSelection(position); // rows below the screen are scrolled into view
		idle();
		// getChildAt counts from the first visible row, so the position is offset by it.
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, lv.getAdapter().getItemId(position));
		idle();
	}

	private static <T extends Activity> T open(ListActivity a, int position) {
		clickRow(a, position);
		return start(a);
	}

	private static void contextItem(ListActivity a, int position, String title) {
		ListView lv = a.getListView();
		idle();
		lv.showContextMenuForChild(lv.getChildAt(position));
		// The context menu appears as an alert dialog here, and its items are matched by title.
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = choices.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				shadowOf(choices).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no context item " + title);
	}

	private static void clickPref(Settings s, String key) {
		ListView lv = s.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// The preference screen handles a click by list position, so no row view is
				// passed.
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no preference " + key);
	}

	private static List<String> rows(ListActivity a) {
		List<String> rows = new ArrayList<String>();
		// Each row's text is its adapter item's toString.
		for (int i = 0; i < a.getListAdapter().getCount(); i++) rows.add(a.getListAdapter().getItem(i).toString());
		return rows;
	}

	/** Delivers the search to the activity the manifest names, as the search framework does. */
	private TrailMapList search(String query) {
		// Checks both halves of the manifest routing, the default_searchable meta-data and
		// SearchResult's ACTION_SEARCH filter, then builds SearchResult with the query and returns
		// the list it starts.
		String target = menu.getPackageName() + ".SearchResult";
		try {
			assertEquals(".SearchResult", menu.getPackageManager().getApplicationInfo(menu.getPackageName(), 128)
					.metaData.getString("android.app.default_searchable"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Intent i = new Intent(Intent.ACTION_SEARCH).setPackage(menu.getPackageName());
		assertEquals(target, menu.getPackageManager().queryIntentActivities(i, 0).get(0).activityInfo.name);
		i.setClassName(menu.getPackageName(), target).putExtra(SearchManager.QUERY, query);
		return start(Robolectric.buildActivity(SearchResult.class, i).setup().get());
	}

	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Hands the fix to the location manager's listeners; idle delivers it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	private TrailMapList nearby(double lat, double lon) {
		// Opens the nearby list at a given point through LAT and LONG extras, without GPS.
		return list(new Intent().putExtra("TYPE", 3).putExtra("LAT", lat).putExtra("LONG", lon));
	}

	private TrailMapList list(Intent extras) {
		// Builds a TrailMapList directly with the given extras.
		return Robolectric.buildActivity(TrailMapList.class, extras.setClass(app, TrailMapList.class)).setup().get();
	}

	private SharedPreferences prefs() {
		// MENU_STATUS holds the FAV slots and the welcome counter.
		return app.getSharedPreferences("MENU_STATUS", Context.MODE_PRIVATE);
	}

	private void setPref(String key, String value) {
		// Default preferences, the store that Settings writes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}
}
