/*
 * Drives the resort detail screens under Robolectric: snow report, weather report, resort info and
 * webcams. Each screen is opened in one of three ways: directly by an intent carrying a
 * RESORT_CODE extra, from a row's context menu in the resort list, or from a detail screen's
 * action bar. The helpers chain together. contextItem or actionBar starts the navigation,
 * okFreeNotice accepts the gate dialog that comes before it, and next builds the screen from the
 * intent that was recorded. sql edits the database so a resort is cached, outdated or failing, and
 * UpdateTest's waitFor idles the main looper while background fetches finish.
 */
package valdavex.com;

import static valdavex.com.UpdateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.internal.view.menu.MenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

/**
 * Snow report, weather, resort info and webcams, reached from a resort list's context menu and a
 * resort screen's action bar through the trial gate, with the stand-in server's pages and weather.
 */
@RunWith(RobolectricTestRunner.class)
public class ResortReportsTest {
	/**
	 * Robolectric's application, used here for string resources, preferences and the save path.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Host.setUp runs before the database is created and before any screen is built, and
		// tearDown undoes it after each test.
		Host.setUp(app);
		// The database is created before each test so that sql and the screens find the resort
		// tables.
		new DBHelper(app).createDatabase();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/**
	 * Runs one statement straight against the app's database file, so the screens opened
	 * afterwards read the change. The file is opened and closed on each call, and args fill the ?
	 * placeholders in order.
	 */
	static void sql(String sql, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/data/valdavex.com/databases/Maps.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql, args);
		db.close();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setup() takes the screen through its lifecycle to resumed. Only RESORT_CODE is given, so no
	 * list and no gate notice are involved.
	 */
	static <T extends Activity> T open(Class<T> screen, String resort) {
		return Robolectric.buildActivity(screen, new Intent().putExtra("RESORT_CODE", resort)).setup().get();
	}

	/** The screen from started; it must be of class screen. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity consumes the intent the screen recorded. If nothing was started
		// it returns null, and the test fails at getComponent.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	static TrailMapList list(String state) {
		// A null state gives TYPE 1, which the tests use as the favorites list. A named state
		// gives TYPE 4 plus that state; for example, list("ITALY") lists Val Neve.
		Intent i = new Intent().putExtra("TYPE", state == null ? 1 : 4).putExtra("STATE", state);
		return Robolectric.buildActivity(TrailMapList.class, i).setup().get();
	}

	/** Long-presses the row and picks the entry of its context menu. */
	static void contextItem(TrailMapList list, String row, String entry) {
		// Rows are matched by the toString of their adapter item. getChildAt treats a row's
		// position as its child index, which holds while the first visible row is position 0.
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemAtPosition(i).toString().equals(row)) list.openContextMenu(rows.getChildAt(i));
		pick(entry);
	}

	/** Picks an entry of the list dialog on screen (a context menu or its sub-menu). */
	static void pick(String entry) {
		// Under Robolectric the context menu appears as an AlertDialog list, so the latest dialog
		// is either the menu just opened or its sub-menu.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (d.getListView().getItemAtPosition(i).toString().equals(entry)) shadowOf(d).clickOnItem(i);
		// Idling the main looper runs what the click posted, such as the gate dialog or the start
		// of the next screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an action bar entry of a resort screen, as the window does. */
	static void actionBar(Activity a, String title) {
		// The window would create this internal menu itself. Filling it through onCreatePanelMenu
		// runs the screen's own menu creation, including its sub-menus.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, find(menu, title));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// Sub-menus are searched depth-first before the item's own title is checked. A nested
			// entry such as a webcam name is therefore found, and a parent only wins when its own
			// title matches and its sub-menu has no match.
			MenuItem item = menu.getItem(i), sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (sub != null) return sub;
			if (item.getTitle().toString().equals(title)) return item;
		}
		// null means the title is in neither this menu nor any of its sub-menus.
		return null;
	}

	static boolean shown(Activity a, int image) {
		Drawable d = ((ImageView) a.findViewById(image)).getDrawable();
		// An image counts as shown only once it holds a BitmapDrawable with a bitmap. Any other
		// Drawable, or a BitmapDrawable with no bitmap, gives false.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	static String dialogMessage() {
		// Reads the message of the most recent AlertDialog, which may be the gate notice or an
		// error such as "Snow report not available".
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The trial gate's first notice (a new install): Ok starts the screen. */
	static void okFreeNotice() {
		// Checking the start of the message makes the test fail if some other dialog, such as an
		// error, came up instead of the notice.
		assertTrue(dialogMessage().startsWith("The free version of TrailMaps allows"));
		// The screen is only started after the positive button is clicked; idling the looper
		// delivers that click before next looks for the intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void snowReportFetchedSavedAndShownFromList() throws Exception {
		TrailMapList favorites = list(null);
		contextItem(favorites, "Eagle Crest", "Snow Report");
		// The gate dialog sits between the menu pick and the start, so next would find no intent
		// without this step.
		okFreeNotice();
		DetailsView_SnowReport snow = next(favorites, DetailsView_SnowReport.class);
		// The report is fetched in the background. The progress bar turning GONE marks the end of
		// the fetch.
		waitFor(() -> snow.findViewById(R.id.ProgressBar01).getVisibility() == View.GONE);
		assertEquals("Eagle Crest", snow.getTitle());
		assertEquals("Packed Powder", text(snow, R.id.dataSurface));
		assertEquals("44in", text(snow, R.id.dataBase));
		assertEquals("Past 24hrs: 2in\nPast 48hrs: 5in", text(snow, R.id.dataSnowfall));
		assertEquals("44 of 46 trails", text(snow, R.id.dataOpenTerrain));
		assertEquals("9 of 10 open", text(snow, R.id.dataLifts));
		assertEquals(View.VISIBLE, snow.findViewById(R.id.lblLifts).getVisibility());

		// saved: within 30 minutes the stored report is shown, not fetched again
		sql("update t_resorts set resort_snow_surface = ? where resort_code = ?", "Stored", "vail1");
		// Only the stored surface was changed, so seeing "Stored" proves the screen read the saved
		// row; a new fetch would have brought back Packed Powder.
		DetailsView_SnowReport again = open(DetailsView_SnowReport.class, "vail1");
		assertEquals("Stored", text(again, R.id.dataSurface));
		// Grooming and snowmaking are checked on the stored path, which shows that the first fetch
		// saved them as well.
		assertEquals("38 runs groomed overnight", text(again, R.id.dataGrooming));
		assertEquals("Snowmaking on 12 runs", text(again, R.id.dataSnowmaking));
	}

	@Test
	public void snowReportFailedOutdatedAndMissing() throws Exception {
		// The server has no page for this snow URL, so the fetch fails. silverfox1 is opened
		// directly, so no gate is involved.
		sql("update t_resorts set resort_snow_url = ? where resort_code = ?", "http://www.snocountry.com/snow-report/colorado/none.html", "silverfox1");
		DetailsView_SnowReport failed = open(DetailsView_SnowReport.class, "silverfox1");
		waitFor(() -> failed.findViewById(R.id.ProgressBar01).getVisibility() == View.GONE);
		assertEquals("Unable to connect to the snow service.  Please check your connection and try again.", text(failed, R.id.lblSnowStatus));

		// resort_snow_update_complete set to now keeps the stored report without a fetch. The old
		// date in resort_snow_update is what the screen shows as the last update.
		sql("update t_resorts set resort_snow_update = ?, resort_snow_update_complete = ?, resort_snow_surface = ? where resort_code = ?",
				"01/05/2015, 08:00AM", new Date(System.currentTimeMillis()).toString(), "Hard Pack", "alta1");
		DetailsView_SnowReport outdated = open(DetailsView_SnowReport.class, "alta1");
		assertEquals("Last Updated: 01/05/2015, 08:00AM", text(outdated, R.id.dataUpdate));
		// The outdated notice is compared against the app's own string resource rather than
		// literal text.
		assertEquals(app.getString(R.string.SNOWREPORT_Outdated_Info), text(outdated, R.id.dataStatus));

		// Val Neve has no snow report, so the menu pick ends in a message dialog and no screen is
		// started.
		TrailMapList italy = list("ITALY");
		contextItem(italy, "Val Neve", "Snow Report");
		assertEquals("Snow report not available", dialogMessage());
		assertNull(shadowOf(italy).getNextStartedActivity());
	}

	@Test
	public void weatherFetchedSavedAndShownFromList() throws Exception {
		TrailMapList favorites = list(null);
		contextItem(favorites, "Bow Lake Peaks", "Weather Report");
		okFreeNotice();
		DetailsView_WeatherReport weather = next(favorites, DetailsView_WeatherReport.class);
		// Weather icons are saved under the app's save path. The wait holds until all three files
		// exist and all three image views hold bitmaps, because both the download and the display
		// happen in the background.
		File icons = new File(ValdavexTools.determineSavePath(app));
		waitFor(() -> new File(icons, "sun.png").exists() && new File(icons, "cloud.png").exists() && new File(icons, "snow.png").exists()
				&& shown(weather, R.id.imgWeather) && shown(weather, R.id.imgDay2) && shown(weather, R.id.imgDay3));
		// Bow Lake Peaks gets a single tab, while vail1 gets two in the NOAA test.
		assertEquals(1, weather.getSupportActionBar().getTabCount());
		assertEquals("-14°C", text(weather, R.id.lblCurTemp));
		assertEquals("Sunny", text(weather, R.id.lblCurWeather));
		assertEquals("6km WSW", text(weather, R.id.dataWind));
		assertEquals("10km", text(weather, R.id.dataVisible));
		assertEquals("5%", text(weather, R.id.dataClouds));
		assertEquals("High: -9°C\nLow: -20°C", text(weather, R.id.lblTemp1));
		assertEquals("Light snow", text(weather, R.id.lblWeather3));
		assertEquals(View.GONE, weather.findViewById(R.id.ProgressBar02).getVisibility());

		// Building WeatherReport from the resort code reads the saved row back, which proves the
		// fetched values were stored.
		WeatherReport saved = new WeatherReport("lakelouise1");
		assertEquals(-14, saved.current_temp_C);
		assertEquals(10, saved.visibility);
		assertEquals("Light snow", saved.day3.weather_description);
		assertTrue(saved.day1.image_url.endsWith("/sun.png"));
	}

	@Test
	public void weatherFailedUpdateMissingIconAndForecastDays() throws Exception {
		// an icon the weather site lacks is asked for once, not again after each failure
		String hail = "http://www.worldweatheronline.com/images/wsymbols01_png_64/hail.png";
		sql("update t_resorts set image_url = ?, resort_weather_update_complete = ? where resort_code = ?", hail, new Date(System.currentTimeMillis()).toString(), "silverfox1");
		// Standard output is captured because each icon download is logged there. Autoflush makes
		// each line visible to the wait at once.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		// The fresh resort_weather_update_complete keeps the stored report, so the icon named in
		// image_url is the download being watched.
		open(DetailsView_WeatherReport.class, "silverfox1");
		waitFor(() -> out.toString().contains("downloading weather icon: " + hail));
		// After the first request shows up, the looper runs 20 more times at 25 ms each, about
		// half a second, so a repeated request would also be caught.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.setOut(console);
		// split with a limit of -1 keeps trailing empty pieces, so the piece count minus one
		// equals the number of occurrences. One request gives two pieces, so the result is 1.
		assertEquals(1, out.toString().split("downloading weather icon: " + hail, -1).length - 1);

		// the nearest place has no current weather: the update fails and says so
		sql("update t_resorts set resort_lat = ?, resort_long = ? where resort_code = ?", 71, -8.5, "chamois1");
		DetailsView_WeatherReport failed = open(DetailsView_WeatherReport.class, "chamois1");
		waitFor(() -> failed.findViewById(R.id.ProgressBar02).getVisibility() == View.GONE);
		assertEquals("Unable to connect to the weather service.  Please check your connection and try again.", text(failed, R.id.lblWeatherStatus));

		// the nearest place has one forecast day: its icons show once downloaded
		sql("update t_resorts set resort_lat = ?, resort_long = ? where resort_code = ?", -54.3, -36.5, "keabasin1");
		DetailsView_WeatherReport oneDay = open(DetailsView_WeatherReport.class, "keabasin1");
		// With a single forecast day, only the current image and the first day's image are waited
		// for.
		waitFor(() -> shown(oneDay, R.id.imgWeather) && shown(oneDay, R.id.imgDay1));
		assertEquals("Rain and snow", text(oneDay, R.id.lblWeather1));
	}

	@Test
	public void weatherOfUsResortHasNoaaTabSelectedWhenPreferred() throws Exception {
		// vail1 offers two tabs, and World Weather is selected while no provider is set in
		// preferences.
		DetailsView_WeatherReport wwo = open(DetailsView_WeatherReport.class, "vail1");
		ActionBar bar = wwo.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("World Weather", bar.getSelectedTab().getText());
		// The temperature label is only filled after the background fetch, so an empty label means
		// the fetch is not done yet.
		waitFor(() -> text(wwo, R.id.lblCurTemp).length() > 0);
		// This resort shows °F and miles, while Bow Lake Peaks shows °C and km.
		assertEquals("18°F", text(wwo, R.id.lblCurTemp));
		assertEquals("12mi WNW", text(wwo, R.id.dataWind));
		// mapleridge1 has no weather. Opened directly, the screen says so in its status label, and
		// a pick from the list's menu shows the same text as a dialog.
		DetailsView_WeatherReport none = open(DetailsView_WeatherReport.class, "mapleridge1");
		assertEquals("Weather is not yet available for this area.", text(none, R.id.lblWeatherStatus));
		contextItem(list("VERMONT"), "Maple Ridge", "Weather Report");
		assertEquals("Weather is not yet available for this area.", dialogMessage());

		// commit writes synchronously, so the preference is already set when the next screen reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Default_Weather_Provider", "NOAA").commit();
		DetailsView_SnowReport snow = open(DetailsView_SnowReport.class, "vail1");
		waitFor(() -> snow.findViewById(R.id.ProgressBar01).getVisibility() == View.GONE);
		// Reaching weather from the snow screen's action bar goes through the same gate notice as
		// the list does.
		actionBar(snow, "Weather");
		okFreeNotice();
		DetailsView_WeatherReport noaa = next(snow, DetailsView_WeatherReport.class);
		assertEquals("NOAA", noaa.getSupportActionBar().getSelectedTab().getText());
		WebView page = (WebView) noaa.findViewById(R.id.webWeather);
		// The NOAA tab loads a web page whose URL is built from the resort's latitude and
		// longitude.
		assertEquals("http://mobile.weather.gov/index.php?lat=39.6203&lon=-106.3712", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void resortInfoFetchedAndShownFromActionBar() throws Exception {
		DetailsView_SnowReport snow = open(DetailsView_SnowReport.class, "vail1");
		waitFor(() -> snow.findViewById(R.id.ProgressBar01).getVisibility() == View.GONE);
		actionBar(snow, "Resort Info");
		okFreeNotice();
		DetailsView_ResortInfo info = next(snow, DetailsView_ResortInfo.class);
		// dataTopElev becomes visible once the info has loaded, so it marks the end of the fetch.
		waitFor(() -> info.findViewById(R.id.dataTopElev).getVisibility() == View.VISIBLE);
		assertEquals("11,571 ft", text(info, R.id.dataTopElev));
		assertEquals("8,120 ft", text(info, R.id.dataBaseElev));
		assertEquals("3,451 ft", text(info, R.id.dataVert));
		assertEquals("5,289", text(info, R.id.dataAcres));
		// The trail counts for green, blue, black and double black are joined with spaces so one
		// assertion compares all four.
		assertEquals("18 29 25 8", text(info, R.id.dataGreen) + " " + text(info, R.id.dataBlue) + " "
				+ text(info, R.id.dataBlack) + " " + text(info, R.id.dataDblBlack));
		// ResortInfo read from the resort code returns the fetched top elevation, which shows it
		// was saved.
		assertEquals("11,571 ft", new ResortInfo("vail1").top);
		info.findViewById(R.id.btnWebsite).performClick();
		Intent site = shadowOf(info).getNextStartedActivity();
		// The website button sends ACTION_VIEW with the resort's site as its data.
		assertEquals(Intent.ACTION_VIEW + " http://www.eaglecrest.example", site.getAction() + " " + site.getDataString());

		DetailsView_ResortInfo unknown = open(DetailsView_ResortInfo.class, "valneve1");
		// Right after valneve1 is opened, the updating label is visible.
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.lblUpdatingResort).getVisibility());
	}

	@Test
	public void webcamsFromList() throws Exception {
		TrailMapList favorites = list(null);
		// Eagle Crest has several webcams, so Webcam opens a sub-menu of camera names. pick
		// chooses one before the gate notice appears.
		contextItem(favorites, "Eagle Crest", "Webcam");
		pick("Eagle Crest Base Village");
		okFreeNotice();
		DetailsView_Webcam cam = next(favorites, DetailsView_Webcam.class);
		assertEquals("Eagle Crest Base Village", cam.getTitle());
		// The camera screen carries the resort code as well as the camera name it uses as its
		// title.
		assertEquals("vail1", cam.getIntent().getStringExtra("RESORT_CODE"));
		assertEquals("http://www.eaglecrest.example/webcams/base-village.jpg",
				shadowOf((WebView) cam.findViewById(R.id.webcam_webview)).getLastLoadedUrl());

		// For Deer Hollow the pick starts the camera screen with its URL straight away, with no
		// sub-menu to choose from and no notice to accept first.
		contextItem(favorites, "Deer Hollow", "Webcam");
		assertEquals("http://www.deerhollow.example/webcams/hollow-lodge.jpg", shadowOf(favorites).getNextStartedActivity().getStringExtra("URL"));
		// Granite Dome has no webcam, so a message dialog appears instead of a screen.
		contextItem(favorites, "Granite Dome", "Webcam");
		assertEquals("Webcam not available", dialogMessage());
	}

	@Test
	public void webcamsFromActionBarAndTrailMap() throws Exception {
		// A camera screen built with its URL and NAME extras already set.
		DetailsView_Webcam one = Robolectric.buildActivity(DetailsView_Webcam.class, new Intent().putExtra("RESORT_CODE", "deervalley1")
				.putExtra("URL", "http://www.deerhollow.example/webcams/hollow-lodge.jpg").putExtra("NAME", "Deer Hollow Hollow Lodge")).setup().get();
		// Its action bar Webcam entry reopens the same camera after the gate notice.
		actionBar(one, "Webcam");
		okFreeNotice();
		assertEquals("http://www.deerhollow.example/webcams/hollow-lodge.jpg", shadowOf(one).getNextStartedActivity().getStringExtra("URL"));

		DetailsView_ResortInfo info = open(DetailsView_ResortInfo.class, "chamois1");
		waitFor(() -> info.findViewById(R.id.dataTopElev).getVisibility() == View.VISIBLE);
		// The resort info screen lists webcams by name inside its action bar sub-menu, where find
		// reaches them.
		actionBar(info, "Chamois Blanc Telecabine");
		DetailsView_Webcam cam = next(info, DetailsView_Webcam.class);
		assertEquals("http://www.chamoisblanc.example/webcams/telecabine.jpg",
				shadowOf((WebView) cam.findViewById(R.id.webcam_webview)).getLastLoadedUrl());

		TrailMapView map = open(TrailMapView.class, "vail1");
		waitFor(() -> "Eagle Crest - Front Side".equals(map.getTitle().toString()));
		// On the trail map, a long press on the map image lists the resort's webcams. Picking one
		// starts WebcamView, whose content view is the WebView itself.
		map.openContextMenu(map.findViewById(R.id.TrailView));
		pick("Eagle Crest Back Bowls");
		WebcamView view = next(map, WebcamView.class);
		assertEquals("http://www.eaglecrest.example/webcams/back-bowls.jpg", shadowOf((WebView) shadowOf(view).getContentView()).getLastLoadedUrl());
	}
}
