/*
 * Checks the app's start. The launcher hands off to the main menu, which shows its five buttons
 * and leaves the bundled database readable. The welcome dialog appears on the first start and not
 * again once it has been accepted. No database is made in setUp, so the first test depends on the
 * launch path to provide it.
 */
package valdavex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Host.setUp(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void launcherOpensMainMenuAndPutsTheBundledDatabaseInPlace() {
		// Building the launcher runs its onCreate, which records MainMenu as the next screen.
		TrailMenu launcher = Robolectric.buildActivity(TrailMenu.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());

		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		for (int id : new int[] {R.id.imgBtnNearby, R.id.imgBtnFavorites, R.id.imgBtnBrowse, R.id.imgBtnSearch, R.id.imgBtnSettings}) {
			assertTrue(menu.findViewById(id).isShown());
		}

		// Resort reads from the database the launch put in place. A name and the COLORADO state
		// for vail1 show the database is readable.
		Resort vail = new Resort("vail1");
		assertNotNull(vail.getName());
		assertEquals("COLORADO", vail.getState());
	}

	@Test
	public void welcomeMessageShowsAtTheFirstStartOnly() {
		Robolectric.buildActivity(MainMenu.class).setup();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals("TrailMaps Update", shadowOf(welcome).getTitle());
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Robolectric.buildActivity(MainMenu.class).setup();
		// The same dialog object is still the latest, so the second start showed no new dialog.
		assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
	}
}
