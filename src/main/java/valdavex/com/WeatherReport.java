/*
 * Holds the current weather and a three-day forecast for one resort, cached in the t_resorts table
 * of the app's SQLite database. The constructor loads the cached row by resort code and builds
 * three ForecastDay objects for days 1 to 3. needsUpdating checks the coordinates and whether the
 * stored stamp is older than 30 minutes. update downloads CSV for the coordinates, fills the
 * current fields and passes the forecast lines to the ForecastDay objects. Only on success does it
 * call saveToDB, which stamps the row and writes it back.
 */
package valdavex.com;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherReport {
	
	//weather fields
	
	public String resort_code;
	/**
	 * Icon URL taken from field 3 of the current-conditions CSV line and kept in the image_url
	 * column between runs.
	 */
	public String image_url; 
	public int current_temp_C;
	public int current_temp_F;
	public String current_wind;
	public String current_visibility;
	public int today_high;
	public int today_low;
	public String current_condition;
	public int wind_speed_M;
	public int wind_speed_K;
	public String wind_direction;
	public float precipMM;
	public int humidity;
	public int visibility;
	public int pressure;
	public int couldcover;
	
	/**
	 * Coordinates from resort_lat and resort_long; isAvailable and needsUpdating treat a zero in
	 * either one as a resort without coordinates.
	 */
	public float latitude;
	public float longitude;
	
	public String country;
	public String observation_time_GMT;
	/**
	 * Date.toString() text of the last save; needsUpdating parses it back with a matching pattern,
	 * so the write and the parse must stay in step.
	 */
	public String update_complete;
	
	public ForecastDay day1;
	public ForecastDay day2;
	public ForecastDay day3;
	
	/**
	 * Any database error is printed and leaves the fields at their defaults (0 or null); the
	 * forecast days are still created afterwards.
	 */
	public WeatherReport(String resortCode){
		
		resort_code = resortCode;
		SQLiteDatabase myDB = null;
		
		try{
			
			myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = myDB.rawQuery("Select * from t_resorts where resort_code = ? ", new String[] { resort_code });
			if (c != null && c.getCount() > 0){
				// The cursor starts before the first row, so move(1) steps onto it; the loop stops
				// after the last row, and if several rows match, the last row's values remain.
				do {
					c.move(1);
					latitude = c.getFloat(c.getColumnIndex("resort_lat"));
					longitude = c.getFloat(c.getColumnIndex("resort_long"));
					current_temp_C = c.getInt(c.getColumnIndex("resort_current_temp_C"));
					current_temp_F = c.getInt(c.getColumnIndex("resort_current_temp_F"));
					current_wind = c.getString(c.getColumnIndex("resort_current_wind"));
					// The resort_current_visibility column fills visibility, not
					// current_visibility, which matches what saveToDB writes back to that column.
					visibility = c.getInt(c.getColumnIndex("resort_current_visibility"));
					today_high = c.getInt(c.getColumnIndex("resort_today_high"));
					today_low = c.getInt(c.getColumnIndex("resort_today_low"));
					current_condition = c.getString(c.getColumnIndex("resort_current_condition"));
					wind_speed_M = c.getInt(c.getColumnIndex("wind_speed_M"));
					wind_speed_K = c.getInt(c.getColumnIndex("wind_speed_K"));
					wind_direction = c.getString(c.getColumnIndex("wind_direction"));
					precipMM = c.getFloat(c.getColumnIndex("precipMM"));
					humidity = c.getInt(c.getColumnIndex("humidity"));
					pressure = c.getInt(c.getColumnIndex("pressure"));
					couldcover = c.getInt(c.getColumnIndex("couldcover"));
					country = c.getString(c.getColumnIndex("resort_country"));
					image_url = c.getString(c.getColumnIndex("image_url"));
					observation_time_GMT = c.getString(c.getColumnIndex("resort_weather_observation_time_GMT"));
					update_complete = c.getString(c.getColumnIndex("resort_weather_update_complete"));
					
					System.out.println("WeatherConstruct, image_url: " + image_url);
				}
				while(!c.isLast());
			}
			c.close();
			myDB.close();
			System.out.println("loaded weather image_url: " + image_url);
		}
		catch(Exception e){
			System.out.println(e.getMessage());
		}
		day1 = new ForecastDay(resort_code, 1);
		day2 = new ForecastDay(resort_code, 2);
		day3 = new ForecastDay(resort_code, 3);
	}
	/**
	 * Returns false on any exception, such as an error response, a missing line or field, or a
	 * non-numeric value. Fields set before the failure keep their new values, but nothing is
	 * saved.
	 */
	public  boolean update(){
		try{
			
			char[] buffer = new char[1];
			String wlineCSV = "";
									
			URL weatherURL = new URL("http://api.worldweatheronline.com/free/v1/weather.ashx?lat="+ latitude +"&lon="+ longitude 
					+"&format=csv&num_of_days=3&key=YOUR_API_KEY");
			
			HttpURLConnection weatherCON = (HttpURLConnection) weatherURL.openConnection();
			weatherCON.setConnectTimeout(10000); //timeout 10 seconds
			weatherCON.connect();
			
			int responseCode = weatherCON.getResponseCode();
			System.out.println("http response code: " + responseCode);
	
			// getInputStream throws for an error status, so that case lands in the catch below and
			// the method returns false.
			InputStream is = new BufferedInputStream(weatherCON.getInputStream());
		
			InputStreamReader r = new InputStreamReader(is);
			//the first character is skipped
			r.read(buffer);				
			
			// Reads one char at a time and appends it, building the whole body in memory before it
			// is split into lines on LF or CRLF.
			while (r.read(buffer) > 0){
				wlineCSV = wlineCSV + String.copyValueOf(buffer);
			}				
			weatherCON.disconnect();
			System.out.println("downloaded" + wlineCSV);
			String[] wxArray = wlineCSV.split("\\r?\\n");
			
			//line 8 holds the current conditions, lines 9-11 the forecast days
			observation_time_GMT = parseWWO_CSV(wxArray[8],  0);
			current_temp_C = Integer.parseInt(parseWWO_CSV(wxArray[8],  1));
			// Fahrenheit is derived from Celsius with integer arithmetic that truncates toward
			// zero: 10 gives 90 / 5 + 32 = 50, and -3 gives -27 / 5 = -5, then 27.
			current_temp_F = current_temp_C * 9 / 5 + 32;
			image_url = parseWWO_CSV(wxArray[8],  3);
			current_condition = parseWWO_CSV(wxArray[8], 4);
			wind_speed_M = Integer.parseInt(parseWWO_CSV(wxArray[8], 5));
			wind_speed_K = Integer.parseInt(parseWWO_CSV(wxArray[8], 6));
			wind_direction = parseWWO_CSV(wxArray[8],8);
			precipMM = Float.parseFloat(parseWWO_CSV(wxArray[8], 9));
			humidity = Integer.parseInt(parseWWO_CSV(wxArray[8],10));
			visibility = Integer.parseInt(parseWWO_CSV(wxArray[8],11));
			pressure = Integer.parseInt(parseWWO_CSV(wxArray[8],12));
			couldcover = Integer.parseInt(parseWWO_CSV(wxArray[8],13));
			
			// Forecast lines are optional; a response with only nine lines still updates the
			// current conditions and leaves the ForecastDay objects untouched.
			if (wxArray.length > 9)
				day1.update(wxArray[9]);
			if (wxArray.length > 10)
				day2.update(wxArray[10]);
			if (wxArray.length > 11)
				day3.update(wxArray[11]);
						
		}
		catch (NullPointerException ne){			
			System.out.println(ne.getMessage());
			return false;
		}
		catch (Exception e){
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
		// Reached only after every field above parsed.
		this.saveToDB();
		return true;
	}
	
	/**
	 * A plain comma split with no quote handling, so a field that contains a comma shifts the
	 * later indexes; an index past the end throws, and update catches it.
	 */
	private String parseWWO_CSV(String inputStr, int fieldIndex){
		String[] results = inputStr.split(",");
		return results[fieldIndex];
	}
	
	/**
	 * Uses the same zero test as needsUpdating, so a resort at exactly 0 latitude or 0 longitude
	 * counts as having no coordinates.
	 */
	public boolean isAvailable(){
		return (latitude != 0 && longitude !=0);
	}
	
	/**
	 * Returns false without coordinates, true when the stored stamp is older than 30 minutes and
	 * false when it is newer. It also returns true when the stamp is null or fails to parse,
	 * because needsUpdate keeps its initial value.
	 */
	public boolean needsUpdating(){
		boolean needsUpdate = true;
		
		System.out.println(String.valueOf(latitude));
		if (latitude == 0 || longitude == 0){
			//resort doesn't have coordinates
			return false;
		}
		else{
			
			Calendar getTime = Calendar.getInstance();
			getTime.add(Calendar.MINUTE, -30);
		
			// Example: with a last save at 10:00 and the time now 10:45, the threshold is 10:15,
			// the stamp is earlier and the result is true; at 10:20 the threshold is 09:50 and the
			// result is false.
			long thirty_minutes_ago = System.currentTimeMillis() - (1800 * 1000);
			String nowDateString = new Date(thirty_minutes_ago).toString();
			
			DateFormat df;
			// The whole Date.toString() value is read, zone and year included, in the English that
			// Date.toString() always writes.
			df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			
			try{
				if (update_complete != null){
					Date last_update = df.parse(update_complete);
					// The threshold goes through the same format, so both dates lose their
					// milliseconds the same way before they are compared.
					Date now = df.parse(nowDateString);
					
					System.out.println(last_update.toString());
					System.out.println(now.toString());
					
					if (last_update.before(now))
						return true;
					else
						return false;
				}
				
			}
	    	catch (Exception e){ }
			
		}
		return needsUpdate;
	}

	
	/**
	 * update_complete is stamped before the write, so the in-memory stamp changes even if the
	 * write then fails; the result is true on every path.
	 */
	public boolean saveToDB(){
		
		update_complete = new Date(System.currentTimeMillis()).toString();
		
		SQLiteDatabase myDB = null;
		try{
			myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues cv = new ContentValues(); 
			
			System.out.println("saving weather image_url: " + image_url);
			
			cv.put("resort_weather_update_complete", update_complete);
			cv.put("resort_current_temp_C", current_temp_C);
			cv.put("resort_current_temp_F", current_temp_F);
			cv.put("resort_current_wind", current_wind);
			cv.put("resort_current_visibility", visibility);
			cv.put("resort_today_high", today_high);
			cv.put("resort_today_low", today_low);
			cv.put("resort_current_condition", current_condition);
			cv.put("wind_speed_M", wind_speed_M);
			cv.put("wind_speed_K", wind_speed_K);
			cv.put("wind_direction", wind_direction);
			cv.put("precipMM", precipMM);
			cv.put("humidity", humidity);
			cv.put("pressure", pressure);
			cv.put("couldcover", couldcover);
			cv.put("image_url", image_url);
			cv.put("resort_weather_observation_time_GMT", observation_time_GMT);
			
			// Changes only the existing row for this resort code and inserts nothing, so a resort
			// with no t_resorts row gets no stored weather.
			myDB.update("t_resorts", cv, "resort_code = ?", new String[] { resort_code });
			myDB.close();
		}
		catch (Exception e){
			System.out.println(e.getMessage());
		}
		
		return true;
	} 
	/**
	 * Database location shared by the constructor and saveToDB.
	 */
	private static String DB_NAME = "Maps.db";
	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	

}
