/*
 * Refreshes the offline trail-map data from the server named by the WEB_ROOT string resource.
 * updateApp shows a cancelable progress dialog and starts a worker thread that first downloads a
 * dated map list and marks each local file the list shows as newer with a .up file, then, only if
 * that step reports success, downloads the map database and hands it to DBHelper. The worker
 * reports progress through progressHandler, which drives the dialog, and on full success stores
 * the time in the MENU_STATUS preferences and shows it on the optional Preference summary.
 */
package valdavex.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Update 
{
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Set by updateApp from ValdavexTools.determineSavePath; both downloads and the .up markers
	 * live under it, so the private methods rely on updateApp running first.
	 */
	private String SAVE_PATH;
    private Preference preference;
    /**
     * Written by the worker just before it sends -2, so the handler formats the time of this
     * update.
     */
    private long LAST_UPDATE_TIME;
    
	public Update(Context ctx, Preference pref)
	{
		context = ctx; 
		preference = pref;
	}
	
	/**
	 * Without a Preference, a successful update still records the time but shows no summary.
	 */
	public Update(Context ctx)
	{
		context = ctx;
	}

	public boolean updateApp(Activity activ)
	{
		this.SAVE_PATH = ValdavexTools.determineSavePath(context);
		
		progressDialog = new ProgressDialog(activ);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Updating...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// Cancel only dismisses the dialog; the worker thread keeps downloading.
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", 
        	new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
            	progressDialog.dismiss();
            }
        });

		progressDialog.show();
		
		new Thread() {
			public void run() {
				
				SharedPreferences settings = context.getSharedPreferences("MENU_STATUS", 0);
	            SharedPreferences.Editor editor = settings.edit();
	            
				// && short-circuits: the database is fetched only when downloadMapList returns
				// true, and the time is stored only when both succeed.
				if (downloadMapList() && downloadMapDB())
	            {
					LAST_UPDATE_TIME = System.currentTimeMillis();
					editor.putLong("LAST_UPDATE_TIME", LAST_UPDATE_TIME);
		            editor.commit();
		            progressHandler.sendEmptyMessage(-2);
	            }

				progressDialog.dismiss();
			}
		}.start();
		
		File file = new File(SAVE_PATH + "/" + "TrailMaps.dat");

		return file.delete();
	}

    // Download the master map list from our server and then compare it
    // to local maps on the sdcard.  If the local map date is older then
    // mark the map for update with a .up file.
    private boolean downloadMapList()
    {
		// Stays true unless the directory scan or the surrounding block throws; a failed download
		// is only logged, and any older TrailMaps.dat already on disk is compared instead.
		boolean MapListResult = true;
		
		try 
		{
			// Make the directory
			File SDFile = new File(SAVE_PATH);
	        if (!SDFile.exists()) {
	                SDFile.mkdirs();
	        }

	        // try to  contact web site and download the maplist
	        try
	        {
	            URL url = new URL(context.getResources().getString(R.string.WEB_ROOT) + "/images/maps/list.txt");
	            HttpURLConnection con = (HttpURLConnection)url.openConnection();
	            con.setDoInput(true);
	            con.connect();

	            int fileContentLength = con.getContentLength();
	            if (fileContentLength < 48000) fileContentLength = 48000;
	            // The bar is scaled against a padded size: a 20000-byte list is raised to the
	            // 48000 floor, giving a 498000 maximum, so finishing it shows only about 4; an
	            // unknown length of -1 also becomes 48000.
	            int maxContentLength = fileContentLength + 450000;
	            
	            // Inform the UI thread the max length now that we know it
	            progressHandler.sendEmptyMessage(-1);

	            InputStream is = con.getInputStream();
	            // The list is always saved as TrailMaps.dat in the save path, replacing any
	            // previous copy.
	            FileOutputStream out = new FileOutputStream(SAVE_PATH + "/TrailMaps.dat");
	            byte[] buffer = new byte[1024];
	            int len = 0;
	            int progress = 0;

	            while ((len = is.read(buffer)) > 0) {
	            	
	                    out.write(buffer, 0, len);
	                    progress += len;            

	                    // Inform the UI thread of the progress
	                    progressHandler.sendEmptyMessage((int)((double)(progress) / maxContentLength * 100));
	            }

	            out.close();
	            is.close();
	            con.disconnect();
	        }
	        catch (Exception e) {
                System.out.println("Exception: " + e.getMessage()); 
                e.printStackTrace();
	        }
	        
	        // Read the file into an array
            String mapListLine[] = new String[2000];

            System.out.println("start read to array");
            try {
            	InputStream instream = new FileInputStream(SAVE_PATH + "/" + "TrailMaps.dat");

            	BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
            	String line;
            	int i = 0;

            	// At most 2000 lines are kept; later lines are ignored, and unused slots stay
            	// null, which the scan below skips.
            	while ((i < mapListLine.length) && ((line = buffreader.readLine()) != null)) 
            	{ 
            		mapListLine[i] = line;
            		i++;
            	}
            	
            	instream.close();
            	buffreader.close();
            }
            catch (Exception e) { 
            	System.out.println("Exception: " + e.getMessage()); 
            }
            

            try {                   
                    // loop through all of the maps in the map directory
                    File mapDirectory = new File(SAVE_PATH);
                    // list() returns every entry in the folder, including TrailMaps.dat, Maps.db
                    // and earlier .up files, and null if the path is not a directory or cannot be
                    // read; the null case throws on the loop below and turns the result false.
                    String maplist[] = mapDirectory.list();

                    // Matching is by substring, so a file name also matches any line that merely
                    // contains it, and every matching line is checked; several matches just
                    // rewrite the same marker.
                    for (int z = 0; z < maplist.length; z++)
                    {
                        // Search for this map in the list
                            for (int i = 0; i < mapListLine.length; i++) {

                                    // Did we find the map in the list?
                                    if (mapListLine[i] != null)
                                    if (mapListLine[i].contains(maplist[z]))
                                    {
                                    		// if maps is newer set map .up to 1
                                            if (parseLine(mapListLine[i], maplist[z])) 
                                            {
                                                try {
                                                    // The marker is a one-byte file named after the map
                                                    // plus .up, overwritten if it already exists.
                                                    FileOutputStream fs = new FileOutputStream(SAVE_PATH + "/" + maplist[z] + ".up");
                                                    fs.write(1);
                                                    fs.close();
                                                }
                                                catch (Exception e) {
                                                    System.out.println(e.getMessage()); 
                                                }
                                            }
                                    }
                            }
                    }
            }
            catch(Exception e){
                    System.out.println(e.getMessage());
                    MapListResult = false;
            }

		}
		catch (Exception e) {
	    	System.out.println(e.getMessage()); 
	    	MapListResult = false;
		}

		return MapListResult;
    }

    // Downloads the main db.
	private boolean downloadMapDB()
	{
	    try 
	    {
	    		File SDFile = new File(SAVE_PATH);
	 			if (!SDFile.exists()) {
	 				SDFile.mkdirs();
	 			}
	 			
	        	System.out.println("Start download DB");

	        	URL url = new URL(context.getResources().getText(R.string.WEB_ROOT) + "/assets/Maps.bin");
	        	HttpURLConnection con = (HttpURLConnection)url.openConnection();
	        	con.setDoInput(true);
	        	con.connect();

	        	// fileContentLength stays 0, so progress is plain bytes over the server's reported
	        	// length: after 250000 of 1000000 bytes the bar shows 25.
	        	int fileContentLength = 0;
	        	int maxContentLength = fileContentLength + con.getContentLength();
	        	// Inform the UI thread the max length now that we know it
	        	progressHandler.sendEmptyMessage(-1);
	
					          // download the file
	
			          InputStream is = con.getInputStream();
			          System.out.println("save DB to: " + SAVE_PATH + "/Maps.db");
			          // The database download overwrites Maps.db in the save path.
			          FileOutputStream out = new FileOutputStream(SAVE_PATH + "/Maps.db");
	
			          byte[] buffer = new byte[1024];
			          int len = 0;
			          int total = 0;
	
			          while ((len = is.read(buffer)) > 0) {
			          		
			                  out.write(buffer, 0, len);
			                  total += len;            
	
			                  // Inform the UI thread of the progress
			                  progressHandler.sendEmptyMessage((int)(((double) total + fileContentLength) / maxContentLength * 100));
			          }
			          
			          out.close();
			          is.close();
			          con.disconnect();
	
			          System.out.println("End download DB");
	
			          DBHelper myDBHelp = new DBHelper(context);
	
			          try 
			          {
			              System.out.println("Updating DB");
	
							// The save path goes to DBHelper.updateDataBase; an IOException there
							// is rethrown with a new message and, like every failure in this
							// method, ends in a false return.
							myDBHelp.updateDataBase(SAVE_PATH);
			          }
			          catch (IOException ioe) {
			              throw new IOException("Unable to update database");
			          }
	
			          myDBHelp.close();
	   
	    } catch (Exception e) {
	            System.out.println("Exception: " + e.getMessage()); 
	            e.printStackTrace();
	            return false;
	    }

		return true;
	}
      
    // Returns true if the date at the start of the list line is newer than the local map file.
    private boolean parseLine(String line, String mapPic) {
            boolean result = false;

            try {
                    // parse the line for the update date
                    DateFormat df = new SimpleDateFormat("MM/dd/yyyy  hh:mm aa");
                    // The line must start with 20 characters in this pattern: ten for the date,
                    // two spaces, five for the time, one space and two for the AM/PM marker. A
                    // shorter line makes substring throw an exception that is not a
                    // ParseException, which escapes to downloadMapList and turns its result false.
                    Date masterDate = df.parse(line.substring(0,20));

                    // get the last modified date from the compare map
                    long fileDate;
                    File file = new File(SAVE_PATH + "/" + mapPic);
                    // lastModified is 0 for a missing file, so any parsed list date counts as
                    // newer in that case.
                    fileDate = file.lastModified();

                    if (masterDate.after(new Date(fileDate))){
                            result = true;
                    }

            }
            catch (ParseException ex) {
                    ex.printStackTrace();
            }

            // An unparsable date only prints a trace and yields false, so that map is not marked.
            return result;
    }
   
	// Update the progress of the download
	Handler progressHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				
				switch (msg.what) {
                case -2:
								// Only the two-argument constructor sets preference. There is no
								// break after this block, so control continues into default as
								// well.
								if (preference != null)
								{
				                	preference.setSummary("Last updated: " + ValdavexTools.getDate(LAST_UPDATE_TIME, "MMM d, yyyy h:mm aa"));
								}
				default:
								progressDialog.setProgress(msg.what);
								
								break;
                // -1 carries no length; the maximum is set to 100 to match the percentages both
                // downloads send.
                case -1:
								// change the progress bar to use the max value
								// sent back from the download process
								progressDialog.setMax(100);
	        	                break;
	        	}
			}
		};
		
}
