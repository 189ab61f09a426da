/*
 * Keeps a favorites list of resort codes as 25 string slots, FAV0 to FAV24, in the MENU_STATUS
 * preferences. Its static helpers fill the first empty slot, clear a matching slot and test
 * membership. Adding and removing also set FAVORITES_DEFAULT to false.
 */
package valdavex.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class ManageFavorites extends Activity {
	static boolean addToFavorites(Context context, String resort_code){
    	SharedPreferences settings = context.getSharedPreferences("MENU_STATUS", MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		
		//remove the default favorites, since a list is being edited.
		editor.putBoolean("FAVORITES_DEFAULT", false);
		
		Boolean added = false;
		// Takes the first slot whose value is empty. The code is not checked against existing
		// slots, so adding the same resort twice uses two slots. When all 25 are filled, the
		// dialog below reports the limit.
		for (int i=0; i<25 && added==false; i++){
			if (settings.getString("FAV"+i, "").contentEquals("") || settings.getString("FAV"+i, "")==null ){
				editor.putString("FAV"+i, resort_code);
				editor.commit();
				added = true;
			}
		}
		
		if (!added){
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setTitle("TrailMaps"); 
    		builder.setMessage("Maximum resorts reached.  Remove one resort before adding another.");  

    		builder.setPositiveButton("Ok", null);
    		builder.show();
		}
    	else Toast.makeText(context, "Added to Favorites", Toast.LENGTH_SHORT).show();
		
		editor.commit();
		// Returns true whether or not a slot was found.
		return true;
    }
	
	static boolean removeFromFavorites(Context context, String resort_code){
    	SharedPreferences settings = context.getSharedPreferences("MENU_STATUS", MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		
		//remove the default favorites, since a list is being edited.
		editor.putBoolean("FAVORITES_DEFAULT", false);
		
		// Only the first matching slot is cleared, and it is left empty for a later add; the other
		// slots do not shift.
		for (int i=0; i<25; i++){
			String inFavs = settings.getString("FAV" + i, "");
			if (inFavs.contentEquals(resort_code)) {
				editor.putString("FAV"+i, "");
				editor.commit();
				Toast.makeText(context, "Removed from Favorites", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		editor.commit();
		return true;
    }
	
	static boolean inFavorites(Context context, String resort_code){
    	SharedPreferences settings = context.getSharedPreferences("MENU_STATUS", MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("FAVORITES_DEFAULT", false);
		
		boolean found = false;
		// Scans the same 25 slots and stops at the first slot equal to the code.
		for (int i=0; i<25; i++){
			String inFavs = settings.getString("FAV" + i, "");
			if (inFavs.contentEquals(resort_code)) {
				found = true;
				break;
			}
		}
		return found;
   }
}
