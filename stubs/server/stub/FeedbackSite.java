// Stands in for the feedback and survey server of the feedback library, reached over https at
// api.feedbackhost.example (TransferService): /app_service/feedback and /app_service/survey take
// a posted form field ("feedback" / "survey", URL-encoded JSON), /app_service/updatesurvey answers
// from the survey data file stubs/server/data/survey.json (folder -Dstub.data) for the posted
// account_key, app_key and survey_key.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackSite {

	/**
	 * Every message posted to feedback or survey, as "feedback:<json>" or "survey:<json>". Kept
	 * in the system properties so that every Robolectric sandbox's copy of this class sees the
	 * one list the running server fills.
	 */
	@SuppressWarnings("unchecked")
	public static final List<String> received = (List<String>) System.getProperties().computeIfAbsent(
			"stub.feedback.received", k -> Collections.synchronizedList(new ArrayList<String>()));

	static final String dataFile = StubServer.DATA + "/survey.json";

	static void register(HttpServer server) {
		server.createContext("/app_service/feedback", ex -> message(ex, "feedback", "fc"));
		server.createContext("/app_service/survey", ex -> message(ex, "survey", "answers"));
		server.createContext("/app_service/updatesurvey", FeedbackSite::updateSurvey);
	}

	/** Keeps the posted message; "ok" when it is a JSON object with the keys the library sends. */
	private static void message(HttpExchange ex, String field, String key) throws IOException {
		String msg = form(ex).get(field);
		String reply = "error";
		if (msg != null) {
			received.add(field + ":" + msg);
			try {
				JSONObject json = new JSONObject(msg);
				if (json.has("sdk") && json.has("uid") && json.has(key))
					reply = "ok";
			} catch (Exception e) {
				// not JSON: rejected
			}
		}
		StubServer.send(ex, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers with the state of the posted app's survey in the data file. */
	private static void updateSurvey(HttpExchange ex) throws IOException {
		try {
			String reply = surveyReply(form(ex));
			if (reply == null)
				StubServer.send(ex, 404, "text/plain", "unknown app".getBytes(StandardCharsets.UTF_8));
			else
				StubServer.send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad survey data", e);
		}
	}

	private static String surveyReply(Map<String, String> form) throws IOException, JSONException {
		JSONArray apps = new JSONObject(Files.readString(Paths.get(dataFile))).getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			if (!app.getString("account_key").equals(form.get("account_key"))
					|| !app.getString("app_key").equals(form.get("app_key")))
				continue;
			if (app.has("status"))
				return new JSONObject().put("status", app.getString("status")).toString();
			JSONObject survey = app.getJSONObject("survey");
			if (survey.getString("sk").equals(form.get("survey_key")))
				return new JSONObject().put("status", "current").toString();
			return new JSONObject(survey.toString()).put("status", "new").toString();
		}
		return null;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}
}
