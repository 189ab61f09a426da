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
	
	/**
	 * The map codes in table of the resort whose code is where[0], read through the constructor's
	 * connection, which stays open for later calls. SQL errors and a null db are thrown.
	 */
	public String[] getMaps(String table, String[] where){
		String[] mapCodes = null;  //alloc array large enough to hold results - count(maps)
		int counter = 0;
		Cursor cursor = db.rawQuery("Select map_code from " + table + " where resort_code = ?", where);
		try {
			mapCodes = new String[cursor.getCount()];
			while (cursor.moveToNext()) {
				mapCodes[counter++] = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return mapCodes;
	}
}
