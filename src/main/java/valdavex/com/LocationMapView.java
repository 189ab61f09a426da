package valdavex.com;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valdavex.com.satellite.OSMResort;
import valdavex.com.satellite.SatelliteView;

/**
 * This class shows the resorts found by a search as markers on a Google map
 *
 */
public class LocationMapView extends SherlockActivity implements GoogleMap.OnMarkerClickListener{
	private MapView mapView;
	private List<Overlay> mapOverlays;
	private Drawable drawable;
	private View view;
	/**
	 * The outer activity, kept so the anonymous dialog listeners can build intents and toasts with
	 * it.
	 */
	private final Context context = this;
	private String [] results;
	private double [] results_lat;
	private double [] results_long;
	private String [] results_code;
	private Resort [] mResort;
	private Resort currentResort = null;
	private int index;
	private Marker [] markers;
	private String [] markersResortCode; // Array containing location codes for each marker on the map
	private String [] markersId; // Array containing Ids for each marker on the map
	/**
	 * Written by the info window adapter and read by the pop-up listeners; null until a marker's
	 * window has been shown.
	 */
	private String currentMarkerID; // variable to contain current marker (pin) ID selected on the map
	private GoogleMap mMap;
	private AlertDialog builder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        double avg_lat=0;
        double avg_long=0;
        
        // No return follows finish(), so the else branches alone keep the map code from running on
        // unsupported devices.
        if (!ValdavexTools.isGoogleMapsSupported(this)){
        	finish();
        }
        else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)
        {
        	Toast.makeText(this, "Google Play Services are not available", Toast.LENGTH_SHORT).show();
        	// Build the Google Play Services error dialog for the current status
        	Dialog errorDialog;
        	// Request code 1 identifies this dialog's result.
        	errorDialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, 1);
        }
        else {

        	// Any failure to inflate the map layout is reported as missing OpenGL 2, and returning
        	// here skips the map setup that would need the layout.
        	try {
        		setContentView(R.layout.satelliteview);
        	} catch (Exception e) {
    			Toast.makeText(this, "Not supported on this device: OpenGL 2 required", Toast.LENGTH_SHORT).show();
    			finish();
    			return;
    		}
        	//Display application icon in the Actionbar.
    		ActionBar bar = getSupportActionBar();
        	bar.setHomeButtonEnabled(true);
        	ValdavexTools.getLicenceVersion(this);
        	setupMap();
        	drawable = this.getResources().getDrawable(R.drawable.mappinresort3);
      	   	// get extras passed from the search view activity containing Lat, Long, etc.
        	Bundle extras = getIntent().getExtras();
        	// fill in results_lat and results_long from the search results passed in the extras
        	System.out.println(extras.getInt("SIZE"));
        	// The caller must put SIZE plus LAT_i, LONG_i, CODE_i and NAME_i for each i from 0 to
        	// SIZE-1. A missing LAT_ or LONG_ key reads as 0.0 and a missing CODE_ or NAME_ key
        	// reads as null.
        	results_lat = new double [extras.getInt("SIZE")];
        	results_long = new double [extras.getInt("SIZE")];
        	results = new String [extras.getInt("SIZE")];
        	results_code = new String [extras.getInt("SIZE")];
        	mResort = new Resort [extras.getInt("SIZE")];
        	// loop to get all lat, long and resort names from the extras from the previous activity
        	for (int i=0; i<extras.getInt("SIZE"); i++)
        	{
        		results_lat[i] = extras.getDouble("LAT_" + i);
    			results_long[i] = extras.getDouble("LONG_" + i);
    			results_code[i] = extras.getString("CODE_" + i);
    			results[i] = extras.getString("NAME_" + i);
    			mResort[i] = new Resort(results_code[i]);
    			avg_lat += results_lat[i];
    			avg_long += results_long[i];	
        	}
        	// The map centres on the mean position of all results: lat 46.0 and 47.0 give 46.5.
        	avg_lat = avg_lat/extras.getInt("SIZE");
        	avg_long = avg_long/extras.getInt("SIZE");
        	// setupMap has already zoomed to 6; newLatLng only moves the centre, so that zoom is
        	// kept.
        	setMapLocation(avg_lat, avg_long);
        	// initialize array for markers
        	markers = new Marker[mResort.length];
        	// initialize array of strings, each cell of which contains location (resort) code for this marker
        	markersResortCode = new String[mResort.length];
        	// initialize array of strings, each cell of which contains marker ID
        	markersId = new String[mResort.length];
        	
        	// Each index j ties one search result to one marker, its ID and its resort code, and
        	// getResortCodeByMarkerId depends on the three arrays staying in that order.
        	for( int j=0 ; j<mResort.length; j++ )
    		{
    			// Add a marker for each location in mResort
    			System.out.println(results_long[j]);
    			// add marker at location
        		MarkerOptions mOptions = new MarkerOptions()
        		.position(new LatLng(results_lat[j], results_long[j]));
        		mOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mappinresort3));
        		// The title comes from the Resort built from the code, not from the NAME_ extra.
        		mOptions.title(mResort[j].getName());
        		// Add the marker object into markers array
        		markers[j] = mMap.addMarker(mOptions);
        		// Add the location (resort) codes to markersResortCode array
        		markersResortCode[j] = mResort[j].getResortCode();
        		// Add marker IDs to markersId array
        		markersId[j] = markers[j].getId();
    		}
        	
        }
        
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupMap() {

        // The map comes from the MapFragment declared in the satelliteview layout, so
        // setContentView must run before this.
        mMap = ((com.google.android.gms.maps.MapFragment)getFragmentManager().findFragmentById(R.id.satellitemap)).getMap();
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled(true);
               
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(true)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(true);
        // This fixes the zoom only; setMapLocation later sets the centre.
        CameraUpdate camera = CameraUpdateFactory.zoomTo((float) 6.00);
        mMap.moveCamera(camera);
        mMap.setMyLocationEnabled(true);
        
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
                //	Get resort_code for this marker and show the pop-up
				displayPopUp(getResortCodeByMarkerId(marker.getId()));
			}
		});
        
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
        	
        	@Override
        	public View getInfoContents(Marker marker) {
        		// The info window is built before it can be clicked, so this ID names the marker
        		// whose window the user taps; every pop-up handler reads it back from here.
        		currentMarkerID = marker.getId();
        		Log.i("LocationMapView","getInfoContents: " + currentMarkerID);
        	    return null;
        	}
        	
        	
        	@Override
        	public View getInfoWindow(Marker marker) {
        		// Returning null makes the map ask getInfoContents, and null there too leaves the
        		// default window showing the marker title.
        		currentMarkerID = marker.getId();
	    		Log.i("LocationMapView","getInfoWindow: " + currentMarkerID);
        		return null;
        	}
        });
    }
   
    
    // Function to return marker's location (resort) code using marker ID as parameter
    // this function iterates through an array of strings containing all location (resort) codes for markers on the map
    private String getResortCodeByMarkerId(String id)
    {
    	// markers, markersId and markersResortCode share one index, filled together in onCreate,
    	// so a matching ID at j gives the resort code at j. Returns null when no marker has this
    	// ID.
    	for( int j=0 ; j<markers.length; j++ )
		{
			if (markersId[j].compareTo(id) == 0 )
				return markersResortCode[j];
		}
		return null;
    }
    
    private void setMapLocation(double mLat, double mLong)
    {
    	final CameraUpdate location =
    			   CameraUpdateFactory.newLatLng(new LatLng(mLat, mLong));
    	mMap.moveCamera(location);
    }

    public void display(OSMResort mOSMResort) {
    }
	
	public boolean onTouch(View view, MotionEvent event) {
		System.out.println("OUCH!!");
		return false;
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){ 
		System.out.println("OUCH!");
		// Returning false leaves the touch event unconsumed.
		return false;
	}
	
	// This method displays a pop-up window for Resort selection
	private void displayPopUp(String resort_code)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog.Builder builderMaps = new AlertDialog.Builder(this);
		final AlertDialog.Builder builderCams = new AlertDialog.Builder(this);
		final CharSequence[] items = {"Map","Snow Report","Weather","Webcam","Resort Info","Satellite"};

		builder.setItems(items,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{				
				// The code is looked up again from currentMarkerID, not taken from displayPopUp's
				// argument, so every branch works on the marker whose window was last shown.
				final String rc = getResortCodeByMarkerId(currentMarkerID);
				// which is the index into items: 0 Map, 1 Snow Report, 2 Weather, 3 Webcam, 4
				// Resort Info, 5 Satellite.
				switch(which)
				{
					case 0:
						// Maps menu item from the dropdown
						final ResortMaps myResortMaps = new ResortMaps(rc);
						// With several maps the user picks one; with one, or none, the resort code
						// itself is sent as the map name.
						if( myResortMaps.getCount() > 1 )
						{
							// construct list of maps and pass it to the dialog for display
							List<String> mapsDesc = new ArrayList<String>();
							for(int i = 0;i<myResortMaps.getCount();i++)
							{
								mapsDesc.add(myResortMaps.getMapDesc(i));
							}
							// set the function to implement list selection
							builderMaps.setItems(mapsDesc.toArray(new CharSequence[mapsDesc.size()]),new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// which here indexes the map list, built in getMapDesc order,
									// and getMapCode(which) must use the same order.
									final String rc = getResortCodeByMarkerId(currentMarkerID);
						    		Map<String, String> parms = new HashMap<String, String>();
						    		// code to send event to Flurry Analytics service
						    		parms = new HashMap<String, String>();
						    		parms.put("mapname", rc);
						    		parms.put("click source", "GoogleMapView");
						    		FlurryAgent.logEvent("MAP_LOAD", parms);
						    		// start trail map view activity and pass the map code
									Intent i = new Intent();
									i.setClassName("valdavex.com", "valdavex.com.TrailMapView");
									i.putExtra("MAP_NAME",new ResortMaps(rc).getMapCode(which));
									i.putExtra("RESORT_CODE",rc);
									context.startActivity(i);									
								}
							});
							builderMaps.show();
						}
						else
						{
							// code to send map load event to Flurry Analytics service
							Map<String, String> parms = new HashMap<String, String>();
				    		parms = new HashMap<String, String>();
				    		parms.put("mapname", rc);
				    		parms.put("click source", "GoogleMapView");
				    		FlurryAgent.logEvent("MAP_LOAD", parms);
							// only one map for this resort - no need to bring up selection list, can just display the map
							Intent i = new Intent();
							i.setClassName("valdavex.com", "valdavex.com.TrailMapView");
							i.putExtra("MAP_NAME", rc);
							i.putExtra("RESORT_CODE",rc);
							context.startActivity(i);
						}
						break;
					case 1:
						// Snow report menu item
						final SnowReport sr = new SnowReport(rc);
						if( sr.isAvailable() ) {
							// Code to log selection for this resort report in Flurry Analytics
							Map<String, String> parms = new HashMap<String, String>();
				    		parms = new HashMap<String, String>();
				    		parms.put("snowreport", rc);
				    		parms.put("click source", "GoogleMapView");
				    		FlurryAgent.onEvent("SNOWREPORT_LOAD", parms);
							// Code to call Snow Report select intent and pass resort code to it, if available
							Intent i = new Intent();
							i.setClass(LocationMapView.this.getBaseContext(), DetailsView_SnowReport.class);
							i.putExtra("RESORT_CODE",rc);
							ValdavexTools.startActivityIfAllowed(context, i);
						}
						else {
							Toast.makeText(context, "Snow report is not available", Toast.LENGTH_LONG).show();
						}
						break;
					case 2:
						// Weather menu item
						final WeatherReport wr = new WeatherReport(rc);
						if( wr.isAvailable() ) {
							// Code to log selection for this resort report in Flurry Analytics
							Map<String, String> parms = new HashMap<String, String>();
				    		parms = new HashMap<String, String>();
				    		parms.put("weatherreport", rc);
				    		parms.put("click source", "GoogleMapView");
				    		FlurryAgent.onEvent("WEATHER", parms);
							// Code to call Weather Report select intent and pass resort code to it, if available
							Intent i = new Intent();
							i.setClass(LocationMapView.this.getBaseContext(), DetailsView_WeatherReport.class);
							i.putExtra("RESORT_CODE",rc);
							ValdavexTools.startActivityIfAllowed(context, i);
						}
						else {
							Toast.makeText(context, "Weather report is not available", Toast.LENGTH_LONG).show();
						}
						break;
					case 3:
						// Webcam menu item
						final Webcam myWebcam = new Webcam(rc);
						// More than one webcam brings up a choice list, exactly one opens
						// directly, and zero shows a toast.
						if( myWebcam.getCount() > 1 )
						{
							// construct list of webcams and pass it to the dialog for display
							List<String> camsDesc = new ArrayList<String>();
							for(int i = 0;i<myWebcam.getCount();i++)
								camsDesc.add(myWebcam.webcam_name.get(i));
							// set the function to implement list selection
							builderCams.setItems(camsDesc.toArray(new CharSequence[camsDesc.size()]),new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final String rc = getResortCodeByMarkerId(currentMarkerID);
			    					// A new Webcam for the same code is indexed by which, so its
			    					// name and URL lists must come in the same order as the list
			    					// shown.
			    					final Webcam myWebcam = new Webcam(rc);
									// Webcam menu item
									Map<String, String> parms = new HashMap<String, String>();
									// Code to log webcam display event in Flurry Analytics
						    		parms = new HashMap<String, String>();
						    		parms.put("webcam", rc);
						    		parms.put("click source", "GoogleMapView");
						    		FlurryAgent.logEvent("WEBCAM", parms);
				    				// Code to call Webcam intent and pass it resort code and webcam details
				    				Intent i = new Intent();
				    				i.setClassName("valdavex.com", "valdavex.com.DetailsView_Webcam");
				    				i.putExtra("URL", myWebcam.webcam_url.get(which));
				    				i.putExtra("NAME", myWebcam.webcam_name.get(which));
				    				i.putExtra("RESORT_CODE",rc);
				    				Map<String, String> parms1 = new HashMap<String, String>();
				    				// Code to send action bar webcam event to Flurry Analytics
		    		    			parms1 = new HashMap<String, String>();
		    		    			parms1.put("webcam", rc);
		    		    			parms1.put("click source", "ActionBar Menu");
		    		    			FlurryAgent.logEvent("WEBCAM", parms1);
				    				ValdavexTools.startActivityIfAllowed(context, i);
								}
							});
							builderCams.show();
						}
						else if(myWebcam.getCount() == 1) {
		    				// Code to log webcam display event in Flurry Analytics
							Map<String, String> parms = new HashMap<String, String>();
				    		parms = new HashMap<String, String>();
				    		parms.put("webcam", rc);
				    		parms.put("click source", "GoogleMapView");
				    		FlurryAgent.logEvent("WEBCAM", parms);
		    				Intent i = new Intent();
		    				i.setClassName("valdavex.com", "valdavex.com.DetailsView_Webcam");
		    				i.putExtra("URL", myWebcam.webcam_url.get(0));
		    				i.putExtra("NAME", myWebcam.webcam_name.get(0));
		    				i.putExtra("RESORT_CODE",rc);
		    				Map<String, String> parms1 = new HashMap<String, String>();
		    				// Code to send action bar webcam event to Flurry Analytics
		    		    	parms1 = new HashMap<String, String>();
		    		    	parms1.put("webcam", rc);
		    		    	parms1.put("click source", "ActionBar Menu");
		    		    	FlurryAgent.logEvent("WEBCAM", parms1);
		    				ValdavexTools.startActivityIfAllowed(context, i);	
						}
						else {
							Toast.makeText(context, "Webcam is not available", Toast.LENGTH_LONG).show();
						}
						break;
					case 4:
						// Resort info menu item
						// Create an instance of resort info class encapsulating information necessary to display resort statistics
						final ResortInfo r = new ResortInfo(rc);
						if( r.isAvailable() ) {
							// Code to log selection for this resort's info in Flurry Analytics
							Map<String, String> parms = new HashMap<String, String>();
				    		parms = new HashMap<String, String>();
				    		parms.put("snowreport", rc);
				    		parms.put("click source", "GoogleMapView");
				    		FlurryAgent.onEvent("MORE_INFO", parms);
							// Code to call Resort Info intent and pass resort code to it, if available
							Intent i = new Intent();
							i.setClass(LocationMapView.this.getBaseContext(), DetailsView_ResortInfo.class);
							i.putExtra("RESORT_CODE",rc);
							ValdavexTools.startActivityIfAllowed(context, i);
						}
						else {
							Toast.makeText(context, "Resort info is not available", Toast.LENGTH_LONG).show();
						}
						break;
					case 5:
						// Satellite view menu item
						final WeatherReport wr_s = new WeatherReport(rc);
						// The satellite view opens only when a weather report exists for this
						// resort.
						if( wr_s.isAvailable() ) {
							// Code to log satellite view load event in Flurry Analytics
							Map<String, String> parms = new HashMap<String, String>();
				    		parms = new HashMap<String, String>();
				    		parms.put("OSM", rc);
				    		parms.put("click source", "ActionBarOperations");
				    		FlurryAgent.onEvent("OSM", parms);
				    		
							// call satellite view activity
							Intent intent = new Intent();
							intent.setClass(LocationMapView.this.context, SatelliteView.class);
							intent.putExtra("RESORT_CODE", rc);		
							LocationMapView.this.context.startActivity(intent);
						}
						break;
					case 6:
						break;
					default:
						Toast.makeText(LocationMapView.this.context, getResortCodeByMarkerId(currentMarkerID), Toast.LENGTH_LONG).show();
				}
			}
			
			
		});
		
		builder.show();
		
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Returning false leaves the map's default marker handling in place: centring on the
		// marker and opening its info window.
		return false;
	}
	
		private class GoogleMapOverlay extends ItemizedOverlay<OverlayItem> {

			    protected ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
			    private String name;
			    private MapView map;


			    public GoogleMapOverlay(Drawable defaultMarker, Context context) {
			    	// boundCenterBottom places the bottom centre of the pin drawable on the item's
			    	// point.
			    	super(boundCenterBottom(defaultMarker));
			    }

			    @Override
			    protected OverlayItem createItem(int i) {
			    return mOverlays.get(i);
			    }

			    @Override
			    public int size() {
			    return mOverlays.size();
			    }

			    public void addOverlay(OverlayItem overlay,String name) {
			        this.name = name;
			        mOverlays.add(overlay);
			        // populate() must follow each add so the overlay reads size() and createItem()
			        // again.
			        populate();
			    }

		}

		
	 // Callback functions/events for ActionBar Navigation
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
          // Handle item selection
          switch (item.getItemId()) {
             // respond to menu item selection
        	case android.R.id.home:
        		// This is called when the Home (Up) button is pressed in the Action Bar.
        		Intent intent = new Intent(context, MainMenu.class);
        		// CLEAR_TOP finishes the activities above an existing MainMenu, so Up returns to
        		// it instead of stacking a new copy.
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		context.startActivity(intent);
        	break;
             default:
                return true;
          }
          return true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("LocationMapView","onCreateOptionsMenu");
		// While currentResort is null, returning false keeps the options menu from showing.
		if( currentResort == null ) return false;
	    return super.onCreateOptionsMenu(ActionBarOperations.onCreateOptionsMenu(menu, this.currentResort.getResortCode()));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	  int base = 1;
	  menu.add(Menu.NONE, base++, 1, "Map");
	  Log.i("LocationMapView","onCreateContextMenu");
	}
	
	@Override
    public void onStart()
     {
        super.onStart();
        // This session start pairs with onEndSession in onStop, so every analytics event sent from
        // the pop-ups falls inside one session.
        FlurryAgent.onStartSession(this, (String) getResources().getText(R.string.FLURRY_KEY));
     }
    
	@Override
	public void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
