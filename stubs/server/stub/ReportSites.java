// Stands in for the snow report sites (www.snocountry.com, www.skiclub.co.uk, the RSS feed of
// www.onthesnow.co.uk, www.snow-forecast.com), the resort info pages (snocountry.com resort-info,
// onthesnow profile.html) and the weather service (the CSV of api.worldweatheronline.com and its
// icon images on www.worldweatheronline.com). Every answer is rendered on each request from the
// data files in <stub.data>/reports: snow.txt (values per resort, keyed by the resort's part of
// its page URLs) and weather.txt (values per place; a position gets its nearest place's weather).
// The sites share path prefixes, so pages are told apart by the Host header.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.imageio.ImageIO;

class ReportSites {

	static final File DIR = new File(StubServer.DATA, "reports");
	static final String ICONS = "/images/wsymbols01_png_64/";
	/** Weather icon name: weather code, colour of its placeholder image. */
	static final Map<String, int[]> ICON = Map.of("sun", new int[] { 113, 0xFFD400 }, "cloud", new int[] { 119, 0x8C8C8C },
			"fog", new int[] { 248, 0xD2D2D2 }, "rain", new int[] { 296, 0x1E5AD2 }, "snow", new int[] { 338, 0x9BE1FF });
	static final String[] DIRS = "N NNE NE ENE E ESE SE SSE S SSW SW WSW W WNW NW NNW".split(" ");

	static void register(HttpServer http) {
		TreeSet<String> paths = new TreeSet<String>(Arrays.asList("/snow-report/", "/resort-info/", "/resorts/"));
		for (String key : resorts().keySet()) // onthesnow pages begin with the resort's region
			if (key.contains("/")) paths.add("/" + key.substring(0, key.indexOf('/') + 1));
		for (String p : paths)
			http.createContext(p, ReportSites::page);
		http.createContext("/free/v1/weather.ashx", ReportSites::weather);
		http.createContext(ICONS, ReportSites::icon);
	}

	/** The resorts of snow.txt by key, each a map from column name to value. */
	static Map<String, Map<String, String>> resorts() {
		Map<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();
		String[] head = null;
		for (String line : lines("snow.txt")) {
			String[] f = line.split("\\|", -1);
			if (head == null) {
				head = f;
				continue;
			}
			Map<String, String> r = new HashMap<String, String>();
			for (int i = 0; i < head.length; i++)
				r.put(head[i], f[i]);
			all.put(f[0], r);
		}
		return all;
	}

	static List<String> lines(String name) {
		try {
			List<String> l = Files.readAllLines(new File(DIR, name).toPath(), StandardCharsets.UTF_8);
			l.removeIf(s -> s.startsWith("#") || s.isBlank());
			return l;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void page(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
		String path = ex.getRequestURI().getPath(), page = null;
		Map<String, Map<String, String>> all = resorts();
		Map<String, String> r;
		if (host.equals("www.snocountry.com")) {
			if ((r = all.get(key(path, "/snow-report/", ".html"))) != null) page = snoCountry(r);
			else if ((r = all.get(key(path, "/resort-info/", ".html"))) != null) page = snoCountryInfo(r);
		} else if (host.equals("www.onthesnow.co.uk")) {
			if ((r = all.get(key(path, "/", "/snow.rss"))) != null) page = onTheSnow(r);
			else if ((r = all.get(key(path, "/", "/profile.html"))) != null) page = onTheSnowProfile(r);
		} else if (host.equals("www.skiclub.co.uk")) {
			if ((r = all.get(key(path, "/resorts/", "/snow-report"))) != null) page = skiClub(r);
		} else if (host.equals("www.snow-forecast.com")) {
			if ((r = all.get(key(path, "/resorts/", "/snow-report"))) != null) page = snowForecast(r);
		}
		if (page == null)
			StubServer.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
		else
			StubServer.send(ex, 200, path.endsWith(".rss") ? "application/rss+xml" : "text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	/** The part of path between prefix and suffix, or null. */
	static String key(String path, String prefix, String suffix) {
		return path.startsWith(prefix) && path.endsWith(suffix) && path.length() > prefix.length() + suffix.length()
				? path.substring(prefix.length(), path.length() - suffix.length()) : null;
	}

	/** A plain page: the title in its head, then the body. */
	static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><title>" + title + "</title>\n</head><body>\n" + body + "\n</body></html>\n";
	}

	static int n(Map<String, String> r, String col) {
		return Integer.parseInt(r.get(col));
	}

	static String part(Map<String, String> r, String col, int i) {
		return r.get(col).split("/")[i];
	}

	static int inches(Map<String, String> r, String col) {
		return Math.round(n(r, col) / 2.54f);
	}

	static int feet(Map<String, String> r, String col) {
		return Math.round(n(r, col) * 3.2808f);
	}

	static String date(String pattern, double hoursAgo) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() - (long) (hoursAgo * 3600000)));
	}

	static String title(Map<String, String> r) {
		String k = r.get("key");
		return k.substring(k.lastIndexOf('/') + 1).replace('-', ' ');
	}

	/** A snow page; a resort without snowmaking has just that line in its snowmaking list. */
	static String snoCountry(Map<String, String> r) {
		return html(title(r) + " Snow Report", "<h1>" + title(r) + " Snow Report</h1>\n<ul>\n"
				+ "<li><span>Primary</span>" + r.get("surface") + "</li>\n"
				+ "<li><h3>Base Depth</h3> <span>" + inches(r, "base_cm") + "in</span></li>\n"
				+ "<li><span>Past 24hr<br/><strong>" + inches(r, "new24_cm") + "in</strong></span>"
				+ " <span>Past 48hr<br/><strong>" + inches(r, "new48_cm") + "in</strong></span></li>\n"
				+ "<li><h3>Trails open</h3> <span>" + part(r, "trails", 0) + " of " + part(r, "trails", 1) + "</span></li>\n"
				+ "<li><h3>Lifts open</h3> <span>" + part(r, "lifts", 0) + " of " + part(r, "lifts", 1) + "</span></li>\n</ul>\n"
				+ "<strong>Grooming</strong><ul><li>Trails: " + part(r, "trails", 1) + "</li><li>Open: " + part(r, "trails", 0)
				+ "</li><li>" + r.get("grooming") + "</li></ul>\n"
				+ "<strong>Snowmaking</strong><ul>" + (r.get("snowmaking").startsWith("No ") ? "" : "<li>Base: " + inches(r, "base_cm")
				+ "in</li><li>Summit: " + inches(r, "summit_cm") + "in</li>") + "<li>" + r.get("snowmaking") + "</li></ul>\n<!--" + " ".repeat(1000) + "-->");
	}

	static String snoCountryInfo(Map<String, String> r) {
		StringBuilder s = new StringBuilder("<h1>" + title(r) + "</h1>\n<ul>\n");
		s.append(String.format(Locale.US, "<li><span>Top Elev:</span>%,d ft</li>\n<li><span>Base Elev:</span>%,d ft</li>\n"
				+ "<li><span>Vertical Drop:</span>%,d ft</li>\n<li><span>Lift Capacity:</span>%,d per hour</li>\n"
				+ "<li><span>Skiable Acres:</span>%,d</li>\n", feet(r, "summit_m"), feet(r, "base_m"),
				feet(r, "summit_m") - feet(r, "base_m"), n(r, "lift_cap"), n(r, "acres")));
		String[][] runs = { { "green_circle", "green", "Beginner" }, { "blue_square", "blue", "Intermediate" },
				{ "black_diamond", "black", "Advanced" }, { "double_black_diamond", "double_black", "Expert" } };
		for (String[] t : runs)
			s.append("<li><img src=\"/images/icon_" + t[0] + ".png\"/>" + t[2] + " ----- " + r.get(t[1]) + "</li>\n");
		return html(title(r) + " Resort Info", s + "</ul>");
	}

	static String onTheSnow(Map<String, String> r) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:ots=\"http://www.onthesnow.co.uk/ots/\">\n"
				+ "<channel><title>" + title(r) + " Snow Report</title>\n<item><title>" + title(r) + "</title>\n"
				+ "<pubDate>" + date("EEE, dd MMM yyyy HH:mm:ss Z", Double.parseDouble(r.get("hours"))) + "</pubDate>\n"
				+ "<description>Past 48 Hours: " + r.get("new48_cm") + "cm / Base: " + r.get("base_cm") + "cm / " + r.get("surface") + "</description>\n"
				+ "<ots:surface_condition>" + r.get("surface") + "</ots:surface_condition>\n"
				+ "<ots:base_depth>" + inches(r, "base_cm") + "in</ots:base_depth>\n"
				+ "<ots:base_depth_metric> (" + r.get("base_cm") + "cm)</ots:base_depth_metric>\n</item></channel></rss>\n";
	}

	static String onTheSnowProfile(Map<String, String> r) {
		return html(title(r) + " Resort Profile", "<h1>" + title(r) + "</h1>\n<div class=\"stats\">"
				+ "<div class=\"label\">Summit</div>" + String.format(Locale.US, "%,d", n(r, "summit_m")) + " <small>m</small>"
				+ "<div class=\"label\">Base</div>" + String.format(Locale.US, "%,d", n(r, "base_m")) + " <small>m</small></div>");
	}

	static String skiClub(Map<String, String> r) {
		String row = "<tr><td class=\"weather-left-column\">%s</td><td>%s</td></tr>\n";
		return html(title(r) + " snow report", "<h1>" + title(r) + "</h1>\n<div class=\"snow-report-date\">(updated "
				+ date("d MMM yyyy HH:mm", Double.parseDouble(r.get("hours"))) + ")</div>\n<table>\n"
				+ String.format(row, "Fresh snow", r.get("new24_cm") + "cm")
				+ String.format(row, "Last snowed", date("d MMM yyyy", 24 * Double.parseDouble(r.get("snow_days"))))
				+ String.format(row, "Upper piste depth", r.get("summit_cm") + "cm")
				+ String.format(row, "Lower piste depth", r.get("base_cm") + "cm")
				+ String.format(row, "Piste quality", r.get("on_piste"))
				+ String.format(row, "Off piste snow", r.get("off_piste"))
				+ String.format(row, "Resort runs", part(r, "trails", 0) + " of " + part(r, "trails", 1) + " open")
				+ String.format(row, "Lifts open", part(r, "lifts", 0) + " of " + part(r, "lifts", 1))
				+ "<tr><td class=\"white-cell\">" + r.get("comment") + "</td></tr>\n</table>");
	}

	static String snowForecast(Map<String, String> r) {
		String row = "<tr><th>%s</th><td>%s</td></tr>\n", depth = "<span class=\"snow\">%s</span><span class=\"unit-metric\">cm</span>";
		return html(title(r) + " Snow Report", "<h2>" + title(r) + " Snow Report</h2>\n<p>Snow Report Issued: "
				+ date("dd/MM/yyyy", Double.parseDouble(r.get("hours"))) + "</p>\n<table>\n"
				+ String.format(row, "Lifts open:", r.get("lifts"))
				+ String.format(row, "Upper slopes:", String.format(depth, r.get("summit_cm")))
				+ String.format(row, "Lower slopes:", String.format(depth, r.get("base_cm")))
				+ String.format(row, "Most recent snowfall:", String.format(depth, r.get("new48_cm"))
						+ " on " + date("dd MMM yyyy", 24 * Double.parseDouble(r.get("snow_days"))))
				+ String.format(row, "On piste:", r.get("on_piste"))
				+ String.format(row, "Off piste:", r.get("off_piste"))
				+ String.format(row, "Resort runs:", r.get("trails"))
				+ "</table>\n<h3>Snow Conditions</h3><table><tr><td colspan=\"2\">" + r.get("comment") + "</td></tr></table>");
	}

	/** ?lat=..&lon=..&format=csv&num_of_days=N: the nearest place's current weather and forecast days. */
	private static void weather(HttpExchange ex) throws IOException {
		// Only lat, lon and num_of_days are read from the query; format and any API key are
		// ignored and the answer is always CSV, whereas the real weather service requires a key
		// and also answers in XML or JSON.
		Map<String, String> q = new HashMap<String, String>();
		for (String p : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
			q.put(p.replaceFirst("=.*", ""), p.replaceFirst("^[^=]*=?", ""));
		double lat, lon;
		try {
			lat = Math.toRadians(Double.parseDouble(q.get("lat")));
			lon = Math.toRadians(Double.parseDouble(q.get("lon")));
		} catch (RuntimeException e) {
			StubServer.send(ex, 400, "text/plain", "lat and lon needed".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String[] best = null;
		double bestDist = 9;
		for (String line : lines("weather.txt")) {
			String[] f = line.split("\\|", -1);
			double la = Math.toRadians(Double.parseDouble(f[1])), lo = Math.toRadians(Double.parseDouble(f[2]));
			double d = Math.acos(Math.min(1, Math.sin(lat) * Math.sin(la) + Math.cos(lat) * Math.cos(la) * Math.cos(lon - lo)));
			if (d < bestDist) {
				bestDist = d;
				best = f;
			}
		}
		String base = "http://www.worldweatheronline.com" + ICONS;
		StringBuilder csv = new StringBuilder("#Weather of " + best[0] + " (" + best[1] + "," + best[2] + "), the nearest place to the position asked\n"
				+ "#Line 9 holds the current condition, or Not Available; one line a forecast day follows it\n"
				+ "#Current condition fields:\n"
				+ "#observation_time,temp_C,weatherCode,weatherIconUrl,weatherDesc,windspeedMiles,windspeedKmph,winddirDegree,winddir16Point,precipMM,humidity,visibility,pressure,cloudcover\n"
				+ "#\n#Forecast day fields:\n"
				+ "#date,tempMaxC,tempMaxF,tempMinC,tempMinF,windspeedMiles,windspeedKmph,winddirDegree,winddir16Point,weatherCode,weatherIconUrl,weatherDesc,precipMM\n#\n");
		if (best[3].isEmpty()) {
			csv.append("Not Available\n");
		} else {
			String[] c = best[3].split(",");
			SimpleDateFormat gmt = new SimpleDateFormat("hh:mm a", Locale.US);
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The observation time is the clock time of the request in GMT, not the time of an
			// actual observation as the real service reports it.
			csv.append(String.join(",", gmt.format(new Date()), c[0], "" + ICON.get(c[1])[0], base + c[1] + ".png", c[2],
					wind(c[3], c[4]), c[5], c[6], c[7], c[8], c[9])).append('\n');
		}
		int days = Math.min(best.length - 4, q.containsKey("num_of_days") ? Integer.parseInt(q.get("num_of_days")) : 1);
		for (int i = 0; i < days; i++) {
			String[] d = best[4 + i].split(",");
			csv.append(String.join(",", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + i * 86400000L)),
					d[0], "" + Math.round(Integer.parseInt(d[0]) * 1.8 + 32), d[1], "" + Math.round(Integer.parseInt(d[1]) * 1.8 + 32),
					wind(d[2], d[3]), "" + ICON.get(d[4])[0], base + d[4] + ".png", d[5], d[6])).append('\n');
		}
		StubServer.send(ex, 200, "text/plain", csv.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** windspeedMiles,windspeedKmph,winddirDegree,winddir16Point from km/h and degrees. */
	static String wind(String kmph, String degree) {
		int deg = Integer.parseInt(degree);
		return Math.round(Integer.parseInt(kmph) / 1.609344) + "," + kmph + "," + deg + "," + DIRS[Math.round(deg / 22.5f) % 16];
	}

	/** A 32x32 image of one colour for each icon name weather.txt may use. */
	private static void icon(HttpExchange ex) throws IOException {
		// Only the five icon names in ICON exist here, and each is drawn as a flat square of one
		// colour; the real service serves pictured weather symbols.
		int[] icon = ICON.get(key(ex.getRequestURI().getPath(), ICONS, ".png"));
		if (icon == null) {
			StubServer.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 32 * 32; i++)
			img.setRGB(i % 32, i / 32, icon[1]);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		StubServer.send(ex, 200, "image/png", png.toByteArray());
	}
}
