/*
 * Builds the app's settings screen from a preference resource and wires four of its entries to
 * actions. "prefUpdate" passes the app context and its own preference to Update.updateApp, and its
 * summary shows the last update time kept in the "MENU_STATUS" preferences. "prefAbout" shows a
 * dialog with tappable links, "prefFAQ" opens a web page, and "prefFeedback" confirms in a dialog
 * before opening an email chooser. The action bar's home button returns to MainMenu.
 */
package valdavex.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class Settings extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before the findPreference calls below; otherwise those
		// calls return null and setting a listener on them would throw.
		addPreferencesFromResource(R.layout.settings);
		
		// Makes the action bar icon clickable; its clicks reach onOptionsItemSelected as
		// android.R.id.home.
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Preference p;
		
		p = findPreference("prefUpdate");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The preference is looked up again here because p is reassigned to later
				// preferences long before any click happens. Returning false leaves the default
				// click handling in place.
				new Update(getApplicationContext(), findPreference("prefUpdate")).updateApp(Settings.this);
				return false;
			}
			
		});
		
		// Show the update date in the summary box
		SharedPreferences settings = getSharedPreferences("MENU_STATUS", 0);
		// If no time was ever stored, 0 is passed to getDate. The pattern gives an abbreviated
		// month, day, year, and 12-hour time with an AM/PM marker.
		p.setSummary("Last updated: " + ValdavexTools.getDate(settings.getLong("LAST_UPDATE_TIME", 0), "MMM d, yyyy h:mm aa"));
		
		p = findPreference("prefAbout");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A TextView is used instead of setMessage so LinkMovementMethod can be attached;
				// without it the Linkify spans show but do not respond to taps.
				TextView message = new TextView(Settings.this);
				final SpannableString s = 
				        new SpannableString("Ski TrailMaps is an application designed to give you access to high quality ski and snowboard maps from your Android device.  It also features snow and weather reports for most ski areas.\n\nI welcome your feedback, so please feel free to let me know if there are any problems with the maps (low quality, out of date, etc.) or if there are other features you'd like to see implemented.\n\nAll maps retain the copyright of their respective owners.\n\nXapi Courtesy of http://www.mapquest.com \n\nMap data (c) OpenStreetMap contributors, CC-BY-SA\n http://www.openstreetmap.org");
				Linkify.addLinks(s, Linkify.ALL);

				message.setText(s);
				message.setMovementMethod(LinkMovementMethod.getInstance());
				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle("Ski TrailMaps");
				builder.setView(message);
				// A null listener means Ok only dismisses the dialog.
				builder.setPositiveButton("Ok", null);
				builder.show();
				return false;
			}
			
		});

		p = findPreference("prefFAQ");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The page opens in whichever app handles http links; startActivity throws
				// ActivityNotFoundException if there is none.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support.example/faq"));
				startActivity(i);

				return false;
			}
			
		});

		p = findPreference("prefFeedback");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				builder.setTitle("TrailMaps");
				builder.setMessage("I value your feedback, so please let me know if you see anything that needs fixed/updated or let me know your suggestions for new features.");
				// The email intent is only built after Ok is pressed, so dismissing the dialog any
				// other way sends nothing.
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@support.example" });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TrailMaps feedback");
						// createChooser makes the user pick a mail app each time instead of going
						// straight to a default.
						startActivity(Intent.createChooser(emailIntent, "Send mail..."));						
						
					}
					
				});
				builder.show();
				
				return false;
			}
			
		});

	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the home item is handled. Any other item returns false so it can be handled
    	// elsewhere.
    	boolean retVal = true;
    	
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		Intent intent = new Intent(this, MainMenu.class);
            // If MainMenu is already in the task, the activities above it, this one included, are
            // finished instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
    		
    		break;
    	default:
    		retVal = false;
    	}
    	
		return retVal;
    }	
}
