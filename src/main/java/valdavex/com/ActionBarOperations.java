/*
 * Routes action-bar menu selections for a resort screen to the matching activity, and builds the
 * resort-specific part of that menu. onCreateOptionsMenu adds webcam and map entries whose item
 * ids are list indexes. onOptionsItemSelected later reads those ids back as indexes, so both
 * methods must agree on the group constants and on the order of the Webcam and ResortMaps lists.
 * Most cases record a Flurry event tagged with the resort code before launching an activity that
 * receives the resort code as its RESORT_CODE extra.
 */
package valdavex.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import valdavex.com.satellite.SatelliteView;

public class ActionBarOperations {

	/**
	 * Group and item ids that tell the generated webcam and map entries apart from the fixed menu
	 * ids; the same constants are used when the entries are added and when a selection is decoded.
	 */
	private static int WEBCAM_MENU_GROUP  	= 1847;
	private static int WEBCAM_SINGLE      	= 1846;
	private static int MAP_MENU_GROUP     	= 46165;
	
	/**
	 * Handles a menu selection for the resort given by resort_code and returns true on every path,
	 * so the selection counts as handled even when no branch matches.
	 */
	public static boolean onOptionsItemSelected(Context c, MenuItem item, String resort_code) {
		Map<String, String> parms;
		switch (item.getItemId()){
    		case android.R.id.home:
    			parms = new HashMap<String, String>();
    	    	parms.put("click source", "ActionBarOperations");
    	    	FlurryAgent.onEvent("ActionBar_Home", parms);
    			Intent homeIntent = new Intent(c, MainMenu.class);
    			// CLEAR_TOP returns to an existing MainMenu in the task by finishing the
    			// activities above it, instead of stacking a new one.
    			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			c.startActivity(homeIntent);
    		break;
    		case R.id.menu_weather: {
           		parms = new HashMap<String, String>();
    			parms.put("weatherreport", resort_code);
    	    	parms.put("click source", "ActionBarOperations");
    	    	FlurryAgent.onEvent("WEATHER", parms);
    			Intent intent = new Intent();
    			intent.setClass(c, DetailsView_WeatherReport.class);
				intent.putExtra("RESORT_CODE", resort_code);
				intent.putExtra("TAB", 1);
				ValdavexTools.startActivityIfAllowed(c, intent);
    		}
    		break;
    		case R.id.menu_snow:
        		SnowReport mySnowReport = new SnowReport(resort_code);
        		// When the report is unavailable, only an alert with a dismissing Ok button is
        		// shown and no activity is started.
        		if (!mySnowReport.isAvailable()){
        			parms = new HashMap<String, String>();
        			parms.put("map", resort_code);
        	    	parms.put("click source", "ActionBarOperations");
        	    	FlurryAgent.onEvent("SNOWREPORT_MISSING", parms);
        			AlertDialog.Builder alert = new AlertDialog.Builder(c);
        			alert.setTitle("TrailMaps");
        			alert.setMessage("Snow report not available");
        			alert.setPositiveButton("Ok", null);
        			alert.show();
        		}else{
        			parms = new HashMap<String, String>();
        			parms.put("map", resort_code);
        	    	parms.put("click source", "ActionBarOperations");
        	    	FlurryAgent.onEvent("SNOWREPORT_LOAD", parms);
               		Intent intent = new Intent(c, DetailsView_SnowReport.class);
               		intent.putExtra("RESORT_CODE", resort_code);
               		if (!mySnowReport.isAvailable()){
               			intent.putExtra("TAB", 1);
               		}
               		ValdavexTools.startActivityIfAllowed(c, intent);
        		}
    		break;
    		case R.id.menu_resort:
           		parms = new HashMap<String, String>();
    			parms.put("map", resort_code);
    	    	parms.put("click source", "ActionBarOperations");
    	    	FlurryAgent.onEvent("MORE_INFO", parms);
    			Intent resortIntent = new Intent(c, DetailsView_ResortInfo.class);
				resortIntent.putExtra("RESORT_CODE", resort_code);
				ValdavexTools.startActivityIfAllowed(c, resortIntent);
    		break;
    		case R.id.menu_osm: {
    			Log.i("ActionBarOperations", "case osm");
        	   	parms = new HashMap<String, String>();
        		parms.put("OSM", resort_code);
        		parms.put("click source", "ActionBarOperations");
        		FlurryAgent.onEvent("OSM", parms);
        		Intent osmIntent  = new Intent();
        		osmIntent.setClass(c, SatelliteView.class);
        		osmIntent.putExtra("RESORT_CODE", resort_code);
        		c.startActivity(osmIntent);
    		}
    		break;
    		case R.id.menu_fav:
        		// Toggles membership: a resort already in favorites is removed, otherwise it is
        		// added.
        		if (ManageFavorites.inFavorites(c, resort_code)){
        			ManageFavorites.removeFromFavorites(c, resort_code);
        	    }else{
        	    	ManageFavorites.addToFavorites(c, resort_code);
        	    }
    		break;
    		default:
    			// Items not matched above are decoded by group first, then by the single-webcam
    			// id, then by any other nonzero id; an item with id 0 outside both groups does
    			// nothing.
    			if (item.getGroupId() == WEBCAM_MENU_GROUP){
    				Log.i("ActionBarOperations", "case default webcam");					
					Webcam myWebcam = new Webcam(resort_code);
					Intent webcamIntent=new Intent();
					webcamIntent.setClassName("valdavex.com", "valdavex.com.DetailsView_Webcam");
					// The item id is the webcam's list index assigned in onCreateOptionsMenu; for
					// example, with three webcams the second entry has id 1 and opens
					// webcam_url.get(1).
					webcamIntent.putExtra("URL", myWebcam.webcam_url.get(item.getItemId()));
					webcamIntent.putExtra("NAME", myWebcam.webcam_name.get(item.getItemId()));
					webcamIntent.putExtra("RESORT_CODE", resort_code);
					parms = new HashMap<String, String>();
					parms.put("webcam", resort_code);
			    	parms.put("click source", "ActionBarOperations");
					FlurryAgent.logEvent("WEBCAM", parms);
					ValdavexTools.startActivityIfAllowed(c, webcamIntent);
    			}else if (item.getGroupId() == MAP_MENU_GROUP){
    				Log.i("ActionBarOperations", "case default maps");
    				parms = new HashMap<String, String>();
					parms.put("mapname", resort_code);
			    	parms.put("click source", "ActionBarOperations");
					FlurryAgent.logEvent("MAP_LOAD", parms);
    				Intent mapIntent = new Intent();
    				mapIntent.setClassName("valdavex.com", "valdavex.com.TrailMapView");
    				// Grab the Resorts Maps
    				ResortMaps rm = new ResortMaps(resort_code);
    				// As with webcams, the item id is the index that was passed to getMapDesc when
    				// the entry was added, so it selects the matching map code.
    				mapIntent.putExtra("MAP_NAME", rm.getMapCode(item.getItemId()));
    				mapIntent.putExtra("RESORT_CODE", resort_code);
    				c.startActivity(mapIntent);
    			}else if (item.getItemId() == WEBCAM_SINGLE){
    				Log.i("ActionBarOperations", "case default webcam single");
    				 parms = new HashMap<String, String>();
    				parms.put("webcam", resort_code);
			    	parms.put("click source", "ActionBarOperations");
    				FlurryAgent.logEvent("WEBCAM", parms);
					Webcam myWebcam = new Webcam(resort_code);
					Intent webcamIntent=new Intent();
					webcamIntent.setClassName("valdavex.com", "valdavex.com.DetailsView_Webcam");
					// The single-webcam entry carries no index, so the first and only webcam, at
					// index 0, is used.
					webcamIntent.putExtra("URL", myWebcam.webcam_url.get(0));
					webcamIntent.putExtra("NAME", myWebcam.webcam_name.get(0));
					webcamIntent.putExtra("RESORT_CODE", resort_code);
					parms = new HashMap<String, String>();
					parms.put("webcam", resort_code);
				    parms.put("click source", "ActionBar Menu");
					FlurryAgent.logEvent("WEBCAM", parms);
					ValdavexTools.startActivityIfAllowed(c, webcamIntent);
    			}else if (item.getItemId() != 0){
    				Log.i("ActionBarOperations","case DEFAULT ELSE");
    				ResortMaps maps = new ResortMaps(resort_code);
    				// Opens the trail map without a MAP_NAME extra only when the resort has
    				// exactly one map; with no maps or several maps, this branch does nothing.
    				if (maps.getCount() == 1){
    					parms = new HashMap<String, String>();
        	    	    parms.put("mapname", resort_code);
        	    	    parms.put("click source", "ActionBarOperations");
        	    	    FlurryAgent.logEvent("MAP_LOAD", parms);
    					Intent mapIntent = new Intent(c, TrailMapView.class);
    					mapIntent.putExtra("RESORT_CODE", resort_code);
    					c.startActivity(mapIntent);
    				}
    			}
    		break;
    	}
		return true;
	}
	
	/**
	 * Variant for screens without a resort: every case receives a null resort code, both in its
	 * extras and in its Flurry parameters.
	 */
	static boolean onOptionsItemSelected(Context c, MenuItem item){
		return onOptionsItemSelected(c, item, null);
	}

	/**
	 * Adds resort-specific entries to a menu that must already contain an item R.id.menu_maps with
	 * a submenu, because findItem would otherwise give null when the resort has several maps.
	 * Returns the same menu.
	 */
	public static Menu onCreateOptionsMenu(Menu menu, String resort_code) {
		int i;
		Webcam myWebcam = new Webcam(resort_code);
		// One webcam gets a plain item with id WEBCAM_SINGLE; several webcams get a submenu whose
		// item ids run from 0 to count-1 in group WEBCAM_MENU_GROUP; no webcams adds nothing.
		if (myWebcam.getCount() == 1){
			menu.add(0, WEBCAM_SINGLE, 0, "Webcam");
		  }else if (myWebcam.getCount() > 1){
			  Log.i("ActionBarOperations", "Webcams: " + String.valueOf(myWebcam.getCount()));
			  SubMenu sub = menu.addSubMenu("Webcam");
	  		  for (i = 0; i < myWebcam.getCount(); i++){
	  			  sub.add(WEBCAM_MENU_GROUP, i, 0, myWebcam.webcam_name.get(i));
	  		  }
	  	}
		ResortMaps myResortMaps = new ResortMaps(resort_code);
		// With one map or none, the maps submenu is left as it is.
		if (myResortMaps.getCount() > 1){
			Log.i("ActionBarOperations", "Maps");
			SubMenu subM = menu.findItem(R.id.menu_maps).getSubMenu();
			for (i = 0; i < myResortMaps.getCount(); i++){
				subM.add(MAP_MENU_GROUP, i, 0, myResortMaps.getMapDesc(i));
			}
		}
		return menu;
	}
}
