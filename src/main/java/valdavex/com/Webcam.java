/*
 * Loads the webcam links for one resort from the app's SQLite database into two parallel lists,
 * where index i of webcam_url and webcam_name describes the same camera; getCount reports how many
 * were found.
 */
package valdavex.com;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class Webcam {

	private static String DB_NAME = "Maps.db";
    private static String DB_PATH = "/data/data/valdavex.com/databases/";
    

	public ArrayList<String> webcam_url;
	public ArrayList<String> webcam_name;
	String resort_code;
	
	public Webcam(String resortCode){
		resort_code = resortCode;
		SQLiteDatabase myDB = null;
		
		try{
			
			myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = myDB.rawQuery("select w.webcam_url, w.webcam_name from t_webcams as w, t_resorts as r where w.resort_code = r.resort_code and w.resort_code = ? ", new String[] { resort_code });
			// The lists are created only when rows exist, so with no webcams they stay null and
			// getCount returns 0.
			if (c != null && c.getCount() > 0){
				webcam_url = new ArrayList<String>();
				webcam_name = new ArrayList<String>();
				
				do {
					// move(1) steps from before the first row onto it, and the loop ends once the
					// last row has been read.
					c.move(1);
					webcam_url.add(c.getString(c.getColumnIndex("webcam_url")));
					webcam_name.add(c.getString(c.getColumnIndex("webcam_name")));
					Log.i("Webcam", c.getString(c.getColumnIndex("webcam_url")));
				}
				while(!c.isLast());
				
			}
			c.close();
			myDB.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int getCount(){
		if (webcam_url == null)
			return 0;
		else
			return webcam_url.size();
	}
	
}
