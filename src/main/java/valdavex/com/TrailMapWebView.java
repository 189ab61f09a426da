/*
 * Shows a trail map web page in a JavaScript-enabled WebView and turns touch gestures into calls
 * on the page's map object. A quick second tap zooms in and a drag pans, with the last touch time
 * and position kept in fields between events. Analytics sessions open in onStart and close in
 * onStop.
 */
package valdavex.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;

public class TrailMapWebView extends Activity {
	private ImageButton zoomOut;
	private ImageButton zoomIn;
	private long clickTime;
	private float xDown;
	private float yDown;
	private WebView wv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("start TrailMapWebView");

		setContentView(R.layout.mapweb);
		WebView wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		downloadMap("breckenridge1");
		
		// With a WebViewClient set, links followed inside the page load in this WebView instead of
		// an external browser; the override only logs when a page finishes.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				System.out.println("pageloaded");
			}
		});
		
		
		wv.loadUrl("http://www.maps-site.example/images/maps/breckenridge1/openlayers.html");
		System.out.println("end web load");
				
		wv.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				int action=event.getAction();
				
				System.out.println("wv listener: " + event.getEventTime());
				
					switch (action)
					{
						case MotionEvent.ACTION_DOWN:
							
							// a second touch within 300 ms counts as a double tap
							if (event.getEventTime() - clickTime < 300)
							{
								System.out.println("zoom in");
								wv.loadUrl("javascript:map.zoomIn();");
							}
							
							// The time is stored on every down, so three quick taps give two
							// zooms, each measured from the tap before it.
							clickTime = event.getEventTime();
							xDown = event.getX();
					        yDown = event.getY();
							break;
							
						case MotionEvent.ACTION_MOVE:
							System.out.println("ACTION_MOVE");
							// Offsets are negated before map.pan: a drag 30 px right and 10 px
							// down since the last event sends pan(-30.0, -10.0).
							wv.loadUrl("javascript:map.pan(" + ((event.getX() - xDown) * -1.00f) + ", " + ((event.getY() - yDown) * -1.00f) + ");");
							// the next move pans on from here
							xDown = event.getX();
							yDown = event.getY();
							break;
							
						case MotionEvent.ACTION_UP:
							break;
					} //end switch
					
				// Returning true consumes every event, so the WebView's own scrolling and zooming
				// never see them.
				return true;
			}
		});
		
		
	}

	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
	
	private void downloadMap(String map)
	{
		
	}
	
	public void onStart()
	{
		super.onStart();
		// The session opened here is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
