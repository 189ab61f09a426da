/*
 * Robolectric tests of the report models and their rules: SnowReport, ResortInfo, WeatherReport
 * and ForecastDay parse fetched pages and CSV, save to the database, and a fresh object for the
 * same resort reads the saved values back. setUp prepares host state and the database for each
 * test. The fetched and shown helpers go through the save-and-reload path, so the assertions check
 * what was stored and what the weather screen shows. Also covered are when each report is due and
 * how wind chill and units depend on the resort's location. The SQL, screen-opening and label
 * helpers come from ResortReportsTest.
 */
package valdavex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static valdavex.com.ResortReportsTest.open;
import static valdavex.com.ResortReportsTest.sql;
import static valdavex.com.ResortReportsTest.text;

import android.app.Application;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/** The rules the resort reports rest on: the snow page parsers, the weather CSV, when a report is due, units and wind chill. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		new DBHelper(app).createDatabase();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	private static SnowReport fetched(String resort) {
		// A new object for the same resort reloads what update saved, so the asserted values are
		// the stored ones.
		assertTrue(new SnowReport(resort).update());
		SnowReport saved = new SnowReport(resort);
		saved.data_current = true; // as a shown report
		return saved;
	}

	@Test
	public void snowPageFormats() {
		// Elevations are set in metres beforehand because no snow page supplies them.
		sql("update t_resorts set resort_upper_elev = ?, resort_lower_elev = ? where resort_code = ?", "3527m", "2475m", "vail1");
		SnowReport sno = fetched("vail1");
		assertEquals("Packed Powder|44in|44 of 46 trails|9 of 10 open|38 runs groomed overnight|Snowmaking on 12 runs",
				sno.surface + "|" + sno.base + "|" + sno.open_terrain + "|" + sno.lifts + "|" + sno.grooming + "|" + sno.snowmaking);
		assertEquals("3527m|2475m", sno.upper_elev + "|" + sno.lower_elev); // kept: no page gives the elevations
		assertEquals("No snowmaking today", fetched("alta1").snowmaking); // a list of one item

		SnowReport rss = fetched("lakelouise1");
		assertEquals("Packed Powder|51in (130cm)|Past 48 Hours: 9cm", rss.surface + "|" + rss.base + "|" + rss.snowfall);
		// The RSS time keeps its day name, two-digit day, month name, four-digit year and clock
		// time.
		assertTrue(rss.update.matches("\\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d"));

		SnowReport club = fetched("tirolberg1");
		assertEquals("180cm|90cm|Groomed pistes|Powder in places|38 of 46 open|9 of 10|Good skiing on all open pistes.", club.upper_base + "|"
				+ club.lower_base + "|" + club.on_piste + "|" + club.off_piste + "|" + club.resort_runs + "|" + club.lifts + "|" + club.snow_comment);
		// The snowfall carries the date it fell, with a one- or two-digit day.
		assertTrue(club.snowfall.matches("5cm on \\d\\d? \\w{3} \\d{4}"));
		assertTrue(club.isDataCurrent());
		assertFalse(fetched("pizalva1").isDataCurrent()); // its resort's report is more than a week old

		SnowReport sf = fetched("keabasin1");
		assertEquals("4/5|150cm|70cm|Groomed|Sticky|20/25|Snow showers this week; chains needed on the road.", sf.lifts + "|" + sf.upper_base
				+ "|" + sf.lower_base + "|" + sf.on_piste + "|" + sf.off_piste + "|" + sf.resort_runs + "|" + sf.snow_comment);
		assertTrue(sf.snowfall.matches("20cm on \\d\\d \\w{3} \\d{4}"));
		// This page gives its update as day-month-year with dashes.
		assertTrue(sf.update.matches("\\d\\d-\\w{3}-\\d{4}"));
	}

	@Test
	public void resortInfoPageFormats() {
		assertTrue(new ResortInfo("deervalley1").update());
		ResortInfo sno = new ResortInfo("deervalley1");
		// The trail counts by difficulty are joined with spaces: 27, 41, 35 and 0.
		assertEquals("9,570 ft|6,545 ft|3,025 ft|50,000 per hour|2,026|27 41 35 0", sno.top + "|" + sno.base + "|" + sno.vertical + "|"
				+ sno.lift_cap + "|" + sno.acres + "|" + sno.green + " " + sno.blue + " " + sno.black + " " + sno.doubleblack);
		assertTrue(new ResortInfo("pizalva1").update()); // snow from skiclub.co.uk, statistics from the onthesnow profile
		assertEquals("3057", new ResortInfo("pizalva1").top);
	}

	@Test
	public void weatherCsvShortLinesAndMissingForecastDays() {
		assertTrue(new WeatherReport("vail1").update());
		WeatherReport w = new WeatherReport("vail1");
		assertEquals("-8 18 Light snow 12 19 WNW 0.4 85 6 1014 90", w.current_temp_C + " " + w.current_temp_F + " " + w.current_condition + " "
				+ w.wind_speed_M + " " + w.wind_speed_K + " " + w.wind_direction + " " + w.precipMM + " " + w.humidity + " " + w.visibility + " "
				+ w.pressure + " " + w.couldcover);
		assertEquals("-6 21 -15 5 9 15 W Overcast 0.3", w.day2.tempMaxC + " " + w.day2.tempMaxF + " " + w.day2.tempMinC + " " + w.day2.tempMinF
				+ " " + w.day2.wind_speed_M + " " + w.day2.wind_speed_K + " " + w.day2.wind_direction + " " + w.day2.weather_description + " " + w.day2.precipMM);
		// The forecast day keeps the symbol image URL exactly as the CSV gives it.
		assertEquals("http://www.worldweatheronline.com/images/wsymbols01_png_64/sun.png", w.day3.image_url);

		// the nearest place has no current conditions ("Not Available", one field): nothing is saved
		WeatherReport none = new WeatherReport("chamois1");
		// The coordinates select the nearest weather place; the resort's stored position is not
		// used.
		none.latitude = 71f;
		none.longitude = -8.5f;
		assertFalse(none.update());
		WeatherReport kept = new WeatherReport("chamois1");
		// The stored stamp and the empty day 1 show that a failed update leaves the saved report
		// as it was.
		assertEquals("Thu Jan 01 00:00:00 GMT 2015", kept.update_complete);
		assertNull(kept.day1.image_url);

		// the nearest place has one forecast day: current conditions and day 1 are saved
		WeatherReport oneDay = new WeatherReport("keabasin1");
		oneDay.latitude = -54.3f;
		oneDay.longitude = -36.5f;
		assertTrue(oneDay.update());
		WeatherReport saved = new WeatherReport("keabasin1");
		assertEquals("2 Rain and snow", saved.current_temp_C + " " + saved.day1.weather_description);
		// Day 2 stays empty because the place has only one forecast day.
		assertNull(saved.day2.image_url);

		try {
			// This line has only nine fields, and the parse reads by index without checking the
			// count, so it throws.
			new ForecastDay("keabasin1", 2).update("2026-12-18,1,34,-3,27,25,40,40,NE");
			fail("a forecast line needs 13 fields");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void needsUpdatingOfEachReport() {
		// Times are in milliseconds: min = 60,000 and day = 1,440 × min.
		long now = System.currentTimeMillis(), min = 60000, day = 1440 * min;
		SnowReport snow = new SnowReport("vail1");
		WeatherReport weather = new WeatherReport("vail1");
		ResortInfo info = new ResortInfo("vail1");
		String lastYear = new Date(now - 360 * day).toString(); // a later day of the year, one year back
		// For snow and weather, 29 minutes is not yet due but 31 minutes is, so the limit lies
		// between them; the info report uses 10 and 12 days the same way.
		String[] stamps = { new Date(now - 29 * min).toString(), new Date(now - 31 * min).toString(), lastYear, null, "not a date" };
		String[] infoStamps = { new Date(now - 10 * day).toString(), new Date(now - 12 * day).toString(), lastYear, null, "not a date" };
		String due = "";
		for (int i = 0; i < stamps.length; i++) {
			snow.update_complete = weather.update_complete = stamps[i];
			info.update_complete = infoStamps[i];
			due += snow.needsUpdating() + " " + weather.needsUpdating() + " " + info.needsUpdating() + ", ";
		}
		// Only the fresh stamps are not due; the two-late, last-year, null and unparsable stamps
		// are all due for every report.
		assertEquals("false false false, " + "true true true, ".repeat(4), due);

		// without a page or a position a report is never due
		snow.URL = info.URL = null;
		// A latitude of 0 counts as no position.
		weather.latitude = 0;
		assertEquals("false false false", snow.needsUpdating() + " " + weather.needsUpdating() + " " + info.needsUpdating());
	}

	/** The current weather as shown from the stored report: temperature, wind chill, wind, visibility. */
	private static String shown(String resort, int temp, int wind) {
		sql("update t_resorts set resort_current_temp_F = ?, resort_current_temp_C = ?, wind_speed_M = ?, wind_speed_K = ?, "
				+ "resort_weather_update_complete = ? where resort_code = ?", temp, temp, wind, wind, new Date(System.currentTimeMillis()).toString(), resort);
		DetailsView_WeatherReport w = open(DetailsView_WeatherReport.class, resort);
		return text(w, R.id.lblCurTemp) + " " + text(w, R.id.dataPrecip) + " " + text(w, R.id.dataWind) + " " + text(w, R.id.dataVisible)
				+ " " + text(w, R.id.lblPrecip1);
	}

	@Test
	public void unitsWindChillAndSnowEstimate() {
		// The updates fill direction, visibility and precipitation first; shown then overwrites
		// only temperature and wind.
		assertTrue(new WeatherReport("vail1").update());
		assertTrue(new WeatherReport("chamois1").update());
		// the United States in °F, mph and miles: wind chill below 50°F with 3 mph or more
		assertEquals("20°F 9°F 10mi WNW 3mi Precip: 6in", shown("vail1", 20, 10));
		// For example, 20°F at 10 mph shows a chill of 9°F, but at 2 mph it stays 20°F; 50°F is
		// not below the limit, so it stays 50°F.
		assertEquals("20°F 20°F 2mi WNW 3mi Precip: 6in", shown("vail1", 20, 2));
		assertEquals("50°F 50°F 10mi WNW 3mi Precip: 6in", shown("vail1", 50, 10));
		// elsewhere in °C, km/h and km: wind chill below 10°C with 4.8 km/h or more
		assertEquals("-5°C -12°C 20km N 10km Precip: 0cm", shown("chamois1", -5, 20));
		// -5°C at 20 km/h gives -12°C; at 4 km/h, below 4.8, the chill stays -5°C, and 10°C is not
		// below the limit.
		assertEquals("-5°C -5°C 4km N 10km Precip: 0cm", shown("chamois1", -5, 4));
		assertEquals("10°C 10°C 20km N 10km Precip: 0cm", shown("chamois1", 10, 20));
	}
}
