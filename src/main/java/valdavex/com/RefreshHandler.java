package valdavex.com;

import android.os.Handler;
import android.os.Message;

import com.millennialmedia.android.MMAdView;

/**
 * Asks the ad view for a new ad every minute while its screen is resumed: onResume starts the
 * refresh and onPause stops it.
 */
public class RefreshHandler extends Handler {

	private static final int REFRESH = 0;
	private static final long REFRESH_DELAY = 60000; // 60 s
	private MMAdView adView;

	public RefreshHandler(MMAdView adView) {
		this.adView = adView;
	}

	@Override
	public void handleMessage(Message msg) {
		adView.getAd();
		sendEmptyMessageDelayed(REFRESH, REFRESH_DELAY);
	}

	public void onResume() {
		// Drop a pending refresh first, so a second onResume does not start a second chain.
		removeMessages(REFRESH);
		sendEmptyMessageDelayed(REFRESH, REFRESH_DELAY);
	}

	public void onPause() {
		removeMessages(REFRESH);
	}
}
