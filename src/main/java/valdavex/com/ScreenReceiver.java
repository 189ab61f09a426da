package valdavex.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Remembers whether the screen was last turned on or off, so SatelliteView.onResume can tell a
 * resume after the screen came back on.
 */
public class ScreenReceiver extends BroadcastReceiver {

	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			wasScreenOn = false;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			wasScreenOn = true;
		}
	}
}
