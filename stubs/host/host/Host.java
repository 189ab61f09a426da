/*
 * The host's part of running the app on Robolectric: the device path /data/data/valdavex.com leads
 * to Robolectric's data dir (the code opens the database by that absolute path), the clock shows
 * the real time as a device's does, and the stand-in server (stubs/server) answers the app's host
 * names over the device's network; the device has OpenGL ES 2.0. Tests call setUp in @Before and tearDown in @After.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowNetworkInfo;

import stub.StubServer;

public class Host {

	private static final Path LINK = Paths.get("/data/data/valdavex.com");

	public static void setUp(Context ctx) {
		try {
			Path dataDir = Paths.get(ctx.getApplicationInfo().dataDir);
			Files.createDirectories(dataDir.resolve("databases"));
			Files.createDirectories(LINK.getParent());
			if (!Files.isSymbolicLink(LINK) && Files.isDirectory(LINK)) {
				// a real folder left by a run that wrote there while no link was in place
				try (Stream<Path> old = Files.walk(LINK)) {
					old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
			Files.deleteIfExists(LINK);
			Files.createSymbolicLink(LINK, dataDir);
		} catch (IOException e) {
			throw new IllegalStateException("cannot link " + LINK, e);
		}
		// Robolectric's clock starts near 0 (1970); the app's dates need today's.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// A device with a network: Robolectric reports none by default.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// A device with OpenGL ES 2.0, as the map screens ask for.
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		StubServer.start();
	}

	public static void tearDown() {
		try {
			if (Files.isSymbolicLink(LINK)) Files.delete(LINK);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
