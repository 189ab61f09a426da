/*
 * Shows one webcam page in a WebView that fills the activity, titled with the app name and the
 * NAME extra, loading the URL extra from the launching intent, and opens and closes an analytics
 * session in onStart and onStop.
 */
package valdavex.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

public class WebcamView extends Activity {
	
	private WebView wv;

	public void onCreate(Bundle savedInstanceState){
		
		wv = new WebView(this);
		
		
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		System.out.println("start WebcamView: " + bundle.getString("URL"));
		
		setTitle(getResources().getString(R.string.app_name) + " - " + bundle.getString("NAME"));
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		
		// requestFeature has to run before setContentView, which comes later in this method.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		final Activity activity = this;
		wv.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView v, int progress){
				// WebView reports 0 to 100, while the window progress bar runs 0 to 10000, so 50
				// becomes 5000.
				activity.setProgress(progress * 100);
			}
		});

		wv.getSettings().setJavaScriptEnabled(true);
		
		wv.setWebViewClient(new InsideWebViewClient());
		setContentView(wv);
		wv.loadUrl(bundle.getString("URL"));
	
	}
	
	public class InsideWebViewClient extends WebViewClient{

		/**
		 * Loading the link in the same view and returning true keeps navigation inside this
		 * activity instead of handing it to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
	}
	
	
	@Override
	public void onStart() {
	    super.onStart();

	    FlurryAgent.onStartSession(this, (String) this.getResources().getText(R.string.FLURRY_KEY));
	}

	@Override
	public void onStop() {
	    super.onStop();

	    FlurryAgent.onEndSession(this);
	}
}
