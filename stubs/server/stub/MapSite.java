// Stands in for the map site (the WEB_ROOT string, http://www.skimaps.example) and the map image
// site (TrailMapView.WEB_ROOT, http://www.resort-downloads.example). Both names lead here and share
// /images/maps/: list.txt is the listing of the map images in <stub.data>/maps (date, size and
// name of each file, as a directory listing shows them), <map_code>.jpg serves one of those
// images; /assets/Maps.bin serves the server's resort database (-Dstub.db).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

class MapSite {

	static final File MAPS = new File(StubServer.DATA, "maps");

	static void register(HttpServer http) {
		http.createContext("/images/maps/", MapSite::maps);
		http.createContext("/assets/Maps.bin", ex -> file(ex, new File(System.getProperty("stub.db")), "application/octet-stream"));
	}

	private static void maps(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/images/maps/".length());
		if (name.equals("list.txt"))
			StubServer.send(ex, 200, "text/plain", list().getBytes(StandardCharsets.US_ASCII));
		else
			file(ex, new File(MAPS, name.contains("/") ? "" : name), "image/jpeg");
	}

	/** One line per image: "MM/dd/yyyy  hh:mm aa", the size with thousands commas, the file name. */
	private static String list() {
		SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy  hh:mm aa", Locale.US);
		File[] images = MAPS.listFiles((dir, n) -> n.endsWith(".jpg"));
		Arrays.sort(images);
		StringBuilder text = new StringBuilder();
		for (File f : images)
			text.append(String.format(Locale.US, "%s %,17d %s\r\n", date.format(new Date(f.lastModified())), f.length(), f.getName()));
		return text.toString();
	}

	private static void file(HttpExchange ex, File f, String type) throws IOException {
		if (f.isFile())
			StubServer.send(ex, 200, type, Files.readAllBytes(f.toPath()));
		else
			StubServer.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
	}
}
