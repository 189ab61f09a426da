package valdavex.com;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Map codes and descriptions for one resort, kept in parallel arrays sorted by map_code, so index
 * i names the same map in both.
 */
public class ResortMaps extends Application {

	private String[] map_code = {};
	private String[] map_desc = {};
	
	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	private static String DB_NAME = "Maps.db";				

	
	public ResortMaps(String resort_code){
		// SQL all maps associated with resort and add them to the arrays
		try{
			SQLiteDatabase myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			System.out.println("ResortMaps constructor1:" + resort_code);
			Cursor cursor = myDB.rawQuery("Select * from t_maps where resort_code = ? order by map_code", new String[] { resort_code });
			System.out.println("ResortMaps constructor2");
			// With no rows the arrays get length 0 and the first getString throws, which is
			// caught, so getCount() returns 0. If opening fails first, the arrays stay empty.
			if (cursor != null) {
				this.map_code = new String[cursor.getCount()];
				this.map_desc = new String[cursor.getCount()];
				int i=0;
				do {
					cursor.move(1);
					this.map_code[i] = cursor.getString(cursor.getColumnIndex("map_code"));
					this.map_desc[i] = cursor.getString(cursor.getColumnIndex("map_desc"));
					Log.i("ResortMaps", "adding: " + this.map_desc[i]);
					i++;
				} while (cursor.isLast() == false);
			}
			cursor.close();
			myDB.close();
		} catch (Exception e){
			System.out.println("exception");  
			e.printStackTrace();
		}
		System.out.println("ResortMaps constructor end ");
	}

	public String getMapCode(int i) {
		return this.map_code[i];
	}	
	public String getMapDesc(int i) {
		return this.map_desc[i];
	}
	public int getCount() {
		return this.map_code.length;
	}
	
}
