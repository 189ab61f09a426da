/*
 * Provides a static on-screen button setup method whose body does nothing.
 */
package valdavex.com;

import android.app.Activity;

public class TrailMapTools {

	public static void setupOnScreenButtons(Activity Act)
	{
	}
}
