/*
 * Lists the distinct states or regions that have resorts in one country or continent, read from
 * the local Maps database, and opens the map list for the one the user picks. onCreate turns the
 * TYPE extra into a country name and title, queries t_resorts, and fills the results list that the
 * row adapter displays. Tapping a row starts TrailMapList with that state; tapping the row's map
 * icon starts it with START_MAP set, through ValdavexTools.startActivityIfAllowed. The action
 * bar's home button returns to MainMenu.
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

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class TrailRegionList extends SherlockListActivity {

	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	/**
	 * Only the name is used: openOrCreateDatabase resolves it inside the app's private database
	 * directory and creates an empty file if none exists, in which case the query fails and the
	 * list stays empty.
	 */
	private static String DB_NAME = "Maps.db";
    static String[] RESORT_DESC = new String[] {""};
    static String[] RESORT_CODE  = new String[] {""};
    static String[] PARENT = new String[] {""};
    static String[] STATE = new String[] {""};
    static String[] COUNTRY = new String[] {""};
    /**
     * Holds the state names in query order; the adapter shares this same list, and both click
     * handlers index into it by position.
     */
    private ArrayList<String> results;
    private String newCodeArray[];
    private String newDescArray[];
    private String newParentArray[];
    private int type;
    private int Listposition[];
    /**
     * Kept so the inner adapter and its listeners can pass this activity as a Context to
     * ValdavexTools.
     */
    private final Context context = this;
    private RegionRowAdapter rrAdapter;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String stateCode = "";
        
        setContentView(R.layout.region_list);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The launching intent must carry extras: this getInt runs outside the try, so a null
        // bundle throws here before any list is shown.
        type = extras.getInt("TYPE");

		results =  new ArrayList<String>();
    
		try
		{
			SQLiteDatabase myDB = this.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			
			// The COUNTRY extra is only the fallback; a matching button id below overrides it, and
			// an unmatched TYPE queries with whatever COUNTRY held and leaves the title unchanged.
			stateCode = extras.getString("COUNTRY");
			if (type == R.id.btnStates || type == R.id.btnCountry1) {
				stateCode = "UNITED STATES";
				this.setTitle("United States");
			} else if (type == R.id.btnCanada || type == R.id.btnCountry2) {
				stateCode = "CANADA";
				this.setTitle("Canada");
			} else if (type == R.id.btnEurope) {
				stateCode = "EUROPE";
				this.setTitle("Europe");
			} else if (type == R.id.btnSouthAmerica) {
				stateCode = "SOUTH AMERICA";
				this.setTitle("South America");
			} else if (type == R.id.btnOceania) {
				stateCode = "OCEANIA";
				this.setTitle("Oceania");
			}

	        // DISTINCT makes each state appear once and ORDER BY sorts them by resort_state;
	        // passing the country as a bound argument keeps quotes in it from breaking the SQL.
	        Cursor cursor = myDB.rawQuery("Select distinct resort_state from t_resorts where " +
	                                          "resort_country = ? order by resort_state", new String[] {stateCode});
	            
	        int stateColum = cursor.getColumnIndex("resort_state");
	        String state = "";
	
	        if (cursor != null) {
		        while (cursor.moveToNext()) {
		        	state = cursor.getString(stateColum);
		        	results.add(state);
		        }
	        }

	        cursor.close();
	        myDB.close();
        }
		catch (Exception e)
		{

		}

		// Any failure above is swallowed, so the adapter is still built, over an empty or partly
		// filled list.
		rrAdapter = new RegionRowAdapter(this, R.layout.region_list_row, results);
    	setListAdapter(rrAdapter);
        ListView lv = (ListView)findViewById(R.layout.region_list);

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences settings = getSharedPreferences("MENU_STATUS", 0);
        settings.edit();
		
		switch (item.getItemId()) 
		{
        case android.R.id.home:
        	// app icon in action bar clicked; go home
        	Intent i = new Intent(this, MainMenu.class);
        	// CLEAR_TOP clears the activities above an existing MainMenu in the task, so pressing
        	// back from there does not return to this list.
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	break;
    	}
        
		// Returns true for every item, so items not handled by the switch are also reported as
		// consumed.
		return true;
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
       super.onListItemClick(l, v, position, id);
       System.out.println("ON_CLICK");
       System.out.println(v.getId());
       
       Intent i = new Intent(this, TrailMapList.class);
       // ArrayAdapter reports each row's id as its position, so id indexes results directly.
       i.putExtra("STATE", results.get((int)id));
       startActivity(i);
       
    }

	private void callResortList(int type)
	{
        SharedPreferences settings = getSharedPreferences("MENU_STATUS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.commit();

		Intent i = new Intent(this, TrailMapList.class);
		i.putExtra("RESORT_CODE", newCodeArray);
		i.putExtra("RESORT_DESC", newDescArray);
		i.putExtra("PARENT", newParentArray);
		i.putExtra("TYPE", type);
		
		// if we found maps then display them
		if (newCodeArray.length > 0 )
		{
			try	
			{
				startActivityForResult(i, 0);
			}
			catch (Exception ex)
			{
			}
		}
		else // no maps found
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("TrailMaps");
	        builder.setMessage("No maps found");
	        builder.setPositiveButton("Ok", null);
	        builder.show();
		}		
	}
	 
	public void onStart()
	{
		super.onStart();
		// The analytics key is read from a string resource; the session it opens ends in onStop.
		FlurryAgent.onStartSession(this, (String) this.getResources().getText(R.string.FLURRY_KEY));
	}
	
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public static class RowItems {
		String region;
		ImageView imgRegion;
		TextView txtRegion;
	}

	/**
	 * Binds each state name to a row with a text label and a map icon; regions is the same list
	 * the activity filled.
	 */
	private class RegionRowAdapter extends ArrayAdapter<String> {

		private ArrayList<String> regions;

		public RegionRowAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
				super(context, textViewResourceId, items);
	
				this.regions = items;
				System.out.println("RegionRowAdapter");
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			
			Log.i("TrailRegionList", "getView");
	
			// Recycled rows arrive as convertView and are reused; a new row is inflated only when
			// none is offered.
			if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.region_list_row, null);
		    }
	
		    String s = regions.get(position);
			
		    if (s != null) 
		    {
		            TextView tt = (TextView) v.findViewById(R.id.txtRegion);
		            if (tt != null) 
		            {
		                  tt.setText(s);
		            }
        
		            // Building an Intent for LocationMapView makes that class resolve; if it
		            // cannot, the Error is caught and only logged, so this block affects nothing
		            // but the log.
		            try {
		                    Intent intent = new Intent(getBaseContext(), LocationMapView.class);
		                    Log.i("TrailRegionList", "Google Maps available");
		            }
		            catch (Error e)
		            {
		                    Log.i("TrailRegionList", "Google Maps not available");
		            }
        
		            // The map icon is hidden when ValdavexTools reports no Google Maps support on
		            // this device.
		            if (!ValdavexTools.isGoogleMapsSupported(context)){
		                    ImageView iv = (ImageView)v.findViewById(R.id.imgRegion);
		                    if (iv != null)
		            		    iv.setVisibility(View.GONE);
		            }
		    }

		    //  Listener for when we click on image
		    View.OnClickListener imgListener = new View.OnClickListener() {
		            public void onClick(View v) {
		                    boolean isInstalled = ValdavexTools.isMapsInstalled(getBaseContext());
		                    System.out.println("imgListeners - " + regions.get(position));

		                    Intent i = new Intent(getBaseContext(), TrailMapList.class);
		                    i.putExtra("STATE", regions.get(position));
		                    // START_MAP set to true is the only difference from a plain row click,
		                    // which sends STATE alone.
		                    i.putExtra("START_MAP", true);
		                    
		                    ValdavexTools.startActivityIfAllowed(context, i);

		            }
		    };


		    // The listener is attached even when the icon is GONE; a hidden view cannot be tapped,
		    // so it then has no effect.
		    v.findViewById(R.id.imgRegion).setOnClickListener(imgListener);

		    return v;
		}
	}
}
