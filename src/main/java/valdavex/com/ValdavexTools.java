/*
 * Static helpers for a download quota, licence detection, storage paths and device checks. The
 * quota is a counter file, android.sys, whose line count is the number of recorded downloads.
 * checkUpdateCount reads it and addUpdateCount rewrites it one line longer. startActivityIfAllowed
 * combines these with getLicenceVersion: licensed installs start the activity directly, and others
 * are limited to 15 recorded downloads, with dialogs at set counts. determineSavePath supplies the
 * directory both counter methods use.
 */
package valdavex.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StreamTokenizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class ValdavexTools extends Activity {
    /**
     * Rewrites the file with count + 1 lines, so 3 recorded downloads become 4 lines;
     * FileOutputStream creates or truncates the file first.
     */
    static void addUpdateCount(String SAVE_PATH){
		// Both counter methods strip a trailing /TrailMaps the same way, so they read and write
		// the same file beside that folder.
		if (SAVE_PATH.endsWith("/TrailMaps") == true){
			SAVE_PATH = SAVE_PATH.replace("/TrailMaps", "");
		}
		int count = checkUpdateCount(SAVE_PATH);
		try {
			Log.i("ValdavexTools","addUpdateCount(" + SAVE_PATH + "/android.sys)");
			FileOutputStream file = new FileOutputStream((new StringBuilder()).append(SAVE_PATH).append("/android.sys").toString());
			OutputStreamWriter osw = new OutputStreamWriter(file);
			
			// one line per recorded download
			Random random = new Random();
			for (int i=0;i<(count + 1);i++){
				// Each line is a letter-led word containing digits, which StreamTokenizer reads
				// back as one token; the random part does not affect the count.
				osw.write("schmalietools" +  random.nextDouble() + "\n"); 
			}

			osw.close();
			file.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Counts tokens in android.sys, which matches the line count for files addUpdateCount writes.
     * A missing file gives 0, and a read error keeps the tokens counted so far.
     */
    static int checkUpdateCount(String SAVE_PATH){
		if (SAVE_PATH.endsWith("/TrailMaps") == true){
			SAVE_PATH = SAVE_PATH.replace("/TrailMaps", "");
		}
		int count=0;
		try {
			File file1 = new File((new StringBuilder(String.valueOf(SAVE_PATH))).append("/android.sys").toString());
			if (file1.exists()) {
				FileInputStream fis = new FileInputStream((new StringBuilder(String.valueOf(SAVE_PATH))).append("/android.sys").toString());
				StreamTokenizer in = new StreamTokenizer(fis);
		        String s = "";
		        try {
					while (in.nextToken() != StreamTokenizer.TT_EOF) {
						double d = in.nval;
						Log.i("token", String.valueOf(d));
						s = s + d + " ";
						count++;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Log.i("ValdavexTools", "UpdateCount: " + count);
	    return count;
    }
    
	/**
	 * Returns 1 only when checkSignatures reports SIGNATURE_MATCH (0) against the named package;
	 * any other result, including an unknown package, gives 0.
	 */
	public static int getLicenceVersion(Context context){
		int signatureMatch;
		int returnValue = 0;
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		signatureMatch = packageManager.checkSignatures(context.getPackageName(), "pro.valdavex.com");
		if (signatureMatch == 0){
			returnValue = 1;
		}else{
			Log.e("VERSION", String.valueOf(signatureMatch));
		}
		return returnValue;
	}

	/**
	 * Unlicensed with fewer than 15 downloads, counts 0, 12 and 14 show a dialog whose buttons
	 * both record a download. Ok starts the intent and Purchase opens the purchase page. Other
	 * counts record and start at once.
	 */
	static void startActivityIfAllowed(final Context context, final Intent intent){
		final String SAVE_PATH = ValdavexTools.determineSavePath(context);
	    AlertDialog.Builder alert = new AlertDialog.Builder(context); 
	    Log.i("ValdavexTools", "startActivityIfAllowed" + String.valueOf(checkUpdateCount(SAVE_PATH)));
	    if (getLicenceVersion(context) == 0 && checkUpdateCount(SAVE_PATH) < 15){ //start new activity for download only for 15 times
	    	alert.setTitle("TrailMaps");
	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			addUpdateCount(SAVE_PATH);
	    			context.startActivity(intent);
	    		}
	    	});
	    	alert.setNegativeButton("Purchase", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			addUpdateCount(SAVE_PATH);
	    			Intent intP = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.PURCHASE_URL)));
	    			context.startActivity(intP); 
	    		}
	    	});
	    	// Example: count 12 shows the two-more message; count 13 falls to default, records a
	    	// download and starts the activity.
	    	switch (checkUpdateCount(SAVE_PATH)) {
			case 0:{
		    	alert.setMessage("The free version of TrailMaps allows for snow reports, weather forecase and webcams to be downloaded 15 times.\n\nPurchase TrailMaps Pro for unlimited access to these features.");
				alert.show();
		    	break;
			}
			case 12:{
		    	alert.setMessage("Two more downloads are available with the free version.\n\nPurchase TrailMaps Pro for unlimited access.");
				alert.show();
		    	break;
			}
			case 14:{
		    	alert.setMessage("This is your last free download.\n\nPurchase TrailMaps Pro for unlimited access.");
				alert.show();
		    	break;
			}
			default:{
    			addUpdateCount(SAVE_PATH);
    			context.startActivity(intent);
		    	break;
			}
			}
	    } else if (getLicenceVersion(context) > 0){ //start new activity for download 
	    	context.startActivity(intent);
	    }else{ //show notification that trial version has expired
	    	System.out.println("expired");
	    	alert.setTitle("TrailMaps");
	    	alert.setMessage("Your trial of TrailMaps Pro has expired.\n\nPurchase TrailMaps Pro for unlimited access to snow reports, weather forecasts and webcams.");
	    	// Ok with a null listener only closes the dialog; nothing is recorded.
	    	alert.setPositiveButton("Ok", null);
	    	alert.setNegativeButton("Purchase", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			Intent intP = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.PURCHASE_URL)));
	    			context.startActivity(intP); 
	    		}
	    	});
	    	System.out.println("expired2");
	    	alert.show();
	    }
	}
	
	/**
	 * External storage plus /TrailMaps when its state is mounted, otherwise the app's internal
	 * files directory.
	 */
	public static String determineSavePath(Context context){
		String SAVE_PATH = context.getFilesDir().toString();
		if (Environment.getExternalStorageState().equals("mounted")){
			SAVE_PATH = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().toString())).append("/TrailMaps").toString();
		}
		return SAVE_PATH;
	}
	
    static boolean isMapsInstalled(Context context){
    	return true;
    }

	/**
	 * Formats milliSeconds since the epoch with the given pattern in the default time zone and
	 * locale.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDate(long milliSeconds, String dateFormat)
	{
	    // Create a DateFormatter object for displaying date in specified format.
	    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	
	    // Create a calendar object that will convert the date and time value in milliseconds to date. 
	     Calendar calendar = Calendar.getInstance();
	     calendar.setTimeInMillis(milliSeconds);
	     return formatter.format(calendar.getTime());
	}
	
	static boolean isGoogleMapsSupported(Context context){
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
		// 2.0 or higher.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		if (supportsEs2){
			return true;
		}else{
			return false;
		}
	}
}
