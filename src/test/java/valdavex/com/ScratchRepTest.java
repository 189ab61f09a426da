package valdavex.com;

import android.app.Application;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchRepTest {
	@Before public void setUp() throws Exception { Application app = RuntimeEnvironment.getApplication(); host.Host.setUp(app); new DBHelper(app).createDatabase(); }
	@After public void tearDown() { host.Host.tearDown(); }
	@Test public void explore() throws Exception {
		for (String c : new String[] {"vail1","lakelouise1","tirolberg1","keabasin1"}) {
			SnowReport s = new SnowReport(c);
			System.out.println("UPD " + c + " " + s.update());
			s = new SnowReport(c);
			System.out.println("SNOW " + c + " upd=" + s.update + " surf=" + s.surface + " base=" + s.base + " fall=" + String.valueOf(s.snowfall).replace("\n","~") + " open=" + s.open_terrain + " groom=" + s.grooming + " lifts=" + s.lifts + " mk=" + s.snowmaking + " up=" + s.upper_base + " lo=" + s.lower_base + " on=" + s.on_piste + " off=" + s.off_piste + " runs=" + s.resort_runs + " cm=" + s.snow_comment);
		}
		for (String c : new String[] {"vail1","lakelouise1","tirolberg1"}) {
			ResortInfo r = new ResortInfo(c);
			System.out.println("INFOUPD " + r.update());
			r = new ResortInfo(c);
			System.out.println("INFO " + c + " " + r.top + " " + r.base + " " + r.vertical + " " + r.lift_cap + " " + r.acres + " " + r.green + " " + r.blue + " " + r.black + " " + r.doubleblack);
		}
		for (String c : new String[] {"vail1","chamois1"}) {
			WeatherReport w = new WeatherReport(c);
			System.out.println("WUPD " + w.update());
			w = new WeatherReport(c);
			System.out.println("W " + c + " " + w.current_temp_C + " " + w.current_temp_F + " " + w.image_url + " " + w.current_condition + " " + w.wind_speed_M + " " + w.wind_direction + " " + w.visibility + " " + w.couldcover + " obs=" + w.observation_time_GMT + " d1=" + w.day1.forecast_date + " " + w.day1.tempMaxF + " " + w.day1.image_url + " d3=" + w.day3.weather_description);
		}
	}
}
