/*
 * Shows a tappable list of the countries and regions that have trail maps, built from the
 * t_resorts table in the app's local SQLite database, with a flag image and a map icon on each
 * row. onCreate runs one query, fills results with one string per row, and hands that same list to
 * the RegionRowAdapter, so every click handler indexes into it by list position. A tap on a row or
 * its flag sends "UNITED STATES" or "CANADA" to TrailRegionList to pick a state or province, and
 * sends any other entry straight to TrailMapList. The map icon does the same split but opens
 * TrailMapList with START_MAP set. A Flurry session spans onStart to onStop.
 */
package valdavex.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/******
 * Lists the countries (and non-US/Canada regions) that have TrailMaps.
 */

public class BrowseCountryList extends SherlockListActivity {
	private final Context context = this;

	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	private static String DB_NAME = "Maps.db";
	
	static String[] RESORT_DESC = {""};
	static String[] RESORT_CODE = {""};
	static String[] PARENT = {""};
	static String[] STATE = {""};
	static String[] COUNTRY = {""};
	
	private String[] newDescArray;
	private String[] newCodeArray;
	private String[] newParentArray;
	private int[] Listposition;
	private RegionRowAdapter rrAdapter;
	private ArrayList<String> results;
	private int type;

    @Override 
    public void onCreate(Bundle savedInstanceState) {

    	/** Called when the activity is first created. */
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.region_list); 
        
        getSupportActionBar().setHomeButtonEnabled(true);

        // The list is created before the query so that, if the database work fails, the adapter
        // still gets an empty list rather than null.
        results = new ArrayList<String>();
        
        /*-----
         * 1.  Get list of countries with TrailMaps
         * 2.  Display a ListAdapter with the countries in a list
        */
        
        SQLiteDatabase myDB = null;
        
        try {
        	// openOrCreateDatabase creates an empty database when none of that name exists; the
        	// query then fails for lack of t_resorts, and the catch block leaves the list empty.
        	myDB = this.openOrCreateDatabase(getString(R.string.DB_NAME),Context.MODE_PRIVATE,null);
        
		    // The first SELECT takes the state or region of every resort outside the United States
		    // and Canada, and the second takes every country name except EUROPE, OCEANIA and SOUTH
		    // AMERICA. UNION merges both and drops duplicates. For example, "UNITED STATES" comes
		    // only from the second SELECT, and a region shared by many resorts appears once.
		    Cursor curTrailMaps = myDB.rawQuery("select distinct resort_state  from t_resorts where resort_country not in ('UNITED STATES', 'CANADA')" +
		    		" union " +
		    		"select distinct resort_country from t_resorts where resort_country not in ('EUROPE', 'OCEANIA', 'SOUTH AMERICA')", null);
		    
		    
		    // In a UNION the result column takes its name from the first SELECT, so "resort_state"
		    // is the one column that holds the values from both halves.
		    int countryColumn = curTrailMaps.getColumnIndex("resort_state");
		    
		    String country;

		    if (curTrailMaps != null) {
		    	// Loop through the rows and add them to the list for display

		    	while (curTrailMaps.moveToNext()) {
		    		// The cursor starts before the first row, so this first move lands on row one.
		    		// The loop stops after reading the last row. An empty result leaves the list
		    		// empty.
		            
		    		country = curTrailMaps.getString(countryColumn);

		    		results.add(country);

		    	}
		    }

		    // The cursor is closed before the database that produced it.
		    curTrailMaps.close();
			myDB.close();
        } catch (Exception e) { 
        	e.printStackTrace();
        	// If an exception occurs partway through, the database is still closed, and the list
        	// keeps whatever rows were read before the error.
        	if (myDB != null) myDB.close();
        }
    		
		
		//--------------
		//-- View from a custom Adapter
        rrAdapter = new RegionRowAdapter(this, R.layout.country_list_row, results);
        // The adapter wraps the results list itself, so the rows shown and the positions passed to
        // the click handlers match it one to one.
        this.setListAdapter(rrAdapter);
        
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SharedPreferences settings = this.getSharedPreferences("MENU_STATUS", Context.MODE_PRIVATE);

		settings.edit();


		switch (item.getItemId()) {

		// The action bar home icon logs a Flurry event and returns to MainMenu.
		// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainMenu instead of
		// stacking a new one.
		case android.R.id.home:
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("click source", "BrowseCountryList");
			FlurryAgent.onEvent("ActionBar_Home", parms);

			// app icon in action bar clicked; go home
			Intent intent = new Intent(this, MainMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}


		// Returns true for every item, including ids the switch ignores, so no item falls through
		// to the default menu handling.
		return true;
	}
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long l_id) {
		super.onListItemClick(l, v, position, l_id);
		
		System.out.println("ON_CLICK");
		System.out.println(v.getId());
		
		// This is an exact, case-sensitive match. Only these two countries are split into states
		// or provinces, so they go to TrailRegionList with the name as COUNTRY.
		if (results.get(position).compareTo("UNITED STATES") == 0 || results.get(position).compareTo("CANADA") == 0) {
			
	        // Must select a state
	    	Intent i = new Intent(getApplicationContext(), TrailRegionList.class);
	    	
	    	i.putExtra("COUNTRY",  results.get(position));
	        
			startActivity(i);

		} else {
			// Jump to the TrailMapList
	    	Intent i = new Intent(getApplicationContext(), TrailMapList.class);
	    	
	        // Every other entry, whether a country or a region, goes straight to TrailMapList,
	        // with 4 as TYPE and the entry itself as STATE.
	        i.putExtra("TYPE",  4);
	        i.putExtra("STATE",  results.get(position));
	        
			startActivity(i);		
		}
	}
    
    //--------------------------------------
	//-- Call the list of maps for the region
    private void callResortList(int type) {

		// Launches TrailMapList with the three parallel arrays and the given type. newCodeArray
		// must be set before this call, because its length decides between launching and showing
		// the "No maps found" dialog.
		SharedPreferences settings = this.getSharedPreferences("MENU_STATUS", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		editor.commit();

    	Intent i = new Intent(this, TrailMapList.class);
    	
        i.putExtra("RESORT_CODE",  newCodeArray);
        i.putExtra("RESORT_DESC",  newDescArray);
        i.putExtra("PARENT",  newParentArray);
        i.putExtra("TYPE",  type);
        
		if (newCodeArray.length > 0) {		
	    	try {
    	        // The request code 0 is passed with the launch, and any exception thrown while
    	        // starting the activity is dropped without a message.
    	        startActivityForResult(i, 0);
	    	} catch (Exception e) {
	    	}
		} else {
			// No maps: tell the user
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("TrailMaps");
			builder.setMessage("No maps found");
			builder.setPositiveButton("Ok", null);
			
			builder.show();
		}
    }
    
	/** Flurry session tracking */
	@Override
	public void onStart() 
	{
		super.onStart();

		// The session key is read from a string resource. Each session opened here is closed in
		// onStop, so the two calls always come in pairs.
		FlurryAgent.onStartSession(this, (String)getResources().getText(R.string.FLURRY_KEY));

	}

	@Override
	public void onStop() 
	{
		super.onStop();

		FlurryAgent.onEndSession(this);		

	}    
	
	
    public static class RowItems 
    {
    	String region;
    	TextView txtRegion;
    	ImageView imgRegion;
    }

	/**
	 * Renders each entry of the shared list as a country_list_row and attaches the flag and
	 * map-icon click handlers for that row's position.
	 */
	private class RegionRowAdapter extends ArrayAdapter<String> {
	 
	    private ArrayList<String> regions;

	    public RegionRowAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
	            super(context, textViewResourceId, items);
	            this.regions = items;
	            
	            System.out.println("RegionRowAdapter");
	    }
	 
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	            View v = convertView;
	            
	            // A recycled row view is reused as it is. Only a null convertView causes a new row
	            // to be inflated.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.country_list_row, null);
	            }
	            
	            // regions is the same list object as results, so regions.get and results.get
	            // return the same entry for a given position.
	            String s = regions.get(position);
	            
	            if (s != null) {
	                 TextView tt = (TextView) v.findViewById(R.id.txtRegion);
	                 if (tt != null) {
	                      tt.setText(s);                            
	                 }
	                 
		            //---------------------------
					//-- Check if Maps are available
					//-- 
					try {
						// checks if Google Maps is available on the device
						Intent myIntent = new Intent(getBaseContext(), MapActivity.class);
					} catch (Error e) {
						Log.i("TrailRegionList", "Google Maps not available");
					}
						
					
					//--------------------------
					//-- Hide the map icon when Google Maps is not supported
			        if (!ValdavexTools.isGoogleMapsSupported(context)) {
			            // Whether the map icon is hidden depends on the device, not on the row, so
			            // a recycled view keeps a consistent state.
			            ImageView iv = (ImageView) v.findViewById(R.id.imgRegion);
			            if (iv != null) {
			                iv.setVisibility(View.GONE);
			            }
			        }
	                 
	                 
		            // The drawable name is the entry in lower case with spaces turned into
		            // underscores plus a suffix. For example, "UNITED STATES" becomes
		            // united_states_round_icon_128. getIdentifier returns 0 when no drawable has
		            // that name.
		            ImageView iv = (ImageView) v.findViewById(R.id.imgFlag);
		            
		            // Add the Image to the Cell
		            iv.setImageResource(getResources().getIdentifier(results.get(position).toLowerCase().replace(' ', '_') + "_round_icon_128", "drawable", 
		            												 getPackageName()));

	            }
	            
	            final View.OnClickListener imgListener = new View.OnClickListener() {
    				public void onClick(View viewParam){
                         
    					System.out.println("imgListener - " + regions.get(position));
                         
    					// Unlike the row and flag handlers, this test ignores case. A toast
    					// explains that the country is too large to map at once before
    					// TrailRegionList opens.
    					if (regions.get(position).compareToIgnoreCase("UNITED STATES") == 0 || regions.get(position).compareToIgnoreCase("CANADA") == 0) {
                             Toast.makeText(getBaseContext(), "Too many to show, please select a region", 
                            		 		Toast.LENGTH_LONG).show();

                             Log.i("TrailRegionList", "US or Canada");
                             
        				 	 // When clicked,  launch the Two Level List
        				 	 Intent i = new Intent(getApplicationContext(), TrailRegionList.class);
        				 	 
        				 	 i.putExtra("COUNTRY",  regions.get(position));
        				     
        					 startActivity(i);

                         } else {
                             Map<String, String> parms = new HashMap<String, String>();
                             parms.put("click source", "BrowseCountryList");
                             FlurryAgent.onEvent("GoogleMapView", parms);
                                 
                             Intent i = new Intent(getBaseContext(), TrailMapList.class);
                         	
                             i.putExtra("STATE", regions.get(position));
                             i.putExtra("START_MAP", true);

                             // Other entries open TrailMapList with START_MAP true, through
                             // ValdavexTools.startActivityIfAllowed rather than a direct
                             // startActivity.
                             ValdavexTools.startActivityIfAllowed(context, i);
     				 }
    				}
	            };
          
	         // Listeners are set again on every getView call, replacing those from an earlier
	         // position, so a recycled row always reacts for the entry it now shows.
	         v.findViewById(R.id.imgRegion).setOnClickListener(imgListener);
	         
	         
	         // The flag follows the same routing as onListItemClick: UNITED STATES and CANADA go
	         // to TrailRegionList, and anything else goes to TrailMapList with TYPE 4.
	         v.findViewById(R.id.imgFlag).setOnClickListener(new View.OnClickListener() {
	        	 public void onClick(View viewParam){

	        		// When clicked,  launch the Two Level List
	        		if (regions.get(position).compareTo("UNITED STATES") == 0 || regions.get(position).compareTo("CANADA") == 0) {

			        	Intent i = new Intent(getApplicationContext(), TrailRegionList.class);
			        	
			        	i.putExtra("COUNTRY",  regions.get(position));
			        	
						startActivity(i);
	
	        		} else {

	        			// Jump to the TrailMapList
	        	    	Intent i = new Intent(getApplicationContext(), TrailMapList.class);
	        	    	
	        	        i.putExtra("TYPE",  4);
	        	        i.putExtra("STATE",  regions.get(position));
	        	        
	    				startActivity(i);		        			
	        		}
				}
	         });
	        

	        return v;
	    }
	}

    private class DataRow {
    	
        private ArrayList<String> regionNames;
        private ArrayList<ImageView> regionImgMaps;
        
        public DataRow(){
        	
        }
        
        public void addRow(String name, ImageView iv) {
            regionNames.add(name);
            regionImgMaps.add(iv);
        }
        
        public String getName(int i) {
        	
            return regionNames.get(i);
        }

        public ImageView getImgMap(int i) {
        	
            return regionImgMaps.get(i);
        }

    }	
}
