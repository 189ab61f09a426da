/*
 * Loads one ski resort's row from the app's local SQLite database and serves it through getters.
 * All loading happens in the constructor, which opens the database read-only, queries t_resorts by
 * code, copies the columns into fields, then closes the cursor and the database. The getters only
 * return those fields. A failure is printed and swallowed, so callers still get an object, with
 * any unset fields null or 0.0.
 */
package valdavex.com;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Resort {

	private String resort_code;
	private String resort_resort_info_url;
	private String resort_url;
	private double resort_long;
	private double resort_lat;
	private String resort_snow_url;
	private String resort_name;
	private String resort_state;
	private String resort_country;
	
	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	private static String DB_NAME = "Maps.db";				

	
	/**
	 * Only an exact single-row match fills the fields; zero or several rows leave every field
	 * except the code at its default.
	 */
	public Resort(String resort_code){
		// SQL Resort and add any data
		this.resort_code = resort_code;
		try{
			SQLiteDatabase myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = myDB.rawQuery("Select * from t_resorts where resort_code = ?", new String[] { resort_code });
			if (cursor != null && cursor.getCount() == 1) {
				do {
					// A fresh cursor sits before the first row, so move(1) lands on row 0;
					// isLast() is then true and the loop runs once.
					cursor.move(1);
					this.resort_resort_info_url = cursor.getString(cursor.getColumnIndex("resort_resort_info_url"));
					this.resort_url = cursor.getString(cursor.getColumnIndex("resort_url"));
					this.resort_long = cursor.getDouble(cursor.getColumnIndex("resort_long"));
					this.resort_lat = cursor.getDouble(cursor.getColumnIndex("resort_lat"));
					this.resort_snow_url = cursor.getString(cursor.getColumnIndex("resort_snow_url"));
					this.resort_name = cursor.getString(cursor.getColumnIndex("resort_name"));
					this.resort_state = cursor.getString(cursor.getColumnIndex("resort_state"));
					this.resort_country = cursor.getString(cursor.getColumnIndex("resort_country"));
					Log.i("ResortMaps", "adding: " + resort_code);
				} while (cursor.isLast() == false);
			}
			cursor.close();
			myDB.close();
		} catch (Exception e){
			System.out.println("exception");  
			e.printStackTrace();
		}
		System.out.println("Resort constructor end ");
	}

	public String getResortCode() {
		return resort_code;
	}	
	public String getResortInfoUrl() {
		return resort_resort_info_url;
	}	
	public String getUrl() {
		return resort_url;
	}
	public double getLong() {
		return resort_long;
	}
	public double getLat() {
		return resort_lat;
	}
	public String getSnowUrl() {
		return resort_snow_url;
	}
	public String getName() {
		return resort_name;
	}
	public String getState() {
		return resort_state;
	}
	public String getCountry() {
		return resort_country;
	}

}
