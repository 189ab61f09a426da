/*
 * Shows the current weather and a three-day forecast for one resort inside a fragment.
 * onActivityCreated builds a WeatherReport from resort_code and either starts a background update
 * or draws the stored data at once. Worker threads never touch views: they post message codes to
 * handler, which hides the progress bar (28), shows an error (29) or calls populateDataWeather
 * (1). populateDataWeather fills every label, using Fahrenheit and miles when the country is
 * "UNITED STATES" and Celsius and kilometres otherwise. It estimates snowfall with calcSnow and
 * loads icons through getWeatherIcon, whose file cache under SAVE_PATH is filled by background
 * downloads that post WEATHER_ICON.
 */
package valdavex.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DetailsView_WWO extends SherlockFragment
{

	/**
	 * Created in onActivityCreated; the update thread changes it through update(), and the handler
	 * and populateDataWeather then read its fields.
	 */
	private WeatherReport myWeatherReport;
	/**
	 * Looked up in onActivityCreated and hidden by handler code 28, so code 28 must not arrive
	 * before that lookup.
	 */
	private ProgressBar pb2;
	private String resort_code;
	/**
	 * Directory of the icon cache, set in onCreateView, which runs before onActivityCreated, so it
	 * is ready by the time any icon is requested.
	 */
	private String SAVE_PATH;
	/**
	 * Message code for an icon download finishing. It must differ from the other codes this
	 * handler receives (1, 28, 29, 37, 52).
	 */
	private final int  WEATHER_ICON = 165194146;
	public String getResort_code() {
		return resort_code;
	}
	/**
	 * Must be called before onActivityCreated runs, because the code is read only there, when the
	 * WeatherReport is built.
	 */
	public void setResort_code(String resort_code) {
		this.resort_code = resort_code;
	}
	
	//On creation of this view fragment (pops in on first opening) this is called
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored before any icon lookup can happen; getWeatherIcon builds every cache path from
		// it.
		SAVE_PATH = ValdavexTools.determineSavePath(getActivity());
		return inflater.inflate(R.layout.fragment_wwo, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		// Views are found through the activity rather than the inflated view, which works because
		// the fragment layout is attached to the activity's hierarchy by onActivityCreated.
		pb2 = (ProgressBar) getActivity().findViewById(R.id.ProgressBar02);
		// A new report is built each time onActivityCreated runs, so the fragment never draws data
		// left over from an earlier instance.
		myWeatherReport = new WeatherReport (resort_code);
		
		//check if there's a connection problem
		ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network state is kept in networkInfo and is read again in the else branch below.
		NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
		{
			System.out.println("start snow updateA");
		}
		// Three outcomes: no report for the area gives a status message, a report that needs
		// updating starts a worker thread, and otherwise the stored data is drawn.
		if(myWeatherReport.isAvailable()) {
			if (myWeatherReport.needsUpdating()) {    
				// The update runs off the main thread. Its result reaches the UI only through
				// handler codes 1, 28 and 29.
				new Thread() {
					public void run() {  
						System.out.println("Updating weather");
						try
						{
							// A false result and a thrown exception are handled alike: 29 shows
							// the error, then 28 hides the spinner. On success only 1 is sent, and
							// populateDataWeather sends 28 itself.
							if (!myWeatherReport.update())
							{ 	
								handler.sendEmptyMessage(29);
								handler.sendEmptyMessage(28);
							}
							else 
							{
								handler.sendEmptyMessage(1);	
							}
						} catch (Exception e) { 
							System.out.println ("weather exception");
							e.printStackTrace();
							handler.sendEmptyMessage(29);
							handler.sendEmptyMessage(28);
					    }

					}
				}.start();	
			}
			else
			{
				
				if (networkInfo != null && networkInfo.isConnectedOrConnecting() && myWeatherReport.needsUpdating())
				{
					TextView tv = (TextView) getActivity().findViewById (R.id.lblWeatherStatus);
					tv.setText("Unable to connect to the weather service.  Please check your connection and try again.");
					tv.setVisibility (View.VISIBLE);
					handler.sendEmptyMessage(28);
				}
				else if (myWeatherReport.latitude != 0)
				{
					System.out.println ("Weather update not needed");
					populateDataWeather();
				}
			}
		}
		else
		{
			TextView tv = (TextView) getActivity().findViewById (R.id.lblWeatherStatus);
			tv.setText("Weather is not yet available for this area.");
			tv.setVisibility (View.VISIBLE);	
			handler.sendEmptyMessage(28);
		}  
	}
	
	/**
	 * A Handler made without a Looper binds to the looper of the thread that builds the fragment,
	 * so messages from the worker threads run on that thread, where views may be changed.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			Log.i("DetailsView_WWO", "handler: " + String.valueOf(msg.what) );
			
			switch(msg.what)  { 
				case 1:
					// Update successful, show the data
				if(getActivity() != null) 
					populateDataWeather();
					break;
				
				case 28:
					pb2.setVisibility (View.GONE);
					break;
					
				// 29 means the update failed; the status is shown only while attached.
				case 29:
					if(getActivity() != null) {
						TextView status = (TextView) getActivity().findViewById (R.id.lblWeatherStatus);
						status.setText("Unable to connect to the weather service.  Please check your connection and try again.");
						status.setVisibility (View.VISIBLE);
					}
					break;
					
				case 37:
					TextView tv = (TextView) getActivity().findViewById (R.id.lblSnowStatus);
					tv.setText("Unable to connect to the snow service.  Please check your connection and try again.");
					tv.setVisibility (View.VISIBLE);
					break;
					
				// Each icon is requested again through getWeatherIcon: icons already cached decode
				// from file, and any that are still missing start another download.
				case WEATHER_ICON:
					if(getActivity() != null) {	
						
						ImageView iv = (ImageView)getActivity().findViewById (R.id.imgWeather);
						iv.setImageBitmap(getWeatherIcon(myWeatherReport.image_url));
						ImageView iv1 = (ImageView)getActivity().findViewById (R.id.imgDay1);   
						iv1.setImageBitmap(getWeatherIcon(myWeatherReport.day1.image_url));
						ImageView iv2 = (ImageView)getActivity().findViewById (R.id.imgDay2);
						iv2.setImageBitmap(getWeatherIcon(myWeatherReport.day2.image_url));
						ImageView iv3 = (ImageView)getActivity().findViewById (R.id.imgDay3);
						iv3.setImageBitmap(getWeatherIcon(myWeatherReport.day3.image_url));
					}
					break;
			}
		}
	};

	//Show data -------------------------------------------------------------
		private void populateDataWeather()
		{		
			System.out.println("populating Weather");					
			// Queued rather than run at once, so the spinner is hidden after this method returns,
			// whether or not data is drawn.
			handler.sendEmptyMessage(28);
            
			// No data: clears the four detail labels and shows a status text instead of the
			// summary.
			if(myWeatherReport.latitude == 0){
					//weather report failed 
					TextView aTextView = (TextView) getActivity().findViewById (R.id.lblPrecip);
		       		aTextView.setText("");  
		       		aTextView = (TextView) getActivity().findViewById (R.id.lblVisible);
		       		aTextView.setText("");
		       		aTextView = (TextView) getActivity().findViewById (R.id.lblWind);
		       		aTextView.setText("");
		       		aTextView = (TextView) getActivity().findViewById (R.id.lblClouds);
		       		aTextView.setText("");
		       		aTextView = (TextView) getActivity().findViewById (R.id.lblWeatherStatus);
		       		aTextView.setText("Weather not available");
			}else{
				RelativeLayout rl = (RelativeLayout) getActivity().findViewById (R.id.RelativeWeatherSummary);
				// Sunday comes first, so index DAY_OF_WEEK - 1 matches Calendar, where SUNDAY is 1
				// and SATURDAY is 7.
				String[] strDays = new String[] { "Sunday",  "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
				
				rl.setVisibility(View.VISIBLE);
				TextView tv;
				TextView tv1;
				// compareTo returning 0 means an exact, case-sensitive match; any other country
				// string takes the metric branch.
				if (myWeatherReport.country.compareTo("UNITED STATES") == 0 )
				{
					TextView current_temp_view = (TextView) getActivity().findViewById (R.id.lblCurTemp);
					current_temp_view.setText(String.valueOf(myWeatherReport.current_temp_F).concat("°F")); 
					current_temp_view.setVisibility(View.VISIBLE);
					tv =  (TextView) getActivity().findViewById (R.id.dataVisible);
					// 0.621371192 converts kilometres to miles and the int cast truncates, so a
					// visibility of 10 shows as 6mi.
					tv.setText( String.valueOf((int)(myWeatherReport.visibility*.621371192)) + "mi");
					tv = (TextView) getActivity().findViewById (R.id.lblVisible);
					tv.setVisibility(View.VISIBLE);
					tv =  (TextView) getActivity().findViewById (R.id.dataPrecip);
					// Wind chill applies only below 50°F with wind of at least 3 mph; otherwise
					// the plain temperature is shown. Example: 20°F and 16 mph give 16^0.16 ≈
					// 1.558, so 35.74 + 12.43 − 55.71 + 13.32 ≈ 5.78, which rounds to 6°F.
					if(myWeatherReport.current_temp_F < 50 && myWeatherReport.wind_speed_M >= 3) {
						// windchill calc
						double windFactor = Math.pow(myWeatherReport.wind_speed_M, (0.16));
						tv.setText(String.valueOf(Math.round(35.74+(0.6215 * myWeatherReport.current_temp_F) - (35.75 * windFactor) + (0.4275 * myWeatherReport.current_temp_F * windFactor))).concat("°F"));
					} else {
						tv.setText(String.valueOf(myWeatherReport.current_temp_F).concat("°F"));
					}
					tv = (TextView) getActivity().findViewById (R.id.lblPrecip);
					tv.setVisibility(View.VISIBLE);
					tv =  (TextView) getActivity().findViewById (R.id.dataWind);
					tv.setText(String.valueOf(myWeatherReport.wind_speed_M) + "mi " +myWeatherReport.wind_direction);
					tv = (TextView) getActivity().findViewById (R.id.lblWind);
					tv.setVisibility(View.VISIBLE);
				}
				else
				{
					TextView current_temp_view = (TextView) getActivity().findViewById (R.id.lblCurTemp);
					current_temp_view.setText(String.valueOf(myWeatherReport.current_temp_C).concat("°C")); 
					current_temp_view.setVisibility(View.VISIBLE);
					tv =  (TextView) getActivity().findViewById (R.id.dataVisible);
					tv.setText( String.valueOf(myWeatherReport.visibility) + "km");
					tv = (TextView) getActivity().findViewById (R.id.lblVisible);
					tv.setVisibility(View.VISIBLE);
					tv1 =  (TextView) getActivity().findViewById (R.id.dataPrecip);
					// Metric wind chill applies below 10°C with wind of at least 4.8 km/h.
					// Example: −5°C and 20 km/h give 20^0.16 ≈ 1.615, so 13.12 − 3.11 − 18.36 −
					// 3.20 ≈ −11.55, which Math.round turns into −12°C.
					if (myWeatherReport.current_temp_C < 10 && myWeatherReport.wind_speed_K >= 4.8) {
						// windchill calc
						double windFactor = Math.pow(myWeatherReport.wind_speed_K, (0.16));
						tv1.setText(String.valueOf(Math.round(13.12+(0.6215 * myWeatherReport.current_temp_C) - (11.37 * windFactor) + (0.3965 * myWeatherReport.current_temp_C * windFactor))).concat("°C"));
					} else {
						tv1.setText(String.valueOf(myWeatherReport.current_temp_C).concat("°C"));
					}
					tv1 = (TextView) getActivity().findViewById (R.id.lblPrecip);
					tv1.setVisibility(View.VISIBLE);
					tv =  (TextView) getActivity().findViewById (R.id.dataWind);
					tv.setText(String.valueOf(myWeatherReport.wind_speed_K) + "km " +myWeatherReport.wind_direction);
					tv = (TextView) getActivity().findViewById (R.id.lblWind);
					tv.setVisibility(View.VISIBLE);
				}
				TextView aTextView = (TextView) getActivity().findViewById (R.id.lblCurWeather);
				aTextView.setText(String.valueOf(myWeatherReport.current_condition));
				aTextView.setVisibility(View.VISIBLE);  
				ImageView iv = (ImageView)getActivity().findViewById (R.id.imgWeather);
				// May set null the first time, when the icon is not yet cached; the WEATHER_ICON
				// message fills it in after the download.
				iv.setImageBitmap(getWeatherIcon(myWeatherReport.image_url));
				iv.setVisibility(View.VISIBLE);                     
				tv =  (TextView) getActivity().findViewById (R.id.dataClouds);
				tv.setText( String.valueOf(myWeatherReport.couldcover) + "%");
				tv = (TextView) getActivity().findViewById (R.id.lblClouds);
				tv.setVisibility(View.VISIBLE);
				 
				System.out.println("populating Weather start 1");
                
				// A day is drawn only when its image_url is set; otherwise its views keep whatever
				// the layout gave them.
				if(myWeatherReport.day1.image_url != null){
					tv = (TextView) getActivity().findViewById (R.id.lblTemp1);
					if (myWeatherReport.country.compareTo("UNITED STATES") == 0 )
					{
						tv.setText("High: " + String.valueOf(myWeatherReport.day1.tempMaxF).concat("°F") + "\n" + "Low: " + String.valueOf(myWeatherReport.day1.tempMinF).concat("°F"));
						tv = (TextView) getActivity().findViewById (R.id.lblPrecip1);
						// Integer division truncates, so a high of 31 and a low of 20 give an
						// average of 25.
						int avgTemp = (myWeatherReport.day1.tempMaxF + myWeatherReport.day1.tempMinF)/2;
						// With metric false, calcSnow returns whole inches.
						tv.setText("Precip: " + String.valueOf(calcSnow(myWeatherReport.day1.precipMM, avgTemp, false)) + "in");
					}
					else
					{
						tv.setText("High: " + String.valueOf(myWeatherReport.day1.tempMaxC).concat("°C") + "\n" + "Low: " + String.valueOf(myWeatherReport.day1.tempMinC).concat("°C"));
						tv = (TextView) getActivity().findViewById (R.id.lblPrecip1);
						int avgTemp = (myWeatherReport.day1.tempMaxC + myWeatherReport.day1.tempMinC)/2;
						// The Celsius average is passed with metric true; calcSnow converts it to
						// Fahrenheit itself and returns whole centimetres.
						tv.setText("Precip: " + String.valueOf(calcSnow(myWeatherReport.day1.precipMM, avgTemp, true)) + "cm");
					}
					tv = (TextView) getActivity().findViewById (R.id.lblWeather1);
					tv.setText(String.valueOf(myWeatherReport.day1.weather_description));
					iv = (ImageView)getActivity().findViewById (R.id.imgDay1);
					iv.setImageBitmap(getWeatherIcon(myWeatherReport.day1.image_url));
					tv = (TextView) getActivity().findViewById (R.id.lblDate1);
					// show the day of the week instead of the date
					Calendar c = Calendar.getInstance();
					// forecast_date must hold the year in characters 0–3, the month in 5–6 and the
					// day in 8–9. The month is reduced by one because Calendar months start at 0,
					// so "03" becomes Calendar.MARCH.
					c.set (Integer.parseInt(myWeatherReport.day1.forecast_date.substring(0, 4)), Integer.parseInt(myWeatherReport.day1.forecast_date.substring(5, 7))-1, Integer.parseInt(myWeatherReport.day1.forecast_date.substring(8, 10)));
					// DAY_OF_WEEK runs 1 to 7, so subtracting 1 indexes strDays from 0 to 6.
					tv.setText(strDays[c.get(Calendar.DAY_OF_WEEK)-1]);
				}
				System.out.println("populating Weather start 2");
				
				if( myWeatherReport.day2.image_url !=null){
					tv1 = (TextView) getActivity().findViewById (R.id.lblTemp2);
					if (myWeatherReport.country.compareTo("UNITED STATES") == 0 )
					{
						tv1.setText("High: " + String.valueOf(myWeatherReport.day2.tempMaxF).concat("°F") + "\n" + "Low: " + String.valueOf(myWeatherReport.day2.tempMinF).concat("°F"));
						tv1 = (TextView) getActivity().findViewById (R.id.lblPrecip2);
						int avgTemp = (myWeatherReport.day2.tempMaxF + myWeatherReport.day2.tempMinF)/2;
						tv1.setText("Precip: " + String.valueOf(calcSnow(myWeatherReport.day2.precipMM, avgTemp, false)) + "in");
					}
					else
					{
						tv1.setText("High: " + String.valueOf(myWeatherReport.day2.tempMaxC).concat("°C") + "\n" + "Low: " + String.valueOf(myWeatherReport.day2.tempMinC).concat("°C"));
						tv1 = (TextView) getActivity().findViewById (R.id.lblPrecip2);
						int avgTemp = (myWeatherReport.day2.tempMaxC + myWeatherReport.day2.tempMinC)/2;
						tv1.setText("Precip: " + String.valueOf(calcSnow(myWeatherReport.day2.precipMM, avgTemp, true)) + "cm");
					}
					tv1 = (TextView) getActivity().findViewById (R.id.lblWeather2);
					tv1.setText(String.valueOf(myWeatherReport.day2.weather_description));
					iv = (ImageView)getActivity().findViewById (R.id.imgDay2);
					iv.setImageBitmap(getWeatherIcon(myWeatherReport.day2.image_url));
					tv1 = (TextView) getActivity().findViewById (R.id.lblDate2);
					// show the day of the week instead of the date
					Calendar c = Calendar.getInstance();
					c.set (Integer.parseInt(myWeatherReport.day2.forecast_date.substring(0, 4)), Integer.parseInt(myWeatherReport.day2.forecast_date.substring(5, 7))-1, Integer.parseInt(myWeatherReport.day2.forecast_date.substring(8, 10)));
					tv1.setText(strDays[c.get(Calendar.DAY_OF_WEEK)-1]);
				}
				
				
				if( myWeatherReport.day3.image_url !=null){
					tv1 = (TextView) getActivity().findViewById (R.id.lblTemp3);
					if (myWeatherReport.country.compareTo("UNITED STATES") == 0 )
					{
						tv1.setText("High: " + String.valueOf(myWeatherReport.day3.tempMaxF).concat("°F") + "\n" + "Low: " + String.valueOf(myWeatherReport.day3.tempMinF).concat("°F"));
						tv1 = (TextView) getActivity().findViewById (R.id.lblPrecip3);
						int avgTemp = (myWeatherReport.day3.tempMaxF + myWeatherReport.day3.tempMinF)/2;
						tv1.setText("Precip: " + String.valueOf(calcSnow(myWeatherReport.day3.precipMM, avgTemp, false)) + "in");
					}
					else
					{
						tv1.setText("High: " + String.valueOf(myWeatherReport.day3.tempMaxC).concat("°C") + "\n" + "Low: " + String.valueOf(myWeatherReport.day3.tempMinC).concat("°C"));
						tv1 = (TextView) getActivity().findViewById (R.id.lblPrecip3);
						int avgTemp = (myWeatherReport.day3.tempMaxC + myWeatherReport.day3.tempMinC)/2;
						tv1.setText("Precip: " + String.valueOf(calcSnow(myWeatherReport.day3.precipMM, avgTemp, true)) + "cm");
					}
					tv1 = (TextView) getActivity().findViewById (R.id.lblWeather3);
					tv1.setText(String.valueOf(myWeatherReport.day3.weather_description));
					iv = (ImageView)getActivity().findViewById (R.id.imgDay3);
					iv.setImageBitmap(getWeatherIcon(myWeatherReport.day3.image_url));
					tv1 = (TextView) getActivity().findViewById (R.id.lblDate3);
					// show the day of the week instead of the date
					Calendar c = Calendar.getInstance();
					c.set (Integer.parseInt(myWeatherReport.day3.forecast_date.substring(0, 4)), Integer.parseInt(myWeatherReport.day3.forecast_date.substring(5, 7))-1, Integer.parseInt(myWeatherReport.day3.forecast_date.substring(8, 10)));
					tv1.setText(strDays[c.get(Calendar.DAY_OF_WEEK)-1]);
				}
				
				// show when the weather was last updated
	            Calendar cal = Calendar.getInstance();	
				// The pattern expects the month, day and year, then a 12-hour time with AM/PM and
				// a zone, so observation_time_GMT must look like "hh:mm AM".
				SimpleDateFormat  format1 = new SimpleDateFormat("M d yyyy hh:mm a zzz");
				   		   			
				// use for parsing online time
				   			
				try {
					// Today's local date is joined with the observation time and the literal zone
					// GMT. If parsing fails, cal keeps the current time, and that is what the
					// label shows.
					Date d = format1.parse((cal.get(Calendar.MONTH)+1)+" "+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.YEAR)+" "+myWeatherReport.observation_time_GMT+" GMT");
						cal.setTime(d);
					} 
				catch (ParseException e) {e.printStackTrace();}
				tv = (TextView) getActivity().findViewById (R.id.lblWeatherUpdate);
				// Formatted in the device's default locale and time zone, so the GMT observation
				// time appears as local time.
				tv.setText("updated at: " + SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM).format(cal.getTime()));
				
				System.out.println("populated weather");
				handler.sendEmptyMessage(52);
	                        
				if (myWeatherReport.country.compareTo("UNITED STATES") == 0 )
				{
				}
						
			}
		}
		
		/**
		 * Returns the cached bitmap if the file already exists. Otherwise it returns null at once
		 * and downloads in the background. When the download is saved, the WEATHER_ICON message
		 * reloads all four icons from the cache. Icons whose URLs end in the same file name share
		 * one cache file. A missing URL gives null.
		 */
		private Bitmap getWeatherIcon(final String icon_url){
			Bitmap b = null;
			if (icon_url == null) return b;
			//get the filename from the icon file url
			final String filename = icon_url.substring(icon_url.lastIndexOf("/") + 1);
			try{
				File dir = new File(SAVE_PATH); 

	            // The cache directory is created on demand; the result of mkdirs is not checked.
	            if(!dir.exists()){ 
	                dir.mkdirs(); 
	            } 
				File f = new File(SAVE_PATH + "/" + filename);
				if(f.exists() && f.canRead()){
					System.out.println("weather icon found on SD card");
					// decodeFile gives null for a file it cannot decode, so a cached file can
					// still yield no bitmap.
					b = BitmapFactory.decodeFile(SAVE_PATH + "/" + filename);
				} else {
                    /* save it in a thread but they will pop up async after the fact */
                    new Thread() { 								
						public void run() {
							System.out.println("downloading weather icon: " + icon_url);
							Bitmap b = null;
				    		try { 
								// Runs on the worker thread: the stream is decoded, then written
								// back as PNG, so every cached icon is stored in PNG form whatever
								// the source format.
								InputStream inStream = new URL(icon_url).openStream();
								b = BitmapFactory.decodeStream(inStream);
								FileOutputStream os = new FileOutputStream(SAVE_PATH + "/" + filename);
								BufferedOutputStream bos = new BufferedOutputStream(os); 
								// If decodeStream returned null, compress throws and the catch
								// below returns, so no message is sent.
								b.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos); 
								bos.flush();
								bos.close();
								inStream.close();
							}catch(Exception e){ 
								e.printStackTrace();
								return;
							}
							// Sent only when the icon was saved, so a failed download is not
							// requested again by the reload.
							Message msg = Message.obtain(); 
							// The handler reloads all icons from the cache and does not read obj.
							msg.obj = b;
							msg.what = WEATHER_ICON; 
							handler.sendMessage(msg);
						}
					}.start();	
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			return b;
		}

		// estimates the snow depth from the liquid precipitation and the average temperature
		private int calcSnow(float precipMM, double temp, boolean metric) {
			// Stays 1 above 34°F, so warm-day precipitation is reported as its liquid depth.
			float liquidFactor = 1.0f;
			System.out.println("Temp: " + temp);
			// convert Celsius to Fahrenheit
			if (metric) {
				// Converts to Fahrenheit so one table serves both unit systems; −5°C becomes 23°F.
				temp = 1.8 * temp + 32.0;
			}
			// the colder it is, the more snow per unit of liquid
			if (temp > 28.0 && temp <= 34.0) {
				liquidFactor = 10.0f;
			} else if (temp <= 28.0 && temp > 20.0) {
				liquidFactor = 15.0f;
			} else if (temp <= 20.0 && temp > 15.0) {
				liquidFactor = 20.0f;
			} else if (temp <= 15.0 && temp > 10.0) {
				liquidFactor = 30.0f;
			} else if (temp <= 10.0 && temp > 0.0) {
				liquidFactor = 40.0f;
			} else if (temp <= 0.0) {
				liquidFactor = 50.0f;
			}
			System.out.println("Temp: " + temp);
			System.out.println("LF: " + liquidFactor);
			// Example: 5 mm at 23°F uses factor 15, giving 75 mm of snow. In metric that becomes
			// 7.5 cm; in imperial 75 × 0.03937 ≈ 2.95 in.
			double snowTotal = precipMM * liquidFactor;
			System.out.println("ST: " + snowTotal + " = " + precipMM + " * " + liquidFactor);
			if (!metric) {
				// millimetres to inches
				snowTotal *= 0.0393700787;
			} else {
				// millimetres to centimetres
				snowTotal /= 10.0;
			}
			System.out.println("ST: " + String.valueOf(snowTotal));
			System.out.println("ST: " + String.valueOf((int) snowTotal));
			// The int cast truncates toward zero, so 7.5 cm shows as 7, 2.95 in as 2, and any
			// total under 1 as 0.
			return (int) snowTotal;
		}
	
}
