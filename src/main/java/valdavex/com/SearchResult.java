/*
 * Takes a system search intent and forwards its query, upper-cased and tagged TYPE 2, to
 * TrailMapList.
 */
package valdavex.com;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

public class SearchResult extends SherlockActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("SearchResult", "start");
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			doSearch(query);
		}
	}
	
	private void doSearch(String query){
		Intent i = new Intent(this, TrailMapList.class);
		// Upper-casing here hands TrailMapList the query in a single case whatever was typed.
		i.putExtra("SEARCH", query.toUpperCase());
		i.putExtra("TYPE", 2);
		try {
			startActivity(i);
		} catch (Exception e) {
		}
	}	
}
