package valdavex.com;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds one resort's snow report. It is loaded from t_resorts by resort_code, refreshed by
 * scraping the page at URL, and written back to the same row.
 */
public class SnowReport {
	
	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	private static String DB_NAME = "Maps.db";
	
	public String URL; //For webpage
	public String resort_code;
	public String update;
	public String update_complete;
	public String surface;
	public String base;
	public String snowfall;
	public String name;
	public String open_terrain;
	public String terrain_park;
	public String grooming;
	public String status;
	public String snowmaking;
	public String snow_comment;
	public String lifts;
	public String resort_runs;
	public String on_piste;
	public String off_piste;
	public String upper_elev;
	public String lower_elev;
	public String upper_base;
	public String lower_base;
	public String nowDateString;
	
	public int updateCount;
	
	public boolean data_current;

	/**
	 * Loads the row for resort_code. With no matching row every field stays null, so isAvailable()
	 * reports false.
	 */
	public SnowReport(String resortCode) {
		resort_code = resortCode;
		data_current = false;
	

		try {
		    SQLiteDatabase myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = myDB.rawQuery("Select resort_upper_elev, resort_upper_base, resort_lower_elev, resort_lower_base, resort_on_piste, resort_off_piste, resort_resort_runs, resort_lifts, resort_snow_comment, resort_status, resort_snowmaking, resort_open_terrain, " +
					"resort_grooming, resort_terrain_park, " +
					"resort_name, resort_snow_url, resort_snow_update, resort_snow_update_complete, resort_snow_surface, resort_snow_base, resort_snowfall " +
					"from t_resorts where resort_code = ? ", new String[] { resort_code });
			if (c != null && c.getCount() > 0) {
				do {
					// Each pass moves one row on from the position before the first. With several
					// matches the fields hold the last row's values.
					c.move(1);
					URL= c.getString(c.getColumnIndex("resort_snow_url"));
					update= c.getString(c.getColumnIndex("resort_snow_update"));
					update_complete= c.getString(c.getColumnIndex("resort_snow_update_complete"));
					surface= c.getString(c.getColumnIndex("resort_snow_surface"));
					base= c.getString(c.getColumnIndex("resort_snow_base"));
					snowfall = c.getString(c.getColumnIndex("resort_snowfall"));
					name = c.getString(c.getColumnIndex("resort_name"));
					open_terrain = c.getString(c.getColumnIndex("resort_open_terrain"));
					grooming = c.getString(c.getColumnIndex("resort_grooming"));
					terrain_park = c.getString(c.getColumnIndex("resort_terrain_park"));
					status = c.getString(c.getColumnIndex("resort_status"));
					snowmaking = c.getString(c.getColumnIndex("resort_snowmaking"));
					snow_comment= c.getString(c.getColumnIndex("resort_snow_comment"));
					lifts = c.getString(c.getColumnIndex("resort_lifts"));
					resort_runs = c.getString(c.getColumnIndex("resort_resort_runs"));
					off_piste = c.getString(c.getColumnIndex("resort_off_piste"));
					on_piste = c.getString(c.getColumnIndex("resort_on_piste"));
					lower_base = c.getString(c.getColumnIndex("resort_lower_base"));
					lower_elev = c.getString(c.getColumnIndex("resort_lower_elev"));
					upper_base = c.getString(c.getColumnIndex("resort_upper_base"));
					upper_elev = c.getString(c.getColumnIndex("resort_upper_elev"));
				} while (!c.isLast());
			}
		    c.close();
		    myDB.close();
		} catch (Exception e) {Log.i("SNOW_REPORT", "SnowReport.exception" + e.getMessage());e.printStackTrace();}
	} //end constructor


	public boolean needsUpdating() {
		boolean needsUpdating = false; 
		
		// Without a snow URL the report never needs updating.
		if (URL != null) {
			// 30*60*1000 = 1,800,000 ms.
			long thirtyMin = (30*60*1000);
			
			Calendar nowCal = Calendar.getInstance();
			nowCal.add(Calendar.MINUTE, -30);		
			
			Date nowDate = new Date(System.currentTimeMillis() - thirtyMin);
			// Now minus 30 minutes is turned into text and parsed back with the pattern used for
			// update_complete, so both sides compare at whole-second precision.
			nowDateString = nowDate.toString();
			
			DateFormat dfm = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			try {
				if (update_complete != null) {
					System.out.println("Parsing date");
					Date lastDate = dfm.parse(update_complete);
					Date now	  = dfm.parse(nowDateString);
	
					// Stale when the last completed refresh is more than 30 minutes old. An equal
					// time counts as fresh.
					if (lastDate.before(now)) {
						needsUpdating = true;
						System.out.println("needsUpdating == true");
					} else {
						System.out.println("needsUpdating == false");
					}
				} else { // no completed update recorded
					needsUpdating = true;
				}
			} catch (Exception e) {
				needsUpdating = true;
			}
		}
		return needsUpdating;
	}

	public boolean isAvailable() {
		if (URL != null) {
			return true;
			} else {
			return false;
			}
	}


	/**
	 * Returns false only when fetching fails. Parse problems still return true, and the cleared or
	 * partly filled fields are saved.
	 */
	public boolean update() {
		Log.i("SnowReport", "update()");
		
		clearValues();
		
		char[] buffer = new char[1024]; //read buffer
		
		if (URL.contains("snocountry.com")) {
			buffer = new char[1024];
		} else if(URL.contains("skiclub.co.uk")) {
			buffer = new char[1024];			
		} else if(URL.contains("www.onthesnow.co.uk")) {
			buffer = new char[24];
		}		
		
		String fileContents = "";
		int responseCode = 0;
		//Let's get the source for the webpage and put it into one huge string to parse through.
		try {	
			Log.i("SnowReport", "URL: " + URL);
			URL myURL = new URL(URL);
			HttpURLConnection conn = (HttpURLConnection)  myURL.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			conn.connect();
			responseCode = conn.getResponseCode();
			BufferedInputStream insBuffered = new BufferedInputStream(conn.getInputStream());
			InputStreamReader contents = new InputStreamReader(insBuffered);

			int charsRead;
			while ((charsRead = contents.read(buffer)) > 0) {
				fileContents = fileContents + String.copyValueOf(buffer, 0, charsRead);
			}
			conn.disconnect();
		} catch (Exception e) {
			Log.i("SNOW_REPORT", "exception:" + responseCode);
			Log.i("SNOW_REPORT", e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		// Hosts are matched by substring in this order. A URL matching none runs no parser, and
		// saveToDB still writes the cleared fields.
		if (URL.contains("snocountry.com")) {
			updateSnoCountry(fileContents);
		} else if(URL.contains("skiclub.co.uk")) {
			updateUKSkiClub(fileContents);
		} else if(URL.contains("www.onthesnow.co.uk")) {
			updateOnTheSnow(fileContents);
		} else if(URL.contains("snow-forecast.com")) {
			updateSnowForecast(fileContents);
		}

		this.saveToDB();
		
	return true;
	} //end update()
	

	/**
	 * Reports false unless data_current has been set true. When update parses as a date more than
	 * a week old, the flag is cleared. If neither format parses, the flag is kept and the result
	 * is true.
	 */
	public boolean isDataCurrent() {
		Log.i("SNOW_REPORT", "isDataCurrent()");
		
		if (data_current) {
			boolean dataIsCurrent = false;
			String lastDateString = null;
			
			DateFormat dfm = new SimpleDateFormat("MM/dd/yyyy, hh:mmaa");
			
			// 1000*60*60*24*7 = 604,800,000 ms. It is computed in int arithmetic and fits below
			// Integer.MAX_VALUE (2,147,483,647). Four weeks (2,419,200,000) would overflow unless
			// one factor is a long.
			long weekAgo = (1000*60*60*24*7);
			
			Date nowDate = new Date(System.currentTimeMillis() - weekAgo);
			
			String nowDateString = nowDate.toString();
			
			System.out.println("try parse");
			try {
				dfm.parse(update.trim());	
				
			} catch (Exception e) {System.out.println("parse update.trim()"); e.printStackTrace();}
			
			

			//try with 04/14/2010, 01:00AM
			try {
				dfm = new SimpleDateFormat("MM/dd/yyyy, HH:mmaa");
				lastDateString = update;
				Date lastDate = dfm.parse(lastDateString.trim());	
				dfm = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
				
				Date now	  = dfm.parse(nowDateString);
				
				Log.i("SNOW_REPORT", "nowDateString: " + nowDateString);
				Log.i("SNOW_REPORT", "lastDate: " + lastDate.toString());
				
				if (lastDate.before(now)) {
					data_current = false;
					return dataIsCurrent;
				} 
			} catch (Exception e) {System.out.println("parse exception"); e.printStackTrace();}
			
			//try with 5 Apr 2010 11:58

			try {
				dfm = new SimpleDateFormat("dd MMM yyyy HH:mm");
				lastDateString = update;
				Date lastDate = dfm.parse(lastDateString.trim());	
				dfm = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
				
				Date now	  = dfm.parse(nowDateString);
				
				Log.i("SNOW_REPORT", "nowDateString: " + nowDateString);
				Log.i("SNOW_REPORT", "lastDate: " + lastDate.toString());
				
				if (lastDate.before(now)) {
					data_current = false;
					return dataIsCurrent;
				} 
			} catch (Exception e) {System.out.println("parse exception2"); e.printStackTrace();}
			
			System.out.println("data_current: " + data_current);
			
			dataIsCurrent = data_current;
			return dataIsCurrent;
		} else {
			return false;
			
		}
		
	}
	
	private boolean updateOnTheSnow(String fileContents) {
		try {
			// The value begins with the "Past 48 Hours:" label itself and stops one character
			// before the next '/'.
			snowfall = OTSScrubSnowfall(fileContents.substring(fileContents.indexOf("Past 48 Hours:"), fileContents.indexOf("/", fileContents.indexOf("Past 48 Hours:"))-1));
				
			// Offsets are tag lengths: 23 for "<ots:surface_condition>" and
			// "<ots:base_depth_metric>", 16 for "<ots:base_depth>", 9 for "<pubDate>".
			surface = OTSScrubSurface(fileContents.substring(fileContents.indexOf("<ots:surface_condition>")+23, fileContents.indexOf("</ots:surface_condition>")));	
			
			String base_in = fileContents.substring(fileContents.indexOf("<ots:base_depth>")+16, fileContents.indexOf("</ots:base_depth>"));
			String base_cm = fileContents.substring(fileContents.indexOf("<ots:base_depth_metric>")+23, fileContents.indexOf("</ots:base_depth_metric>"));
			// Inches and centimetres are joined with no separator.
			base = OTSScrubBase(base_in+base_cm);	
			
			// Drops the last six characters before </pubDate>.
			update = OTSScrubUpdate(fileContents.substring(fileContents.indexOf("<pubDate>")+9, fileContents.indexOf("</pubDate>")-6));	
		} catch (Exception e) { }
		return true;
	}

	private boolean updateUKSkiClub(String fileContents) {
		//<div class="snow-report-date">(updated <span class="valid">20.01.10</span>)</div>
		
		try {
		// One try covers every field, so the first failing lookup leaves that field and all later
		// ones as cleared by update().
		System.out.println("Updating UK ski club");
		
		// +18 skips "snow-report-date" (16 characters) plus the closing quote and '>'. The date
		// text runs to the next </div>.
		String UKUpdate = fileContents.substring(fileContents.indexOf("snow-report-date")+18, fileContents.indexOf("</div>", fileContents.indexOf("snow-report-date")+18));	
		update = UKScrubUpdate(UKUpdate);
		update = scrubSize(update, 25);
		
		// The first offset is the marker length, e.g. 31 for weather-left-column">Fresh snow (19 +
		// 2 + 10). The </td> search starts four characters beyond that, so a </td> beginning right
		// after the label is skipped.
		snowfall = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("weather-left-column\">Fresh snow")+31)+4, fileContents.indexOf("</td>", fileContents.indexOf("weather-left-column\">Fresh snow")+35));	
		snowfall += " on ";
		snowfall += fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("weather-left-column\">Last snowed")+32)+4, fileContents.indexOf("</td>", fileContents.indexOf("weather-left-column\">Last snowed")+36));	
		// scrubSize returns null rather than shortening, so an over-long value is saved as NULL.
		snowfall = scrubSize(snowfall, 25);
		
		//scrub UKUpperBase
		String UKUpperBase = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("weather-left-column\">Upper piste depth")+38)+4, fileContents.indexOf("</td>", fileContents.indexOf("weather-left-column\">Upper piste depth")+42));	
		upper_base = UKScrubUpperBase(UKUpperBase);
		upper_base = scrubSize(upper_base, 25);
		
		//scrub UKLowerBase
		String UKLowerBase = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("weather-left-column\">Lower piste depth")+38)+4, fileContents.indexOf("</td>", fileContents.indexOf("weather-left-column\">Lower piste depth")+42));
		lower_base = UKScrubLowerBase(UKLowerBase);
		lower_base = scrubSize(lower_base, 25);
		
		//scrub UKOnPiste
		String UKOnPiste    = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("weather-left-column\">Piste quality")+13)+4, fileContents.indexOf("</td>", fileContents.indexOf("weather-left-column\">Piste quality")+38));
		on_piste = UKScrubOnPiste(UKOnPiste);
		on_piste = scrubSize(on_piste, 25);
		
		//scrub UKOffPiste
		String UKOffPiste   = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("weather-left-column\">Off piste snow")+35)+4, fileContents.indexOf("</td>", fileContents.indexOf("weather-left-column\">Off piste snow")+39));		
		off_piste = UKScrubOffPiste(UKOffPiste);
		off_piste = scrubSize(off_piste, 25); 
		
		//scrub UKResortRuns
		String UKResortRuns = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("weather-left-column\">Resort runs")+32)+4, fileContents.indexOf("</td>", fileContents.indexOf("weather-left-column\">Resort runs")+36));
		resort_runs = UKScrubResortRuns(UKResortRuns);		
		resort_runs = scrubSize(resort_runs, 25);
		
		//scrub UKLifts
		String UKLifts = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("weather-left-column\">Lifts open")+35)+4, fileContents.indexOf("</td>", fileContents.indexOf("weather-left-column\">Lifts open")+39));			
		lifts = UKScrubLifts(UKLifts);
		lifts = scrubSize(lifts, 25);
		
		//scrub UKComments		
		System.out.println("white:" + fileContents.indexOf("white-cell") + "12");
		// +12 skips "white-cell" (10 characters) and the closing quote and '>'. The comment text
		// runs to the next </td>.
		String UKComments = fileContents.substring(fileContents.indexOf("white-cell")+12, fileContents.indexOf("</td>", fileContents.indexOf("white-cell")));	
		snow_comment = UKScrubComments(UKComments);
		snow_comment = scrubSize(snow_comment, 100);
		
		} catch (Exception e) {e.printStackTrace();}
		return true;
	}

	private boolean updateSnoCountry (String fileContents) {
		try { // In case there's a problem parsing, the app won't stop.
			// Offsets equal the marker lengths: "<span>Primary</span>" 20, "Base Depth" 10,
			// "Trails open" 11, "<h3>Lifts open</h3>" 19.
			surface = fileContents.substring(fileContents.indexOf("<span>Primary</span>")+20, fileContents.indexOf("</li>", fileContents.indexOf("<span>Primary</span>")));	
			surface = scrubSurface(surface);
			
			base = fileContents.substring(fileContents.indexOf("Base Depth") + 10, fileContents.indexOf("</span>", fileContents.indexOf("Base Depth")));
			base = scrubBase(base);
			
			// Starts after the 28-character "<span>Past 24hr<br/><strong>" and ends at the
			// </strong> after "Past 48hr". Both periods therefore reach scrubSnowfall in one
			// string.
			snowfall = scrubSnowfall(fileContents.substring(fileContents.indexOf("<span>Past 24hr<br/><strong>")+28, fileContents.indexOf("</strong>", fileContents.indexOf("Past 48hr"))));
			
			open_terrain = fileContents.substring(fileContents.indexOf("Trails open") + 11, fileContents.indexOf("</span>", fileContents.indexOf("Trails open")));
			open_terrain = scrubOpenTerrain(open_terrain);
			
			// Passes exactly 1000 characters, which stays within scrubGrooming's limit. substring
			// throws if the page ends less than 1000 characters after the marker, and the catch
			// then leaves lifts and snowmaking cleared as well.
			grooming = scrubGrooming(fileContents.substring(fileContents.indexOf("<strong>Grooming</strong>"), fileContents.indexOf("<strong>Grooming</strong>") + 1000));
			//if not groomed
			//<strong>Grooming</strong><ul><li> No groomed runs reported</li></ul>
			//if groomed
			//<h3>Trails open</h3> <span>44 of 46 trails</span> 
			
			lifts = fileContents.substring(fileContents.indexOf("<h3>Lifts open</h3>") + 19, fileContents.indexOf("</span>", fileContents.indexOf("<h3>Lifts open</h3>")));
			lifts = scrubLifts(lifts);
			//Lifts open</h3> <span>9 of 10</span> 
			
			snowmaking = scrubSnowmaking(fileContents.substring(fileContents.indexOf("<strong>Snowmaking</strong>"), fileContents.indexOf("<strong>Snowmaking</strong>") + 1000));
		} catch (Exception e) {e.printStackTrace();}
		return true;
	}
	
	/**
	 * Unlike the other parsers this one has no try. A substring out of range throws out of
	 * update() before saveToDB, so nothing from this attempt is saved.
	 */
	private boolean updateSnowForecast(String fileContents) {
		// "Snow Report Issued:" is 19 characters. The +20 skips it and one more, and the
		// 10-character window fits a dd/MM/yyyy date such as "30/03/2010".
		String SFupdate = fileContents.substring(fileContents.indexOf("Snow Report Issued:") + 20, fileContents.indexOf("Snow Report Issued:") + 30);	
		update = scrubSFUpdate(SFupdate);

		lifts = scrubSFLifts(fileContents.substring(fileContents.indexOf("Lifts open:") + 11, fileContents.indexOf("Lifts open:") + 41));		
		
		upper_base = fileContents.substring(fileContents.indexOf("snow", fileContents.indexOf("Upper slopes:") + 11)+6, fileContents.indexOf("</span>", fileContents.indexOf("Upper slopes:") + 17));
		upper_base += "cm";
		
		lower_base = fileContents.substring(fileContents.indexOf("snow", fileContents.indexOf("Lower slopes:") + 11)+6, fileContents.indexOf("</span>", fileContents.indexOf("Lower slopes:") + 17));
		lower_base += "cm";
		
		snowfall = fileContents.substring(fileContents.indexOf("snow", fileContents.indexOf("Most recent snowfall:") + 21)+6, fileContents.indexOf("</span>", fileContents.indexOf("Most recent snowfall:") + 27));
		snowfall += "cm"; 
		snowfall += fileContents.substring(fileContents.indexOf("</span>", fileContents.indexOf("Most recent snowfall:") + 79)+7, fileContents.indexOf("</td>", fileContents.indexOf("Most recent snowfall:") + 95));		
		
		on_piste = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("On piste:") + 9)+4, fileContents.indexOf("</td>", fileContents.indexOf("On piste:") + 13));
		
		off_piste = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("Off piste:") + 10)+4, fileContents.indexOf("</td>", fileContents.indexOf("Off piste:") + 14));
		
		resort_runs = fileContents.substring(fileContents.indexOf("<td>", fileContents.indexOf("Resort runs:") + 12)+4, fileContents.indexOf("</td>", fileContents.indexOf("Resort runs:") + 16));
		
		snow_comment = fileContents.substring(fileContents.indexOf("\"2\">" , fileContents.indexOf("Snow Conditions</h3>") + 20)+4, fileContents.indexOf("</td>", fileContents.indexOf("Snow Conditions</h3>") + 20));
		
		return true;
	} //end updateSnowForecast()
	
	/**
	 * Writes by resort_code; if no row matches, nothing is written and no error is raised. Always
	 * returns true, even when the write fails.
	 */
	public boolean saveToDB() {
		
		Date nowDate = new Date(System.currentTimeMillis());
		// Stored in Date.toString() form, "EEE MMM dd HH:mm:ss zzz yyyy". needsUpdating() parses
		// it back with that same pattern, so the two must change together. The stamp is set before
		// the write, so the field moves on even if the database update fails.
		update_complete = nowDate.toString();
		
		try {
		    SQLiteDatabase myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			
		    ContentValues cv = new ContentValues();
		    cv.put("resort_snow_update_complete", update_complete);
			cv.put("resort_snow_surface", surface);
		    cv.put("resort_snow_base", base);
		    cv.put("resort_snowfall", snowfall);
		    cv.put("resort_open_terrain", open_terrain);
		    cv.put("resort_terrain_park", terrain_park);
		    cv.put("resort_grooming", grooming);	
		    cv.put("resort_snow_update", update);
		    cv.put("resort_status", status);
		    cv.put("resort_snowmaking", snowmaking);
		    cv.put("resort_snow_comment", snow_comment);
			cv.put("resort_lifts", lifts);
			cv.put("resort_resort_runs", resort_runs);
			cv.put("resort_off_piste", off_piste);
			cv.put("resort_on_piste", on_piste);
			cv.put("resort_lower_base", lower_base);
			cv.put("resort_lower_elev", lower_elev);
			cv.put("resort_upper_base", upper_base);
			cv.put("resort_upper_elev", upper_elev);
		    
		    myDB.update("t_resorts", cv, "resort_code = ?", new String[] { resort_code });
		    			
		    myDB.close();
		    Log.i("SNOW_REPORT", "update_complete: " + update_complete);
		} catch (Exception e) {Log.i("SNOW_REPORT", "saveToDB.exception: "+e.getMessage());e.printStackTrace();}
		
		return true;
	} //end save_to_db()
	
	/**
	 * URL, resort_code, update, update_complete and the stored elevations, which no parser reads,
	 * are not cleared. update keeps its previous value when a parser does not set it.
	 */
	private void clearValues(){
		surface = "";
		base = "";
		snowfall = "";
		name = "";
		open_terrain = "";
		grooming = "";
		terrain_park = "";	
		status = "";
		snowmaking = "";
		snow_comment = "";
		lifts = "";
		resort_runs = "";
		off_piste = "";
		on_piste = "";
		lower_base = "";
		upper_base = "";
	}
	
	private String OTSScrubSnowfall(String inputString) {
		String s = inputString;
		
		return s;
	} //end OTSScrubSnowfall

	private String OTSScrubSurface(String inputString) {
		String s = inputString;
		
		return s;
	} //end OTSScrubSurface

	private String OTSScrubBase(String inputString) {
		String s = inputString;
		
		return s;
	} //end OTSScrubBase
	
	private String OTSScrubUpdate(String inputString) {
		String s = inputString;		
		return s;
	} //end OTSScrubUpdate
	
	/**
	 * Over maximumSize gives null, not a shortened string. A null input throws.
	 */
	private String scrubSize(String inputString, int maximumSize){
		String s = inputString;
		if (s.length() > maximumSize) {
			s = null;
		} 
		return s;
	}
	
	private String UKScrubUpdate(String inputString){
		//	<div class="snow-report-date">(updated <span class="valid">20.01.10</span>)</div>    
		String s = inputString;
		System.out.println("UK update: |" + s + "|");
		s = s.replace(("(updated "), "");
		s = s.replace((")"), "");
		return s;
	}
	
	private String UKScrubUpperBase(String inputString){
	//<span class="valid">2<span class="inches_to_cm">in</span> (5cm)</span>    
		String s = inputString;
	System.out.println("UK UpperBase: |" + s + "|");
		return s;
	}	
	
	private String UKScrubUpperElev(String inputString){
		
			    
		String s = inputString;
		s = s.replace("(", "");
		s = s.replace(")", "");
		System.out.println("UK UpperElev: |" + s + "|");
		return s;
	}	
	
	private String UKScrubLowerBase(String inputString){
			//<span class="valid">1<span class="inches_to_cm">in</span> (2cm)</span>
		String s = inputString;
		System.out.println("UK LowerBase: |" + s + "|");
		return s;
	}
	
	private String UKScrubLowerElev(String inputString){
		String s = inputString;
		s = s.replace("(", "");
		s = s.replace(")", "");
		System.out.println("UK LowerElev: |" + s + "|");
		return s;
	}
	
	private String UKScrubOnPiste(String inputString){
		//<span class="valid">Mostly corduroy, some piste bashed. Occasional ice patches</span>
	    
		String s = inputString;
		return s;
	}	
	
	private String UKScrubOffPiste(String inputString){
		//<td><span class="valid">Mostly corduroy, some piste bashed. Occasional ice patches</span></td>
	    
		String s = inputString;
		return s;
	}
	
	private String UKScrubResortRuns(String inputString){
		//<td><span class="valid">All marked resort runs open</span></td>
	    
		String s = inputString;
		return s;
	}
	
	private String UKScrubLifts(String inputString){
		//<td><span class="valid">All lifts operating</span></td>
	    
		String s = inputString;
		return s;
	}
	
	private String UKScrubComments(String inputString){
		//<td style="vertical-align:top">Snow report unavailable.</td>
		String s = inputString;
		return s;
	}
	
	/**
	 * Input must begin at the 24-hour value. Input over 1000 characters gives "".
	 */
	private String scrubSnowfall(String inputString) {
		String finalString = "";
		String s = inputString;
		//<span>Past 24hr<br/><strong>&#8220;Decent base coverage. Ice under heavy traffic&#8221;</strong></span>  <span>Past 48hr
		//<span>Past 24hr<br/><strong>No measurable snow</strong></span>  <span>Past 48hr<br/><strong>No measurable snow</strong></span>
		//9 Apr <span>Past 24hr<br/><strong>Crud in the powder</strong></span>  <span>Past
		
		if (s.length() > 1000) {
			 //oversized input gives an empty string
		} else {
			finalString = "Past 24hrs: ";
			finalString += s.substring(0, s.indexOf("</strong>"));
			finalString += "\nPast 48hrs: ";
			s = s.replace("\n", "");
			// 22 is the length of "Past 48hr<br/><strong>". Example: "No measurable
			// snow</strong></span>  <span>Past 48hr<br/><strong>No measurable snow" gives "Past
			// 24hrs: No measurable snow\nPast 48hrs: No measurable snow".
			finalString += s.substring(s.indexOf("Past 48hr<br/><strong>") + 22);
		}
		return finalString;

	} //end snowfallScrub()
	
	/**
	 * Example: " <span>9 of 10" becomes "9 of 10 open". Input over 1000 characters gives "".
	 */
	private String scrubLifts(String inputString){
		Log.i("SNOW_REPORT", "scrubLifts()");
		String s = inputString;
		if (s.length() > 1000) {
			s = ""; //oversized input is dropped
		} else {
			s = s.replace("<span>", "");
			s = s.replace("</h3>", "");
			s = s.replace("\n", "");
			s = s.replace("&quot;", "\"");
			s = s.trim();
			s += " open";
		}
		return s;
	}
	
	private String scrubRuns(String inputString) {
		Log.i("SNOW_REPORT", "scrubRuns()");
		String s = inputString;
		//</table>\n\n</li><li><h3>Resort runs open</h3> <span>6 of 43</span> 
		//</table> </li><li><h3>Resort runs open</h3> <span>46 of 46</span>
		if (s.length() > 1000) {
			s = ""; //oversized input is dropped
		} else {
			int f = 0;
			for (f = 0; f < 8; f++) {
				s = s.substring(s.indexOf(">") + 1);
				Log.i("SNOW_REPORT", s);
			}
			s = s.substring(0, s.indexOf("</td>")).replace("of", " of ");
			boolean real;
			real = false;
			for (f = 0; f < s.length(); f++) {
				if (Character.isLetterOrDigit(s.charAt(f))) {
					real = true;
				}
			}
			if (real) {
				return s;
			} else {
				return null;
			}
		}
		return s;
	}
	
	
	/**
	 * Returns the text of the third <li> of the list in the window, or of its last <li> when the
	 * list has fewer, up to its </li>.
	 */
	private String scrubGrooming (String inputString) {
		Log.i("SNOW_REPORT", "scrubGrooming()");
		//<strong>Grooming</strong><ul><li> Not groomed</li></ul> <h3>Trails open</h3> <span>14 of 14</span> <h3>Lifts open</h3> <span>5 of 5</span> <h3>Trails open</h3> <span>6 of 11</span> <h3>Resort runs open</h3> <span>25 of 71</span> <h3>Lifts open</h3> <span>3 of 5</span>  Trails

		String s = inputString;

		if (s.length() > 1000) {
			s = ""; //oversized input is dropped
		} else {
			for (int f=0; f<3 && s.indexOf("<li>") >= 0 && s.indexOf("<li>") < s.indexOf("</ul>"); f++) {
				s = s.substring(s.indexOf("<li>")+4);
			}
			s = s.substring(0, s.indexOf("</li>"));
			return s;
		}
		return s;
	}
	
	private String scrubSnowmaking (String inputString) {
		Log.i("SNOW_REPORT", "scrubSnowmaking()");

		String s = inputString;

		if (s.length() > 1000) {
			s = ""; //oversized input is dropped
		} else {
			for (int f=0; f<3 && s.indexOf("<li>") >= 0 && s.indexOf("<li>") < s.indexOf("</ul>"); f++) {
				s = s.substring(s.indexOf("<li>")+4);
			}
			s = s.substring(0, s.indexOf("</li>"));
			return s;
		}
		return s;
	}
	
	private String scrubTerrainPark(String inputString) {
		Log.i("SNOW_REPORT", "scrubTerrainPark()");
		//<strong>Detailed Info: Snow Park</strong><p> Open</p><table width="100%" cellspacing="8" cellpadding="0" border="0">  <tbody><tr>    <th align="left" valign="top" width="105">Park Name</th>    <td>Windy Ridge Snowpark</td>  </tr>  <tr>    <th align="left" valign="top">Day/Night</th>    <td> Day</td>  </tr>  <tr>    <th align="left" valign="top">Night End Time</th>    <td> 00:00</td>  </tr>  <tr>    <th align="left" valign="top">Location</th>    <td>Windy Ridge</td>  </tr>  <tr>    <th align="left" valign="top">Latitude</th>    <td>37.45624</td>  </tr>  <tr>    <th align="left" valign="top">Longitude</th>    <td>-111.585</td>  </tr>  <tr>    <th align="left" valign="top">Anchor</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Rails</th>    <td> yes</td>  </tr>  <tr>    <th align="left" valign="top">Smallboard</th>    <td> yes</td>  </tr>  <tr>    <th align="left" valign="top">Spine</th>    <td></td>  </tr>  <tr>    <th align="left" valign="top">Tubing</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Halfpipe</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Superpipe</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Tramps</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Megamo</th>    <td> yes</td>  </tr>  <tr>    <th align="left" valign="top">Rail Garden</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Dirt Garden</th>    <td> yes</td>  </tr>  <tr>    <th align="left" valign="top">Det Snowpark</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Boarderx</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Monster Air</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Elements</th>    <td>no</td>  </tr>  <tr>    <th align="left" valign="top">Other</th>    <td></td>  </tr></tbody></table>

		String s = inputString;  
		String finalString = s;

		if (s.length() > 1000) {
			finalString = ""; //oversized input is dropped
		} else {
			Log.i("SNOW_REPORT", s);
			for (int f=0; f<8; f++) {
				s = s.substring(s.indexOf(">")+1);
			}
			s = s.substring(0, s.indexOf("<"));
			s = s.replace("yes", "Yes");
			finalString = s;
			finalString += "\nLocation: ";

			s = inputString;
			for (int f=0; f<10; f++) {
				s = s.substring(s.indexOf(">")+1);
			}
			s = s.substring(0, s.indexOf("<"));
			finalString += s;
			finalString += "\nFeatures: ";

			s = inputString;
			for (int f=0; f<12; f++) {
				s = s.substring(s.indexOf(">")+1);
			}
			s = s.substring(0, s.indexOf("<"));
			finalString += s;
			
			if (!finalString.contains("Yes")) finalString=""; //So there won't be a button for the terrain park

			return finalString;

		}
		return finalString;
	}
	
	private String scrubUpdate(String inputString) {
		//24 Mar 9:19PM
		//Mar 01, 04:00 PM
		
		String s = inputString;
		if (s.length() > 100) {
			s = "";
		} 
		
		return s;
	} //end scrubUpdate()
	
	private String scrubSurface(String inputString) {
		String s = inputString;
		if (s.length() > 1000) {
			s = ""; //oversized input is dropped
		} 
		return s;
	} //end surfaceScrub()
	
	private String scrubBase(String inputString) {
		//<span>Active weather, clearing tomorrow. Park extended/limited to Grand and Red Tails. Expect steep jumps and landings. Potentially sandbagged take off and landings.</span>
		//<span>Freeze-thaw cycle combines with snow laden trees and shadows to make skiing a challenge when crossing the meadow</span>
		//<span>Fresh wintry snow. Won't last, get it while you can</span>
		
		String s = inputString;
		// The size check blanks oversized input, and the replaces then run on the empty string.
		if (s.length() > 1000) {
			s = ""; //oversized input is dropped
		}
		s = s.replace("<span>", "");
		s = s.replace("</h3>", "");
		s = s.replace("\n", "");
		s = s.replace("&quot;", "\"");
		s = s.trim();
		return s;
	}
	
	private String scrubOpenTerrain(String inputString) {
		//</table>\n\n</li><li><h3>Resort runs open</h3> <span>6 of 43</span> 
		//</table> </li><li><h3>Resort runs open</h3> <span>46 of 46</span>

		String s = inputString;
		if (s.length() > 1000) {
			s = ""; //oversized input is dropped
		} else {
			s = s.replace("<span>", "");
			s = s.replace("</h3>", "");
			s = s.replace("\n", "");
			s = s.replace("&quot;", "\"");
			s = s.trim();
			s+=" trails";
		}
		return s;
	}
	
	private String scrubSFUpdate(String inputString) {
		//30/03/2010
		SimpleDateFormat inputFormat = new SimpleDateFormat ("dd/MM/yyyy");
		SimpleDateFormat outputFormat = new SimpleDateFormat ("dd-MMM-yyyy");
		Date date = null;
		try {
			date = inputFormat.parse(inputString);
			Log.i("SnowReport", outputFormat.format(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If parsing failed, date is still null and format throws; that exception is not caught
		// before leaving update(). Example: "30/03/2010" gives "30-Mar-2010" with English month
		// names.
		return outputFormat.format(date);
	}
	
	private String scrubSFLifts(String inputString) {
		String s = inputString;
		
		// "Lifts open:" is 11 characters. The count is the first <td> cell inside the following 30
		// characters, and substring throws if that cell does not close within them.
		s = s.substring(s.indexOf("<td>") + 4, s.indexOf("</td>"));
		return s;
	}
	
} //end class
