/*
 * Shows one webcam page in a WebView, using the URL, NAME and RESORT_CODE extras from the
 * launching intent. Page progress drives a progress bar, and links open inside the same view. The
 * action bar menu is built and handled by ActionBarOperations for the stored resort code. An
 * analytics session is opened in onStart and closed in onStop.
 */
package valdavex.com;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

public class DetailsView_Webcam extends SherlockActivity {
	/**
	 * Set in onCreate from the RESORT_CODE extra and used later by both menu callbacks, which run
	 * after onCreate.
	 */
	private String resort_code;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webcam);
		WebView wv = (WebView) findViewById(R.id.webcam_webview);
		
		//extract passed in parms and set the URL, NAME and RESORT_CODE
		final Bundle extras = getIntent().getExtras();
		// The extras Bundle is used without a null check, so a launch without extras fails here.
		Log.i("DetailsView_Webcam", extras.getString("URL"));
		setTitle(extras.getString("NAME"));
		resort_code = extras.getString("RESORT_CODE");
		
		//let the user zoom in and out of the picture
		wv.getSettings().setSupportZoom(true);		
		wv.getSettings().setBuiltInZoomControls(true);
		
		//always load the webcam image from the network, never from the cache
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		final ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);

		//show a progress bar while the page is loading
		wv.setWebChromeClient(new WebChromeClient() {
			// Progress runs from 0 to 100 for each load.
			public void onProgressChanged(WebView view, int progress) {
					pb.setProgress(progress);
					// Once a load reaches 100 the bar is hidden, and nothing makes it visible
					// again, so later loads from clicked links show no bar.
					if(progress == 100)
						pb.setVisibility(View.GONE);
			}
		});
		
		//open clicked links inside this webview
		wv.setWebViewClient(new InsideWebViewClient());
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		
		// The load starts only after both clients are attached, so the first page already reports
		// progress and keeps its links in this view.
		wv.loadUrl(extras.getString("URL"));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The key comes from a string resource; each session opened here is closed by onEndSession
		// in onStop.
		FlurryAgent.onStartSession(this, (String) this.getResources().getText(R.string.FLURRY_KEY));
	}
	
		
	@Override
	public void onStop() {
		super.onStop();
      	FlurryAgent.onEndSession(this);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.layout.action_menu_trailview, menu);
    	// The inflated menu is first passed to ActionBarOperations with this resort's code, then
    	// to the superclass.
    	return(super.onCreateOptionsMenu(ActionBarOperations.onCreateOptionsMenu(menu, resort_code)));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActionBarOperations.onOptionsItemSelected(this, item, resort_code);
    }

	public class InsideWebViewClient extends WebViewClient  {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true tells the WebView the app handled it, so the
            // link does not open in another app.
            view.loadUrl(url);
            return true;
        }
	}
}
