package valdavex.com;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

/**
 * Shows the weather tabs for one resort. It expects a RESORT_CODE string extra and reads it again
 * in each tab listener.
 */
public class DetailsView_WeatherReport extends SherlockFragmentActivity {
	private WeatherReport myWeatherReport;			//weather data of the selected resort
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //get the intent argument and store in a final variable so we can send it to each fragment
        final Bundle extras = getIntent().getExtras();
        
        System.out.println("find weather fragments");
    	
        //use the progress bar so the user knows we're doing "something"
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(true);
        
        //build the weather report for the passed in RESORT_CODE
        myWeatherReport = new WeatherReport(extras.getString("RESORT_CODE"));
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        											 
     	ActionBar.Tab wwoTab = actionBar.newTab();
    	wwoTab.setText("World Weather");
     	final DetailsView_WWO fragWWO = new DetailsView_WWO();	
     	
    	wwoTab.setTabListener(new ActionBar.TabListener() {
    	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    	    	// The resort code is set on every selection, before replace() puts this fragment
    	    	// into the activity's content area.
    	    	fragWWO.setResort_code(extras.getString("RESORT_CODE"));
    	        ft.replace(android.R.id.content, fragWWO);
    	    }

    	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
    	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
    	});
   

    	//display noaa tab if compare is United States
        if (myWeatherReport.country.compareToIgnoreCase("UNITED STATES") == 0)
        {
        	// The NOAA tab is added before the World Weather tab, so for a US resort NOAA sits at
        	// index 0 and World Weather at index 1. It is added unselected; the preference below
        	// picks the tab shown first.
        	ActionBar.Tab noaaTab = actionBar.newTab();
        	final DetailsView_NOAA fragNOAA = new DetailsView_NOAA();
        	noaaTab.setText("NOAA");
        	noaaTab.setTabListener(new ActionBar.TabListener() {
               	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
               		fragNOAA.setResort_code(extras.getString("RESORT_CODE"));
   	               	ft.replace(android.R.id.content, fragNOAA);
               	}
               	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
               	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
           	});
        	actionBar.addTab(noaaTab, false);
        }
        // For a non-US resort this is the only tab, at index 0.
        actionBar.addTab(wwoTab);
        
        //select the NOAA tab for US ski areas when it is the preferred provider
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // "WWO" is used when the preference has never been set.
        String defaultWeatherProvider = sharedPref.getString("Default_Weather_Provider", "WWO");
        // Index 0 is the NOAA tab only when this country check matches the one that added that
        // tab, so both checks must stay the same.
        if (defaultWeatherProvider.equals("NOAA") && (myWeatherReport.country.compareToIgnoreCase("UNITED STATES") == 0))
    		actionBar.setSelectedNavigationItem(0);
        else
    		actionBar.selectTab(wwoTab);
    }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
	   getSupportMenuInflater().inflate(R.layout.action_menu_trailview, menu);
	   // The shared menu items are bound to the resort code held by the weather report.
	   return (super.onCreateOptionsMenu(ActionBarOperations.onCreateOptionsMenu(menu, myWeatherReport.resort_code)));
   }

   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       return ActionBarOperations.onOptionsItemSelected(this, item, myWeatherReport.resort_code);
   }
	
   @Override
   public void onStart() {
      super.onStart();
      FlurryAgent.onStartSession(this, (String) this.getResources().getText(R.string.FLURRY_KEY));
   }
        
        
   @Override
   public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
   }
}
