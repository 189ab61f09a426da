package valdavex.com;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQLExec {
	private SQLiteDatabase db;
	
	/**
	 * Creates the database file if it is absent. On failure, db stays null.
	 */
	public SQLExec(Context context, String dbname){
		try {
			db = SQLiteDatabase.openOrCreateDatabase(dbname, null);
		} catch (Exception e) {
		}
	}

	/**
	 * SQL errors and a null db are both swallowed, so callers get no signal.
	 */
	public void executeNonQuery(String sql){
		try {
			db.execSQL(sql);
		} catch (Exception e) {
		}
	}
	
	public String[] getMaps(String table, String[] where){
		String[] query = null;  //alloc array large enough to hold results - count(maps)
		int counter = 0;
		try {
			db = SQLiteDatabase.openDatabase("maps", null, SQLiteDatabase.OPEN_READONLY);
			
			Cursor cursor = db.rawQuery("Select map_name from t_maps", null);
			query = new String[cursor.getCount()];
			counter = cursor.getCount();
			query[0] = cursor.getString(0);
		
		} catch (Exception e) {
			counter=0;
			counter+=0;
			db.toString();
		}
		db.close();
		return query;
	}
}
