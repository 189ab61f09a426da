/*
 * Builds a scrolling list of countries and regions read from the local resort database, one row
 * per name, each with a round icon and a label. onCreate queries the database, then creates a row
 * for each result. The row and its icon both open the same next screen: the region list for UNITED
 * STATES or CANADA, and the trail map list for any other name. Flurry sessions are opened in
 * onStart and closed in onStop.
 */
package valdavex.com;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class BrowseCountry extends SherlockActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        final ArrayList<String> results = new ArrayList<String>();
        
        try{
        	SQLiteDatabase myDB= openOrCreateDatabase(getString(R.string.DB_NAME), Context.MODE_PRIVATE, null);
			
        	// states of countries other than US/Canada, merged with the country names
        	String query = "select distinct resort_state  "
        				   + "from t_resorts "
        				   + "where resort_country not in ('UNITED STATES', 'CANADA') "
        				   + "union "
        				   + "select distinct resort_country "
        				   + "from t_resorts "
        				   + "where resort_country not in ('EUROPE', 'OCEANIA', 'SOUTH AMERICA')";
        	// The union drops duplicates, and its single result column takes the name resort_state
        	// from the first select. That is why the country names from the second select are also
        	// read under that column. As a result, UNITED STATES and CANADA appear only as country
        	// names, while other countries also contribute their state values.
        	Cursor c = myDB.rawQuery(query, null);
			int countryColumn = c.getColumnIndex("resort_state");
	
			if (c !=  null){
				while (c.moveToNext()) {
					String country = c.getString(countryColumn);
					results.add(country);
				}
			}
			c.close();
			myDB.close();
        }catch (Exception e){
        	e.printStackTrace();
        }
   
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout browseCountry = (RelativeLayout) inflater.inflate(R.layout.browse_country, null);
        
        ScrollView scroll = (ScrollView) browseCountry.findViewById(R.id.browseCountryScroll);
        
        LinearLayout layoutCountryList = new LinearLayout(BrowseCountry.this);
        layoutCountryList.setOrientation(LinearLayout.VERTICAL);
        // The list fills the scroll view's width and grows with its rows; params below makes each
        // label fill its row.
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutCountryList.setLayoutParams(lp);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        for (int i = 0; i< results.size(); i++){
        	Log.i("BrowseCountry", "Addding: " + results.get(i)); 
		
        	LinearLayout layoutCountry = new LinearLayout(BrowseCountry.this);
        	
        	ImageButton imgButton = new ImageButton(BrowseCountry.this);
        	TextView txtView = new TextView(BrowseCountry.this);
	
        	// Copied into a final local so that each row's listeners keep their own name.
        	final String state = results.get(i);
        	
        	layoutCountry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// compareTo returning 0 is an exact, case-sensitive match, so only the
					// upper-case names from the query lead to the region list.
					if ((state.compareTo("UNITED STATES") == 0) || (state.compareTo("CANADA") == 0)){
						Intent i = new Intent(getApplicationContext(), TrailRegionList.class);
			    		   	i.putExtra("COUNTRY", state);
				  	   	  	startActivity(i);
					}else{
						Intent i = new Intent(getApplicationContext(), TrailMapList.class);
						i.putExtra("TYPE", 4);
						i.putExtra("STATE", state);
						startActivity(i);
					}
				}
			});
        	imgButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if ((state.compareTo("UNITED STATES") == 0) || (state.compareTo("CANADA") == 0)){
						Intent i = new Intent(getApplicationContext(), TrailRegionList.class);
			    		   	i.putExtra("COUNTRY", state);
				  	   	  	startActivity(i);
					}else{
						Intent i = new Intent(getApplicationContext(), TrailMapList.class);
						i.putExtra("TYPE", 4);
						i.putExtra("STATE", state);
						startActivity(i);
					}
				}
			});
        	// Removing the background leaves only the icon image visible.
        	imgButton.setBackgroundDrawable(null);
        	// The icon is looked up by name, lower-cased with spaces turned into underscores; for
        	// example, UNITED STATES gives united_states_round_icon_128 in drawable. getIdentifier
        	// yields 0 when no such drawable exists.
        	imgButton.setImageResource(
        			getResources().getIdentifier(
        					results.get(i).toLowerCase().replace(' ', '_') + "_round_icon_128",
        					"drawable", 
        					getPackageName()));
        	imgButton.setMaxHeight(128);
        	imgButton.setMaxWidth(128);
        	imgButton.setClickable(true);
        	imgButton.setAdjustViewBounds(true);
        	txtView.setLayoutParams(params);
        	txtView.setMinHeight(36);
        	txtView.setTextSize(24);
        	txtView.setGravity(Gravity.CENTER_VERTICAL);
        	txtView.setText(results.get(i));
      
        	layoutCountry.addView(imgButton);
        	layoutCountry.addView(txtView);
        
        	layoutCountryList.addView(layoutCountry);
        }
        
        scroll.addView(layoutCountryList);
        
        setContentView(browseCountry);
	}
	
	/**
	 * No items are added, and every selection, including the home button enabled in onCreate, is
	 * reported as handled without any action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Each session started here is ended in onStop, so Flurry sessions stay paired with the
	    // period the screen is visible.
	    FlurryAgent.onStartSession(this, (String) getResources().getText(R.string.FLURRY_KEY));
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
}
