/*
 * Displays one resort's snow report, weather and resort details in a tabbed Android screen, and
 * opens webcams and the resort website from it. Data reaches the views through the handler:
 * message 0 fills the snow report views from mySnowReport, 1 fills the weather views from
 * myWeatherReport and 2 fills the resort views from myResortInfo. Messages 27, 28 and 37 hide the
 * two progress bars or show a connection error. Forecast snowfall is estimated from precipitation
 * and average temperature, and weather icons are cached as files under SAVE_PATH. Webcam launches
 * pass through a download counter, also kept under SAVE_PATH, and each load or click is logged as
 * a Flurry event.
 */
package valdavex.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SnowReportView extends TabActivity{

	/**
	 * Directory shared by the icon cache in getWeatherIcon and by the download counter that
	 * startActivityIfAllowed reads and increments through ValdavexTools. Because it is static, any
	 * reassignment applies to every instance of this activity.
	 */
	private static String SAVE_PATH = Environment.getExternalStorageState() + "//TrailMaps";


	/**
	 * Read by populateData when message 0 arrives, so it must be set before that message is sent;
	 * populateData also writes its data_current flag.
	 */
	private SnowReport mySnowReport;
	/**
	 * Read by populateDataWeather and onCreateOptionsMenu without a null check, so it must be set
	 * before message 1 is sent or the options menu is built.
	 */
	private WeatherReport myWeatherReport;
	/**
	 * Read by populateDataResort, which skips all work when it is null, and by
	 * onContextItemSelected for the resort code it logs.
	 */
	private ResortInfo myResortInfo;
	/**
	 * Holds parallel lists of webcam URLs and names; onContextItemSelected picks the same position
	 * from both.
	 */
	private Webcam myWebcam;
	/**
	 * Returned as the result of onContextItemSelected.
	 */
	private boolean updateSuccess;
	private boolean updateSuccessResort;
	
    /**
     * Hidden by handler message 27, which populateData sends.
     */
    private ProgressBar pb;
    /**
     * Hidden by handler message 28, which populateDataWeather sends.
     */
    private ProgressBar pb2;


    /**
     * Created when the activity instance is constructed, so it is bound to that thread's looper.
     * Every message, including the ones this class sends to itself, runs on that thread, which
     * lets the populate methods touch views directly.
     */
    private final Handler handler = new Handler() {

        // Dispatches on msg.what. Values other than 0, 1, 2, 27, 28 and 37 change nothing on
        // screen.
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 0:   
        		populateData();
        		break;
        	case 1:
        		populateDataWeather();
        		break;
        	case 2:
        		populateDataResort();
        		break;
        	// Failure path: the snow status label is made visible with a fixed connection error
        	// text. The progress bars are left as they are.
        	case 27:
        			pb.setVisibility(View.GONE);
        		break;
        	case 28:
        		pb2.setVisibility(View.GONE);
        		break;
        	case 37:
        	{
        		TextView tv = (TextView)findViewById(R.id.lblSnowStatus);
        		tv.setText("Unable to connect to the snow service.  Please check your connection and try again.");
        		tv.setVisibility(View.VISIBLE);
        		
        		break;
        	}
        	}
        	System.out.println("end pop data");
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
    }


    /**
     * Each webcam menu item opens the webcam screen. The item id is used as an index into both
     * webcam_url and webcam_name, so item ids must equal list positions. An id outside the lists
     * throws IndexOutOfBoundsException.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		Map<String,String> parms = new HashMap<String, String>();
		// The Flurry event is logged before the trial check runs, so clicks that the expired-trial
		// dialog blocks are still counted.
		parms.put("webcam", myResortInfo.resort_code);
		parms.put("click source", "SnowReportView");
		FlurryAgent.onEvent("WEBCAM", parms);
        
        // The screen is addressed by package and class name strings. Renaming WebcamView therefore
        // breaks this launch at run time, not at compile time.
        Intent i = new Intent();
        i.setClassName("valdavex.com", "valdavex.com.WebcamView");
        
        i.putExtra("URL", myWebcam.webcam_url.get(item.getItemId()));
        i.putExtra("NAME", myWebcam.webcam_name.get(item.getItemId()));
        // Goes through the trial counter rather than startActivity, so the webcam may open
        // immediately, only after the user presses Ok, or not at all.
        startActivityIfAllowed(i);
        	
        return updateSuccess;
    }    

    	
    /**
     * Fills the resort tab from myResortInfo. Each field's value view and its label are shown only
     * when the field holds data. If no field does, the updating notice stays visible instead.
     */
    private void populateDataResort(){
    	Map<String,String> parms = new HashMap<String, String>();
    	parms.put("resortdata", "load_resortdata");
    	FlurryAgent.onEvent("RESORTDATA_LOAD", parms);  

    	boolean infoAvailable = false;
 
        if (myResortInfo != null){
            // top and base count as missing when they are null or exactly one space. vertical,
            // trails and acres are checked only for null, so an empty string still shows an empty
            // row.
            if(myResortInfo.top != null && myResortInfo.top.contentEquals(" ") == false){
            	TextView tv = (TextView)findViewById(R.id.dataTopElev);
            	tv.setText(myResortInfo.top);
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblTopElev);
            	tv2.setVisibility(View.VISIBLE);
            	infoAvailable = true;           	
            }
            System.out.println("a");
            if(myResortInfo.base != null && myResortInfo.base.contentEquals(" ") == false){
            	TextView tv = (TextView)findViewById(R.id.dataBaseElev);
            	tv.setText(myResortInfo.base);
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblBaseElev);
            	tv2.setVisibility(View.VISIBLE);
            	infoAvailable = true;           	
            }
            System.out.println("0");
            if (myResortInfo.vertical != null){
            	TextView tv = (TextView)findViewById(R.id.dataVert);
            	tv.setText(myResortInfo.vertical);
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblVert);
            	tv2.setVisibility(View.VISIBLE);
            	infoAvailable = true;           	
            }
            if (myResortInfo.trails != null){
            	TextView tv = (TextView)findViewById(R.id.dataTrails);
            	tv.setText(myResortInfo.trails);
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblTrails);
            	tv2.setVisibility(View.VISIBLE);         
            	infoAvailable = true;  
            }
            if(myResortInfo.acres != null){
            	TextView tv = (TextView)findViewById(R.id.dataAcres);
            	tv.setText(myResortInfo.acres);
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblAcres);
            	tv2.setVisibility(View.VISIBLE);     
            	infoAvailable = true; 
            }
           // Run counts use zero to mean unknown, so a resort with 0 green runs shows no green
           // row.
           if(myResortInfo.green != 0){
             	TextView tv = (TextView)findViewById(R.id.dataGreen);
            	tv.setText(String.valueOf(myResortInfo.green));
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblGreen);
            	tv2.setVisibility(View.VISIBLE);         
            	infoAvailable = true;  
            }
           if(myResortInfo.blue != 0){
             	TextView tv = (TextView)findViewById(R.id.dataBlue);
            	tv.setText(String.valueOf(myResortInfo.blue));
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblBlue);
            	tv2.setVisibility(View.VISIBLE);         
            	infoAvailable = true;  
            }
           if(myResortInfo.black != 0){
             	TextView tv = (TextView)findViewById(R.id.dataBlack);
            	tv.setText(String.valueOf(myResortInfo.black));
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblBlack);
            	tv2.setVisibility(View.VISIBLE);         
            	infoAvailable = true;  
            }  
           System.out.println("10");
           if(myResortInfo.doubleblack != 0){
             	TextView tv = (TextView)findViewById(R.id.dataDblBlack);
            	tv.setText(String.valueOf(myResortInfo.doubleblack));
            	tv.setVisibility(View.VISIBLE);
            	TextView tv2 = (TextView) findViewById(R.id.lblDblBlack);
            	tv2.setVisibility(View.VISIBLE);         
            	infoAvailable = true;  
            }
    		// Reached only when none of the elevation, vertical, trails, acres or run-count rows
    		// was shown.
    		if (infoAvailable == false){            
    			TextView resort = (TextView) findViewById(R.id.lblUpdatingResort);
    			resort.setVisibility(View.VISIBLE);
    		}
    		if (myResortInfo.resort_url != null && myResortInfo.resort_url.startsWith("http://") == true){
    			Button bv = (Button) findViewById(R.id.btnWebsite);
    			bv.setVisibility(View.VISIBLE);
        		// The listener reads myResortInfo at click time, not when it is attached, so it
        		// uses whatever object the field holds then.
        		bv.setOnClickListener(new View.OnClickListener()  
        		{  
        			public void onClick(View v) 
        			{  

    					Map<String,String> parms = new HashMap<String, String>();
    					parms.put("webcam", myResortInfo.resort_code);
    					parms.put("click source", "SnowReportView");
    					FlurryAgent.onEvent("RESORT_URL", parms); 
            	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(myResortInfo.resort_url));
            	        startActivity(i);        				

        			}  
        		});        				
    		}	
    	}

    }
    
    /**
     * Fills the snow report tab. For each field, the value view and its label are shown only when
     * the text is non-null, non-empty and not N/A in any letter case. Each field shown also sets
     * mySnowReport.data_current to true.
     */
    private void populateData()
    {
        System.out.println("populating data");
    	Map<String,String> parms = new HashMap<String, String>();
    	parms.put("snowreport", "load_snowreport");
    	FlurryAgent.onEvent("SNOWREPORT_LOAD", parms);    	
    	// The message is queued, not handled inline. The progress bar therefore hides only after
    	// this method and the current message return, on the same thread.
    	handler.sendEmptyMessage(27);

    	System.out.println("populating name");
        
        // compareToIgnoreCase returning non-zero means not equal. For example, n/a and N/A both
        // return 0 against N/A and are skipped.
        if (mySnowReport.snowfall != null && mySnowReport.snowfall.compareToIgnoreCase("") != 0  && mySnowReport.snowfall.compareToIgnoreCase("N/A") != 0)
        {
        	
            System.out.println("populated snowfall[" + mySnowReport.snowfall + "]");
            TextView snowfall = (TextView) findViewById(R.id.dataSnowfall);
            snowfall.setText(mySnowReport.snowfall);
            findViewById(R.id.dataSnowfall).setVisibility(View.VISIBLE);
            findViewById(R.id.lblSnowfall).setVisibility(View.VISIBLE);
            // Marks the report as holding data. isDataCurrent is consulted at the end of this
            // method to decide whether to show the outdated notice.
            mySnowReport.data_current = true;
        }
        System.out.println("populated snowfall[" + mySnowReport.snowfall + "]");
        
        if (mySnowReport.surface != null && mySnowReport.surface.compareToIgnoreCase("") != 0  && mySnowReport.surface.compareToIgnoreCase("N/A") != 0)
        {
            TextView surface = (TextView) findViewById(R.id.dataSurface);
            surface.setText(mySnowReport.surface);
            findViewById(R.id.dataSurface).setVisibility(View.VISIBLE);
            findViewById(R.id.lblSurface).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        
        if (mySnowReport.base != null && mySnowReport.base.compareToIgnoreCase("") != 0  && mySnowReport.base.compareToIgnoreCase("N/A") != 0)
        {
            TextView base = (TextView) findViewById(R.id.dataBase);
            base.setText(mySnowReport.base);
            findViewById(R.id.dataBase).setVisibility(View.VISIBLE);
            findViewById(R.id.lblBase).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        
        if (mySnowReport.upper_base != null && mySnowReport.upper_base.compareToIgnoreCase("") != 0  && mySnowReport.upper_base.compareToIgnoreCase("N/A") != 0)
        {
            TextView upperBase = (TextView) findViewById(R.id.dataUpperBase);
            upperBase.setText(mySnowReport.upper_base);
            TextView uElev = (TextView) findViewById(R.id.lblUpperBase);
            // The label text is rebuilt from upper_elev. If upper_elev is null, the label reads
            // Base @ null: because string concatenation prints null.
            uElev.setText("Base @ " + mySnowReport.upper_elev  + ": ");
            findViewById(R.id.dataUpperBase).setVisibility(View.VISIBLE);
            findViewById(R.id.lblUpperBase).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        
        if (mySnowReport.lower_base != null && mySnowReport.lower_base.compareToIgnoreCase("") != 0  && mySnowReport.lower_base.compareToIgnoreCase("N/A") != 0)
        {
            TextView lowerBase = (TextView) findViewById(R.id.dataLowerBase);
            lowerBase.setText(mySnowReport.lower_base);
            TextView lElev = (TextView) findViewById(R.id.lblLowerBase);
            lElev.setText("Base @ " + mySnowReport.lower_elev + ": ");
            findViewById(R.id.dataLowerBase).setVisibility(View.VISIBLE);
            findViewById(R.id.lblLowerBase).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        
        if (mySnowReport.open_terrain != null && mySnowReport.open_terrain.compareToIgnoreCase("") != 0  && mySnowReport.open_terrain.compareToIgnoreCase("N/A") != 0)
        {
            TextView openTerrain = (TextView) findViewById(R.id.dataOpenTerrain);
            openTerrain.setText(mySnowReport.open_terrain);
            findViewById(R.id.dataOpenTerrain).setVisibility(View.VISIBLE);
            findViewById(R.id.lblOpenTerrain).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        if (mySnowReport.on_piste != null && mySnowReport.on_piste.compareToIgnoreCase("") != 0  && mySnowReport.on_piste.compareToIgnoreCase("N/A") != 0)
        {
            TextView onPiste = (TextView) findViewById(R.id.dataOnPiste);
            onPiste.setText(mySnowReport.on_piste);
            findViewById(R.id.dataOnPiste).setVisibility(View.VISIBLE);
            findViewById(R.id.lblOnPiste).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        if (mySnowReport.off_piste != null && mySnowReport.off_piste.compareToIgnoreCase("") != 0  && mySnowReport.off_piste.compareToIgnoreCase("N/A") != 0)
        {
            TextView offPiste = (TextView) findViewById(R.id.dataOffPiste);
            offPiste.setText(mySnowReport.off_piste);
            findViewById(R.id.dataOffPiste).setVisibility(View.VISIBLE);
            findViewById(R.id.lblOffPiste).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        if (mySnowReport.resort_runs != null && mySnowReport.resort_runs.compareToIgnoreCase("") != 0  && mySnowReport.resort_runs.compareToIgnoreCase("N/A") != 0)
        {
            TextView resortRuns = (TextView) findViewById(R.id.dataResortRuns);
            resortRuns.setText(mySnowReport.resort_runs);
            findViewById(R.id.dataResortRuns).setVisibility(View.VISIBLE);
            findViewById(R.id.lblResortRuns).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        if (mySnowReport.lifts != null && mySnowReport.lifts.compareToIgnoreCase("") != 0  && mySnowReport.lifts.compareToIgnoreCase("N/A") != 0)
        {
            TextView lifts = (TextView) findViewById(R.id.dataLifts);
            lifts.setText(mySnowReport.lifts);
            findViewById(R.id.dataLifts).setVisibility(View.VISIBLE);
            findViewById(R.id.lblLifts).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }

        if (mySnowReport.grooming != null && mySnowReport.grooming.compareToIgnoreCase("") != 0  && mySnowReport.grooming.compareToIgnoreCase("N/A") != 0)
        {
            TextView grooming = (TextView) findViewById(R.id.dataGrooming);
            grooming.setText(mySnowReport.grooming);
            findViewById(R.id.dataGrooming).setVisibility(View.VISIBLE);
            findViewById(R.id.lblGrooming).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        
        if (mySnowReport.terrain_park != null && mySnowReport.terrain_park.compareToIgnoreCase("") != 0  && mySnowReport.terrain_park.compareToIgnoreCase("N/A") != 0)
        {
            TextView terrainPark = (TextView) findViewById(R.id.dataTerrainPark);
            terrainPark.setText(mySnowReport.terrain_park);
            findViewById(R.id.dataTerrainPark).setVisibility(View.VISIBLE);
            findViewById(R.id.lblTerrainPark).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        if (mySnowReport.update != null && mySnowReport.update.compareToIgnoreCase("") != 0  && mySnowReport.update.compareToIgnoreCase("N/A") != 0)
        {
            TextView update = (TextView) findViewById(R.id.dataUpdate);
            // The prefix is added here, so update must hold only the time text. Unlike the other
            // rows, this one has no separate label view.
            update.setText("Last Updated: " + mySnowReport.update);
            findViewById(R.id.dataUpdate).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        if (mySnowReport.snowmaking != null && mySnowReport.snowmaking.compareToIgnoreCase("") != 0  && mySnowReport.snowmaking.compareToIgnoreCase("N/A") != 0)
        {
            TextView snowmaking = (TextView) findViewById(R.id.dataSnowmaking);
            snowmaking.setText(mySnowReport.snowmaking);
            findViewById(R.id.dataSnowmaking).setVisibility(View.VISIBLE);
            findViewById(R.id.lblSnowmaking).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        if (mySnowReport.snow_comment != null && mySnowReport.snow_comment.compareToIgnoreCase("") != 0  && mySnowReport.snow_comment.compareToIgnoreCase("N/A") != 0)
        {
            TextView snow_comment = (TextView) findViewById(R.id.dataComments);
            snow_comment.setText(mySnowReport.snow_comment);
            findViewById(R.id.dataComments).setVisibility(View.VISIBLE);
            findViewById(R.id.lblComments).setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        // Only the status label's visibility is changed here; the value view keeps the visibility
        // it already had.
        if (mySnowReport.status != null && mySnowReport.status.compareToIgnoreCase("") != 0  && mySnowReport.status.compareToIgnoreCase("N/A") != 0)
        {
            TextView status = (TextView) findViewById(R.id.dataStatus);
            status.setText(mySnowReport.status);
            TextView lblStatus = (TextView) findViewById(R.id.lblStatus);
            lblStatus.setVisibility(View.VISIBLE);
            mySnowReport.data_current = true;
        }
        // When isDataCurrent reports false, the status text is replaced with the outdated message
        // from resources. This overwrites any status set just above.
        if (mySnowReport.isDataCurrent() == false){
            TextView status = (TextView) findViewById(R.id.dataStatus);
            status.setText(getString(R.string.SNOWREPORT_Outdated_Info));
        }
                
    }
    

    /**
     * Fills the weather tab from myWeatherReport. Message 28 hides the weather progress bar. A
     * latitude of 0 is treated as no weather, and the country decides between imperial and metric
     * units.
     */
    private void populateDataWeather()
    {
        System.out.println("populating Weather");
    	handler.sendEmptyMessage(28);

        // Clears the four row labels and shows a plain notice. The summary layout stays at its
        // existing visibility.
        if (myWeatherReport.latitude == 0){
            TextView sv = (TextView)findViewById(R.id.lblPrecip);
            sv.setText("");            

            TextView sv1 = (TextView)findViewById(R.id.lblVisible);
            sv1.setText("");            

            TextView sv2 = (TextView)findViewById(R.id.lblWind);
            sv2.setText("");            

            TextView sv3 = (TextView)findViewById(R.id.lblClouds);
            sv3.setText("");            

            TextView sv4 = (TextView)findViewById(R.id.lblWeatherStatus);
            sv4.setText("Weather not available");
        }
        else{
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeWeatherSummary);
            rl.setVisibility(View.VISIBLE);

        	// Indexed by Calendar.DAY_OF_WEEK minus one, where Sunday is 1. So Sunday maps to
        	// index 0 and Saturday to index 6.
        	String strDays[]={"Sunday","Monday","Tuesday","Wednesday","Thusday","Friday","Saturday"};  
        	
            
            // An exact, case-sensitive match: only the text UNITED STATES selects Fahrenheit,
            // miles and mph. Any other value, such as United States, falls through to Celsius and
            // km.
            if (myWeatherReport.country.compareTo("UNITED STATES") == 0)
            {
                TextView current_temp_view = (TextView) findViewById(R.id.lblCurTemp);
                current_temp_view.setText(String.valueOf(myWeatherReport.current_temp_F).concat("°F"));    
                current_temp_view.setVisibility(View.VISIBLE);
                
                TextView tv = (TextView) findViewById(R.id.dataVisible);               
                // Converts km to miles and truncates toward zero. For example, 10 km × 0.621371192
                // = 6.21, which shows as 6mi.
                tv.setText(String.valueOf((int)(0.621371192 * myWeatherReport.visibility)) + "mi");
                TextView tv1 = (TextView) findViewById(R.id.lblVisible);
                tv1.setVisibility(View.VISIBLE);
				// This view receives the wind-adjusted temperature, not a precipitation value.
				TextView tv2 = (TextView) findViewById(R.id.dataPrecip);
				
				//calculate wind adjusted temp
				//Windchill = 35.74 + 0.6215T - 35.75V^0.16 + 0.4275TV^0.16 (Fahrenheit, mi/h)					
				//Windchill = 13.12 + 0.6215T - 11.37V^0.16 + 0.3965TV^0.16 (Celsius, km/h)
				if(myWeatherReport.current_temp_F < 50 && myWeatherReport.wind_speed_M >= 3 ){
					// Applied only below 50°F with wind of at least 3 mph; otherwise the plain
					// temperature is shown. For example, T=20 and V=10: V^0.16≈1.4454,
					// 35.74+12.43−51.67+12.36≈8.86, which Math.round makes 9°F.
					tv2.setText(String.valueOf(Math.round(35.74 + 0.6215 * myWeatherReport.current_temp_F - 35.75 * (Math.pow(myWeatherReport.wind_speed_M, 0.16) ) + 0.4275*(myWeatherReport.current_temp_F * (Math.pow(myWeatherReport.wind_speed_M, 0.16)))  )).concat("°F"));				
				}else{
					tv2.setText(String.valueOf(myWeatherReport.current_temp_F).concat("°F"));
				}
                
                TextView tv3 = (TextView) findViewById(R.id.lblPrecip);
                tv3.setVisibility(View.VISIBLE);
                TextView tv4 = (TextView) findViewById(R.id.dataWind);
                // Wind speed and direction are joined into one label, for example 10mi NW.
                tv4.setText(String.valueOf(myWeatherReport.wind_speed_M) + "mi " + myWeatherReport.wind_direction);
                TextView tv5 = (TextView) findViewById(R.id.lblWind);
                tv5.setVisibility(View.VISIBLE);
            }
            else
            {                
                TextView current_temp_view = (TextView) findViewById(R.id.lblCurTemp);
                current_temp_view.setText(String.valueOf(myWeatherReport.current_temp_C).concat("°C"));
                current_temp_view.setVisibility(View.VISIBLE);

                TextView tv = (TextView) findViewById(R.id.dataVisible);
                tv.setText(String.valueOf(myWeatherReport.visibility) + "km");
				TextView tv1 = (TextView) findViewById(R.id.lblVisible);
				tv1.setVisibility(View.VISIBLE);
				
                TextView tv2 = (TextView) findViewById(R.id.dataPrecip);
                // Applied only below 10°C with wind of at least 4.8 km/h. For example, T=−5 and
                // V=20: V^0.16≈1.615, 13.12−3.11−18.36−3.20≈−11.55. Math.round rounds half up, so
                // this becomes −12°C.
                if(myWeatherReport.current_temp_C < 10 && myWeatherReport.wind_speed_K >= 4.8){
					tv2.setText(String.valueOf(Math.round(13.12 + 0.6215 * myWeatherReport.current_temp_C - 11.37 * (Math.pow(myWeatherReport.wind_speed_K, 0.16)) + 0.3965*(myWeatherReport.current_temp_C * (Math.pow(myWeatherReport.wind_speed_K, 0.16)))   )).concat("°C"));								
				}else{
				
					tv2.setText(String.valueOf(myWeatherReport.current_temp_C).concat("°C"));
				}
				
				TextView tv3 = (TextView) findViewById(R.id.lblPrecip);
                tv3.setVisibility(View.VISIBLE);
                TextView tv4 = (TextView) findViewById(R.id.dataWind);
                tv4.setText(String.valueOf(myWeatherReport.wind_speed_K) + "km " + myWeatherReport.wind_direction);
                TextView tv5 = (TextView) findViewById(R.id.lblWind);
                tv5.setVisibility(View.VISIBLE);
                
            }
            TextView tv = (TextView) findViewById(R.id.lblCurWeather);
            tv.setText(String.valueOf(myWeatherReport.current_condition));  
            tv.setVisibility(View.VISIBLE);
            System.out.println("populating Weather 1");
            
            
            // getWeatherIcon may return null when the icon cannot be read or downloaded, and that
            // result is passed on unchanged.
            ImageView iv = (ImageView) findViewById(R.id.imgWeather);
            System.out.println("populating Weather 1.1");
            iv.setImageBitmap(getWeatherIcon(myWeatherReport.image_url));
            System.out.println("populating Weather 1.2");
            iv.setVisibility(View.VISIBLE);
            System.out.println("populating Weather 2");
        	TextView tv7 = (TextView) findViewById(R.id.dataClouds);
            // Cloud cover is shown as a percentage.
            tv7.setText(String.valueOf(myWeatherReport.couldcover) + "%");
            TextView tv8 = (TextView) findViewById(R.id.lblClouds);
            tv8.setVisibility(View.VISIBLE);
            
            System.out.println("populating Weather start 1");
            // DAY 1            
            if (myWeatherReport.day1.image_url != null)
            {
            	// Each forecast day is filled only when its image_url is non-null. A day without
            	// an icon keeps whatever the layout already shows, including its date.
            	tv = (TextView) findViewById(R.id.lblTemp1);
            	if (myWeatherReport.country.compareTo("UNITED STATES") == 0)
	            {
	            	tv.setText("High: " + String.valueOf(myWeatherReport.day1.tempMaxF).concat("°F") + "\n" + "Low: " + String.valueOf(myWeatherReport.day1.tempMinF).concat("°F"));
	            	TextView tv1 = (TextView) findViewById(R.id.lblPrecip1);            	
	            	// Integer division truncates the average. For example, (30+21)/2 = 25°F, which
	            	// calcSnow then places in the 15-factor band.
	            	int avgTemp = (myWeatherReport.day1.tempMaxF + myWeatherReport.day1.tempMinF)/2;
	            	// The average temperature is passed in Fahrenheit with metric=false, so
	            	// calcSnow skips its Celsius conversion and returns inches.
	            	tv1.setText("Precip: " + String.valueOf(calcSnow( myWeatherReport.day1.precipMM, avgTemp, false ))  + "in");
	            }
	            else
	            {
	            	tv.setText("High: " + String.valueOf(myWeatherReport.day1.tempMaxC).concat("°C") + "\n" + "Low: " + String.valueOf(myWeatherReport.day1.tempMinC).concat("°C"));
	            	TextView tv1 = (TextView) findViewById(R.id.lblPrecip1);            	
	            	int avgTemp = (myWeatherReport.day1.tempMaxC + myWeatherReport.day1.tempMinC)/2;
	            	// Celsius is passed with metric=true, so calcSnow converts it to Fahrenheit
	            	// before choosing a factor and returns centimetres.
	            	tv1.setText("Precip: " + String.valueOf(calcSnow( myWeatherReport.day1.precipMM, avgTemp, true ) )  + "cm");	            	
	            }
	            tv = (TextView) findViewById(R.id.lblWeather1);
	            tv.setText(String.valueOf(myWeatherReport.day1.weather_description));
	            iv = (ImageView) findViewById(R.id.imgDay1);            
	            iv.setImageBitmap(getWeatherIcon(myWeatherReport.day1.image_url));
	            tv = (TextView) findViewById(R.id.lblDate1);
	            Calendar c = Calendar.getInstance();
	            // forecast_date must start with yyyy-MM-dd: characters 0–3 are the year, 5–6 the
	            // month and 8–9 the day. The month is reduced by one because Calendar months start
	            // at 0. A shorter string throws StringIndexOutOfBoundsException and a non-digit
	            // throws NumberFormatException.
	            c.set(Integer.parseInt(myWeatherReport.day1.forecast_date.substring(0,4)), Integer.parseInt(myWeatherReport.day1.forecast_date.substring(5,7)) -1, Integer.parseInt(myWeatherReport.day1.forecast_date.substring(8,10)));
	            // Converts the parsed date to a weekday name. For example, a date that falls on a
	            // Monday gives DAY_OF_WEEK 2 and index 1.
	            tv.setText(strDays[c.get(Calendar.DAY_OF_WEEK) -1 ]);                        
            }
            System.out.println("populating Weather start 2");
            //DAY 2
            if (myWeatherReport.day2.image_url != null)
            {
            	tv = (TextView) findViewById(R.id.lblTemp2);
            	if (myWeatherReport.country.compareTo("UNITED STATES") == 0)
	            {
	            	tv.setText("High: " + String.valueOf(myWeatherReport.day2.tempMaxF).concat("°F") + "\n" + "Low: " + String.valueOf(myWeatherReport.day2.tempMinF).concat("°F"));
	            	TextView tv1 = (TextView) findViewById(R.id.lblPrecip2);           	
	            	int avgTemp = (myWeatherReport.day2.tempMaxF + myWeatherReport.day2.tempMinF)/2;	            	
	            	tv1.setText("Precip: " + String.valueOf(calcSnow( myWeatherReport.day2.precipMM, avgTemp, false ) )  + "in");
	            }
	            else
	            {
	            	tv.setText("High: " + String.valueOf(myWeatherReport.day2.tempMaxC).concat("°C") + "\n" + "Low: " + String.valueOf(myWeatherReport.day2.tempMinC).concat("°C"));
	            	TextView tv1 = (TextView) findViewById(R.id.lblPrecip2);            	
	            	int avgTemp = (myWeatherReport.day2.tempMaxC + myWeatherReport.day2.tempMinC)/2;	            	
	            	tv1.setText("Precip: " + String.valueOf(calcSnow( myWeatherReport.day2.precipMM, avgTemp, true ) )  + "cm");
	            }
	            tv = (TextView) findViewById(R.id.lblWeather2);
	            tv.setText(String.valueOf(myWeatherReport.day2.weather_description));
	            iv = (ImageView) findViewById(R.id.imgDay2);            
	            iv.setImageBitmap(getWeatherIcon(myWeatherReport.day2.image_url));
	            tv = (TextView) findViewById(R.id.lblDate2);
	            Calendar c = Calendar.getInstance();
	            c.set(Integer.parseInt(myWeatherReport.day2.forecast_date.substring(0,4)), Integer.parseInt(myWeatherReport.day2.forecast_date.substring(5,7)) -1, Integer.parseInt(myWeatherReport.day2.forecast_date.substring(8,10)));
	            tv.setText(strDays[c.get(Calendar.DAY_OF_WEEK) -1 ]);      
            
            }
            //DAY 3
            if (myWeatherReport.day3.image_url != null)
            {
            	tv = (TextView) findViewById(R.id.lblTemp3);
            	if (myWeatherReport.country.compareTo("UNITED STATES") == 0)
	            {
	            	tv.setText("High: " + String.valueOf(myWeatherReport.day3.tempMaxF).concat("°F") + "\n" + "Low: " + String.valueOf(myWeatherReport.day3.tempMinF).concat("°F"));
	            	TextView tv1 = (TextView) findViewById(R.id.lblPrecip3);            	
	            	int avgTemp = (myWeatherReport.day3.tempMaxF + myWeatherReport.day3.tempMinF)/2;
	            	tv1.setText("Precip: " + String.valueOf(calcSnow( myWeatherReport.day3.precipMM, avgTemp, false ) )  + "in");
	            }
	            else
	            {
	            	tv.setText("High: " + String.valueOf(myWeatherReport.day3.tempMaxC).concat("°C") + "\n" + "Low: " + String.valueOf(myWeatherReport.day3.tempMinC).concat("°C"));
	            	TextView tv1 = (TextView) findViewById(R.id.lblPrecip3);            	
	            	int avgTemp = (myWeatherReport.day3.tempMaxC + myWeatherReport.day3.tempMinC)/2;
	            	tv1.setText("Precip: " + String.valueOf(calcSnow( myWeatherReport.day3.precipMM, avgTemp, true )) + "cm");
	            
	            }
	            tv = (TextView) findViewById(R.id.lblWeather3);
	            tv.setText(String.valueOf(myWeatherReport.day3.weather_description));
	            iv = (ImageView) findViewById(R.id.imgDay3);            
	            iv.setImageBitmap(getWeatherIcon(myWeatherReport.day3.image_url));
	            tv = (TextView) findViewById(R.id.lblDate3);
	            Calendar c = Calendar.getInstance();
	            c.set(Integer.parseInt(myWeatherReport.day3.forecast_date.substring(0,4)), Integer.parseInt(myWeatherReport.day3.forecast_date.substring(5,7)) -1, Integer.parseInt(myWeatherReport.day3.forecast_date.substring(8,10)));
	            tv.setText(strDays[c.get(Calendar.DAY_OF_WEEK) -1 ]); 
           }      

            // change to last update time      
            Calendar cal = Calendar.getInstance(); 
            // The pattern expects the month and day without leading zeros, the year, a 12-hour
            // time with AM/PM and a zone name. observation_time_GMT must supply the hh:mm a part,
            // for example 02:30 PM.
            SimpleDateFormat format1 = new SimpleDateFormat("M d yyyy hh:mm a zzz");
            try {
				// Combines today's local date with the observation time and the literal zone GMT.
				// The result is an instant that is later shown in the device's own time zone.
				Date d = format1.parse(String.valueOf(cal.get(Calendar.MONTH) + 1) + " " + cal.get(Calendar.DATE) + " " + cal.get(Calendar.YEAR) + " " + String.valueOf(myWeatherReport.observation_time_GMT) + " GMT"  );

				cal.setTime(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
            tv = (TextView) findViewById(R.id.lblWeatherUpdate);
            // Formats with the default locale's medium date and time style.
            tv.setText("updated at: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(cal.getTime()) );
       
            
            
        	System.out.println("populated weather");
            if (myWeatherReport.country.compareTo("UNITED STATES") == 0)
            {

            }

        }
    }

    
    /**
     * Estimates snow depth from liquid precipitation in millimetres. The temperature is first
     * brought to Fahrenheit, a snow-to-liquid factor is chosen by temperature band, and the result
     * is converted to inches or centimetres and truncated to an int.
     */
    private int calcSnow(float precipMM, double temp, boolean metric)
	       {
		  float liquidFactor = 1.0f;
		  
		  System.out.println("Temp: " + temp);
		  
		  // Celsius to Fahrenheit
		  if(metric)
			  temp = 32 + (1.8 * temp);		  
		  	
		  // millimeters of water vs. snow fall
		  if(temp > 28.0 && temp <= 34.0)
		     liquidFactor = 10f;
		  else if(temp <= 28.0 && temp > 20.0)
		     liquidFactor = 15f;
		  else if(temp <= 20.0 && temp > 15.0)
		     liquidFactor = 20f;
		  else if(temp <= 15.0 && temp > 10.0)
		     liquidFactor = 30f;
		  else if(temp <= 10.0 && temp > 0.0)
		     liquidFactor = 40f;
		  else if(temp <= 0.0)
		     liquidFactor = 50f;
		  
		  System.out.println("Temp: " + temp);
		  System.out.println("LF: " + liquidFactor);
		  
		  // This gives millimetres of snow. For example, 5 mm at 26.6°F uses factor 15, giving 75
		  // mm.
		  double snowTotal = precipMM * liquidFactor;

		  System.out.println("ST: " + snowTotal + " = " + precipMM + " * " + liquidFactor);
		  
		  
		  // Imperial converts millimetres to inches; metric divides by 10 to get centimetres. For
		  // example, 75 mm becomes 2.95 in or 7.5 cm.
		  if (!metric)
			  snowTotal = snowTotal * .0393700787;
		  else
		  	  snowTotal = snowTotal / 10;
		  
		  System.out.println("ST: " + String.valueOf(snowTotal));
		  
		  System.out.println("ST: " + String.valueOf((int)snowTotal));
		  // The cast truncates toward zero, so the 75 mm examples display as 2in and 7cm.
		  return (int)snowTotal;
	       }


    /**
     * Icons are cached under SAVE_PATH by the last path segment of the URL, so different URLs
     * ending in the same filename share one cached file. A readable cached file is decoded without
     * any network access. Otherwise the icon is downloaded, decoded and re-saved as PNG. Returns
     * null when an IOException occurs before decoding, or when the download is not an image, which
     * is then not saved.
     */
    private Bitmap getWeatherIcon(String icon_url)
    {
    	// The cache key is the text after the last slash. If the URL has no slash, lastIndexOf
    	// returns −1 and the whole string is used.
    	String filename = icon_url.substring(icon_url.lastIndexOf("/") + 1);
    	
    	InputStream is = null;
    	FileOutputStream os = null;
    	Bitmap b = null;    	
    	
    	  try {    		
    		// The directory is created on demand. If mkdirs fails, the later file write throws an
    		// IOException, which is caught below.
    		File dir = new File(SAVE_PATH);  
    		if(dir.exists() == false)  
    		{
    		   dir.mkdirs(); 
    		}
        	// A readable cached file always wins, so a changed image at the same URL is never
        	// fetched again while the file exists.
        	File f = new File(SAVE_PATH + "/" + filename);
	    	if (f.exists() && f.canRead())
	    	{
	    		System.out.println("weather icon found on SD card");
	    		is = new FileInputStream(f);    			
	    		b = BitmapFactory.decodeStream(is);
	    		is.close();
	    	}
	    	else
	    	{
	    		System.out.println("downloading weather icon");
	    		is = new URL(icon_url).openStream();
	    		b = BitmapFactory.decodeStream(is);
	    		is.close();
	    		if (b == null) return b;
	    		
	    		// Reached only after a successful decode, so the cache never stores data that
	    		// failed to decode.
	    		os = new FileOutputStream(SAVE_PATH + "/" + filename);
	    		
	    		BufferedOutputStream bos = new BufferedOutputStream(os);	    			
	    		// PNG is lossless and ignores the quality argument, so 0 does not reduce image
	    		// quality.
	    		b.compress(Bitmap.CompressFormat.PNG, 0, bos);
	    		bos.flush();
	    		bos.close();
	    	}    			
    	  }
      	catch (MalformedURLException e) {
    	  // MalformedURLException is a subclass of IOException, so it must be caught first or the
    	  // code will not compile. Both handlers only log the error.
    	  e.printStackTrace();
    	  }
    	  catch (IOException e) {
    		  // An IOException raised while saving happens after decoding, so the decoded bitmap
    		  // is still returned even though it was not cached.
    		  e.printStackTrace();
    	  }

    	  return b;
    }
	
	
    /**
     * Adds the weather-provider item, id 6, only for US reports, since the page it opens takes
     * latitude and longitude in the URL. The method returns true so the menu is shown even when it
     * has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	

        if (myWeatherReport.country.compareTo("UNITED STATES") == 0){
            System.out.println(this.getTabHost().getCurrentTabTag());
            menu.add(0,6,6,R.string.OptionsMenu_SwitchWeatherProvider).setIcon(android.R.drawable.ic_menu_revert);
        }

        return true;
    }
    

    /**
     * Item 6 switches to the tab at index 1 and toggles the web weather view. Every selection
     * returns true, which marks it as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 6:
        	getTabHost().setCurrentTab(1);
            WebView wv = (WebView) findViewById(R.id.webWeather);
            // A hidden view is loaded and shown; a visible one is hidden. Pressing the item twice
            // therefore returns to the app's own weather layout.
            if(wv.getVisibility() == View.GONE){            	
            	startNOAAIfAllowed();
            }else{
            	wv.setVisibility(View.GONE);
            }
        	break;
        }
        

        return true;
    }

    
    /**
     * Shows the embedded web view with zoom and JavaScript enabled and loads the National Weather
     * Service forecast page for the report's latitude and longitude.
     */
    private void startNOAAIfAllowed()
    {
    	WebView wv = (WebView) findViewById(R.id.webWeather);
    	wv.setVisibility(View.VISIBLE);
    	wv.getSettings().setSupportZoom(true);
    	wv.getSettings().setBuiltInZoomControls(true);
   		final Activity activity = this;
    	   wv.setWebChromeClient(new WebChromeClient() {
    		   public void onProgressChanged(WebView v, int progress) {
    			   // WebView progress runs from 0 to 100, while Activity.setProgress expects 0 to
    			   // 10000, so the value is scaled by 100.
    			   activity.setProgress(progress * 100);
    		   }
    		 });
    	wv.getSettings().setJavaScriptEnabled(true);
    	// A plain WebViewClient keeps link navigation inside this view instead of handing it to a
    	// browser app.
    	wv.setWebViewClient(new WebViewClient());
    	wv.bringToFront();
    	// The coordinates are appended as Java's default float or double text.
    	wv.loadUrl("http://forecast.weather.gov/MapClick.php?lat=" + myWeatherReport.latitude + "&lon=" + myWeatherReport.longitude + "&site=otx&smap=1&marine=0&unit=0&lg=en&mp=0");
    }
   
    private void disableWebView()
    {
        WebView wv = (WebView) findViewById(R.id.webWeather);
        wv.setVisibility(View.GONE);
    }
    
 /**
  * Gates a launch behind the free-download counter kept under SAVE_PATH. With licence version ≤0
  * and a count of 15 or more, only the expired dialog appears. Otherwise, counts 0, 12 and 14 show
  * a notice and launch only when Ok is pressed, and any other count increments the counter and
  * launches at once.
  */
 private void startActivityIfAllowed(Intent i)
   {
    	  // The counter is read from storage here and read again in the switch below, so each
    	  // branch sees the stored value at the time of that call.
    	  if (ValdavexTools.getLicenceVersion(this) <= 0 && ValdavexTools.checkUpdateCount(SAVE_PATH) >= 15)
    	  {
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("TrailMaps");
    	    builder.setMessage("Your trial of TrailMaps Pro has expired.\n\nPurchase TrailMaps Pro for unlimited access to snow reports, weather forecasts and webcams.");
    		// A null listener only dismisses the dialog, so the requested activity is not started.
    		builder.setPositiveButton("Ok", null);
    		builder.setNegativeButton("Purchase", new DialogInterface.OnClickListener() 
    		{  
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{  
    				Intent intP = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.PURCHASE_URL)));
		        	startActivity(intP);
    			}  
    		});    		
    		builder.show();
    	  }
    	  else
    	  {
    		  System.out.println("--------");
    		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		  builder.setTitle("TrailMaps");

    		  // The counter is incremented before launching, and only if the user presses Ok;
    		  // dismissing the dialog launches nothing. The listener captures i, so i must not be
    		  // reassigned in this method.
    		  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    			  public void onClick(DialogInterface dialog, int whichButton) 
    			  {  
    				  ValdavexTools.addUpdateCount(SAVE_PATH);
    				  startActivity(i);
    			  }  
    		  });

    		  builder.setNegativeButton("Purchase", new DialogInterface.OnClickListener() 
    		  {  
    			  public void onClick(DialogInterface dialog, int whichButton) 
    			  {  
    				  Intent intP = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.PURCHASE_URL)));
    				  startActivity(intP);
    			  }  
    		  });

    		  // Only the exact values 0, 12 and 14 show a message. For example, a count of 13
    		  // launches silently and becomes 14, so the next launch shows the last-download
    		  // notice.
    		  switch(ValdavexTools.checkUpdateCount(SAVE_PATH))
    		  {
    		  case 0:
    			  builder.setMessage("The free version of TrailMaps allows for snow reports, weather forecase and webcams to be downloaded 15 times.\n\nPurchase TrailMaps Pro for unlimited access to these features.");
    			  builder.show();
    			  break;
    		  case 14:
    			  builder.setMessage("This is your last free download.\n\nPurchase TrailMaps Pro for unlimited access.");
    			  builder.show();
    			  break;    			  
    		  case 12:
    			  builder.setMessage("Two more downloads are available with the free version.\n\nPurchase TrailMaps Pro for unlimited access.");
    			  builder.show();
    			  break;    	    
    		  // No dialog is shown on this path; the builder that was configured above is
    		  // discarded.
    		  default:
    			  ValdavexTools.addUpdateCount(SAVE_PATH);
    			  startActivity(i);
    			  break;    			    	
    		  }

    	  }

    }

    private void startSnowReport(String resortCode)
    {   	
        System.out.println("startSnowReport");
    	Intent i = new Intent(this, SnowReportView.class);
    	i.putExtra("RESORT_CODE", resortCode);
        startActivity(i);    		
    }

    
    /**
     * Each onStart opens a Flurry session using the key from resources. It must stay paired with
     * the onEndSession call in onStop.
     */
    @Override
    public void onStart()
    {
    	super.onStart();
    	//For Flurry
    	FlurryAgent.onStartSession(this, (String) getResources().getText(R.string.FLURRY_KEY));
    }
    
    /**
     * Closes the session opened in onStart so that event counts are attributed to the visible
     * period of this activity.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	//For Flurry
    	FlurryAgent.onEndSession(this);
    }
    
    private void determineSavePath() {
        SAVE_PATH = this.getFilesDir().toString();
        Log.i("determineSavePath",SAVE_PATH);

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
              SAVE_PATH = Environment.getExternalStorageDirectory()
                  .toString()
                  + "/TrailMaps";
        }

        Log.i("externalStorage State", Environment.getExternalStorageState());
        Log.i("externalStorage", Environment.getExternalStorageDirectory().toString());
        Log.i("determineSavePath",SAVE_PATH);
    }
}
