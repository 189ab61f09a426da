package valdavex.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valdavex.com.satellite.SatelliteView;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host.Host.setUp(app);
		new DBHelper(app).createDatabase();
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
	}

	@After
	public void tearDown() {
		host.Host.tearDown();
	}

	@Test
	public void explore() throws Exception {
		SatelliteView sat = Robolectric.buildActivity(SatelliteView.class, new Intent().putExtra("RESORT_CODE", "vail1")).setup().get();
		for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		Menu m = shadowOf(sat).getOptionsMenu();
		System.out.println("MENU " + m);
		if (m != null) for (int i = 0; i < m.size(); i++) System.out.println("ITEM " + m.getItem(i).getTitle() + " " + m.getItem(i).hasSubMenu());
		System.out.println("EXT " + android.os.Environment.getExternalStorageState() + " " + ValdavexTools.determineSavePath(app));
		System.out.println("NEXT " + shadowOf(sat).getNextStartedActivity());
	}
}
