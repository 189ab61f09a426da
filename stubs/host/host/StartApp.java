/*
 * The start launcher: runs the app the way Android would, on Robolectric as the host. It launches the
 * manifest's launcher activity, follows the activity that one starts, and stays on MainMenu; then it
 * prints the screen (activity, title, visible texts) and writes a PNG screenshot (native graphics).
 * Run it with the README's start command; it is not a test.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent next;
		// Each setup() may start another activity; the loop builds each started one in turn, and
		// the last one built becomes the screen reported.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		// Runs work still queued on the main looper before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("SCREEN activity: " + activity.getClass().getName());
		System.out.println("SCREEN title:    " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("SCREEN dialog:   " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}

		File png = new File(System.getProperty("start.screenshot", "target/start/screen.png"));
		png.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREEN shot:     " + png.getAbsolutePath());
	}

	private static void printTexts(View v) {
		// Hidden views are skipped along with all their children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("SCREEN text:     " + ((TextView) v).getText());
		} else if (v.getContentDescription() != null) {
			System.out.println("SCREEN button:   " + v.getContentDescription());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}
}
