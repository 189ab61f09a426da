/*
 * Shows a resort's trail map image from local storage, downloading it first when it is missing,
 * and lets the user pan, pinch and button-zoom by moving the ImageView's layout bounds. onCreate
 * reads the resort's maps (code, description, size, date) from the Maps.db table t_maps into the
 * parallel arrays pics, names, sizes and dates, which every later menu, download and image call
 * indexes. downloadMap runs a background thread that streams the JPEG into a .tmp file and renames
 * it. The thread reports percentages through progressHandler and an outcome code through handler,
 * which sets the title and reloads the image named by mapDown on the UI thread. Webcam links and
 * other action bar entries open further activities, with the free licence limited by a stored use
 * count.
 */
package valdavex.com;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TrailMapView extends SherlockActivity implements Runnable, ActionBar.OnNavigationListener {
	/**
	 * View size captured at ACTION_DOWN; pinch growth is computed from it, so a pinch always
	 * scales the size the view had when the gesture began.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Bounds of trailView at the last ACTION_DOWN. Pan and pinch compute new bounds as offsets
	 * from these saved values, not from the current layout, so each move event replaces the
	 * previous layout instead of adding to it.
	 */
	private int oldL = 0;
	private int oldT = 0;
	private int oldR = 0;
	private int oldB = 0;
	private int oldX = 0;
	private int oldY = 0;
	private int oldX2 = 0;
	private int oldY2 = 0;
	/**
	 * Event time of the last ACTION_DOWN (ACTION_UP on the old-API path), compared with the next
	 * gesture's down time to detect a double tap.
	 */
	private long clickTime;
	private Bitmap image = null;
	/**
	 * Set when a down event zoomed in, so the next move does not pan with bounds saved before the
	 * zoom; cleared at the end of every move.
	 */
	private boolean doubleTapZoom = false;
	/**
	 * Becomes 2 once a pinch has resized the view, which blocks one-finger panning until a
	 * pointer-up that leaves fewer than two fingers resets it to 0.
	 */
	private int pointer_mode = 0;
	private boolean down = false;
	/**
	 * Pinch distances in pixels; the magnification applied on each move is new_distance /
	 * orig_distance, and save_distance carries a finished pinch over into a resumed one.
	 */
	private double orig_distance;
	private double new_distance = 0;
	private double save_distance;
	private ImageView trailView;
	/**
	 * Fractions of the view's width and height on each side of the pinch midpoint, fixed at the
	 * first pinch move after a down. For example, a midpoint at x 300 in a view spanning 100 to
	 * 900 gives leftSide 0.25 and rightSide 0.75, so growth is split 1:3 and that point stays
	 * under the fingers.
	 */
	private float leftSide = 0;
	private float rightSide = 0;
	private float topSide = 0;
	private float bottomSide = 0;
	private ZoomControls zoomer;
	private ProgressDialog progressDialog;
	private static final int RESORT_LIST = 0;
	private static final int MAP1 = 1;
	private static final int MAP2 = 2;
	private static final int MAP3 = 3;
	private static final int RECENTER = 4;
	private static final int FULL_SIZE = 5;
	private static final int FAVORITE = 7;
	private static final int SNOW_REPORT = 9;
	private static final int WEBCAM = 10;
	private static final int OSM = 11;
	private static final int WEATHER = 12;
	private static final int MAPS_SUBMENU = 15;
	private SnowReport mySnowReport;
	private WeatherReport myWeather;
	private Webcam myWebcam;
	private String mapDown;
	/**
	 * Set to 0 when a download starts and to 2 on success, when it is sent to handler as the
	 * success code.
	 */
	private int downloading;
	private String mapDownName;
	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	private static String DB_NAME = "Maps.db";
	/**
	 * Parallel arrays: index n describes the same map in all four, and only three maps per resort
	 * are held.
	 */
	private String[] pics = new String[3];
	private String[] names = new String[3];
	private Long[] sizes = new Long[3];
	private String[] dates = new String[3];
	/**
	 * Group id that onOptionsItemSelected matches to recognise map-choice items, whose item id is
	 * then used as the index into pics.
	 */
	private static int MAP_MENU_GROUP = 46165;
	private static final String WEB_ROOT = "http://www.resort-downloads.example";
	/**
	 * Replaced by determineSavePath at the start of onCreate. It is static, so every instance
	 * shares it; map files, .tmp and .up files and the free-use count all live under it.
	 */
	private static String SAVE_PATH = Environment.getExternalStorageState()
			+ "//TrailMaps";
	private MMAdView layoutAd;
	/**
	 * Only created when setupScreenLayout finds a network, so it stays null otherwise and onResume
	 * and onPause check for that.
	 */
	private RefreshHandler mmHandler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();

		// Must run before any path below is built from SAVE_PATH.
		determineSavePath();

		// MENU_STATUS preferences hold the once-per-resort multiple-map hint flag and the
		// MAPVIEW_LOAD counter.
		SharedPreferences settings = getSharedPreferences("MENU_STATUS",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		final Bundle extras = getIntent().getExtras();
		try {
			SQLiteDatabase myDB = openOrCreateDatabase(DB_NAME,
					Context.MODE_PRIVATE, null);
			// Rows for the RESORT_CODE extra come back ordered by map_code, so pics[0] is always
			// the lowest code. Columns 1 to 3 are read by position and follow the SELECT order.
			Cursor c = myDB
					.rawQuery(
							"SELECT map_code, map_desc, map_size, map_date FROM t_maps where ltrim(resort_code,'123') = ? order by map_code; ",
							new String[] { extras.getString("RESORT_CODE") });

			System.out.println(c.toString());

			if (c != null) {
				pics = new String[3];
				names = new String[3];
				sizes = new Long[3];
				dates = new String[3];
				int i = 0;

				int picCol = c.getColumnIndex("map_code");
				// The cursor is advanced before each read and reading stops at the last row. An
				// empty result or a fourth row throws; the catch below reports the failure and
				// keeps whatever was already filled in.
				do {
					c.move(1);
					pics[i] = c.getString(picCol);
					names[i] = c.getString(1);
					sizes[i] = c.getLong(2);
					dates[i] = c.getString(3);
					i++;
				} while (!(c.isLast()));
			}
			c.close();
			myDB.close();
		} catch (Exception e) {
			FlurryAgent.onError("Exception2", e.getMessage(), "TralMapView");
			e.printStackTrace();
		}

		// Licence 1 uses the layout without the ad request. Licence 0 and any other value use
		// R.layout.main and request an ad through setupScreenLayout.
		switch (ValdavexTools.getLicenceVersion(this)) {
		case 0:
			Log.i("VERSION", "free");
			setContentView(R.layout.main);
			setupScreenLayout();
			break;
		case 1:
			Log.i("VERSION", "pro");
			setContentView(R.layout.trailmapviewpro);
			break;
		default:
			Log.i("VERSION", "default");
			setContentView(R.layout.main);
			setupScreenLayout();
			break;
		}

		// Must come after setContentView, since the view belongs to whichever layout was chosen
		// above.
		trailView = (ImageView) findViewById(R.id.TrailView);

		// The map that MAP_NAME names is checked and shown, else the first map of the resort.
		int m = 0;
		// With no match, m stays 0; with several matches, the last one wins.
		for (int n = 0; n < pics.length; n++)
			if ((pics[n] != null) && pics[n].equals(extras.getString("MAP_NAME")))
				m = n;
		String filePath = SAVE_PATH + "/" + pics[m];
		Log.i("ExternalStorageDirectory", filePath);
		image = null;
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("mapname", pics[m]);
		FlurryAgent.onEvent("MAP_LOAD", parms);

		File f = new File(filePath);

		// A file under 10000 bytes counts as missing and is downloaded again with a dialog. A file
		// that is present instead goes through updateMap, which re-fetches maps that have an .up
		// marker.
		if ((f.exists()) && (f.length() >= 10000)) {
			setTitle(names[m]);
			updateMap();
		} else {
			if (sizes[m] == null) {
				// Fallback byte count, used only as the denominator of the download progress
				// percentage.
				sizes[m] = 524123l;
			}
			downloadMap(pics[m], names[m], true, sizes[m]);
		}

		Log.i("FILE_READ", String.valueOf(f.canRead()));
		Log.i("FILE_WRITE", String.valueOf(f.canWrite()));

		// The hint appears once per resort and only when a second map exists. The key uses
		// pics[0], and writing 1 suppresses the dialog on later loads.
		if ((pics[1] != null)
				&& (settings.getInt("MULTIPLE_MAP_COUNTER_" + pics[0], 0) < 1)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("TrailMaps");
			builder.setMessage("Additional maps are available by pressing the menu button");
			builder.setPositiveButton("Ok", null);
			builder.show();

			editor.putInt("MULTIPLE_MAP_COUNTER_" + pics[0], 1);
			editor.commit();
		}

		// Runs even while a download is still in progress. A missing file makes setImage log and
		// return, and the handler reloads the image when the download ends.
		try {
			if (extras.getString("MAP_NAME") != null) {
				setImage(extras.getString("MAP_NAME"));
			} else {
				setImage(pics[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			setTitle("TrailMaps - error loading map");
		}

		trailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		zoomer = (ZoomControls) findViewById(R.id.ZoomControls01);
		zoomer.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomIn();
			}
		});

		zoomer.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomOut();
			}
		});

		// Each report object is built from the resort code; myWebcam supplies the entries of the
		// long-press context menu.
		mySnowReport = new SnowReport(extras.getString("RESORT_CODE"));
		myWeather = new WeatherReport(extras.getString("RESORT_CODE"));
		myWebcam = new Webcam(extras.getString("RESORT_CODE"));

		settings = getSharedPreferences("MENU_STATUS", Context.MODE_PRIVATE);
		editor = settings.edit();
		// Counts how many times this view has been created.
		editor.putInt("MAPVIEW_LOAD", settings.getInt("MAPVIEW_LOAD", 0) + 1);
		editor.commit();

		System.out.println("end create");
		getSupportActionBar().setHomeButtonEnabled(true);
		// A long press on the map opens the webcam list built in onCreateContextMenu.
		registerForContextMenu(trailView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Each item's id and order are its index n in the webcam lists, which
		// onContextItemSelected uses to look up the URL and name.
		for (int n = 0; n < myWebcam.getCount(); n++)
			menu.add(0, n, n, myWebcam.webcam_name.get(n));
	}

	/**
	 * Opens the chosen webcam in WebcamView through the licence gate. It logs pics[0] as the
	 * webcam parameter and returns false whether or not the activity starts.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		System.out.println("starting web browser");

		Map<String, String> parms = new HashMap<String, String>();
		parms.put("webcam", pics[0]);
		parms.put("click source", "TrailMapView icon");
		FlurryAgent.onEvent("WEBCAM", parms);

		Intent i = new Intent();
		i.setClassName("valdavex.com", "valdavex.com.WebcamView");
		i.putExtra("URL", myWebcam.webcam_url.get(item.getItemId()));
		i.putExtra("NAME", myWebcam.webcam_name.get(item.getItemId()));
		startActivityIfAllowed(i);

		return false;
	}

	/**
	 * Scales the touched point's offset from the view's top-left by 1.25, grows the view by 25%
	 * (12.5% per side), then moves it so the scaled point lands at the screen centre. For example,
	 * with the view's left at 0, a tap at x 200 gives mapX 250, and on a 480-wide screen the new
	 * left is 240 - 250 = -10.
	 */
	private void zoomIn(float xCord, float yCord) {
		double mapX = ((double) xCord - trailView.getLeft()) * 1.25;
		double mapY = ((double) yCord - trailView.getTop()) * 1.25;

		Display d = getWindowManager().getDefaultDisplay();

		int centerX = d.getWidth() / 2;
		int centerY = d.getHeight() / 2;

		trailView.layout((int) (trailView.getLeft() - trailView.getWidth()
				* 0.25 / 2), (int) (trailView.getTop() - trailView.getHeight()
				* 0.25 / 2), (int) (trailView.getRight() + trailView.getWidth()
				* 0.25 / 2), (int) (trailView.getBottom() + trailView
				.getHeight() * 0.25 / 2));
		// Uses getWidth and getHeight after the first layout, so the enlarged size is kept while
		// the view is repositioned.
		trailView.layout((int) (centerX - mapX), (int) (centerY - mapY),
				(int) (centerX - mapX) + trailView.getWidth(), (int) (centerY
						- mapY)
						+ trailView.getHeight());
	}

	private void zoomIn() {
		Display d = getWindowManager().getDefaultDisplay();

		int centerX = d.getWidth() / 2;
		int centerY = d.getHeight() / 2;

		// Grows the view by 25% about its own centre. For example, an 800-wide view at left 0
		// becomes left -100, right 900.
		trailView.layout((int) (trailView.getLeft() - trailView.getWidth()
				* 0.25 / 2), (int) (trailView.getTop() - trailView.getHeight()
				* 0.25 / 2), (int) (trailView.getRight() + trailView.getWidth()
				* 0.25 / 2), (int) (trailView.getBottom() + trailView
				.getHeight() * 0.25 / 2));

		// Offset of the screen centre from the new left and top edges, used to place the view
		// again at the same position with its enlarged size.
		double mapX = (centerX - trailView.getLeft());
		double mapY = (centerY - trailView.getTop());

		trailView.layout((int) (centerX - mapX), (int) (centerY - mapY),
				(int) (centerX - mapX) + trailView.getWidth(), (int) (centerY
						- mapY)
						+ trailView.getHeight());
	}

	private void zoomOut() {
		Display d = getWindowManager().getDefaultDisplay();

		int centerX = d.getWidth() / 2;
		int centerY = d.getHeight() / 2;

		// Shrinks the view by 25% of its current size, 12.5% per side, so 1000 px becomes 750. A
		// zoom-in followed by a zoom-out does not restore the start size: 800 becomes 1000, then
		// 750.
		trailView.layout((int) (trailView.getLeft() + trailView.getWidth()
				* 0.25 / 2), (int) (trailView.getTop() + trailView.getHeight()
				* 0.25 / 2), (int) (trailView.getRight() - trailView.getWidth()
				* 0.25 / 2), (int) (trailView.getBottom() - trailView
				.getHeight() * 0.25 / 2));

		double mapX = (centerX - trailView.getLeft());
		double mapY = (centerY - trailView.getTop());

		trailView.layout((int) (centerX - mapX), (int) (centerY - mapY),
				(int) (centerX - mapX) + trailView.getWidth(), (int) (centerY
						- mapY)
						+ trailView.getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean hasMultiTouch = false;
		// Pointer-count and pointer-index MotionEvent calls are only used when the platform SDK
		// level, parsed from Build.VERSION.SDK, is at least _ECLAIR.
		hasMultiTouch = Integer.parseInt(Build.VERSION.SDK) >= _ECLAIR;

		float x_mouse = 0;
		float y_mouse = 0;
		float x_mouse2 = 0;
		float y_mouse2 = 0;

		if (hasMultiTouch) {
			WrapMotionEvent.getPointerCount(event);
		}

		int nPointer = 1;
		int action = event.getAction();

		// Any touch shows the zoom buttons.
		zoomer.setVisibility(View.VISIBLE);

		// The newer path supports pinch and double-tap zoom; the older path below only pans, with
		// its double-tap check on ACTION_UP.
		if ((Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= _ECLAIR)) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:

				oldX = (int) event.getX();
				oldY = (int) event.getY();

				oldL = trailView.getLeft();
				oldT = trailView.getTop();
				oldR = trailView.getRight();
				oldB = trailView.getBottom();

				pointer_mode = 0;
				save_distance = 0;

				// a second tap within 300 ms zooms in
				if (((event.getDownTime() - clickTime) < 300)) {
					zoomIn();
					doubleTapZoom = true;
				}
				clickTime = event.getEventTime();

				// Base size for the pinch growth computed in ACTION_MOVE.
				width = trailView.getRight() - trailView.getLeft();
				height = trailView.getBottom() - trailView.getTop();

				oldX = (int) event.getX();
				oldY = (int) event.getY();

				@SuppressWarnings("unused")
				long timer = System.currentTimeMillis();

				// Makes the first pinch move of this gesture fix the midpoint fractions leftSide
				// and topSide.
				down = true;
				break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				// Spacing is measured from the second pointer to the first finger's recorded down
				// position, oldX and oldY.
				nPointer = hasMultiTouch ? WrapMotionEvent
						.getPointerCount(event) : 1;

				if (nPointer == 2) {
					oldX2 = (int) (hasMultiTouch ? WrapMotionEvent.getX(event,
							1) : 0);
					oldY2 = (int) (hasMultiTouch ? WrapMotionEvent.getY(event,
							1) : 0);

					float orig_Y_distance = oldY2 - oldY;
					float orig_X_distance = oldX2 - oldX;
					orig_distance = Math.sqrt(Math.pow(orig_Y_distance, 2)
							+ Math.pow(orig_X_distance, 2));

					// Resuming a pinch subtracts the current spacing so that ACTION_MOVE's
					// save_distance + spacing continues from the previous distance. For example, a
					// pinch that ended at 300 px and resumes with fingers 150 px apart leaves
					// save_distance 150, so a move at 170 px gives new_distance 320.
					if (save_distance > 0) {
						x_mouse = event.getX();
						y_mouse = event.getY();
						x_mouse2 = hasMultiTouch ? (int) WrapMotionEvent.getX(
								event, 1) : 0;
						y_mouse2 = hasMultiTouch ? (int) WrapMotionEvent.getY(
								event, 1) : 0;

						float new_X_distance = x_mouse2 - x_mouse;
						float new_Y_distance = y_mouse2 - y_mouse;

						save_distance = save_distance
								- Math.sqrt(Math.pow(new_Y_distance, 2)
										+ Math.pow(new_X_distance, 2));
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_2_UP:
				// On a pointer-up the count still includes the lifting finger, so 2 means one
				// finger remains and the reached distance is kept; otherwise pinch state resets.
				nPointer = hasMultiTouch ? WrapMotionEvent
						.getPointerCount(event) : 1;

				if (nPointer == 2) {
					save_distance = new_distance;
				} else {
					save_distance = 0;
					pointer_mode = 0;
				}
				break;
			case MotionEvent.ACTION_POINTER_1_UP:
				nPointer = hasMultiTouch ? WrapMotionEvent
						.getPointerCount(event) : 1;

				if (nPointer == 2) {
					save_distance = new_distance;
				} else {
					save_distance = 0;
					pointer_mode = 0;
				}
				break;
			case MotionEvent.ACTION_MOVE:

				x_mouse = event.getX();
				y_mouse = event.getY();

				nPointer = hasMultiTouch ? WrapMotionEvent
						.getPointerCount(event) : 1;

				// Index 1 is read even with one finger. WrapMotionEvent then returns 0, and the
				// spacing is only used when nPointer is 2.
				x_mouse2 = hasMultiTouch ? (int) WrapMotionEvent.getX(event, 1)
						: 0;
				y_mouse2 = hasMultiTouch ? (int) WrapMotionEvent.getY(event, 1)
						: 0;

				float new_X_distance = x_mouse2 - x_mouse;
				float new_Y_distance = y_mouse2 - y_mouse;

				new_distance = save_distance
						+ Math.sqrt(Math.pow(new_Y_distance, 2)
								+ Math.pow(new_X_distance, 2));

				// Resizing only happens with two fingers and non-zero distances, which also keeps
				// the division by orig_distance away from zero.
				if (new_distance != 0 && orig_distance != 0 && nPointer == 2) {

					Display d = getWindowManager().getDefaultDisplay();

					double mag = Math.abs(new_distance / orig_distance);

					if (down) {
						// The midpoint is the smaller coordinate plus half the gap between the
						// fingers.
						float picX = Math.abs((x_mouse2 - x_mouse) / 2);

						if (x_mouse2 < x_mouse) {
							picX = picX + x_mouse2;
						} else {
							picX = picX + x_mouse;
						}

						leftSide = (picX - trailView.getLeft())
								/ trailView.getWidth();
						rightSide = 1 - leftSide;

						float picY = Math.abs((y_mouse2 - y_mouse) / 2);

						if (y_mouse2 < y_mouse) {
							picY = picY + y_mouse2;
						} else {
							picY = picY + y_mouse;
						}

						topSide = (picY - trailView.getTop())
								/ trailView.getHeight();
						bottomSide = 1 - topSide;

						down = false;
					}

					// Each side moves out by size × (mag - 1) × its fraction. For example, width
					// 800, mag 1.5 and leftSide 0.25 give growL 100 and growR 300, for a new width
					// of 1200.
					double growL = (width * mag * leftSide) - (width * leftSide);
					double growR = (width * mag * rightSide)
							- (width * rightSide);
					double growT = (height * mag * topSide)
							- (height * topSide);
					double growB = (height * mag * bottomSide)
							- (height * bottomSide);

					int newL = (int) (oldL - growL);
					int newT = (int) (oldT - growT);
					int newR = (int) (oldR + growR);
					int newB = (int) (oldB + growB);

					// If both edges end up inside the screen, the view snaps to the full display
					// width, and the same holds vertically. For example, on a 480-wide display,
					// newL 20 and newR 400 become 0 and 480.
					if ((newL > 0) && (newR < d.getWidth())) {
						newL = 0;
						newR = d.getWidth();
					}

					if ((newT > 0) && (newB < d.getHeight())) {
						newT = 0;
						newB = d.getHeight();
					}

					trailView.layout(newL, newT, newR, newB);

					pointer_mode = 2;
				} else if (nPointer == 1 && pointer_mode != 2
						&& !doubleTapZoom) {
					trailView.layout((int) (x_mouse - oldX + oldL), (int) (y_mouse
							- oldY + oldT), (int) (oldR + (x_mouse - oldX)),
							(int) (oldB + (y_mouse - oldY)));
				}
				doubleTapZoom = false;
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
			}
		} else {
			System.out.println("C");

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				oldX = (int) event.getX();
				oldY = (int) event.getY();

				oldL = trailView.getLeft();
				oldT = trailView.getTop();
				oldR = trailView.getRight();
				oldB = trailView.getBottom();

				width = trailView.getRight() - trailView.getLeft();
				height = trailView.getBottom() - trailView.getTop();

				@SuppressWarnings("unused")
				long timer = System.currentTimeMillis();

				break;
			case MotionEvent.ACTION_UP:
				x_mouse = event.getX();
				y_mouse = event.getY();

				// The old-API double tap compares this gesture's down time with the previous
				// ACTION_UP's event time.
				if (((event.getDownTime() - clickTime) < 300)) {
					System.out.println("zoomin");
					trailView.layout((int) (trailView.getLeft() - trailView.getWidth()
							* 0.25 / 2), (int) (trailView.getTop() - trailView
							.getHeight() * 0.25 / 2),
							(int) (trailView.getRight() + trailView.getWidth()
									* 0.25 / 2), (int) (trailView.getBottom() + trailView
									.getHeight() * 0.25 / 2));
				}
				clickTime = event.getEventTime();

				trailView.layout((int) (x_mouse - oldX + oldL), (int) (y_mouse
						- oldY + oldT), (int) (oldR + (x_mouse - oldX)),
						(int) (oldB + (y_mouse - oldY)));

				break;
			case MotionEvent.ACTION_MOVE:
				x_mouse = event.getX();
				y_mouse = event.getY();
				System.out.println("move");
				trailView.layout((int) (x_mouse - oldX + oldL), (int) (y_mouse
						- oldY + oldT), (int) (oldR + (x_mouse - oldX)),
						(int) (oldB + (y_mouse - oldY)));

				break;
			default:
				break;
			}
		}

		try {
			// Each touch event holds the UI thread for about 16 ms, roughly one frame at 60 Hz.
			Thread.sleep(16);
		} catch (InterruptedException e) {
		}
		// Returning true consumes every touch event, so the activity receives the whole gesture.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.layout.action_menu_trailview, menu);

		// The inflated menu is passed with the first map code to ActionBarOperations, and the menu
		// it returns goes to the superclass.
		return super.onCreateOptionsMenu(ActionBarOperations
				.onCreateOptionsMenu(menu, pics[0]));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("TrailMapView", "onOptionsItemSelected - " + item.getTitle());
		boolean result = false;

		// A map item's id is an index into the arrays. Only existence is checked here, not the
		// 10000-byte minimum. If a download starts, setImage fails quietly and handler reloads the
		// image once the download ends.
		if (item.getGroupId() == MAP_MENU_GROUP) {
			String filePath = SAVE_PATH + "/" + pics[item.getItemId()];
			File f = new File(filePath);

			if (!f.exists()) {
				downloadMap(pics[item.getItemId()], names[item.getItemId()],
						true, sizes[item.getItemId()]);
			}

			setTitle(names[item.getItemId()]);
			trailView.destroyDrawingCache();
			setImage(pics[item.getItemId()]);

			result = true;
		} else if (item.getTitle().toString().compareToIgnoreCase("Map") == 0) {
			result = true;
		} else {
			result = ActionBarOperations.onOptionsItemSelected(this, item,
					pics[0]);
		}

		return result;
	}

	/**
	 * Each of the three slots is checked for an .up marker beside its map. A marker starts a
	 * download without a dialog, and downloadMap deletes it after the new file is renamed into
	 * place.
	 */
	private boolean updateMap() {
		// Download the maps that have an update marker file
		if (new File(SAVE_PATH + "/" + pics[0] + ".up").exists()) {
			downloadMap(pics[0], names[0], false, sizes[0]);
		}

		if (new File(SAVE_PATH + "/" + pics[1] + ".up").exists()) {
			downloadMap(pics[1], names[1], false, sizes[1]);
		}

		if (new File(SAVE_PATH + "/" + pics[2] + ".up").exists()) {
			downloadMap(pics[2], names[2], false, sizes[2]);
		}

		return true;
	}

	/**
	 * Returns true at once; the work runs on a separate thread, and results arrive on the UI
	 * thread through progressHandler and handler.
	 */
	private boolean downloadMap(final String map, String mapName,
			final Boolean showDialog, final long mapSize) {
		// mapDown and mapDownName are read by handler after the download thread finishes. Each
		// call replaces them; the thread itself works on its own map.
		this.mapDown = map;
		this.mapDownName = mapName;
		this.downloading = 0;

		if (showDialog) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage("Downloading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();

			setTitle("Downloading...");
		} else {
			setTitle("Downloading update...");
		}

		// With no active network, code 187 makes the handler show a toast and close the activity.
		new Thread() {
			public void run() {
				ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conMan.getActiveNetworkInfo();

				if ((networkInfo != null)
						&& (networkInfo.isConnectedOrConnecting())) {
					try {
						Environment.getExternalStorageState();
						File dir = new File(SAVE_PATH);

						if (!dir.exists()) {
							dir.mkdirs();
						}

						// An unwritable directory throws to the outer catch, which sends code 77.
						if (!dir.canWrite()) {
							throw new IOException("Can't write to directory");
						}

						// Records the last step reached; a failure sends it as the handler code.
						// For example, an error while opening the URL or reading the response
						// leaves 18, which shows "Cannot find file" and closes the activity.
						int debug = 15;

						try {

							File fTmp = new File(SAVE_PATH + "/" + map
									+ ".tmp");
							Log.i("DOWNLOADING_TMP", SAVE_PATH + "/" + ".tmp");

							debug = 16;

							long length1 = 0;
							long length2 = 0;

							// check to see if already downloading, if so, wait until it ends; a
							// temp file that does not grow is left from an interrupted download
							if (fTmp.exists()) {
								// Samples the temp file's length every 300 ms; the loop ends when
								// the file disappears or stops growing.
								do {
									length1 = fTmp.length();
									sleep(300);
									length2 = fTmp.length();
								} while (fTmp.exists() && (length1 != length2));
							}

							debug = 17;

							// Proceeds when there is no temp file or it has stopped growing, and
							// deletes the stalled file before fetching again.
							if (!fTmp.exists()
									|| (length1 == length2)) {
								if (fTmp.exists()) {
									fTmp.delete();
								}

								debug = 18;

								// open a connection to the site
								URL url = new URL(WEB_ROOT + "/images/maps/"
										+ map + ".jpg");

								HttpURLConnection con = (HttpURLConnection) url
										.openConnection();

								con.setDoInput(true);
								// Asks intermediate caches for a fresh copy, so an updated map is
								// not served stale.
								con.setRequestProperty("Cache-Control",
										"no-cache");
								con.connect();

								InputStream is = con.getInputStream();

								debug = 19;

								try {
									FileOutputStream out = new FileOutputStream(
											SAVE_PATH + "/" + map + ".tmp");

									debug = 1901;
									byte buf[] = new byte[10000];
									int len;

									debug = 1902;

									int progress = 0;

									do {
										len = is.read(buf);
										if (len > 0) {
											out.write(buf, 0, len);

											progress = progress + len;

											// Percentages go to progressHandler, not handler, so
											// they never trigger an image reload. For example,
											// 262061 of 524123 bytes gives 50.
											progressHandler
													.sendEmptyMessage((int) (((double) progress / mapSize) * 100));
										}
									} while (len > 0);

									debug = 1903;

									is.close();

									debug = 192;

									out.flush();

									debug = 193;

									out.close();

									debug = 20;

									File fTmp2 = new File(SAVE_PATH + "/" + map
											+ ".tmp");
									// The final name appears only after the whole file is written,
									// so a partial download never passes the existence and size
									// checks.
									fTmp2.renameTo(new File(SAVE_PATH + "/"
											+ map));

									// Removing the marker stops updateMap from fetching this map
									// again.
									File fUp = new File(SAVE_PATH + "/" + map
											+ ".up");
									Log.i("MAP_FILE", SAVE_PATH + "/" + map);

									if (fUp.exists()) {
										fUp.delete();
									}

									debug = 21;
								} catch (OutOfMemoryError e) {
									e.printStackTrace();

									debug = 22;
								} catch (Exception e) {
									e.printStackTrace();
									FlurryAgent.onError(
											"error downloading file: " + debug,
											e.getMessage(), "TrailMapView");

									// reported below as 19, which removes the partial temp file
									debug = 19;
									is.close();
									throw e;
								}

								is.close();
								con.disconnect();

								debug = 23;

								// Code 2 makes the handler set the title to mapDownName and reload
								// mapDown.
								downloading = 2;
								handler.sendEmptyMessage(downloading);

								try {
									if (showDialog) {
										progressDialog.dismiss();
									}
								} catch (Exception e) {
									System.out.println("no dialog to kill");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();

							handler.sendEmptyMessage(debug);

							try {
								if (showDialog) {
									progressDialog.dismiss();
								}
							} catch (Exception e2) {
								System.out.println("bad dismiss");
							}

						}
					} catch (Exception e) {
						e.printStackTrace();

						handler.sendEmptyMessage(77);

						try {
							if (showDialog) {
								progressDialog.dismiss();
							}
						} catch (Exception e2) {
							System.out.println("bad dismiss");
						}

					}
				} else {
					handler.sendEmptyMessage(187);
				}
			}
		}.start();

		return true;
	}

	public void run() {
	}

	/**
	 * msg.what is the percentage; -1 is ignored.
	 */
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				break;

			default:
				if (progressDialog != null) {
					progressDialog.setProgress(msg.what);
				}
				break;
			}
		}
	};

	/**
	 * After any code, success or error, the handler reloads the image named by mapDown and
	 * re-attaches the zoom listeners. If the window is gone, that failure is caught and printed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setTitle("Downloading high-res...");
				break;

			case 2:
				setTitle(mapDownName);
				break;

			case 19:
				FlurryAgent.onError("SD card error", String.valueOf(msg.what),
						"MAP_HANDLER");

				try {
					setTitle("Can't write to SD Card");

					File f = new File(SAVE_PATH + "/" + mapDown + ".tmp");
					if (f.exists()) {
						f.delete();
					}
				} catch (Exception e) {
				}
				// fall through

			case 77:
				setTitle("Can't write to SD Card");

				FlurryAgent.onError("SD card error", String.valueOf(msg.what)
						+ mapDown, "MAP_HANDLER");
				break;

			case 998:
				setTitle("Error downloading file");

				FlurryAgent.onError("error downloading file", String
						.valueOf(msg.what) + mapDown, "MAP_HANDLER");
				break;

			case 999:
				setTitle("Error downloading file");

				FlurryAgent.onError("error downloading file", String
						.valueOf(msg.what) + mapDown, "MAP_HANDLER");
				break;

			case 187:
				Toast t = Toast
						.makeText(
								getApplicationContext(),
								"Unable to connect to the server, please check your connection and try again",
								Toast.LENGTH_SHORT);
				t.show();

				if (progressDialog != null) {
					progressDialog.hide();
				}

				finish();
				break;

			case 18:
				setTitle("Ski TrailMaps");
				t = Toast.makeText(getBaseContext(),
						"Cannot find file, please try again later",
						Toast.LENGTH_LONG);
				t.show();

				FlurryAgent.onError("Cannot find file: " + mapDown, mapDown,
						"MAP_HANDLER");

				if (progressDialog != null) {
					progressDialog.hide();
				}

				finish();

				break;

			default:
				// Any other code, such as the step values 15, 16, 17 or 1901 from downloadMap,
				// appears in the title as "Error: " plus the number.
				setTitle("Ski TrailMaps - Error: " + msg.what);

				FlurryAgent.onError("unknown error", String.valueOf(msg.what)
						+ " - " + pics[0], "MAP_HANDLER");
				break;
			}

			try {
				trailView.destroyDrawingCache();
				setImage(mapDown);

				zoomer = (ZoomControls) findViewById(R.id.ZoomControls01);
				zoomer.setOnZoomInClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						zoomIn();
					}
				});

				zoomer.setOnZoomOutClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						zoomOut();
					}
				});
			} catch (Exception e) {
				System.out.println("Window doesn't exist");
			}
		}
	};

	/**
	 * Licence 0 with a count under 15 is gated: counts 0, 12 and 14 show a dialog whose Ok adds
	 * one and starts the activity, and other counts add one and start directly. For example, 12
	 * prompts, 13 passes silently, 14 prompts, and from 15 on the expired dialog below appears
	 * instead.
	 */
	private void startActivityIfAllowed(final Intent i) {
		if ((ValdavexTools.getLicenceVersion(this) == 0)
				&& (ValdavexTools.checkUpdateCount(SAVE_PATH) < 15)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Ski TrailMaps");
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ValdavexTools.addUpdateCount(SAVE_PATH);
							startActivity(i);
						}
					});

			builder.setNegativeButton("Purchase",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Intent intP = new Intent(Intent.ACTION_VIEW,
									Uri.parse(getString(R.string.PURCHASE_URL)));
							startActivity(intP);
						}
					});

			switch (ValdavexTools.checkUpdateCount(SAVE_PATH)) {
			case 0:
				builder.setMessage("The free version of TrailMaps allows for snow reports, weather forecase and webcams to be downloaded 15 times.\n"
						+ "\n"
						+ "Purchase TrailMaps Pro for unlimited access to these features.");
				builder.show();
				break;
			case 12:
				builder.setMessage("Two more downloads are available with the free version.\n"
						+ "\n"
						+ "Purchase TrailMaps Pro for unlimited access.");
				builder.show();
				break;
			case 14:
				builder.setMessage("This is your last free download.\n"
						+ "\n"
						+ "Purchase TrailMaps Pro for unlimited access.");
				builder.show();
				break;
			default:
				ValdavexTools.addUpdateCount(SAVE_PATH);
				startActivity(i);
			}
		} else if (ValdavexTools.getLicenceVersion(this) > 0) {
			startActivity(i);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("TrailMaps");
			builder.setMessage("Your trial of TrailMaps Pro has expired.\n"
					+ "\n"
					+ "Purchase TrailMaps Pro for unlimited access to snow reports, weather forecasts and webcams.");
			builder.setPositiveButton("Ok", null);
			builder.setNegativeButton("Purchase",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Intent intP = new Intent(Intent.ACTION_VIEW,
									Uri.parse(getString(R.string.PURCHASE_URL)));
							startActivity(intP);
						}
					});
			builder.show();
		}
	}

	/**
	 * Decodes the whole file into a bitmap kept in image so onStop can recycle it. A missing file
	 * is logged and ignored, leaving the view unchanged; a file that cannot be decoded gives null,
	 * which clears the view.
	 */
	private void setImage(String mapName) {
		File f = new File(SAVE_PATH + "/" + mapName);

		try {
			FileInputStream is = new FileInputStream(f);
			image = BitmapFactory.decodeStream(is);

			trailView.setImageBitmap(image);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Starts the analytics session that onStop ends.
		FlurryAgent.onStartSession(this, (String) getResources().getText(
				R.string.FLURRY_KEY));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Frees the bitmap when the activity stops, which is why onRestart loads an image again.
		if (image != null) {
			image.recycle();
		}

		image = null;

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches drawable callbacks and removes child views from both root layouts.
		unbindDrawables(findViewById(R.id.RelativeLayout02));
		unbindDrawables(findViewById(R.id.RelativeLayout01));

		System.gc();
	}

	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			// Recurses into each child before clearing the group, so nested backgrounds are
			// detached too.
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	private void setupScreenLayout() {
		// request an ad, targeted with the user's zip code when it can be found
		
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		
		// Without a network no ad view is set up and mmHandler stays null.
		if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
			layoutAd = (MMAdView) findViewById(R.id.adView);

			MMRequest request = new MMRequest();
			request.setAge("25");
			request.setGender("male");
			request.setIncome("100000");

			Geocoder g = new Geocoder(this);
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria c = new Criteria();
			c.setPowerRequirement(Criteria.POWER_LOW);

			// Any failure in the postal-code lookup, such as no provider, no last known location
			// or no geocoder result, is caught, and the ad is then requested without a zip code.
			try {
				System.out.println("loc provider: "
						+ lm.getBestProvider(c, true));
				Location l = lm.getLastKnownLocation(lm.getBestProvider(c,
						true));
				request.setZip(g.getFromLocation(l.getLatitude(),
						l.getLongitude(), 1).get(0).getPostalCode());
			} catch (Exception e) {
				e.printStackTrace();
			}

			layoutAd.setMMRequest(request);
			layoutAd.getAd();

			mmHandler = new RefreshHandler(layoutAd);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Licence 0 re-requests an ad in the current layout, licence 1 does nothing, and other
		// values reload R.layout.main first.
		switch (ValdavexTools.getLicenceVersion(this)) {
		case 0:
			setupScreenLayout();
			break;
		case 1:
			break;
		default:
			Log.i("VERSION", "default");
			setContentView(R.layout.main);
			setupScreenLayout();
		}

		// Forces the root layout to measure and draw again for the new configuration.
		RelativeLayout r = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		r.forceLayout();
		r.invalidate();
		r.requestLayout();
	}

	@Override
	public void onRestart() {
		super.onRestart();

		Log.i("TrailMapView", "Restarting..." + this.pics[0]);
		// Reloads the first map, since onStop recycled the bitmap; this is pics[0] even if another
		// map was being shown.
		this.setImage(this.pics[0]);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mmHandler != null) {
			mmHandler.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mmHandler != null) {
			mmHandler.onPause();
		}
	}

	private void determineSavePath() {
		// Uses the app's internal files directory unless external storage is mounted, in which
		// case it uses a TrailMaps folder there.
		SAVE_PATH = getFilesDir().toString();
		Log.i("determineSavePath", SAVE_PATH);

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			SAVE_PATH = Environment.getExternalStorageDirectory().toString() + "/TrailMaps";
		}

		Log.i("determineSavePath", SAVE_PATH);
	}
	
	/**
	 * Platform SDK level from which multi-touch calls are used.
	 */
	private static final int _ECLAIR = 5;

	/**
	 * Each call returns 0 when the MotionEvent call throws, for example when reading pointer 1
	 * with one finger down, and records an analytics event instead of failing.
	 */
	static class WrapMotionEvent {
		static int getPointerCount(final MotionEvent event) {
			int result = 0;

			try {
				result = event.getPointerCount();
			} catch (Exception e) {
				e.printStackTrace();
				
				Map<String, String> m = new HashMap<String, String>();
				m.put("exception", "WrapMotionEvent");
				FlurryAgent.onEvent("Notificaoin", m);					
			}

			return result;
		}

		static double getX(final MotionEvent event, final int pointerIndex) {
			double result = 0;

			try {
				result = event.getX(pointerIndex);
			} catch (Exception e) {
				e.printStackTrace();
				
				Map<String, String> m = new HashMap<String, String>();
				m.put("exception", "WrapMotionEvent");
				FlurryAgent.onEvent("Notificaoin", m);				
			}

			return result;
		}

		static double getY(final MotionEvent event, final int pointerIndex) {
			double result = 0;

			try {
				result = event.getY(pointerIndex);
			} catch (Exception e) {
				e.printStackTrace();
				
				Map<String, String> m = new HashMap<String, String>();
				m.put("exception", "WrapMotionEvent");
				FlurryAgent.onEvent("Notificaoin", m);				
			}

			return result;
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
	
    protected boolean canFit( final int adWidth ) {
        // Converts an ad width in dp to pixels and compares it with the screen width. For example,
        // 320 dp at density 1.5 is 480 px, which fits a 480-px-wide screen.
        final int adWidthPx = (int)TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_DIP,
        		adWidth,
        		getResources().getDisplayMetrics());
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return ( metrics.widthPixels >= adWidthPx );
    }
}
