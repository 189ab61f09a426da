/*
 * Shows the facts for one resort, named by the RESORT_CODE extra: top and base elevation,
 * vertical, trail count, acreage, trail counts per difficulty and a website button. When
 * ResortInfo reports that it needs updating and a network is connected or connecting, update()
 * runs on a background thread, which then posts message 2. The handler receives that message on
 * the UI thread and calls populateDataResort, because views may be touched only there. Otherwise
 * populateDataResort runs at once from onCreate. Menu creation and menu clicks are handed to
 * ActionBarOperations with the resort code, and getWeatherIcon keeps downloaded icons in a folder
 * on external storage.
 */
package valdavex.com;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 *  Shows the resort information, updating it first when needed
 *  
 *  
 *  -- ActionBar Sherlock
 */
public class DetailsView_ResortInfo extends SherlockActivity
{
	/**
	 * Computed once when the class loads. The doubled slash still resolves to the TrailMaps folder
	 * under external storage.
	 */
	private static String SAVE_PATH = Environment.getExternalStorageDirectory() + "//TrailMaps";

	private ResortInfo myResortInfo;

	private boolean updateSuccessResort;

	private ProgressBar pb;

	private ProgressBar pb2;

	/**
	 * The handler is created with the activity, on the main thread, so its messages run there. The
	 * codes are: 2 fills in the resort data, 27 and 28 hide the two progress bars, and 37 shows
	 * the snow-service connection error.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 2:
				populateDataResort();
				break;
			case 27:
				pb.setVisibility(View.GONE);
				break;
			case 28:
				pb2.setVisibility(View.GONE);
				break;
			case 37:
				// No snow data
				TextView tv = (TextView) findViewById(R.id.lblSnowStatus);
				tv.setText("Unable to connect to the snow service.  Please check your connection and try again.");
				tv.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			System.out.println("end pop data");
		}
	};



	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		ValdavexTools.determineSavePath(this);
		// requestFeature must be called before setContentView; Android throws if a window feature
		// is requested after content is added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.details_resortinfo);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The launching intent must carry extras with RESORT_CODE. Without any extras, getExtras
		// returns null and this line throws.
		myResortInfo = new ResortInfo(extras.getString("RESORT_CODE"));

		System.out.println("start snow update");
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			System.out.println("start snow updateA");

		}

		// Update resort info in the background when needed and online
		// If not simply populate
		if (myResortInfo.needsUpdating() && networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			// The update runs off the UI thread because it may use the network. The thread touches
			// no views itself and only posts a message back.
			new Thread() {
				public void run()
				{
					try {
						// If update throws, updateSuccessResort keeps its last value (false when
						// nothing has set it), and message 2 is still sent, so the screen shows
						// whatever data ResortInfo holds.
						updateSuccessResort = myResortInfo.update();
					} catch (Exception e) {
						Log.e("DetailsView_ResortInfo", "myResortInfo.resort_code");
						e.printStackTrace();
					}
					System.out.println("updateSuccessResort: " + updateSuccessResort);
					handler.sendEmptyMessage(2);
				}
			}.start();
		} else {
			System.out.println("start pop resort");
			// With no update needed or no network, the stored data is shown immediately on the UI
			// thread.
			populateDataResort();
		}

	}

	/**
	 * Each value is revealed with its label only when present: text fields when not null, top and
	 * base elevation also only when not a single space, and the four difficulty counts only when
	 * not zero. infoAvailable records whether any of them was shown.
	 */
	private void populateDataResort() {

		
		Map<String, String> parms0 = new HashMap<String, String>();
		parms0.put("resortdata", "load_resortdata");
		FlurryAgent.onEvent("RESORTDATA_LOAD", parms0);
		
		boolean infoAvailable=false;
		
		
		if (myResortInfo != null) {
			
			if (myResortInfo.top != null) {
				// A single space counts as no value here, so the elevation stays hidden and
				// infoAvailable is left unchanged.
				if (!myResortInfo.top.contentEquals(" ")) {
					// show the value and its label
					TextView tv = (TextView) findViewById(R.id.dataTopElev);
					tv.setText(myResortInfo.top);
					tv.setVisibility(View.VISIBLE);
	
					TextView tv2 = (TextView) findViewById(R.id.lblTopElev);
					tv2.setVisibility(View.VISIBLE);
	
					infoAvailable=true;
				}
			}
			System.out.println("a");
			if (myResortInfo.base != null) {
				if (!myResortInfo.base.contentEquals(" ")) {
					TextView tv = (TextView) findViewById(R.id.dataBaseElev);
					tv.setText(myResortInfo.base);
					tv.setVisibility(View.VISIBLE);
					
					TextView tvshow = (TextView) findViewById(R.id.lblBaseElev);
					tvshow.setVisibility(View.VISIBLE);
	
					infoAvailable=true;
				}
			}
			System.out.println("0");
			if (myResortInfo.vertical != null) {
				TextView tv = (TextView) findViewById(R.id.dataVert);
				tv.setText(myResortInfo.vertical);
				tv.setVisibility(View.VISIBLE);
	
				TextView tvshow = (TextView) findViewById(R.id.lblVert);
				tvshow.setVisibility(View.VISIBLE);
				
				infoAvailable=true;
			}
			if (myResortInfo.trails != null) {
				TextView tv = (TextView) findViewById(R.id.dataTrails);
				tv.setText(myResortInfo.trails);
				tv.setVisibility(View.VISIBLE);
	
				TextView tvshow = (TextView) findViewById(R.id.lblTrails);
				tvshow.setVisibility(View.VISIBLE);
				infoAvailable=true;
			}
			if (myResortInfo.acres != null) {
				TextView tv = (TextView) findViewById(R.id.dataAcres);
				tv.setText(myResortInfo.acres);
				tv.setVisibility(View.VISIBLE);
	
				TextView tvshow = (TextView) findViewById(R.id.lblAcres);
				tvshow.setVisibility(View.VISIBLE);
				infoAvailable=true;
			}
			if (myResortInfo.green != 0) {
				TextView tv = (TextView) findViewById(R.id.dataGreen);
				tv.setText(String.valueOf(myResortInfo.green));
				tv.setVisibility(View.VISIBLE);
	
				TextView tvshow = (TextView) findViewById(R.id.lblGreen);
				tvshow.setVisibility(View.VISIBLE);
				infoAvailable=true;
			}
			if (myResortInfo.blue != 0) {
				TextView tv = (TextView) findViewById(R.id.dataBlue);
				tv.setText(String.valueOf(myResortInfo.blue));
				tv.setVisibility(View.VISIBLE);
	
				TextView tvshow = (TextView) findViewById(R.id.lblBlue);
				tvshow.setVisibility(View.VISIBLE);
				infoAvailable=true;
			}
			if (myResortInfo.black != 0) {
				TextView tv = (TextView) findViewById(R.id.dataBlack);
				tv.setText(String.valueOf(myResortInfo.black));
				tv.setVisibility(View.VISIBLE);
	
				TextView tvshow = (TextView) findViewById(R.id.lblBlack);
				tvshow.setVisibility(View.VISIBLE);
				infoAvailable=true;
			}
			System.out.println("10");
			if (myResortInfo.doubleblack != 0) {
				TextView tv = (TextView) findViewById(R.id.dataDblBlack);
				tv.setText(String.valueOf(myResortInfo.doubleblack));
				tv.setVisibility(View.VISIBLE);
	
				TextView tvshow = (TextView) findViewById(R.id.lblDblBlack);
				tvshow.setVisibility(View.VISIBLE);
				infoAvailable=true;
			}
			
			// If no info is available
			if (!infoAvailable) {
				// When nothing was shown, this label takes the place of the data.
				TextView resort = (TextView) findViewById(R.id.lblUpdatingResort);
				resort.setVisibility(View.VISIBLE);
			} 
			
			if (myResortInfo.resort_url != null) {
				if (myResortInfo.resort_url.startsWith("http://")) {
					Button bv = (Button) findViewById(R.id.btnWebsite);
					bv.setVisibility(View.VISIBLE);
					bv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{

							// Website Button Clicked
							Map<String, String> parms = new HashMap<String, String>();
							parms.put("click source", "DetailsView_ResortInfo");
							FlurryAgent.onEvent("RESORT_URL", parms);

							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(myResortInfo.resort_url));
							startActivity(i);
						}
					});
	
	
				}
			}
		}

	}

	private Bitmap getWeatherIcon(String icon_url)
	{
		// The cache file name is the part after the last slash. For example, ".../icons/sn.png" is
		// stored as sn.png in SAVE_PATH.
		String filename = icon_url.substring(icon_url.lastIndexOf("/") + 1);
		Bitmap b = null;

		try {
			// Load the icon from the cache folder or download it
			File dir = new File(SAVE_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File f = new File(SAVE_PATH + "/" + filename);

			// A readable cached copy is decoded from disk, so each icon is downloaded only once.
			if (f.exists() && f.canRead()) {
				System.out.println("weather icon found on SD card");
				InputStream is = new FileInputStream(f);
				b = BitmapFactory.decodeStream(is);
				is.close();
			} else {
				// download icon
				System.out.println("downloading weather icon");
				InputStream is = new URL(icon_url).openStream();
				b = BitmapFactory.decodeStream(is);
				is.close();
				// decodeStream returns null when the downloaded bytes are not an image, and
				// returning here keeps such data out of the cache.
				if (b == null) return b;

				// save file
				FileOutputStream os = new FileOutputStream(SAVE_PATH + "/" + filename);
				BufferedOutputStream bos = new BufferedOutputStream(os);
				// PNG is lossless, so the quality argument 0 has no effect on the saved file.
				b.compress(Bitmap.CompressFormat.PNG, 0, bos);
				bos.flush();
				bos.close();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns null when the download or file access fails with an I/O error, or when the
		// download is not an image, which is then not saved.
		return b;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu overflowMenu) {

		getSupportMenuInflater().inflate(R.layout.action_menu_trailview, overflowMenu);
		
		// ActionBarOperations adjusts the inflated menu for this resort code, and the menu it
		// returns is passed to the superclass. myResortInfo is set in onCreate, so it exists by
		// the time the menu is built.
		return super.onCreateOptionsMenu(ActionBarOperations.onCreateOptionsMenu(overflowMenu, this.myResortInfo.resort_code));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every menu click, the home icon included, is handled by ActionBarOperations for this
	    // resort.
	    return ActionBarOperations.onOptionsItemSelected(this, item, this.myResortInfo.resort_code);
	}


	/** Flurry session tracking */
	@Override
	public void onStart() 
	{
		super.onStart();

		// Starts a Flurry session with the key from resources; onStop ends it.
		FlurryAgent.onStartSession(this, (String)getResources().getText(R.string.FLURRY_KEY));

	}

	@Override
	public void onStop() 
	{
		super.onStop();

		FlurryAgent.onEndSession(this);		

	}

	
}
