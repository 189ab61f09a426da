/*
 * Holds a resort's elevation and terrain statistics: it loads them from its t_resorts row,
 * refreshes them by scraping a web page and writes them back. The constructor fills the public
 * fields and URL from the database, and isAvailable and needsUpdating then tell whether a refresh
 * is possible and due. update downloads the page named by URL and picks one of two string parsers
 * by host. It then calls saveToDB, which stamps update_complete with the current time and updates
 * the same row. Any field a parser does not set is written back with the value read at
 * construction.
 */
package valdavex.com;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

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

public class ResortInfo {

	public String resort_code;
	/**
	 * Last refresh time as Date.toString() text, the form saveToDB writes and needsUpdating
	 * parses; null means no refresh has been recorded.
	 */
	public String update_complete;
	/**
	 * Source address read from resort_resort_info_url; a substring of it picks the parser in
	 * update, and null makes isAvailable and needsUpdating return false.
	 */
	public String URL;
	public String top;
	public String base;
	public String vertical;
	public String lift_cap;
	public String trails;
	public String acres;
	public String quads;
	public String triples;
	public String doubles;
	public String carpets;
	public int green;
	public int blue;
	public int black;
	public int doubleblack;
	public String resort_url;
	

	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	private static String DB_NAME = "Maps.db";				

	
	/**
	 * Unlike Resort, any row count is accepted. With no row the fields keep their defaults. With
	 * several rows, the last one wins.
	 */
	public ResortInfo(String resort_code){
		// SQL Resort and add any data
		this.resort_code = resort_code;
		try{
			SQLiteDatabase myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = myDB.rawQuery("Select * from t_resorts where resort_code = ? ", new String[] { resort_code });
			if (cursor != null && cursor.getCount() > 0){
				do {
					cursor.move(1);
					this.update_complete = cursor.getString(cursor.getColumnIndex("resort_info_update_complete"));
					this.URL = cursor.getString(cursor.getColumnIndex("resort_resort_info_url"));
					this.top = cursor.getString(cursor.getColumnIndex("resort_stats_top"));
					this.base = cursor.getString(cursor.getColumnIndex("resort_stats_base"));
					this.vertical = cursor.getString(cursor.getColumnIndex("resort_stats_vertical"));
					this.lift_cap = cursor.getString(cursor.getColumnIndex("resort_stats_lift_cap"));
					this.trails = cursor.getString(cursor.getColumnIndex("resort_stats_trails"));
					this.acres = cursor.getString(cursor.getColumnIndex("resort_stats_acres"));
					this.quads = cursor.getString(cursor.getColumnIndex("resort_stats_quad"));
					this.triples = cursor.getString(cursor.getColumnIndex("resort_stats_triples"));
					this.doubles = cursor.getString(cursor.getColumnIndex("resort_stats_doubles"));
					this.carpets = cursor.getString(cursor.getColumnIndex("resort_stats_carpets"));
					this.green = cursor.getInt(cursor.getColumnIndex("resort_stats_green"));
					this.blue = cursor.getInt(cursor.getColumnIndex("resort_stats_blue"));
					this.black = cursor.getInt(cursor.getColumnIndex("resort_stats_black"));
					this.doubleblack = cursor.getInt(cursor.getColumnIndex("resort_stats_doubleblack"));
					this.resort_url = cursor.getString(cursor.getColumnIndex("resort_url"));
				} while (cursor.isLast() == false);
			}
			System.out.println("Resort Date: " + this.update_complete);
			cursor.close();
			myDB.close();
		} catch (Exception e){
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * True exactly when a source address was read; update may still reject it if neither host
	 * substring matches.
	 */
	public boolean isAvailable(){
		boolean returnVal = true;
		System.out.println("isAvailable: " + this.URL);
		if (this.URL == null){
			returnVal = false;
		}
		return returnVal;
	}
	
	/**
	 * Returns false when URL is null (caught as NullPointerException), when neither host matches,
	 * or when the download throws. Parsing and saving run only after the whole page is read, and
	 * their exceptions are not caught here.
	 */
	public boolean update(){
		System.out.println("begin Resort.update");
		char[] buffer = new char[4096];
		String file = "";
		try {
			HttpURLConnection connection;
			if (this.URL.contains("snocountry.com")){
				connection = (HttpURLConnection) (new URL(this.URL)).openConnection();
			} else if (this.URL.contains("onthesnow")){
				// Replaces snow.rss in the stored address, so .../snow.rss becomes
				// .../profile.html?tab=resort_profile.
				connection = (HttpURLConnection) (new URL(this.URL.replace("snow.rss", "profile.html?tab=resort_profile"))).openConnection();
			} else {
				return false;
			}
			System.out.println("resortURL: " + connection.getURL());
			// Only the connect timeout is set, 10 seconds; reads keep the connection's default.
			connection.setConnectTimeout(10000);
			connection.connect();
			InputStream in = new BufferedInputStream(connection.getInputStream());
			InputStreamReader r = new InputStreamReader (in);
			int charsRead;
			// Appends up to 4096 chars per read until read returns -1, so the whole page is in
			// file before any parsing.
			while ((charsRead = r.read(buffer)) > 0) {
				file += String.copyValueOf(buffer, 0, charsRead);
			}
			connection.disconnect();
		}catch(NullPointerException ne){
			System.out.println(ne.getMessage());
			return false;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
		if (this.URL.contains("snocountry.com")){
			updateSnoCountry(file);
		} else if (this.URL.contains("onthesnow")){
			updateOnTheSnow(file);
		}
		// Runs for both sources, so update_complete is refreshed even when only top was parsed.
		saveToDB();
		System.out.println("end Resort.update");
		return true;
	}

	/**
	 * Each stat is the text from a fixed offset past its label up to the next </li>. Each offset
	 * is the label length plus 7: Top Elev: has 9 chars, giving 16; Base Elev: has 10, giving 17;
	 * the three 14-char labels give 21.
	 */
	private boolean updateSnoCountry(String file){
		this.top = file.substring(file.indexOf("Top Elev:") + 16 ,file.indexOf("</li>",file.indexOf("Top Elev:") + 16));
		this.base = file.substring(file.indexOf("Base Elev:") + 17 ,file.indexOf("</li>",file.indexOf("Base Elev:") + 17));
		this.vertical = file.substring(file.indexOf("Vertical Drop:") + 21 ,file.indexOf("</li>",file.indexOf("Vertical Drop:") + 21));
		this.lift_cap = file.substring(file.indexOf("Lift Capacity:") + 21 ,file.indexOf("</li>",file.indexOf("Lift Capacity:") + 21));
		this.acres = file.substring(file.indexOf("Skiable Acres:") + 21 ,file.indexOf("</li>",file.indexOf("Skiable Acres:") + 21));
		
		// For each difficulty icon, the count is the text after the first --- following the icon
		// name, up to the first </li> following that name.
		this.green = ScrubSnoTerrain(file.substring(file.indexOf("---",file.indexOf("icon_green_circle.png")) + 3, file.indexOf("</li>",file.indexOf("icon_green_circle.png"))));
		this.blue = ScrubSnoTerrain(file.substring(file.indexOf("---",file.indexOf("icon_blue_square.png")) + 3, file.indexOf("</li>",file.indexOf("icon_blue_square.png"))));
		this.black = ScrubSnoTerrain(file.substring(file.indexOf("---",file.indexOf("icon_black_diamond.png")) + 3, file.indexOf("</li>",file.indexOf("icon_black_diamond.png"))));
		this.doubleblack = ScrubSnoTerrain(file.substring(file.indexOf("---",file.indexOf("icon_double_black_diamond.png")) + 3, file.indexOf("</li>",file.indexOf("icon_double_black_diamond.png"))));
		
		return true;
	}
	
	/**
	 * Only top comes from this source: the text between the end of >Summit</div> and the next
	 * <small>, reduced to its digits.
	 */
	private boolean updateOnTheSnow(String file){
		Log.i("ResortInfo", "updateOnTheSnow:" + file);
		Log.i("ResortInfo", "updateOnTheSnow:" + file.indexOf(">Summit</div>"));
		Log.i("ResortInfo", "updateOnTheSnow:" + file.indexOf("<small>", file.indexOf(">Summit</div>") + ">Summit</div>".length()));
		this.top = scrubOTSTop(file.substring(file.indexOf(">Summit</div>") + ">Summit</div>".length(), file.indexOf("<small>", file.indexOf(">Summit</div>") + ">Summit</div>".length())));
		return true;
	}
	
	private String scrubOTSTop(String input){
		//Summit</div>9705 <small>ft</small>
		Log.i("ResortInfo", "OTS Top:" + input);
		// Example: 9705 plus a trailing space gives 9705 from removeNonDigit, returned as the
		// string 9705; text with no digits gives 0.
		return String.valueOf(this.removeNonDigit(input));
	}
	
	/**
	 * Joins every digit in order regardless of position, so 1,234 ft gives 1234 and 2 of 3 gives
	 * 23. With no digits it returns 0, and more digits than an int holds make parseInt throw.
	 */
	private int removeNonDigit(String input){
		String digit = "";
		for (int i=0;i<input.length();i++){
			if (Character.isDigit(input.charAt(i))){
				digit = digit + input.charAt(i);
				System.out.println("digit: " + digit);
			}
		}
		if (digit.length() > 0){
			return Integer.parseInt(digit);
		}
		return 0;
	}
	
	/**
	 * Strips &nbsp; and spaces before parsing. Any other non-digit text left over throws
	 * NumberFormatException.
	 */
	private int ScrubSnoTerrain(String terrain){
		System.out.println("green: " + terrain);
		terrain = terrain.replace("&nbsp;", "");
		return Integer.parseInt(terrain.substring(terrain.indexOf("---") + 3).replace(" ", ""));
	}
	
	/**
	 * False whenever URL is null. Otherwise true when no refresh is recorded, when the stored time
	 * is before the cutoff, or when parsing throws.
	 */
	public boolean needsUpdating() {
		boolean returnValue = false;
		if (this.URL != null){
			System.out.println("Need new resort info?");
			Calendar cal = Calendar.getInstance();
			// This three-months-back value is only logged; the decision uses cutoffText.
			cal.add(Calendar.MONTH, -3);
			// The cutoff is now minus 950,000,000 ms, about 11 days (950,000,000 / 86,400,000 ≈
			// 10.99). Turning it into text and parsing it back with df gives both sides the same
			// whole-second precision.
			String cutoffText = new Date(System.currentTimeMillis() - 950000000).toString();
			// The pattern and US locale match the English text Date.toString() produces, which is
			// what saveToDB stores.
			DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			try {
				if (this.update_complete != null){	
					Date lastUpdate = df.parse(this.update_complete);
					Date cutoff = df.parse(cutoffText);
					Log.e("now.gettime()", cal.getTime().toString());
					Log.e("lastDate", lastUpdate.toString());
					if (lastUpdate.before(cutoff) == true){
						System.out.println("needs updating");
						returnValue = true;
					}else {
						System.out.println("update not needed");
					}
				}else {
					System.out.println("new download");
					returnValue = true;
				}
			} catch (Exception e) {
				Log.e("e", e.getMessage());
				System.out.println(e.getMessage());
				returnValue = true;
			} 
		}
		return returnValue;
	}
	
	/**
	 * Always returns true; a database error is only printed. update_complete is set before the
	 * write, so this object counts as fresh even if the write fails. Only the row with a matching
	 * resort_code is changed, and the address columns are not written.
	 */
	public boolean saveToDB(){
		this.update_complete = new Date(System.currentTimeMillis()).toString();
		System.out.println("Saving Resort Date: " + this.update_complete);
		try{
			SQLiteDatabase myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues cv = new ContentValues();
			cv.put("resort_stats_top", this.top);
			cv.put("resort_stats_base", this.base);
			cv.put("resort_stats_vertical", this.vertical);
			cv.put("resort_stats_lift_cap", this.lift_cap);
			cv.put("resort_stats_trails", this.trails);
			cv.put("resort_stats_acres", this.acres);
			cv.put("resort_stats_quad", this.quads);
			cv.put("resort_stats_triples", this.triples);
			cv.put("resort_stats_doubles", this.doubles);
			cv.put("resort_stats_carpets", this.carpets);
			cv.put("resort_stats_green", this.green);
			cv.put("resort_stats_blue", this.blue);
			cv.put("resort_stats_black", this.black);
			cv.put("resort_stats_doubleblack", this.doubleblack);
			cv.put("resort_info_update_complete", this.update_complete);
			myDB.update("t_resorts", cv, "resort_code = ?", new String[] { this.resort_code });
			myDB.close();
		} catch (Exception e){
			System.out.println(e.getMessage());
		}
		return true;
	}
}
