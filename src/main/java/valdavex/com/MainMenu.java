/*
 * Sets up the start screen: it picks a layout by screen orientation, starts location updates, and
 * wires the favorites, browse, settings, search and radar buttons to other screens while logging
 * analytics events. The location listener and the radar click share locLat and locLong: the
 * listener fills them and the click reads them to start a nearby search. onCreate also shows a
 * notice while a stored counter is below 18, starts an update check when the stored last-update
 * time is more than a month old, and runs the database setup. The analytics session opened in
 * onStart and the location updates requested in onCreate both end in onStop.
 */
package valdavex.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MainMenu extends SherlockActivity{
	/**
	 * Both stay 0 until the location listener receives a fix, and the radar click tests for that.
	 */
	private double		locLat = 0;
	private double		locLong = 0;
	private LocationManager locationManager;
	private LocationListener locationListener;
	
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Starts true and is only ever set to true below, so the database creation step runs on
        // every onCreate.
        boolean firstRunDB = true;
        
        // LookAndFeel
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	this.setContentView(R.layout.main_menu_landscape);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	this.setContentView(R.layout.main_menu);
        }
        
        //Location
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
         
        // Switches whichever radar button the current layout has to its blue icon to show a fix
        // has arrived. It then stores the coordinates that the radar click reads.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            	ImageButton imgRadar = (ImageButton) findViewById(R.id.imgBtnNearby);
            	if (imgRadar!=null) imgRadar.setImageDrawable(getResources().getDrawable(R.drawable.radar_128_blue));
      
            	imgRadar = (ImageButton) findViewById(R.id.imgBtnNearbyLarge);
            	if (imgRadar!=null) imgRadar.setImageDrawable(getResources().getDrawable(R.drawable.radar_256_blue));

                locLat = location.getLatitude();
                locLong = location.getLongitude();
            }
 
            @Override
            public void onProviderDisabled(String provider) {}

            @Override
            public void onProviderEnabled(String provider) {}
 
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
		// Asks for the best enabled provider that meets the low-power requirement. When none
		// qualifies, only a toast is shown, and the radar click later requests network updates
		// itself.
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);

    	if (locationManager.getBestProvider(criteria, true) != null){
    		locationManager.requestLocationUpdates(
    				locationManager.getBestProvider(criteria, true).toString(), 0, 0, locationListener);
        }
        else Toast.makeText(getApplicationContext(), "Location Provider Not Available", Toast.LENGTH_SHORT).show();

		
		// Favorites
    	View favoritesButton = findViewById(R.id.imgBtnFavorites);
    	favoritesButton.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
        		Map<String, String> parms = new HashMap<String, String>();
        		parms.put("favorites", "load_favorites");
        		FlurryAgent.onEvent("FAVORITES_LOAD", parms);
    	    	// Type 1 opens the list in favorites mode; the radar click uses type 3 together
    	    	// with coordinates.
    	    	callResortList(1);
    	    }
    	});
    	
   		// Resort list browser
    	View browseButton = findViewById(R.id.imgBtnBrowse);
    	browseButton.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	//Send Flurry event
        		Map<String, String> parms = new HashMap<String, String>();
        		parms.put("click source", "MainMenu");
        		FlurryAgent.onEvent("BrowseCountryList", parms);
    	    	Intent i = new Intent(getBaseContext(), BrowseCountryList.class);
    	    	startActivity(i);
    	    }
    	});
    	
    	// Settings
    	View settingsButton = findViewById(R.id.imgBtnSettings);
    	settingsButton.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	//Send Flurry event
        		Map<String, String> parms = new HashMap<String, String>();
        		parms.put("click source", "MainMenu");
        		FlurryAgent.onEvent("Settings", parms);
    	    	Intent i = new Intent(getBaseContext(), Settings.class);
    	    	startActivity(i);
    	    }
    	});
        
    	// Search
    	View searchButton = findViewById(R.id.imgBtnSearch);
    	searchButton.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
	    	    //Send Flurry event
        		Map<String, String> parms = new HashMap<String, String>();
        		parms.put("click source", "MainMenu");
        		FlurryAgent.onEvent("SEARCH", parms);
	    	    // Opens the activity's search UI through the standard search request.
	    	    MainMenu.this.onSearchRequested();
    	    }
    	});
    	    	    	
        // Radar
    	ImageButton imgRadar = (ImageButton) findViewById(R.id.imgBtnNearby);
    	// The click handler goes on the regular radar button, or on the large one when the current
    	// layout lacks the regular id.
    	if (imgRadar==null) imgRadar = (ImageButton) findViewById(R.id.imgBtnNearbyLarge);
    	imgRadar.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// A zero in either coordinate counts as no fix, so a real position on the equator
    	    	// or the prime meridian is also treated as missing.
    	    	if (locLat!=0 && locLong !=0){
    	    		// Location Search
    	    		Map<String, String> parms = new HashMap<String, String>();
					FlurryAgent.onEvent("LOCATION_SEARCH", parms);
    	    		Intent i = new Intent(getApplicationContext(), TrailMapList.class);
    	            i.putExtra("TYPE", 3);
    	            i.putExtra("LAT", locLat);
    	            i.putExtra("LONG", locLong);
    	            
    	            FlurryAgent.logEvent("LOCATION_SEARCH");
    	            
    	            startActivity(i);
    	    	}
    	    	else {
    	    		//Send Flurry event
            		Map<String, String> parms = new HashMap<String, String>();
            		parms.put("click source", "MainMenu");
            		FlurryAgent.onEvent("NEARBY-no location", parms);
            		
            		
    	    		Toast.makeText(getApplicationContext(), "Please wait for location", Toast.LENGTH_SHORT).show();
    	    		// Without a fix, network updates are requested for the same listener. The next
    	    		// onLocationChanged stores coordinates, so a later tap can search.
    	    		locationManager.requestLocationUpdates(
    	                    LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    	    	}
    	    }
    	});
		
    	// welcome message counter
    	SharedPreferences settings = getSharedPreferences("MENU_STATUS", MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
    	
		// The counter lives in the MENU_STATUS preferences, which also hold the favorites slots.
		// Below 18 the notice is shown and the counter set to 18, so it appears once for the
		// stored preferences.
		int WelcomeMessages = settings.getInt("WELCOME_MSG_COUNTER", 0);
    	
		if (WelcomeMessages < 18) {
    		firstRunDB = true;

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("TrailMaps Update"); 
    		builder.setMessage("As we get ready for a new season (sorry my friends in the southern hemisphere), please let me know of new maps via Settings -> Feedback.");  

    		builder.setPositiveButton("Ok", null);  
    		builder.show();
    		
    		editor.putInt("WELCOME_MSG_COUNTER", 18);
    		editor.commit();
    	}
    	
    	// Look for updates if it's been over a month
 		long oneMonth = 2629743830L;
 	
 		System.out.println("AUTO CHECK LAST_UPDATE_TIME: " + settings.getLong("LAST_UPDATE_TIME", -1) + " <: " + (System.currentTimeMillis() - oneMonth) );
 		
 		//check for updates every month
 		if (settings.getLong("LAST_UPDATE_TIME", System.currentTimeMillis()-5) < (System.currentTimeMillis() - oneMonth))
 		{
 			new Update(getApplicationContext()).updateApp(MainMenu.this);
 		}
 		
		editor.commit();
    	
    	//INITIALIZE SQL DATABASE
    	DBHelper myDBHelp = new DBHelper(this);
    	
    	if (firstRunDB){
			try {
				System.out.println("Creating DB");
				myDBHelp.createDatabase();
			} catch (IOException e) {
				Log.e("MainMenu", "error createing DB");
			}
		}
    	
    	// The helper is closed right after setup rather than kept open for the activity's
    	// lifetime.
    	myDBHelp.close();
    }

    /* Show the list */
	private void callResortList(int type){
		Intent i = new Intent(this, TrailMapList.class);
		i.putExtra("TYPE", type);
		
		try {
			// Any exception from starting the list, such as the activity not being resolvable, is
			// swallowed and the tap does nothing.
			startActivityForResult(i, 0);
		}
		catch (Exception e){
			return;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	   	
	   	// The analytics key comes from a string resource; each onStart opens a session that onStop
	   	// ends.
	   	FlurryAgent.onStartSession(this, (String) this.getResources().getText(R.string.FLURRY_KEY));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Stops location updates whenever the screen is hidden. Only onCreate and the radar click
		// request them again.
		locationManager.removeUpdates(locationListener);
	}
}
