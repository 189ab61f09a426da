package valdavex.com;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

/**
 *  Fragment showing the NOAA weather page for a resort
 *  
 *  
 *  -- ActionBar Sherlock
 */
public class DetailsView_NOAA extends SherlockFragment {

	private WeatherReport myWeatherReport;

	private String resort_code;

	public String getResort_code() {
		return this.resort_code;
	}

	public void setResort_code(String resort_code) {
		this.resort_code = resort_code;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the weather layout.
        return inflater.inflate(R.layout.fragment_noaa, container, false);
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		// The resort code must be set through setResort_code before this runs. The report's
		// latitude and longitude go into the page address loaded below.
		myWeatherReport = new WeatherReport(resort_code);

		/**
		 * Display the weather station's site for the resort location
		 */
		WebView wv = (WebView) getActivity().findViewById(R.id.webWeather);

		
		wv.setVisibility(View.VISIBLE);
		
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true); 
		wv.getSettings().setJavaScriptEnabled(true);    
		
		getActivity().setProgressBarVisibility(true);
		final ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.progressbar);

		// Set a Custom WebChromeClient
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Show the Progress Bar as content is loading
				pb.setProgress(progress);
				// The bar is hidden at 100% and is never shown again, so later navigations inside
				// the WebView show no progress.
				if(progress == 100) {
					pb.setVisibility(View.GONE);
				} 

			}
		});

		// Keep page navigation inside the WebView
		wv.setWebViewClient(new WebViewClient());
		wv.bringToFront();

		// Load the URL
		wv.loadUrl("http://mobile.weather.gov/index.php?lat=" + myWeatherReport.latitude + "&lon=" + myWeatherReport.longitude);
	}


}
