/*
 * Makes sure OpenStreetMap data for one resort is on local storage, then has the hosting screen
 * parse and display it. onPreExecute shows a progress dialog that cannot be cancelled.
 * doInBackground creates the xml folder, deletes a .xml file under 500 bytes, downloads a .osm
 * file when neither file is present, and calls SatelliteView.read. onPostExecute displays the
 * result only when read returned a resort, then dismisses the dialog.
 */
package valdavex.com.satellite;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import valdavex.com.R;
import valdavex.com.Resort;
import valdavex.com.ValdavexTools;

/**
 * Runs on a Context that must be a SatelliteView, because onPostExecute, doInBackground and
 * downloadOSM cast it.
 */
public class PrepareOSM extends AsyncTask<Resort, String, Boolean> {

	private ProgressDialog progressDialog;
	private String XML_SAVE_PATH = "";
	private Resort mResort;
	private Context c;
	private OSMResort mOSMResort;
	private GoogleMap mMap;

	/**
	 * The Resort passed to execute is not read; the one given here supplies the resort code and
	 * coordinates.
	 */
	public PrepareOSM(Resort resort, Context context, GoogleMap map ){
		mResort = resort;
		c = context;
		mMap = map;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Log.i("DownloadOSM", "OSM - onPostExecute");
		if (result)
			((SatelliteView) c).display(mOSMResort);
		
		// Dismissal runs even when the result is false, and any exception it throws is ignored.
		try{
			if (progressDialog != null)
				progressDialog.dismiss();
		}
		catch (Exception e){}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("DownloadOSM", "OSM - onPreExecute");
		progressDialog = new ProgressDialog(c);
		progressDialog.setMessage("Searching...");
		progressDialog.setCancelable(false);
		
		progressDialog.show();
	}
	
	public boolean startDownload(){
		
		return true;
		
	}
	
    /**
     * Also sets XML_SAVE_PATH, which downloadOSM uses, so it has to run before any download;
     * returns false if the folder is still missing after mkdirs or cannot be written.
     */
    private boolean createDir(){
		XML_SAVE_PATH = ValdavexTools.determineSavePath(c) + "/" + "xml";
		
		File f = new File(XML_SAVE_PATH);
    	try{
			if (!f.exists())
				f.mkdirs();
			if (!f.canWrite()){
				throw new IOException("Can't write to directory");
			}
			return true;
		}
		catch(Exception e){
			System.out.println("Error creating directory");
			e.printStackTrace();
			return false;
		}
    }
	
	@Override
	protected Boolean doInBackground(Resort... params) {
		
		Log.i("DownloadOSM", "Begin OSM/XML file prep");
		this.publishProgress("Downloading...\nPlease be patient, this takes a while the first time");
		
		if (! createDir())
			return false;
		
		File fXML = new File(ValdavexTools.determineSavePath(c) + "/xml/" + mResort.getResortCode() + ".xml");
		File fOSM = new File(ValdavexTools.determineSavePath(c) + "/xml/" + mResort.getResortCode() + ".osm");
		
		//delete too-small XML file
		if (fXML.exists() && fXML.length() < 500){
			Log.i("DownloadOSM", "XML file is short and will be deleted");
			fXML.delete();
		}
		
		//check if XML file exists
		if (!fXML.exists()){
			Log.i("DownloadOSM", "XML file does not exist");
			//XML file doesn't exist, check for OSM file
			if (fOSM.exists()){
				Log.i("DownloadOSM", "OSM file exists and will be copied to XML");
			}
			else{
				Log.i("DownloadOSM", "OSM file will be downloaded");
				//download OSM file
				if (!downloadOSM())
					return false;
				// After a successful download the .xml path is deleted again, so no .xml file
				// remains beside the fresh .osm file.
				fXML.delete();  //delete XML file
			}
		}
		
		//read OSM file
		Log.i("DownloadOSM", "Satellite XML file ready (OSM)");
		publishProgress("Reading data...");
		
		mOSMResort = ((SatelliteView) c).read();
		
		publishProgress("Preparing display...");
		
		// False when read returned null, which skips the display call in onPostExecute.
		return mOSMResort != null;
	}
	
	private boolean downloadOSM(){
		try{
			
			double lat = mResort.getLat();
			double lon = mResort.getLong();
			
			// The box reaches 0.05 degrees of latitude and 0.07 of longitude on each side. For a
			// resort at 45.0, 6.0 the query carries roughly bbox=5.93,44.95,6.07,45.05, longitude
			// first.
			double minLat = lat - 0.05;
			double minLon = lon - 0.07;  
			
			double maxLat = lat + 0.05;
			double maxLon = lon + 0.07;
			
			String bbox = "bbox=" + minLon + "," + minLat + "," + maxLon + "," + maxLat;
			
			URL url = new URL(c.getResources().getString(R.string.OSM_ROOT) 
					+ "/cgi/xapi?way[" + bbox + "]");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			Log.i("OSMView", "OSM URL: " + con.getURL());
			InputStream is = con.getInputStream();
			Message msg = Message.obtain();
			
			try{
				FileOutputStream fos = new FileOutputStream(XML_SAVE_PATH + "/" + mResort.getResortCode() + ".osm");
				byte [] ba = new byte[1024];
				int len = 0;
			
				int progress = 0;
				
				// Copies the response in 1024-byte chunks until read returns -1 or 0.
				while((len = is.read(ba)) > 0){
						fos.write(ba, 0, len);
						progress = progress + len;
				}
					
				fos.flush();
			    fos.close();
			    is.close();
			    return true;
			}
			catch (Exception ex){
				Log.e("OSMView", "Error connecting to OSM server");
				((SatelliteView) c).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(c, "Unable to connect to server.  Try again later", Toast.LENGTH_SHORT).show();
					}
				});
				ex.printStackTrace();	
			}
		}
		catch (Exception e){
			System.out.println("OSM Error downloading XML");
			e.printStackTrace();			
		}
		return false;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(new String[0]);
		// The dialog shows only the first string of each publishProgress call.
		progressDialog.setMessage(values[0]);
	}

}
