/*
 * Shows a ski resort's trail map as coloured lines and name labels over a satellite map, and
 * follows the device's position. onCreate first checks for OpenGL ES 2 and Google Play Services
 * and closes the screen if either is missing. Otherwise it builds the map, centres it on the
 * resort and starts a PrepareOSM task that is given the resort, this activity and the map. The
 * public read method returns the resort's parsed way and node data, and display colours and draws
 * it. A screen on/off receiver and location updates are registered in onCreate, removed in onStop
 * and restored in onRestart.
 */
package valdavex.com.satellite;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

import valdavex.com.ActionBarOperations;
import valdavex.com.R;
import valdavex.com.RefreshHandler;
import valdavex.com.Resort;
import valdavex.com.ValdavexTools;
import valdavex.com.ScreenReceiver;

/**
 * mMap is set in setupMap and must exist before setMapLocation or drawLines run. The colour fields
 * are refilled by setColors before every draw.
 */
public class SatelliteView extends SherlockActivity {
	private RefreshHandler mmHandler;
	private Resort mResort;
	private GoogleMap mMap;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private GeoPoint currentLoc;
	/**
	 * Accuracy of the latest fix in metres, as reported by Location.getAccuracy.
	 */
	private float accuracy;
	private BroadcastReceiver mReceiver;

	private MMAdView layoutAd;

	/**
	 * Line and label background colours for each difficulty and for lifts; the *Text fields below
	 * give the matching label text colours.
	 */
	private int colorNovice;
	private int colorEasy;
	private int colorIntermediate;
	private int colorAdvanced;
	private int colorExpert;
	private int colorFreeride;
	private int colorChair;
	private int colorNoviceText;
	private int colorEasyText;
	private int colorIntermediateText;
	private int colorAdvancedText;
	private int colorExpertText;
	private int colorFreerideText;
	private int colorChairText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a RESORT_CODE extra, since every later step uses
		// mResort.
		mResort = new Resort(extras.getString("RESORT_CODE"));
		setTitle(mResort.getName());
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 means OpenGL ES
		// 2.0.
		final boolean supportsEs2 = info.reqGlEsVersion >= 0x20000;

		// All setup below runs only in the last branch; the first two branches finish the activity
		// and leave the map, location manager and receiver unset.
		if (!supportsEs2) {
			Toast.makeText(this, "Device does not support satellite trail maps", Toast.LENGTH_LONG).show();
			finish();
		} else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			Toast.makeText(this, "Google Play Services are not available", Toast.LENGTH_SHORT).show();
			GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, 1);
			finish();
		} else {
			try {
				// Inflating the layout that holds the map fragment can fail on devices without
				// OpenGL 2; returning here skips the setup that needs the map.
				setContentView(R.layout.satelliteview);
			} catch (Exception e) {
				Toast.makeText(this, "Not supported on this device: OpenGL 2 required", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			getSupportActionBar().setHomeButtonEnabled(true);
			ValdavexTools.getLicenceVersion(this);

			// setupMap must come first because setMapLocation moves mMap's camera. The resort's
			// own coordinates give a distance of 0, so the camera always centres on the resort
			// here.
			setupMap();
			setMapLocation(mResort.getLat(), mResort.getLong());

			PrepareOSM d = new PrepareOSM(mResort, this, mMap);
			d.execute(mResort);

			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// ScreenReceiver keeps the static wasScreenOn flag that onResume reads.
			mReceiver = new ScreenReceiver();
			registerReceiver(mReceiver, filter);

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Define a listener that responds to location updates
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					setMapLocation(location.getLatitude(), location.getLongitude());
					currentLoc = new GeoPoint(location.getLatitude(), location.getLongitude());
					accuracy = location.getAccuracy();
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			requestLocationUpdates();
		}
	}

	/**
	 * Builds a ReadOSM for the current resort and returns what its readFile parses, using the
	 * application's base context.
	 */
	public OSMResort read() {
		ReadOSM rOSM = new ReadOSM(mResort, getBaseContext());
		return rOSM.readFile(mResort, getBaseContext());

	}

	/**
	 * setColors runs first so that drawLines reads colours matching the current Symbols
	 * preference.
	 */
	public void display(OSMResort mOSMResort) {
		setColors();
		drawLines(mOSMResort);
	}

	/**
	 * For each way, picks a colour from its tags, builds a 5-pixel polyline through its nodes and,
	 * if the way has a name, puts a label marker on its middle node.
	 */
	private void drawLines(OSMResort mOSMResort) {
		ArrayList<Way> ways = mOSMResort.getWays();
		Log.i("SatelliteView", "OSM drawLines" + String.valueOf(ways.size()));
		for (int j = 0; j < ways.size(); j++) {
			ArrayList<Long> nd = ways.get(j).getNodes();
			String difficulty = ways.get(j).getTagValue("piste:difficulty");
			String natural = ways.get(j).getTagValue("natural");
			String pisteType = ways.get(j).getTagValue("piste:type");
			PolylineOptions pOptions = new PolylineOptions();
			pOptions.width(5);
			int backColor = Color.BLACK;
			int textColor = Color.LTGRAY;
			// The order of checks decides the colour: an aerialway tag wins over any difficulty,
			// and difficulty wins over waterway, natural and piste:type. Matching ignores case, so
			// "Expert" matches. A lift also tagged piste:difficulty=easy is drawn in the lift
			// colour.
			if (ways.get(j).getTagValue("aerialway") != null) {
				pOptions.color(colorChair);
				backColor = colorChair;
				textColor = colorChairText;
			} else if ((difficulty != null) && (difficulty.compareToIgnoreCase("advanced") == 0)) {
				pOptions.color(colorAdvanced);
				backColor = colorAdvanced;
				textColor = colorAdvancedText;
			} else if ((difficulty != null) && (difficulty.compareToIgnoreCase("expert") == 0)) {
				pOptions.color(colorExpert);
				backColor = colorExpert;
				textColor = colorExpertText;
			} else if ((difficulty != null) && (difficulty.compareToIgnoreCase("freeride") == 0)) {
				pOptions.color(colorFreeride);
				backColor = colorFreeride;
				textColor = colorFreerideText;
			} else if ((difficulty != null) && (difficulty.compareToIgnoreCase("intermediate") == 0)) {
				pOptions.color(colorIntermediate);
				backColor = colorIntermediate;
				textColor = colorIntermediateText;
			} else if ((difficulty != null) && (difficulty.compareToIgnoreCase("easy") == 0)) {
				pOptions.color(colorEasy);
				backColor = colorEasy;
				textColor = colorEasyText;
			} else if ((difficulty != null) && (difficulty.compareToIgnoreCase("novice") == 0)) {
				pOptions.color(colorNovice);
				backColor = colorNovice;
				textColor = colorNoviceText;
			} else if (ways.get(j).getTagValue("waterway") != null) {
				pOptions.color(Color.CYAN);
				backColor = Color.CYAN;
				textColor = Color.BLACK;
			} else if ((natural != null) && (natural.compareToIgnoreCase("water") == 0)) {
				pOptions.color(Color.CYAN);
				backColor = Color.CYAN;
				textColor = Color.BLACK;
			} else if ((pisteType != null) && (pisteType.compareToIgnoreCase("downhill") == 0)) {
				pOptions.color(Color.LTGRAY);
				backColor = Color.LTGRAY;
				textColor = Color.BLACK;
			} else {
				pOptions.color(Color.MAGENTA);
			}
			for (int i = 0; i < nd.size(); i++) {
				double lat1 = mOSMResort.getNode(nd.get(i)).getLat();
				double lng1 = mOSMResort.getNode(nd.get(i)).getLon();
				pOptions.add(new LatLng(lat1, lng1));
				// Integer division picks the label node: 5 nodes give index 2, the centre, and 4
				// nodes also give index 2, the third. A way with no nodes gets no marker and an
				// empty polyline.
				if (i == nd.size() / 2) {
					MarkerOptions mOptions = new MarkerOptions().position(new LatLng(mOSMResort.getNode(nd.get(i)).getLat(), mOSMResort.getNode(nd.get(i)).getLon()));
					if (ways.get(j).getTagValue("name") != null) {
						mOptions.icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(ways.get(j).getTagValue("name"), 36, backColor, textColor)));
						mMap.addMarker(mOptions);
					}
				}
			}
			mMap.addPolyline(pOptions);
		}
		// With fewer than 5 ways, including none, this logs the same analytics event as the Edit
		// Map Data menu item and opens the editing activity for this resort.
		if (ways.size() < 5) {
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("click source", "DetailsView_OSM");
			FlurryAgent.onEvent("EDIT_OSM", parms);
			Intent i = new Intent();
			i.setClassName("valdavex.com", "valdavex.com.LaunchEditOSM");
			i.putExtra("RESORT_CODE", mResort.getResortCode());
			startActivity(i);
		}

	}

	/**
	 * Makes a bitmap just large enough for the text, with a rounded box in backColor behind it.
	 * The text must not be empty, since a width of 0 is rejected by createBitmap.
	 */
	private Bitmap textAsBitmap(String text, float textSize, int backColor, int textColor) {
		Paint paintBox = new Paint();
		Paint paintText = new Paint();
		paintText.setTextSize(textSize);
		paintBox.setColor(backColor);
		paintText.setTextAlign(Paint.Align.LEFT);
		paintText.setColor(textColor);
		int width = (int) (paintText.measureText(text) + 0.5f); // round
		// Example: with ascent -33.4 and descent 8.6, baseline is 33 and height is (int)(33 + 8.6
		// + 0.5) = 42.
		float baseline = (int) (-paintText.ascent() + 0.5f); // ascent() is negative
		int height = (int) (baseline + paintText.descent() + 0.5f);
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawRoundRect(new RectF(0, 0, width, height), 10, 10, paintBox);
		canvas.drawText(text, 0, baseline, paintText);
		return image;
	}

	/**
	 * The first block is the default scheme. Only the preference value "Europe" replaces it, and
	 * it replaces every field. Any other value, or no value (read as "United States"), keeps the
	 * defaults.
	 */
	private void setColors() {

		// Set Colors
		// Change the colors depending on the users preference

		colorNovice = Color.parseColor("#339933");
		colorEasy = Color.parseColor("#339933");
		colorIntermediate = Color.parseColor("#006699");
		colorAdvanced = Color.BLACK;
		colorExpert = Color.BLACK;
		colorFreeride = Color.parseColor("#F5B800");
		colorChair = Color.RED;
		colorNoviceText = Color.LTGRAY;
		colorEasyText = Color.LTGRAY;
		colorIntermediateText = Color.LTGRAY;
		colorAdvancedText = Color.LTGRAY;
		colorExpertText = Color.LTGRAY;
		colorFreerideText = Color.LTGRAY;
		colorChairText = Color.LTGRAY;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String symbols = prefs.getString("Symbols", "United States");
		if (symbols.equals("Europe")) {
			colorNovice = Color.parseColor("#339933");
			colorEasy = Color.parseColor("#006699");
			colorIntermediate = Color.RED;
			colorAdvanced = Color.BLACK;
			colorExpert = Color.argb(255, 255, 165, 0);
			colorFreeride = Color.parseColor("#F5B800");
			colorChair = Color.LTGRAY;
			colorNoviceText = Color.LTGRAY;
			colorEasyText = Color.LTGRAY;
			colorIntermediateText = Color.LTGRAY;
			colorAdvancedText = Color.LTGRAY;
			colorExpertText = Color.LTGRAY;
			colorFreerideText = Color.LTGRAY;
			colorChairText = Color.BLACK;
		}
	}

	/**
	 * Moves the camera only when the target is under 5000 m from the resort, so fixes far from the
	 * resort leave the map over it. newLatLng keeps the current zoom level.
	 */
	private void setMapLocation(double mLat, double mLong) {
		CameraUpdate camera = CameraUpdateFactory.newLatLng(new LatLng(mLat, mLong));
		float[] distance = new float[3];
		// distance[0] receives the distance in metres; the other slots hold bearings that are not
		// used here.
		Location.distanceBetween(mResort.getLat(), mResort.getLong(), mLat, mLong, distance);
		if (distance[0] < 5000) {
			mMap.moveCamera(camera);
		}

	}

	/**
	 * Needs GPS hardware and an enabled GPS provider, and shows a toast otherwise. The same
	 * listener is registered twice: once with the best enabled provider (10 s, 10 m) and once with
	 * "gps" (no time limit, 5 m). Requesting again with the same listener replaces that provider's
	 * earlier request.
	 */
	private void requestLocationUpdates() {
		boolean hasGps = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		if (hasGps) {

			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				Criteria c = new Criteria();
				c.setAccuracy(Criteria.NO_REQUIREMENT);

				// With enabledOnly true, getBestProvider returns null when no provider is enabled,
				// so the first request is skipped.
				if (locationManager.getBestProvider(c, true) != null) {
					locationManager.requestLocationUpdates(locationManager.getBestProvider(c, true), 10000, 10, locationListener);
				}

				// Register the listener with the Location Manager to receive
				// location updates
				locationManager.getLastKnownLocation("gps");
				locationManager.requestLocationUpdates("gps", 0, 5, locationListener);

			} else {
				Toast.makeText(this, "GPS is currently disabled", Toast.LENGTH_SHORT).show();

			}

		} else {
			Toast.makeText(this, "GPS is not available on this device", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the platform fragment manager and MapFragment, which need API level 11. After the map
	 * is set to satellite view at zoom 14, it handles the ad area.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupMap() {

		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.satellitemap)).getMap();

		mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		mMap.setMyLocationEnabled(true);

		GoogleMapOptions options = new GoogleMapOptions();
		options.mapType(GoogleMap.MAP_TYPE_SATELLITE);
		options.compassEnabled(true);
		options.rotateGesturesEnabled(true);
		options.tiltGesturesEnabled(true);

		mMap.moveCamera(CameraUpdateFactory.zoomTo(14));
		mMap.setMyLocationEnabled(true);

		// A licence version of 0 shows an ad, and only while a network connection is up or
		// starting. Any other version hides the ad view.
		if (ValdavexTools.getLicenceVersion(this) == 0) {
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				layoutAd = (MMAdView) findViewById(R.id.adView);
				MMRequest request = new MMRequest();
				request.setAge("25");
				request.setGender("male");
				request.setIncome("100000");
				Geocoder g = new Geocoder(this);

				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Criteria c = new Criteria();
				c.setPowerRequirement(Criteria.POWER_LOW);

				// Any failure here, such as no enabled provider, no last known location, a
				// geocoder error or an empty address list, is caught, and the ad request is sent
				// without a postal code.
				try {
					System.out.println("loc provider: " + lm.getBestProvider(c, true));
					Location l = lm.getLastKnownLocation(lm.getBestProvider(c, true));

					List<Address> addressList = g.getFromLocation(l.getLatitude(), l.getLongitude(), 1);

					Address address = addressList.get(0);
					String zip = address.getPostalCode();

					request.setZip(zip);
				} catch (Exception e) {
					e.printStackTrace();
				}

				layoutAd.setMMRequest(request);
				layoutAd.getAd();

				// mmHandler is only set on this path, so onResume and onStop check it for null
				// when the ad is hidden or offline.
				mmHandler = new RefreshHandler(layoutAd);
			}

		} else {
			layoutAd = (MMAdView) findViewById(R.id.adView);
			layoutAd.setVisibility(View.GONE);
		}

	}

	/**
	 * Two custom item IDs, 25874 and 25875, are handled in onOptionsItemSelected; the inflated
	 * action items go to ActionBarOperations.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 25874, 1, "Refresh Map Data").setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, 25875, 2, "Edit Map Data").setIcon(android.R.drawable.ic_menu_edit);

		getSupportMenuInflater().inflate(R.layout.action_menu_trailview, menu);
		return super.onCreateOptionsMenu(ActionBarOperations.onCreateOptionsMenu(menu, mResort.getResortCode()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Deletes this resort's cached .xml and .osm files under the save path's xml folder,
			// then restarts the activity with the same intent, so onCreate runs again and starts a
			// new PrepareOSM task without the cached files.
			case 25874: {
				File fXML = new File(ValdavexTools.determineSavePath(this) + "/xml/" + mResort.getResortCode() + ".xml");
				File fOSM = new File(ValdavexTools.determineSavePath(this) + "/xml/" + mResort.getResortCode() + ".osm");
				fXML.delete();
				fOSM.delete();
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				handled = true;
				break;
			}
			// Logs the analytics event and opens the editing activity for this resort, as
			// drawLines also does for sparse data.
			case 25875: {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("click source", "DetailsView_OSM");
				FlurryAgent.onEvent("EDIT_OSM", parms);
				Intent i = new Intent();
				i.setClassName("valdavex.com", "valdavex.com.LaunchEditOSM");
				i.putExtra("RESORT_CODE", mResort.getResortCode());
				startActivity(i);
				handled = true;
				break;
			}
			default: {
				handled = ActionBarOperations.onOptionsItemSelected(this, item, mResort.getResortCode());
				break;
			}
		}
		return handled;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop removed the receiver and the location updates; a return to this screen restores both.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
		requestLocationUpdates();
	}

	@Override
	protected void onResume() {
		// wasScreenOn is false when the preceding pause came from the screen switching off.
		if (!ScreenReceiver.wasScreenOn) {
			// this is when onPause is called when the screen turns off
			requestLocationUpdates();
		}
		super.onResume();
		// Resumes the ad refresh handler that onStop paused.
		if (mmHandler != null) {
			mmHandler.onResume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// unregisterReceiver throws if the receiver is not registered. onCreate registers it,
			// and onRestart again after each stop.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}
		// Pauses the ad refresh handler; onResume restarts it.
		if (mmHandler != null) {
			mmHandler.onPause();
		}

		// Ends the analytics session for this activity.
		FlurryAgent.onEndSession(this);
		// Updates requested again in onRestart and onResume are removed here. The same listener is
		// used for both the provider request and the gps request.
		locationManager.removeUpdates(locationListener);

	}

}
