/*
 * Holds one day's forecast for a resort and caches it in the SQLite table t_weather_forecast. The
 * constructor loads the stored row for the resort code and day_future into the public fields.
 * update parses a comma-separated string into those fields and then calls saveToDB, which replaces
 * the stored row by deleting and then inserting. Each method opens the database file at a fixed
 * path and closes it before returning.
 */
package valdavex.com;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ForecastDay {
	/**
	 * The constructor and saveToDB both open this file directly by full path instead of through a
	 * Context.
	 */
	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	private static String DB_NAME = "Maps.db";
	private String resort_code;
	/**
	 * Together with resort_code this selects the row, both when loading and in the delete inside
	 * saveToDB.
	 */
	public int day_future;
	public String forecast_date;
	public int tempMaxC;
	public int tempMaxF;
	public int tempMinC;
	public int tempMinF;
	public int wind_speed_M;
	public int wind_speed_K;
	public String wind_direction;
	public String image_url;
	public String weather_description;
	public float precipMM;
	public String update_dt;
	
	public ForecastDay(String resortCode, int dayFuture)
	{
		resort_code = resortCode;
		day_future = dayFuture;
		
		try
		{
			SQLiteDatabase myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			
			//grab the the current forecast
			Cursor c = myDB.rawQuery("Select * from t_weather_forecast where resort_code = ? and  day_future = " + day_future, new String[] { String.valueOf(resort_code) });
			// With no matching row, every field keeps its Java default (0, 0.0 or null).
			if((c != null) && (c.getCount() > 0))
			{ 
				do
				{
					// The cursor starts before the first row, so move(1) steps onto it. The loop
					// ends at the last row, so if several rows match, the fields end up holding
					// the last row's values.
					c.move(1);
				
					forecast_date = c.getString(c.getColumnIndex("forecast_date"));
					tempMaxC = c.getInt(c.getColumnIndex("tempMaxC"));
					tempMaxF = c.getInt(c.getColumnIndex("tempMaxF"));
					tempMinC = c.getInt(c.getColumnIndex("tempMinC"));
					tempMinF = c.getInt(c.getColumnIndex("tempMinF"));
					wind_speed_M = c.getInt(c.getColumnIndex("wind_speed_M"));
					wind_speed_K = c.getInt(c.getColumnIndex("wind_speed_K"));
					wind_direction = c.getString(c.getColumnIndex("wind_direction"));
					image_url = c.getString(c.getColumnIndex("image_url"));
					weather_description = c.getString(c.getColumnIndex("weather_description"));			
					precipMM = c.getFloat(c.getColumnIndex("precipMM"));			
					update_dt = c.getString(c.getColumnIndex("update_dt"));
				} while (!c.isLast());
			}

			c.close();
			myDB.close();
		} 
		catch(Exception ex)
		{
			// On any failure the exception is only printed, and the object keeps whatever fields
			// were set before the error.
			ex.printStackTrace();
		}

	}
	
    public boolean update(String weatherString)
    {
    	System.out.println("forecast update");
    	//weatherString is a comma delimited value of weather data
         String[] weather = weatherString.split(",");
         
         //******************* important ***********************
         //the order of the weatherString = the order of the weather parms is hardcoded
         forecast_date = weather[0];
         // A field that is not an integer throws NumberFormatException, which update does not
         // catch. The fields assigned before it stay changed and nothing is saved.
         tempMaxC = Integer.parseInt(weather[1]);
         tempMaxF = Integer.parseInt(weather[2]);
         tempMinC = Integer.parseInt(weather[3]);
         tempMinF = Integer.parseInt(weather[4]);
         wind_speed_M = Integer.parseInt(weather[5]);
         wind_speed_K = Integer.parseInt(weather[6]);
         // Indices 7 and 9 are skipped. Index 12 is read, so the string must split into at least
         // 13 parts, otherwise an ArrayIndexOutOfBoundsException is thrown.
         wind_direction = weather[8];
         image_url = weather[10];
         weather_description = weather[11];
         // update_dt is not assigned here, so it keeps the value loaded by the constructor.
         precipMM = Float.parseFloat(weather[12]);
         
         System.out.println("tempMaxC: " + String.valueOf(tempMaxC));
         System.out.println("ForecastImage: " + image_url);
         
         //save the data to the db
         return(saveToDB());
    }

/**
 * Returns false when the open, delete or insert throws.
 */
public boolean saveToDB()
{
	 SQLiteDatabase myDB = null;
	 // The result starts as true and is set to false only in the catch block.
	 boolean saved = true;
	 

     try
     {
     	myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

     	ContentValues cv = new ContentValues();
     	cv.put("resort_code", resort_code);
     	cv.put("day_future", day_future);
     	cv.put("forecast_date", forecast_date);
     	cv.put("tempMaxC", tempMaxC);  	
     	cv.put("tempMaxF", tempMaxF);  	
     	cv.put("tempMinC", tempMinC);  	
     	cv.put("tempMinF", tempMinF);  	
     	cv.put("wind_speed_M", wind_speed_M);  	
     	cv.put("wind_speed_K", wind_speed_K);  	
     	cv.put("wind_direction", wind_direction);  	    	     	
     	cv.put("wind_speed_M", wind_speed_M);  	
     	cv.put("wind_speed_K", wind_speed_K);  	
     	cv.put("wind_direction", wind_direction);  	
     	cv.put("image_url", image_url);  	
     	cv.put("weather_description", weather_description);  	
     	cv.put("precipMM", precipMM);  	
     	    	
     	// Deleting before inserting means each save replaces the stored row for this resort and
     	// day instead of adding another.
     	myDB.delete("t_weather_forecast", "resort_code = ? and  day_future = " + day_future, new String[] { String.valueOf(resort_code) });
     	
     	     	
     	myDB.insert("t_weather_forecast", null, cv);
     }
     catch(Exception ex)
     {
     	System.out.println(ex.getMessage());
     	saved = false;
     }

     // The close happens outside the try, so it also runs after an exception, but only if the open
     // succeeded.
     if (myDB != null)
     	myDB.close();
     return(saved);
}
		
}
