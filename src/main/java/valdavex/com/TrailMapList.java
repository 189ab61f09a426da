/*
 * Lists ski resorts from a local SQLite database, picking the rows by the TYPE extra: favorites, a
 * name search, resorts near a given position, or one state. onCreate fills four parallel lists
 * (name, code, latitude, longitude) that share indices; the adapter shows the names, and every
 * later handler looks up codes and coordinates by the same position. Favorites live in the
 * "MENU_STATUS" preferences as 25 slots FAV0..FAV24 plus a FAVORITES_DEFAULT flag, which
 * GetFavorites reads and the context and options menus change. A tap opens the view chosen by the
 * DefaultLoad preference, or a map of all results when START_MAP is set. Map files sit under
 * SAVE_PATH, which determineSavePath resolves at the start of onCreate.
 */
package valdavex.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import valdavex.com.satellite.SatelliteView;

public class TrailMapList extends SherlockListActivity {

	/**
	 * Database that openOrCreateDatabase opens in onCreate; every query reads its t_resorts table.
	 */
	private static String DB_NAME = "Maps.db";

	/**
	 * Paired by index with RESORT_CODE; both arrays hold 38 entries, so entry i of one goes with
	 * entry i of the other.
	 */
	static String[] RESORT_DESC = { "49 Degrees North", "Alpental",
			"Alta", "Arapahoe Basin", "Aspen", "Big Sky", "Bogus Basin",
			"Breckenridge", "Buttermilk", "Crystal Mountain", "Edelweiss",
			"Grand Targhee", "Jackson Hole", "Keystone", "Mill Valley",
			"Mission Ridge", "Montezuma Bowl", "Moonlight Basin",
			"Mt. Bachelor", "Mt. Baker", "Mt. Hood Meadows", "Mt. Hood SkiBowl",
			"Northway", "Outback Bowl", "Park City", "Pine Creek",
			"Powder Mountain", "Revelation Bowl", "Schweitzer", "Snoqulmie Central",
			"Snoqulmie East", "Snoqulmie West", "Snow King", "Snowmass",
			"Southern Exposure", "Stevens Pass", "Superior", "Telluride"};

	static String[] RESORT_CODE = { "49north1", "alpental1", "alta1",
			"abasin1", "aspen1", "bigsky1", "bogusbasin1", "breckenridge1",
			"buttermilk1", "crystal1", "alpental2", "grandtarghee1",
			"jackson1", "keystone1", "stevens2", "missionridge1", "abasin2",
			"moonlight1", "mtbachelor1", "mtbaker1", "mthoodmeadows1",
			"mthoodskibowl1", "crystal2", "schweitzer2", "parkcity1",
			"bogusbasin2", "powdermtn1", "telluride2", "schweitzer1",
			"snoqulmiec1", "snoqulmiee1", "snoqulmiew1", "snowking1",
			"snowmass1", "bigsky2", "stevens1", "bogusbasin3", "telluride1" };

	/**
	 * For each RESORT_CODE index, the code that entry belongs under, e.g. index 10 holds alpental2
	 * there and alpental1 here.
	 */
	static String[] PARENT = { "49north1", "alpental1", "alta1",
			"abasin1", "aspen1", "bigsky1", "bogusbasin1", "breskenridge1",
			"buttermilk1", "crystal1", "alpental1", "grandtarghee1",
			"jackson1", "keystone1", "stevens1", "missionridge1",
			"abasin1", "moonlight1", "mtbachelor1", "mtbaker1",
			"mthoodmeadows1", "mthoodskibowl1", "crystal1", "schweitzer1",
			"parkcity1", "bogusbasin1", "powdermtn1", "telluride1",
			"schweitzer1", "snoqulmiec1", "snoqulmiee1", "snoqulmiew1",
			"snowking1", "snowmass1", "bigsky1", "stevens1", "bogusbasin1",
			"telluride1" };

	/**
	 * Ten default favorite codes; seeding copies them into FAV0..FAV9 and blanks FAV10..FAV24.
	 */
	final static String[] FAVORITES = { "alta1", "aspenhighlands1", "mammoth1",
			"jackson1", "lakelouise1", "deervalley1", "sugarloaf1",
			"sunvalley1", "vail1", "whistlerblackcomb1" };

	/**
	 * The four lists stay aligned: element i of each describes the same resort, and list row i
	 * indexes all of them.
	 */
	private ArrayList<String> results;
	private ArrayList<String> results_code;
	private ArrayList<Double> results_lat;
	private ArrayList<Double> results_long;

	private Context context;
	/**
	 * Webcam data for the resort whose context menu last filled the webcam submenu; submenu item
	 * ids are turned back into indices into its lists.
	 */
	private Webcam myWebcam;
	private SubMenu camMenu;
	/**
	 * Set only while the submenu has just been filled with per-camera items, so that same
	 * selection isn't treated as a missing webcam.
	 */
	private boolean useWebcamMenu = false;
	
	/*
	 * Page Init. Used to set list values. Changes to the list variables will be
	 * displayed on the page.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Runs first so deleteMaps, reached from the context menu, builds paths from the resolved
		// folder.
		determineSavePath();
		this.getSupportActionBar().setHomeButtonEnabled(true);

		// TYPE selects the query: 1 favorites, 2 search, 3 nearby; any other value, including a
		// missing TYPE (getInt gives 0), takes the state branch.
		Bundle extras = this.getIntent().getExtras();
		results = new ArrayList<String>();
		results_code = new ArrayList<String>();
		results_lat = new ArrayList<Double>();
		results_long = new ArrayList<Double>();
		Cursor c;

		try {
			SQLiteDatabase myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
			switch (extras.getInt("TYPE")) {
			case 1: // STARRED
				// The WHERE clause comes from GetFavorites, so a row matches when its code equals
				// any stored favorite slot.
				c = myDB
						.rawQuery(
								"Select distinct resort_name, resort_code, resort_lat, resort_long from t_resorts where "
										+ GetFavorites()
										+ " order by resort_name", null);
				this.setTitle("Favorites");
				break;
			case 2: // SEARCH
				// The term is wrapped in % so LIKE matches it anywhere in the name, e.g. "ridge"
				// matches any name containing it.
				c = myDB
						.rawQuery(
								"Select distinct resort_name, resort_code, resort_lat, resort_long from t_resorts where resort_name like ? order by resort_name",
								new String[] { "%" + extras.getString("SEARCH") + "%" });
				this.setTitle("Search");

				// The Ok button sends a back key down and up pair, the same as pressing back;
				// onCreate itself carries on with an empty list.
				if (c.getCount() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this);
					builder.setTitle("Ski TrailMaps");
					builder.setMessage("No maps found");
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									TrailMapList.this
											.dispatchKeyEvent(new KeyEvent(
													KeyEvent.ACTION_DOWN,
													KeyEvent.KEYCODE_BACK));
									TrailMapList.this
											.dispatchKeyEvent(new KeyEvent(
													KeyEvent.ACTION_UP,
													KeyEvent.KEYCODE_BACK));
								}
							});
					builder.show();
				}

				break;
			case 3: // NEAR ME
				// Nearby loads every resort; the distance filter runs after the cursor has been
				// read.
				c = myDB
						.rawQuery(
								"Select distinct resort_name, resort_code, resort_lat, resort_long from t_resorts order by resort_name",
								null);
				this.setTitle(this.getResources().getString(R.string.app_name));
				
				
				break;
			default: // STATE
				// String.valueOf turns a missing STATE into the text "null" rather than a null
				// bind argument.
				c = myDB
						.rawQuery(
								"Select distinct resort_name, resort_code, resort_lat, resort_long from t_resorts where resort_state = ? order by resort_name",
								new String[] { String.valueOf(extras.getString("STATE")) });
				this.setTitle(extras.getString("STATE"));
				break;
			}

			// Get values from each row
			int nameColumn = c.getColumnIndex("resort_name");
			int codeColum = c.getColumnIndex("resort_code");
			int resortLat = c.getColumnIndex("resort_lat");
			int resortLong = c.getColumnIndex("resort_long");

			if (c != null) {
				// moveToNext starts before the first row; each row appends to all four lists at
				// once, keeping them aligned.
				while (c.moveToNext()) {
					String resort = c.getString(nameColumn);
					results.add(resort);
					String code = c.getString(codeColum);
					results_code.add(code.toString());
					results_lat.add(c.getDouble(resortLat));
					results_long.add(c.getDouble(resortLong));
				}
			}

			c.close();
			myDB.close();
			
			// get nearby trail maps only
			if (extras.getInt("TYPE")==3){
				Log.i("TrailMapList", String.valueOf(extras.getDouble("LONG")));
				float[] distance = new float[3];
				ArrayList<String> results_sortable = new ArrayList<String>();
									
				for (int i=0; i<this.results.size(); i++){
					Location.distanceBetween(extras.getDouble("LAT"), extras.getDouble("LONG"), results_lat.get(i), results_long.get(i), distance);
					// GPS_Max_Distance is stored as text in metres, with a default of 160934.4;
					// text that isn't a number makes Double.valueOf throw, which the outer catch
					// absorbs.
					String prefDistance = PreferenceManager.getDefaultSharedPreferences(this).getString("GPS_Max_Distance", "160934.4");
					
					// Only resorts strictly closer than the limit are kept, each packed into one
					// string with the padded distance first, so sorting the strings sorts by
					// distance.
					if (distance[0] < Double.valueOf(prefDistance)){
						results_sortable.add(padZeros(distance[0]) + "|" + this.results.get(i) + "|" + this.results_code.get(i) +"|" + this.results_lat.get(i).toString() +"|" + this.results_long.get(i).toString());
					}
				}
				
				// With the integer part padded to a fixed width, string order matches numeric
				// order: 950.5 gets 17 leading zeros and 12000.0 gets 15, so at the first
				// differing character '0' sorts before '1'.
				Collections.sort(results_sortable);
				// The lists are rebuilt from the sorted strings, so all four end up aligned in
				// distance order.
				results.clear();
				results_code.clear();
				results_lat.clear();
				results_long.clear();
				
				for (int i=0; i<results_sortable.size(); i++){
					// split takes a regex, where a bare | would mean alternation; quoting makes it
					// a literal separator. fields[0], the distance, is dropped.
					String[] fields = results_sortable.get(i).split(Pattern.quote("|"));
					results.add(fields[1]);
					results_code.add(fields[2]);
					results_lat.add(Double.valueOf(fields[3]));
					results_long.add(Double.valueOf(fields[4]));
				}
				
				// finish() doesn't end onCreate; the rest of the method still runs after the
				// toast.
				if (results.size() <= 0){
					Toast.makeText(this, "No ski areas nearby", Toast.LENGTH_LONG).show();
					this.finish();
				}
			}
		} catch (Exception e) {
			// Any exception from the queries or the filter is printed, and the activity goes on
			// with whatever the lists hold.
			e.printStackTrace();
		}

		// With START_MAP the list is never shown: onListItemClick ignores its arguments in that
		// mode and opens a map of every result, then this activity finishes.
		if (extras.getBoolean("START_MAP", false) == true) {
			this.onListItemClick(null, null, 0, 0);
			this.finish();
		} else {
			this.setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.results));				
		}

		// Rebuilt on each long press; the ids set here (2 snow, 3 weather, 4 remove, 5 add, 6
		// download, 7 delete, 8 webcam submenu) are the cases of onContextItemSelected.
		this.getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
				System.out.println("create context menu");
				camMenu = menu.addSubMenu(0, 8, 3, "Webcam");
				Bundle extras = TrailMapList.this.getIntent().getExtras();

				menu.add(0, 2, 1, "Snow Report");
				menu.add(0, 3, 2, "Weather Report");
				
				// create "Add to Favorites" menu item
				if (extras.getInt("TYPE") == 1) {
					menu.add(0, 4, 4, "Remove from favorites");
				} else {
					menu.add(0, 5, 4, "Add to favorites");
				}

				menu.add(0, 6, 5, "Download Map");
				menu.add(0, 7, 6, "Delete Map");
			}
		});
	}

	/**
	 * Left-pads the decimal text with zeros until the '.' sits at index 20, e.g. 1234.5 gets 16
	 * zeros; text whose '.' is already at 20 or later comes back unchanged.
	 */
	private String padZeros(float distance) {
		int targetPosition = 20;
		int dot = String.valueOf(distance).indexOf('.');
		String newString = new String(String.valueOf(distance));
		while (dot < targetPosition){
			newString = "0" + newString;
			dot = newString.indexOf('.');
		}
		return newString;
	}

	// filter the query by favorites
	private String GetFavorites() {
		SharedPreferences settings = this.getSharedPreferences("MENU_STATUS", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// 25 is the slot count; the menus loop over the same 25 keys.
		String[] myFav = new String[25];
		// Checks to see if a user has already toggled the menu options. If not, default favorites are added
		if (settings.getBoolean("FAVORITES_DEFAULT", true)) {
			for (int i = 0; i < 25; i++) {
				myFav[i] = "";
				if (i < FAVORITES.length) {
					editor.putString("FAV" + i, FAVORITES[i]);
					myFav[i] = FAVORITES[i];
				} else {
					editor.putString("FAV" + i, "");
				}
			}			
			
			editor.putBoolean("FAVORITES_DEFAULT", false);
			// commit writes the seeded slots and the cleared flag together before the query runs.
			editor.commit();
		} else {
			for (int i = 0; i < 25; i++) {
				myFav[i] = settings.getString("FAV" + i, "");
			}
		}

		String favorites = "";
		// create the where clause based on favoirites
		for (int i = 0; i < myFav.length; i++) {
			// Only the first term goes without a leading "or"; after it the string is never empty.
			if (favorites.length() > 0) {
				favorites = favorites + " or resort_code = '" + myFav[i] + "'";
			} else {
				favorites = "resort_code = '" + myFav[i] + "'";
			}
		}
		return favorites;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		System.out.println("start");
		// For an ArrayAdapter the row id equals the position, so menuInfo.id indexes results_code
		// directly.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Same preferences file that GetFavorites reads.
		SharedPreferences settings = this.getSharedPreferences("MENU_STATUS", this.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Intent i;
		switch (item.getItemId()) {
		case 0:
			// nothing to do
			break;
		
		case 2: // snow report
			
			// Availability is checked before launching; when there is no report, an event is
			// logged and a dialog is shown instead.
			SnowReport mySnowReport = new SnowReport(results_code.get((int) menuInfo.id));
			if (mySnowReport.isAvailable()) {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("snowreport", results_code.get((int) menuInfo.id));
				FlurryAgent.logEvent("SNOWREPORT_LOAD", parms);
				this.startSnowReport(results_code.get((int) menuInfo.id));
			} else {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("snowreport", results_code.get((int) menuInfo.id));
				FlurryAgent.onEvent("SNOWREPORT_MISSING", parms);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("TrailMaps");
				builder.setMessage("Snow report not available");
				builder.setPositiveButton("Ok", null);
				builder.show();
			}
			break;
		case 3: // weather report
			
			// Same pattern as the snow report: launch when available, otherwise log and show a
			// dialog.
			WeatherReport myWeatherReport = new WeatherReport(results_code.get((int) menuInfo.id));
			if (myWeatherReport.isAvailable()) {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("webcam", results_code.get((int) menuInfo.id));
				parms.put("click source", "TralMapList Menu");
				FlurryAgent.logEvent("WEATHER", parms);
				this.startWeatherReport(results_code.get((int) menuInfo.id));
			} else {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("weatherreport", results_code.get((int) menuInfo.id));
				FlurryAgent.onEvent("WEATHERREPORT_MISSING", parms);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("TrailMaps");
				builder.setMessage("Weather is not yet available for this area.");
				builder.setPositiveButton("Ok", null);
				builder.show();
			}
			break;
		case 4: // REMOVE FAVORITE

			// Mark the favorite default as being set to false.
			// We can tell this way since default favs are only added if this is set to true
			editor.putBoolean("FAVORITES_DEFAULT", false);
			
			// Blanks the first slot holding this code, commits and finishes the activity; if no
			// slot matches, only the flag is committed below.
			for (int j = 0; j < 25; j++) {
				if (settings.getString("FAV" + j, "").contentEquals(
						results_code.get((int) menuInfo.id))) {
					editor.putString("FAV" + j, "");
					editor.commit();
					this.finish();
					break;
				}
			}
			
			editor.commit();
			break;
		case 5: // ADD FAVORITE

			// Mark the favorite default as being set to false.
			// We can tell this way since default favs are only added if this is set to true
			editor.putBoolean("FAVORITES_DEFAULT", false);
			
			Boolean added = false;
			// The added flag stops the loop at the first empty slot; a code that is already stored
			// isn't checked for, so adding it again takes another slot.
			for (int j = 0; j < 25 && added == false; j++) {
				if (settings.getString("FAV" + j, "").contentEquals("") || 
						settings.getString("FAV" + j, "") == null) {
					editor.putString("FAV" + j, results_code.get((int) menuInfo.id));
					editor.commit();
					added = true;
				}
			}
			
			// All 25 slots were taken, so nothing was stored.
			if (added == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("TrailMaps");
				builder.setMessage("Maximum resorts reached.  Remove one resort before adding another.");
				builder.setPositiveButton("Ok", null);
				builder.show();
			}
			editor.commit();
			break;
		case 6: // DOWNLOAD MAP
			// remove the stored files, then open the map again
			this.deleteMaps(this.results_code.get((int) menuInfo.id));

			// The position is passed as the id too, because onListItemClick indexes the lists by
			// id.
			onListItemClick(this.getListView(), this.getListView(),	(int) menuInfo.id, menuInfo.id);
			break;
		case 7: // DELETE MAP
			// deleteMaps reports true when at least one file was removed.
			if (this.deleteMaps(this.results_code.get((int) menuInfo.id))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("TrailMaps");
				builder.setMessage("Map deleted");
				builder.setPositiveButton("Ok", null);
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("TrailMaps");
				builder.setMessage("Map not found");
				builder.setPositiveButton("Ok", null);
				builder.show();
			}
			break;
		case 8: // WEBCAM
		
			// Webcam (id 8) and any other id, submenu items 100 and up included, land here. While
			// the submenu is empty, the resort's webcams are fetched: more than one fills the
			// submenu, exactly one opens directly and returns, none shows a dialog whose Ok
			// finishes the activity.
			default:
				if (!useWebcamMenu && !camMenu.hasVisibleItems()){
					System.out.println("create cam menu");
					myWebcam = new Webcam(results_code.get((int) menuInfo.id));
					if (myWebcam.webcam_url != null && myWebcam.webcam_url.size() > 1) {
						// create a menu item for each webcam
						for (int j = 100; j < (myWebcam.webcam_url.size() + 100); j++) {
							camMenu.add(0, j, 0, myWebcam.webcam_name.get(j - 100));
						}
	
						useWebcamMenu = true;
						System.out.println("create cam menu end");
					} else if (myWebcam.webcam_url != null && myWebcam.webcam_url.size() == 1) {
						i = new Intent();
						i.setClassName("valdavex.com", "valdavex.com.DetailsView_Webcam");
						i.putExtra("URL", myWebcam.webcam_url.get(0));
						i.putExtra("NAME", myWebcam.webcam_name.get(0));
						i.putExtra("RESORT_CODE", results_code.get((int) menuInfo.id));
						
						Map<String, String> parms = new HashMap<String, String>();
						parms.put("webcam", results_code.get((int) menuInfo.id));
						parms.put("click source", "TralMapList Menu");
						FlurryAgent.logEvent("WEBCAM", parms);
						ValdavexTools.startActivityIfAllowed(this, i);
						return true;
					} else { // no webcams available
						Map<String, String> parms = new HashMap<String, String>();
						parms.put("webcam_not_available", results_code.get((int) menuInfo.id));
						parms.put("click source", "TrailMapList");
						FlurryAgent.onEvent("WEBCAM", parms);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("TrailMaps");
						builder.setMessage("Webcam not available");
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TrailMapList.this.finish();
							}
						});
						builder.show();
					} 
				}
			System.out.println("in case 8");
			System.out.println(item.getItemId());
			// Ids of 100 and up come from the submenu; myWebcam still holds the lists that filled
			// it.
			if (item.getItemId() >= 100) {
				i = new Intent();
				i.setClassName("valdavex.com", "valdavex.com.DetailsView_Webcam");
				i.putExtra("URL", myWebcam.webcam_url.get(item.getItemId() - 100));
				i.putExtra("NAME", myWebcam.webcam_name.get(item.getItemId() - 100));
				i.putExtra("RESORT_CODE", myWebcam.resort_code);
				
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("webcam", myWebcam.resort_code);
				parms.put("click source", "ActionBar Menu");
				FlurryAgent.logEvent("WEBCAM", parms);
				ValdavexTools.startActivityIfAllowed(context, i);
			} else if (!useWebcamMenu && camMenu.hasVisibleItems()){
				// not a webcam item, so throw dialog
				System.out.println("creating dialog");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("TrailMaps");
				builder.setMessage("Sorry, a webcam is not yet available for this area.");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						TrailMapList.this
								.dispatchKeyEvent(new KeyEvent(
										KeyEvent.ACTION_DOWN,
										KeyEvent.KEYCODE_BACK));
						TrailMapList.this
								.dispatchKeyEvent(new KeyEvent(
										KeyEvent.ACTION_UP,
										KeyEvent.KEYCODE_BACK));
					}
				});
				builder.show();
			}
			// Reset after every selection, so picking a camera next skips the fetch (the submenu
			// has items) and takes the launch branch above.
			useWebcamMenu = false;
			break;
		}
		System.out.println("done");
		return true;
	}

	/**
	 * Tries up to seven files for the code, e.g. "alta1" gives alta1, alta2, alta3, alta1.low,
	 * alta1.tmp, xml/alta1.xml and xml/alta1.osm; the result is true if any delete succeeded. An
	 * empty code makes substring throw.
	 */
	private boolean deleteMaps(String resort_code) {
		Boolean success = false;
		File f = new File(SAVE_PATH + "/" + resort_code);

		if (f.exists()) {
			if (f.delete()) {
				success = true;
			}
		}

		f = new File(SAVE_PATH + "/"
				+ resort_code.substring(0, resort_code.length() - 1) + "2");

		if (f.exists()) {
			if (f.delete()) {
				success = true;
			}
		}

		f = new File(SAVE_PATH + "/"
				+ resort_code.substring(0, resort_code.length() - 1) + "3");

		if (f.exists()) {
			if (f.delete()) {
				success = true;
			}
		}

		f = new File(SAVE_PATH + "/" + resort_code + ".low");

		if (f.exists()) {
			if (f.delete()) {
				success = true;
			}
		}

		f = new File(SAVE_PATH + "/" + resort_code + ".tmp");

		if (f.exists()) {
			if (f.delete()) {
				success = true;
			}
		}

		f = new File(SAVE_PATH + "/xml/" + resort_code + ".xml");

		if (f.exists()) {
			if (f.delete()) {
				success = true;
			}
		}

		f = new File(SAVE_PATH + "/xml/" + resort_code + ".osm");

		if (f.exists()) {
			if (f.delete()) {
				success = true;
			}
		}

		return success;
	}

	/**
	 * Logs an analytics event, then launches through ValdavexTools.startActivityIfAllowed with
	 * RESORT_CODE as the only extra; the two helpers below follow the same pattern.
	 */
	private void startSnowReport(String resortCode) {
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("snowreport", resortCode);
		FlurryAgent.onEvent("SNOWREPORT_LOAD", parms);
		Intent i = new Intent(this, DetailsView_SnowReport.class);
		i.putExtra("RESORT_CODE", resortCode);
		ValdavexTools.startActivityIfAllowed(this, i);
	}

	private void startResortInfo(String resortCode) {
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("snowreport", resortCode);
		FlurryAgent.onEvent("SNOWREPORT_LOAD", parms);
		Intent i = new Intent(this, DetailsView_ResortInfo.class);
		i.putExtra("RESORT_CODE", resortCode);
		ValdavexTools.startActivityIfAllowed(this, i);
	}

	private void startWeatherReport(String resortCode) {
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("snowreport", resortCode);
		FlurryAgent.onEvent("SNOWREPORT_LOAD", parms);
		Intent i = new Intent(this, DetailsView_WeatherReport.class);
		i.putExtra("RESORT_CODE", resortCode);
		ValdavexTools.startActivityIfAllowed(this, i);
	}

	// On list item click, start the selected action based on user defaults.
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent i = null;

		// START_MAP mode ignores the position and sends every result as SIZE plus indexed LAT_j,
		// LONG_j, NAME_j and CODE_j extras.
		if (this.getIntent().getExtras().getBoolean("START_MAP", false) == true) {
			super.onListItemClick(l, v, position, id);
			try {
				i = new Intent(this, LocationMapView.class);
				// results_lat.size() equals results.size(), since the lists are kept aligned.
				i.putExtra("SIZE", this.results_lat.size());

				for (int j = 0; j < results.size(); j++) {
					i.putExtra("LAT_" + j, this.results_lat.get(j));
					i.putExtra("LONG_" + j, this.results_long.get(j));
					i.putExtra("NAME_" + j, this.results.get(j));
					i.putExtra("CODE_" + j, this.results_code.get(j));
				}

				this.startActivity(i);
			} catch (Error x) {
				x.printStackTrace();
			}
		} else { // start trail map
			i = null;

			// DefaultLoad picks the target, with "Map Image" as the default; the report and
			// details branches launch through their helpers and leave i null, and "Webcams" only
			// shows a toast.
			String load = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("DefaultLoad", "Map Image");
			if (load.equals("Map Image")) {// detailed view
				i = new Intent(this, TrailMapView.class);
				i.putExtra("RESORT", this.results.get((int) id));
				i.putExtra("RESORT_CODE", this.results_code.get((int) id));
			} else if (load.equals("Snow Report")) {// snow report
				this.startSnowReport(this.results_code.get((int) id));
			} else if (load.equals("Weather Report")) {// weather report
				this.startWeatherReport(this.results_code.get((int) id));
			} else if (load.equals("Resort Details")) {// resort details (contact info, etc.)
				this.startResortInfo(this.results_code.get((int) id));
			} else if (load.equals("Webcams")) {// webcams
				Toast.makeText(this, "Not yet implemented",	Toast.LENGTH_SHORT).show();
			} else if (load.equals("Satellite Image")) {// satellite image
				i = new Intent(this, SatelliteView.class);
				i.putExtra("RESORT_CODE", this.results_code.get((int) id));
			}

			// Any exception from starting the activity, including when i is still null, is
			// swallowed and the list stays open.
			try {
				this.startActivity(i);
			} catch (Exception e) {

			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The two favorites items appear only on the favorites list; their ids 0 and 1, and id 2
		// below, are the cases of onOptionsItemSelected.
		if (this.getIntent().getExtras().getInt("TYPE") == 1) {
			menu.add(0, 0, 0, "Clear Favorites");
			menu.add(0, 1, 1, "Set favorites to top 10 Resorts");
		}
		try {
			new Intent(this.getBaseContext(), LocationMapView.class);
		} catch (Error x) {
		}

		// "Show on Map" is offered only when ValdavexTools.isGoogleMapsSupported says the map can
		// be shown.
		if (ValdavexTools.isGoogleMapsSupported(context)) {
			menu.add(0, 2, 2, "Show on Map");
		}
		return true;
	}

	
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		SharedPreferences settings = this.getSharedPreferences("MENU_STATUS",	this.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
			
		switch (item.getItemId()) {
		case 0: //CLEAR FAVORITES
		{
			// Blanks all 25 slots; setting the flag false keeps GetFavorites from seeding the
			// defaults back over the empty list.
			for (int i = 0; i < 25; i++) {
				editor.putString("FAV" + i, "");
			}
			
			// Mark the favorite default as being set to false.
			// We can tell this way since default favs are only added if this is set to true
			editor.putBoolean("FAVORITES_DEFAULT", false);
			editor.commit();

			this.finish();
			break;
		}
		case 1:// SET DEFAULT FAVORITES
		{
			// Both flag writes go through the same editor, so only the later false is committed,
			// next to the default slots.
			editor.putBoolean("FAVORITES_DEFAULT", true);
			for (int i = 0; i < 25; i++) {
				if (i < FAVORITES.length) {
					editor.putString("FAV" + i, FAVORITES[i]);
				} else {
					editor.putString("FAV" + i, "");
				}
			}
			
			// Mark the favorite default as being set to false.
			// We can tell this way since default favs are only added if this is set to true
			editor.putBoolean("FAVORITES_DEFAULT", false);
			editor.commit();
			
			editor.commit();

			this.finish();
			break;
		}
		// CLEAR_TOP returns to an existing MainMenu by removing the activities above it.
		case android.R.id.home:
				Intent intent = new Intent(this, MainMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
			    return true;
		case 2:// SHOW LOCATIONS ON MAP
		{
			// Same extras as the START_MAP path of onListItemClick, so LocationMapView reads both
			// the same way.
			Intent i = new Intent();
			i.setClassName("valdavex.com", "valdavex.com.LocationMapView");
			i.putExtra("SIZE", this.results_lat.size());
			for (int j = 0; j < this.results_lat.size(); j++) {
				i.putExtra("LAT_" + j, this.results_lat.get(j));
				i.putExtra("LONG_" + j, this.results_long.get(j));
				i.putExtra("NAME_" + j, this.results.get(j));
				i.putExtra("CODE_" + j, this.results_code.get(j));
			}

			this.startActivity(i);
			break;
		}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// start the analytics session
		FlurryAgent.onStartSession(this, (String) this.getResources()
				.getText(R.string.FLURRY_KEY));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Static, so one value is shared by every instance; determineSavePath replaces it on every
	 * onCreate.
	 */
	private static String SAVE_PATH = Environment.getExternalStorageState()	+ "//TrailMaps";

	/**
	 * Uses a TrailMaps folder on external storage when it is mounted, and the app's internal files
	 * directory otherwise.
	 */
	private void determineSavePath() {
		SAVE_PATH = this.getFilesDir().toString();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			SAVE_PATH = Environment.getExternalStorageDirectory()
					.toString() + "/TrailMaps";
		}
	}
}
