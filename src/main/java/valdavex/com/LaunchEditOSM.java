/*
 * Lets the user email a link for editing the selected resort's ski map. onCreate reads
 * RESORT_CODE, loads the resort's name and coordinates from t_resorts, and attaches a click
 * listener to the button. The listener builds an ACTION_SEND intent whose body contains those
 * coordinates, logs an analytics event and opens an app chooser. The home action returns to
 * MainMenu.
 */
package valdavex.com;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class LaunchEditOSM extends SherlockActivity {
	private String resort_code;
	private String resort_name;
	/**
	 * lat and lon stay 0.0, and resort_name stays null, when the lookup finds nothing or fails.
	 * The email would then read "null" in the subject and "lat=0.0&lng=0.0" in the link.
	 */
	private double lat;
	private double lon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//extract passed in parms
		final Bundle extras = getIntent().getExtras();
		
		setContentView(R.layout.editosm);
		
		resort_code = extras.getString("RESORT_CODE");
		// The lookup runs before the listener exists, and the listener reads the fields at click
		// time, so it sees the loaded values.
		getResortData(resort_code);
	      
	    getSupportActionBar().setHomeButtonEnabled(true);
	    
	    //Create onClick listener which will open a email window
	    Button btnEmail = (Button) findViewById(R.id.btnEmailOSM);
	    btnEmail.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {	
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
                // The MIME type decides which apps the chooser offers for sending.
                emailIntent.setType("text/html");       
                String emailText = "To edit the " + resort_name + " ski map click the link below:\n\n"; 
               	// The doubles are concatenated in Java's default format, so a latitude of 46.5
               	// appears as "lat=46.5".
               	emailText = emailText + "http://www.skimap.org/files/potlatch/resources/potlatch2.html?lat=" + lat + "&lng=" + lon + "\n\n";
               	emailText = emailText + "Helpful tips:\n";
               	emailText = emailText + "- If you're new to OpenStreetMap, you'll need to create a username by followoing this link:\n";
               	emailText = emailText + "https://www.openstreetmap.org/user/new\n\n";
                emailText = emailText + "- For guidelines on how to update maps follow this link\n";
               	emailText = emailText + "http://wiki.openstreetmap.org/wiki/Proposed_features/Piste_Maps\n\n";
                emailText = emailText + "- If you have questions or would like to request that additional featues be shown on the map, please send me an email: ";
               	emailText = emailText + "maps-help@mail.example\n\n";
               	emailText = emailText + "- There can be a delay of a few minutes to several days between when edits are made to the map and when they can be downloaded to your device.  ";
               	emailText = emailText + "I am working to reduce this time, but please keep this in mind when making changes.";
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Edit Ski Map - " + resort_name);
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);  				      

            	// The event records the resort and the screen it came from, and is sent before the
            	// chooser opens.
            	Map<String, String> moreParams = new HashMap<String, String>();
            	moreParams.put("resort_code", resort_code);
            	moreParams.put("click source", "LaunchEditOSM");
            	FlurryAgent.onEvent("EMAIL_EDIT_OSM", moreParams);
              
               	// The chooser asks the user to pick a sending app each time.
               	startActivity(Intent.createChooser(emailIntent, "Send mail..."));          
	        }
	    });
	}
	

	private void getResortData(String resort_code)
	{
		try
		{
			System.out.println(this.getResources().getString(R.string.DB_NAME));
			// The database name comes from a string resource. If no file exists, an empty database
			// is created, the query on t_resorts throws, and the catch below handles it.
			SQLiteDatabase myDB = openOrCreateDatabase(this.getResources().getString(R.string.DB_NAME), MODE_PRIVATE, null);
			Cursor c = myDB.rawQuery("select resort_name, resort_lat, resort_long from t_resorts where resort_code = ?; ", new String[] { String.valueOf(resort_code) });
			
			// With no matching resort, move(1) fails and the defaults stay in place.
			if(c != null && c.move(1))
			{
				resort_name = c.getString(0);
				lat = c.getDouble(1);
				lon = c.getDouble(2);		
			}
			
			c.close();
			myDB.close();
		}
		catch(Exception ex)
		{
			// The error is only printed, so the fields keep their defaults and the screen still
			// opens.
			System.out.println("getSatelliteId()");
			ex.printStackTrace();
		}
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainMenu in the task
        // and brings that MainMenu to the front.
        case android.R.id.home:
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return(true);
	        
        default:
            // Returning false reports every other item as not handled by this activity.
            return(false);					
        }
    }	
}
