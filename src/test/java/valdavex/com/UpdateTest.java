/*
 * Tests the map update in four cases: from the settings screen, from the main menu once the last
 * update is over a month old, the marking of outdated local maps, and a failed database copy.
 * LAST_UPDATE_TIME in the MENU_STATUS preferences records a finished update, and the tests read or
 * preset it to steer whether an update runs. waitFor and waitForDialogGone are shared with the
 * other test classes, because the update runs in the background behind a dialog and the main
 * looper must be run for its results to arrive.
 */
package valdavex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** "Update maps": the list and the database from the stand-in map site. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * One day is 86,400,000 ms. As a long, 31 * DAY = 2,678,400,000 is allowed, which is beyond
	 * the int range.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private Application app;
	private SharedPreferences status;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		status = app.getSharedPreferences("MENU_STATUS", 0);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/** Runs the main looper until done holds (background threads post to it). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Makes up to 400 rounds of 25 ms, about 10 seconds, idling the main looper each time so
		// posted results run. The final assert fails the test if done never became true.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void waitForDialogGone() throws InterruptedException {
		// The dialog is captured at call time, so the wait is on the latest dialog already shown
		// and not on any shown later.
		Dialog d = ShadowDialog.getLatestDialog();
		waitFor(() -> !d.isShowing());
	}

	@Test
	public void settingsUpdateListsNewResortAndShowsDate() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.imgBtnSettings).performClick();
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Preference update = settings.findPreference("prefUpdate");
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == update) shadowOf(list).performItemClick(i);
		waitForDialogGone();

		long now = Instant.now().toEpochMilli();
		// The recorded update time must be within a minute of now.
		assertTrue(Math.abs(status.getLong("LAST_UPDATE_TIME", 0) - now) < 60000);
		assertTrue(update.getSummary().toString().startsWith("Last updated: " + ValdavexTools.getDate(now, "MMM d, yyyy")));
		TrailMapList colorado = Robolectric.buildActivity(TrailMapList.class,
				new Intent().putExtra("TYPE", 4).putExtra("STATE", "COLORADO")).setup().get();
		boolean listed = false;
		// Bear Paw Peak only exists after the update, so finding it proves the new database was
		// installed.
		for (int i = 0; i < colorado.getListAdapter().getCount(); i++)
			listed |= colorado.getListAdapter().getItem(i).toString().equals("Bear Paw Peak");
		assertTrue(listed);
	}

	@Test
	public void mainMenuUpdatesOnlyAfterAMonth() throws Exception {
		new DBHelper(app).createDatabase();
		long now = Instant.now().toEpochMilli();
		// 20 days is under a month, so no update dialog may appear. The welcome counter is preset
		// as well.
		status.edit().putLong("LAST_UPDATE_TIME", now - 20 * DAY).putInt("WELCOME_MSG_COUNTER", 18).commit();
		Robolectric.buildActivity(MainMenu.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
		// bearpaw1 is still unknown, which confirms that no update ran.
		assertNull(new Resort("bearpaw1").getName());

		// 31 days is past a month, so opening the menu now runs the update.
		status.edit().putLong("LAST_UPDATE_TIME", now - 31 * DAY).commit();
		Robolectric.buildActivity(MainMenu.class).setup();
		waitForDialogGone();
		assertEquals("Bear Paw Peak", new Resort("bearpaw1").getName());
	}

	@Test
	public void marksLocalMapsOlderThanListed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new DBHelper(app).createDatabase();
		File dir = new File(ValdavexTools.determineSavePath(app));
		// alta1 is dated long ago, vail1 one day in the future, and ghost1 is a file for a map not
		// in the list.
		File old = map(dir, "alta1", 0), fresh = map(dir, "vail1", Instant.now().toEpochMilli() + DAY), unlisted = map(dir, "ghost1", 0);
		new Update(app).updateApp(activity);
		waitForDialogGone();

		// Only the map older than the list gets a .up marker, and every file stays in place.
		assertTrue(new File(dir, "alta1.up").exists());
		assertFalse(new File(dir, "vail1.up").exists());
		assertFalse(new File(dir, "ghost1.up").exists());
		assertTrue(old.exists() && fresh.exists() && unlisted.exists());
	}

	@Test
	public void failedDatabaseCopyEndsTheUpdateUnrecorded() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new File("/data/data/valdavex.com/databases").delete(); // no database folder: the copy fails
		new Update(app).updateApp(activity);
		waitForDialogGone();
		// With -1 as the default, getting -1 back shows the time was never written.
		assertEquals(-1, status.getLong("LAST_UPDATE_TIME", -1));
	}

	/** A downloaded map file dated at time (0: long ago). */
	private static File map(File dir, String name, long time) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[12000]);
		}
		// A time of 0 is replaced by a fixed early time, so the file is dated well before any
		// listed map.
		f.setLastModified(time == 0 ? 1262304000000L : time);
		return f;
	}
}
