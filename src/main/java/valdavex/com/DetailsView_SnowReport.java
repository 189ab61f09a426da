/*
 * Shows the snow report for one resort whose code arrives in the launching intent. onCreate builds
 * a SnowReport from that code and either fills the screen at once or, when needsUpdating says so,
 * refreshes the report on a worker thread. The worker reports back through the Handler with codes
 * 0 (success), 37 (failure) and 27 (hide the progress bar), so every view change runs on the UI
 * thread. populateData copies each usable report field into its TextView and reveals its label,
 * then asks isDataCurrent and, if that is false, logs a Flurry event and shows an outdated notice.
 * The action bar menu is handled by ActionBarOperations, and onStart and onStop open and close a
 * Flurry session.
 */
package valdavex.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class DetailsView_SnowReport extends SherlockActivity {
	/**
	 * Created in onCreate before the worker thread starts; the worker calls update() on it and the
	 * UI thread later reads its fields in populateData.
	 */
	private SnowReport mySnowReport;
	/**
	 * Hidden only when a code 27 message is handled.
	 */
	private ProgressBar pb;
	private boolean updateSuccess;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, which
	 * is the main thread, so messages posted from the worker thread are handled where views may be
	 * touched.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 = snow data updated, 27 = hide progress bar, 37 = snow update failed
            switch (msg.what) {
            // populateData itself queues a 27, so a successful update also ends with the progress
            // bar hidden.
            case 0: populateData(); break;
            case 27: {Log.i("Handler","case 27 - pb.GONE");pb.setVisibility(View.GONE); break; }
            // The worker sends 37 before 27 on the same handler, so the failure text appears first
            // and the progress bar is hidden afterwards.
            case 37: { TextView tv = (TextView) findViewById(R.id.lblSnowStatus); 
            	tv.setText("Unable to connect to the snow service.  Please check your " +
            			"connection and try again."); tv.setVisibility(View.VISIBLE);
            	} break;
            default: break;
            }
        }
    };
			
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry a "RESORT_CODE" string extra, because the code below
        // dereferences extras and builds the report from that value.
        Bundle extras = getIntent().getExtras();
        // requestFeature has to run before setContentView; Android throws if a window feature is
        // requested after the content is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // Inflate your view
        setContentView(R.layout.details_snowreport);
        
        // With the home button enabled, taps on the app icon reach onOptionsItemSelected and are
        // passed on to ActionBarOperations.
        getSupportActionBar().setHomeButtonEnabled(true);
        // Set up your ActionBar		
                
        pb = (ProgressBar)findViewById(R.id.ProgressBar01);        
        
        // The report's name is read on the next line for the page title, so it must be usable
        // straight after construction, before any update.
        mySnowReport = new SnowReport(extras.getString("RESORT_CODE"));
        setTitle(mySnowReport.name);														// set the title on the details page
		
		//Starts update
        System.out.println("start snow update");
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()){
        	System.out.println("start snow updateA");
        }
        // A refresh goes on a separate thread so the network work stays off the UI thread; a
        // report that needs no refresh is shown synchronously in the else branch.
        if (mySnowReport.needsUpdating()){
        	System.out.println("snow.needsUpdating == true");
        	    // This thread touches no views; it only calls update() and posts result codes to
        	    // the handler.
        	    new Thread(){
            public void run(){
            	System.out.println("start snow run1");
            	// A false result sends 37 then 27; success sends only 0, and populateData then
            	// sends the 27.
            	if (mySnowReport.update() == false){
            		System.out.println("update = false");
        			handler.sendEmptyMessage(37);
        			handler.sendEmptyMessage(27);
        		}
        		else{
        			System.out.println("else1");
        			handler.sendEmptyMessage(0);
        		}
            }
            }.start();
        }
        else{
        // Runs on the UI thread during onCreate; the 27 it sends is queued and hides the progress
        // bar once onCreate has returned.
        populateData();    
        }
    }
    /**
     * Must run on the UI thread because it looks up and changes views; both callers meet this,
     * either directly from onCreate or through handler code 0.
     */
    private void populateData(){
    	System.out.println("populating data");
   		// Sent as a message rather than hiding the bar directly, so the hide happens after this
   		// method and the current message finish.
   		handler.sendEmptyMessage(27);
   		//Populates all of the resort info into the detail view
   		System.out.println("populating name");
   		// A field is shown only when it is non-null, non-empty and not "N/A" in any case; for
   		// example "n/a" is skipped because compareToIgnoreCase returns 0, while "12 cm" is
   		// displayed and sets data_current.
   		if (mySnowReport.snowfall != null && mySnowReport.snowfall.compareToIgnoreCase("") != 0 && mySnowReport.snowfall.compareToIgnoreCase("N/A") != 0 ){
   			System.out.println("populated snowfall["+mySnowReport.snowfall+"]");
   			TextView snowfall = (TextView) findViewById(R.id.dataSnowfall);
			snowfall.setText(mySnowReport.snowfall);
			findViewById(R.id.dataSnowfall).setVisibility(View.VISIBLE);
			findViewById(R.id.lblSnowfall).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		System.out.println("populated snowfall["+mySnowReport.snowfall+"]");
		if (mySnowReport.surface != null && mySnowReport.surface.compareToIgnoreCase("") != 0 && mySnowReport.surface.compareToIgnoreCase("N/A") != 0 ){
   			TextView surface = (TextView) findViewById(R.id.dataSurface);
			surface.setText(mySnowReport.surface);
			findViewById(R.id.dataSurface).setVisibility(View.VISIBLE);
			findViewById(R.id.lblSurface).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.base != null && mySnowReport.base.compareToIgnoreCase("") != 0 && mySnowReport.base.compareToIgnoreCase("N/A") != 0 ){
   			TextView base = (TextView) findViewById(R.id.dataBase);
			base.setText(mySnowReport.base);
			findViewById(R.id.dataBase).setVisibility(View.VISIBLE);
			findViewById(R.id.lblBase).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		// Unlike most fields, the upper and lower base labels also get their text set here in
		// code.
		if (mySnowReport.upper_base != null && mySnowReport.upper_base.compareToIgnoreCase("") != 0 && mySnowReport.upper_base.compareToIgnoreCase("N/A") != 0 ){
   			TextView upperBase = (TextView) findViewById(R.id.dataUpperBase);
   			upperBase.setText(mySnowReport.upper_base);
   			TextView upperLabel = (TextView) findViewById(R.id.lblUpperBase);
   			upperLabel.setText("Upper base: ");
   			findViewById(R.id.dataUpperBase).setVisibility(View.VISIBLE);
   			findViewById(R.id.lblUpperBase).setVisibility(View.VISIBLE);
   			mySnowReport.data_current = true;
   		}
		if (mySnowReport.lower_base != null && mySnowReport.lower_base.compareToIgnoreCase("") != 0 && mySnowReport.lower_base.compareToIgnoreCase("N/A") != 0){
   			TextView lowerBase = (TextView) findViewById(R.id.dataLowerBase);
   			lowerBase.setText(mySnowReport.lower_base);
   			TextView lowerLabel = (TextView) findViewById(R.id.lblLowerBase);
   			lowerLabel.setText("Lower base: ");
   			findViewById(R.id.dataLowerBase).setVisibility(View.VISIBLE);
			findViewById(R.id.lblLowerBase).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.open_terrain != null && mySnowReport.open_terrain.compareToIgnoreCase("") != 0 && mySnowReport.open_terrain.compareToIgnoreCase("N/A") != 0){
   			TextView open_terrain = (TextView) findViewById(R.id.dataOpenTerrain);
   			open_terrain.setText(mySnowReport.open_terrain);
			findViewById(R.id.dataOpenTerrain).setVisibility(View.VISIBLE);
			findViewById(R.id.lblOpenTerrain).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.on_piste != null && mySnowReport.on_piste.compareToIgnoreCase("") != 0 && mySnowReport.on_piste.compareToIgnoreCase("N/A") != 0){
   			TextView on_piste = (TextView) findViewById(R.id.dataOnPiste);
   			on_piste.setText(mySnowReport.on_piste);
			findViewById(R.id.dataOnPiste).setVisibility(View.VISIBLE);
			findViewById(R.id.lblOnPiste).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.off_piste != null && mySnowReport.off_piste.compareToIgnoreCase("") != 0 && mySnowReport.off_piste.compareToIgnoreCase("N/A") != 0){
   			TextView off_piste = (TextView) findViewById(R.id.dataOffPiste);
   			off_piste.setText(mySnowReport.off_piste);
			findViewById(R.id.dataOffPiste).setVisibility(View.VISIBLE);
			findViewById(R.id.lblOffPiste).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.resort_runs != null && mySnowReport.resort_runs.compareToIgnoreCase("") != 0 && mySnowReport.resort_runs.compareToIgnoreCase("N/A") != 0){
   			TextView resort_runs = (TextView) findViewById(R.id.dataResortRuns);
   			resort_runs.setText(mySnowReport.resort_runs);
			findViewById(R.id.dataResortRuns).setVisibility(View.VISIBLE);
			findViewById(R.id.lblResortRuns).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.lifts != null && mySnowReport.lifts.compareToIgnoreCase("") != 0 && mySnowReport.lifts.compareToIgnoreCase("N/A") != 0){
   			TextView lifts = (TextView) findViewById(R.id.dataLifts);
   			lifts.setText(mySnowReport.lifts);
			findViewById(R.id.dataLifts).setVisibility(View.VISIBLE);
			findViewById(R.id.lblLifts).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.grooming != null && mySnowReport.grooming.compareToIgnoreCase("") != 0 && mySnowReport.grooming.compareToIgnoreCase("N/A") != 0){
   			TextView grooming = (TextView) findViewById(R.id.dataGrooming);
   			grooming.setText(mySnowReport.grooming);
			findViewById(R.id.dataGrooming).setVisibility(View.VISIBLE);
			findViewById(R.id.lblGrooming).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.terrain_park != null && mySnowReport.terrain_park.compareToIgnoreCase("") != 0 && mySnowReport.terrain_park.compareToIgnoreCase("N/A") != 0){
			TextView terrain_park = (TextView) findViewById(R.id.dataTerrainPark);
   			terrain_park.setText(mySnowReport.terrain_park);
			findViewById(R.id.dataTerrainPark).setVisibility(View.VISIBLE);
			findViewById(R.id.lblTerrainPark).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		// The update time has no separate label; its text carries the "Last Updated: " prefix
		// instead.
		if (mySnowReport.update != null && mySnowReport.update.compareToIgnoreCase("") != 0 && mySnowReport.update.compareToIgnoreCase("N/A") != 0){
   			TextView update = (TextView) findViewById(R.id.dataUpdate);
   			update.setText("Last Updated: "+mySnowReport.update);
			findViewById(R.id.dataUpdate).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.snowmaking != null && mySnowReport.snowmaking.compareToIgnoreCase("") != 0 && mySnowReport.snowmaking.compareToIgnoreCase("N/A") != 0){
   			TextView snowmaking = (TextView) findViewById(R.id.dataSnowmaking);
   			snowmaking.setText(mySnowReport.snowmaking);
			findViewById(R.id.dataSnowmaking).setVisibility(View.VISIBLE);
			findViewById(R.id.lblSnowmaking).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		if (mySnowReport.snow_comment != null && mySnowReport.snow_comment.compareToIgnoreCase("") != 0 && mySnowReport.snow_comment.compareToIgnoreCase("N/A") != 0){
   			TextView snow_comment = (TextView) findViewById(R.id.dataComments);
   			snow_comment.setText(mySnowReport.snow_comment);
			findViewById(R.id.dataComments).setVisibility(View.VISIBLE);
			findViewById(R.id.lblComments).setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}
		// Only the status label's visibility is changed here; dataStatus just gets its text, and
		// the same view is reused for the outdated notice below.
		if (mySnowReport.status != null && mySnowReport.status.compareToIgnoreCase("") != 0 && mySnowReport.status.compareToIgnoreCase("N/A") != 0){
   			TextView status = (TextView) findViewById(R.id.dataStatus);
   			status.setText(mySnowReport.status);
   			TextView lblStatus = (TextView) findViewById(R.id.lblStatus);
   			lblStatus.setVisibility(View.VISIBLE);
			mySnowReport.data_current = true;
   		}   		
   		// This file only ever sets data_current to true, once per field that was shown; the
   		// decision to show the outdated notice is left to isDataCurrent.
   		if(!mySnowReport.isDataCurrent()) {
			Map<String, String> parms = new HashMap<String, String>(); 
			parms.put("resort_code", mySnowReport.resort_code);
			// The event carries the resort code, so outdated reports can be grouped per resort.
			FlurryAgent.onEvent("SNOWREPORT_Outdated", parms);
			TextView status = (TextView) findViewById(R.id.dataStatus);
   			// This replaces any status text set above, so the notice wins over the report's own
   			// status.
   			status.setText(getString(R.string.SNOWREPORT_Outdated_Info));
		}
   	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	 
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getSupportMenuInflater().inflate(R.layout.action_menu_trailview, menu);
	    // mySnowReport is set in onCreate, which runs before the options menu is created, so the
	    // resort code is available here; ActionBarOperations gets the inflated menu before the
	    // superclass does.
	    return super.onCreateOptionsMenu(ActionBarOperations.onCreateOptionsMenu(menu,mySnowReport.resort_code));
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every menu selection, including the home button, is handled by ActionBarOperations with
    	// this resort's code.
    	return ActionBarOperations.onOptionsItemSelected(this, item, mySnowReport.resort_code);
    }
    @Override
	public void onStart()
    {
            super.onStart();
            // The Flurry key comes from a string resource; this session is closed in onStop, so
            // each visible period of the activity is one session.
            FlurryAgent.onStartSession(this, (String)getResources().getText(R.string.FLURRY_KEY));
    }
    @Override
	public void onStop()
    {
            super.onStop();
            // Pairs with the session opened in onStart.
            FlurryAgent.onEndSession(this);

    }
}
