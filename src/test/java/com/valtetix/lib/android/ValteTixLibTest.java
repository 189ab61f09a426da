/*
 * Drives the library's public calls the way a host app would and checks what they store and send.
 * Each test runs between Host.setUp and Host.tearDown with a plain Activity playing the app.
 * Library calls only request service starts and activities. runStartedServices then runs each
 * requested TransferService start to completion, which is when surveys are fetched and messages
 * posted to FeedbackSite, and open builds the activity a call started. The read helpers open and
 * close ValteTixDb around each read.
 */
package com.valtetix.lib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.valtetix.lib.android.data.Survey;
import com.valtetix.lib.android.data.TransferMessage;
import com.valtetix.lib.android.db.ValteTixDb;
import com.valtetix.lib.android.service.TransferService;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import stub.FeedbackSite;

/** The library's calls as an app makes them, against the stand-in feedback server. */
@RunWith(RobolectricTestRunner.class)
public class ValteTixLibTest {

	private Application app;
	/**
	 * A bare Activity passed to each library call; activities the library starts are read back
	 * from it.
	 */
	private Activity host;
	private ValteTixDb db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.setUp(app);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		db = new ValteTixDb(app);
		// received is static, so clearing it keeps one test's posts out of the next.
		FeedbackSite.received.clear();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void initStoresKeysOnceCountsOpensAndStartsService() {
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		// The first init creates the unique id and install date; a second init must keep both and
		// only replace the app key.
		String uid = param("unique_id");
		String installed = param("install_date");
		ValteTixLib.init(host, "acct-demo", "trailmaps-lite");
		ValteTixLib.refresh(host);
		assertEquals("trailmaps-lite", param("app_key"));
		assertEquals(36, uid.length());
		assertEquals(uid, param("unique_id"));
		assertEquals(installed, param("install_date"));
		// Two inits and one refresh each count an open, 3 in all, and each requested one service
		// start.
		assertEquals("3", param("open_count"));
		assertEquals("3", param("survey_count"));
		assertEquals(3, runStartedServices());
	}

	@Test
	public void feedbackFormMessageReachesServer() throws Exception {
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		runStartedServices();
		// The two strings become the spinner's choices; position 1 is "Lift", which the server
		// reads back as "ft".
		ValteTixLib.showFeedbackForm(host, new String[]{"Trail", "Lift"});
		FeedbackActivity form = open(FeedbackActivity.class);
		((Spinner) form.findViewById(4)).setSelection(1);
		// the message box takes text from the keyboard: its input class is text
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) form.findViewById(6)).getInputType() & InputType.TYPE_MASK_CLASS);
		((EditText) form.findViewById(6)).setText("Lift \"B\" map\\ is old");
		// View id 9 sends the form; the message is queued as type 1 before any service has run.
		form.findViewById(9).performClick();
		assertEquals(1, next().getType());
		assertEquals(1, runStartedServices());
		// After stripping "feedback:", the quote and backslash come back unchanged, so the
		// escaping round-trips.
		JSONObject msg = new JSONObject(FeedbackSite.received.get(0).substring("feedback:".length()));
		assertEquals("Lift", msg.getString("ft"));
		assertEquals("Lift \"B\" map\\ is old", msg.getString("fc"));
		// Posting removed the message from the queue.
		assertNull(next());
	}

	@Test
	public void surveyIsFetchedTriggeredShownAndAnswered() throws Exception {
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		// This first run stores winter-1 with trigger count 3 and resets survey_count to 0.
		runStartedServices();
		Survey survey = survey();
		assertEquals("winter-1", survey.getSurveyKey());
		assertEquals(3, survey.getTriggerCount());
		assertEquals("0", param("survey_count"));
		assertTrue(ValteTixLib.isSurveyAvailable(host));
		// Available but not triggered until three more opens are counted.
		assertFalse(ValteTixLib.showSurveyOnTrigger(host));
		for (int i = 0; i < 3; i++)
			ValteTixLib.refresh(host);
		runStartedServices();
		assertTrue(ValteTixLib.showSurveyOnTrigger(host));

		SurveyActivity form = open(SurveyActivity.class);
		// Children: 0 is the title, then a label and an answer per question, so the answer views
		// sit at 2, 4, 6, 8, 10 and 12.
		ViewGroup fields = fields(form);
		((EditText) fields.getChildAt(2)).setText("Alta");
		((RadioButton) ((RadioGroup) fields.getChildAt(6)).getChildAt(1)).setChecked(true);
		((CheckBox) ((ViewGroup) fields.getChildAt(8)).getChildAt(2)).setChecked(true);
		((SeekBar) fields.getChildAt(10)).setProgress(7);
		((Spinner) fields.getChildAt(12)).setSelection(2);
		// Second to last is Submit.
		fields.getChildAt(fields.getChildCount() - 2).performClick();
		assertEquals("Thank you for completing the survey.", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		assertEquals(Survey.COMPLETED, survey().getStatus());
		assertFalse(ValteTixLib.isSurveyAvailable(host));

		// Submit requested a service start; this run posts the queued answers with the "survey:"
		// prefix.
		runStartedServices();
		JSONObject msg = new JSONObject(FeedbackSite.received.get(0).substring("survey:".length()));
		assertEquals("winter-1", msg.getString("sk"));
		// Traced: the first text field gives "Alta", the untouched second one "", the second radio
		// button option 2, the third checkbox option 6, slider progress 7 as "7", and spinner
		// position 2 option 9.
		assertEquals("[{\"q\":11,\"a\":\"Alta\"},{\"q\":12,\"a\":\"\"},{\"q\":13,\"o\":2},{\"q\":14,\"o\":6},"
				+ "{\"q\":15,\"a\":\"7\"},{\"q\":16,\"o\":9}]", msg.getJSONArray("answers").toString());
	}

	@Test
	public void cancelledSurveyIsBlockedAndNotOfferedAgain() {
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		runStartedServices();
		assertTrue(ValteTixLib.showAvailableSurvey(host));
		SurveyActivity form = open(SurveyActivity.class);
		ViewGroup fields = fields(form);
		// The last child is Cancel.
		fields.getChildAt(fields.getChildCount() - 1).performClick();
		assertTrue(form.isFinishing());
		// A later open and service run must keep the block, and nothing is posted, since cancel
		// queues no message.
		ValteTixLib.refresh(host);
		runStartedServices();
		assertEquals(Survey.BLOCKED, survey().getStatus());
		assertFalse(ValteTixLib.showAvailableSurvey(host));
		assertTrue(FeedbackSite.received.isEmpty());
	}

	@Test
	public void serverSurveyStatusCurrentDisableAndDisableAll() {
		// current: the stored survey and its count stay as they are
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		// Stored before the service runs, so the reply for trailmaps meets this completed survey.
		save("winter-1", Survey.COMPLETED);
		runStartedServices();
		assertEquals(Survey.COMPLETED, survey().getStatus());
		assertEquals("{}", survey().getSurvey());
		// Only init's open was counted; no new survey was stored, so the count was not reset.
		assertEquals("1", param("survey_count"));
		// disable: the stored survey is disabled, checks go on
		ValteTixLib.init(host, "acct-demo", "trailmaps-old");
		// The reply for trailmaps-old marks the stored survey DISABLED.
		save("old-1", Survey.NEW);
		runStartedServices();
		assertEquals(Survey.DISABLED, survey().getStatus());
		assertNull(param("enable_survey"));
		// disable_all: disabled too, and later runs no longer ask
		ValteTixLib.init(host, "acct-old", "trailmaps");
		// The reply for acct-old also disables it.
		save("old-2", Survey.NEW);
		runStartedServices();
		assertEquals(Survey.DISABLED, survey().getStatus());
		// Re-saved as NEW; the next run would otherwise replace it with winter-1, but leaves it
		// untouched.
		save("old-2", Survey.NEW);
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		runStartedServices();
		assertEquals("old-2", survey().getSurveyKey());
		assertEquals(Survey.NEW, survey().getStatus());
	}

	@Test
	public void newSurveyStaysBlockedOnlyWhenServerAsks() {
		// "rs":0 keeps the user's block on the new survey
		ValteTixLib.init(host, "acct-demo", "trailmaps-lite");
		// The trailmaps-lite reply replaces this survey with winter-2 and carries the BLOCKED
		// status over.
		save("winter-0", Survey.BLOCKED);
		runStartedServices();
		assertEquals("winter-2", survey().getSurveyKey());
		assertEquals(Survey.BLOCKED, survey().getStatus());
		// without "rs" the new survey is offered
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		// The trailmaps reply replaces winter-2 with winter-1 as NEW, although winter-2 was
		// blocked.
		runStartedServices();
		assertEquals("winter-1", survey().getSurveyKey());
		assertEquals(Survey.NEW, survey().getStatus());
	}

	@Test
	public void sendLoopKeepsQueueWhenUnreachableAndDeletesAnsweredOrRejected() throws Exception {
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		// Three queued messages: valid feedback, feedback that is not JSON, and survey answers as
		// type 2.
		db.open();
		db.saveTransferMessage(1, "{\"sdk\":\"t\",\"uid\":\"u\",\"fc\":\"first\"}");
		db.saveTransferMessage(1, "not json");
		db.saveTransferMessage(2, "{\"sdk\":\"t\",\"uid\":\"u\",\"answers\":[]}");
		db.close();
		// a proxy on a closed port: the server cannot be reached
		int closed;
		// Binding port 0 takes a free port; once closed, nothing listens there, so the proxy
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(closed));
		// finally clears the proxy so the second run below reaches the server even if this one
		// throws.
		try {
			runStartedServices();
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// The failed send left the queue as it was, first message still at its head.
		assertEquals("{\"sdk\":\"t\",\"uid\":\"u\",\"fc\":\"first\"}", next().getMessage());
		assertTrue(FeedbackSite.received.isEmpty());
		// refresh requests the service again; this time all three are posted in queue order and
		// removed.
		ValteTixLib.refresh(host);
		runStartedServices();
		assertNull(next());
		assertEquals(3, FeedbackSite.received.size());
		assertTrue(FeedbackSite.received.get(0).contains("first"));
		// A message that is not JSON is still posted, verbatim behind the feedback prefix.
		assertEquals("feedback:not json", FeedbackSite.received.get(1));
		assertTrue(FeedbackSite.received.get(2).startsWith("survey:"));
	}

	@Test
	public void surveyTriggersAtItsCountOnlyWhileNew() {
		ValteTixLib.init(host, "acct-demo", "trailmaps");
		db.open();
		db.saveSurvey("s-2", "{}", 2, Survey.NEW);
		db.close();
		// init counted one open, below this survey's trigger count of 2.
		assertFalse(ValteTixLib.isSurveyTriggered(host));
		ValteTixLib.refresh(host);
		// The refresh counts the second open, which reaches it.
		assertTrue(ValteTixLib.isSurveyTriggered(host));
		save("s-2", Survey.COMPLETED);
		// A completed survey is not triggered, even at its count.
		assertFalse(ValteTixLib.isSurveyTriggered(host));
	}

	/** Runs every service start the code asked for as Android would: create, start, its worker thread, destroy. */
	private int runStartedServices() {
		// Pops requested starts until none remain, so a start requested while a service runs is
		// also run.
		int runs = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(TransferService.class.getName(), intent.getComponent().getClassName());
			ServiceController<TransferService> service = Robolectric.buildService(TransferService.class, intent)
					.create().startCommand(0, 1);
			// onHandleIntent runs on the service's own worker thread: wait until it is done
			shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
			service.destroy();
			runs++;
		}
		return runs;
	}

	private <T extends Activity> T open(Class<T> activity) {
		// Takes the host's next started activity and checks its class before building it with that
		// intent.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The survey form's views in order: title, then label and answer of each question, Submit, Cancel. */
	private ViewGroup fields(Activity form) {
		// The content frame's first child is the ScrollView the survey set; its only child is the
		// form layout.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
		return (ViewGroup) scroll.getChildAt(0);
	}

	private String param(String name) {
		db.open();
		String value = db.getAppParam(name);
		db.close();
		return value;
	}

	private Survey survey() {
		db.open();
		Survey survey = db.getCurrentSurvey();
		db.close();
		return survey;
	}

	/** Stores a survey under the key with the status, as the service would. */
	private void save(String key, int status) {
		// Always stores body "{}" with trigger count 3.
		db.open();
		db.saveSurvey(key, "{}", 3, status);
		db.close();
	}

	private TransferMessage next() {
		db.open();
		// Head of the transfer queue, or null when it is empty.
		TransferMessage msg = db.getNextTransferMessage();
		db.close();
		return msg;
	}
}
