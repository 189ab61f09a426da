package com.valtetix.lib.android;

import android.content.Context;
import android.content.Intent;

import com.valtetix.lib.android.data.Survey;
import com.valtetix.lib.android.db.ValteTixDb;
import com.valtetix.lib.android.service.TransferService;
import com.valtetix.lib.android.util.Logger;

import java.util.Date;
import java.util.UUID;

/**
 * This class is the entry point for using the capabilities of the library.
 * The functionality includes:
 *  
 *  - providing a feedback form
 *  - displaying surveys
 *  - examining the status of a survey
 *  
 *
 */
public class ValteTixLib {

private static final String CLASS_NAME = ValteTixLib.class.getName();
	
	/**
	 * Must match the extra key FeedbackActivity reads when overriding the feedback types.
	 */
	public final static String FEEDBACK_TYPES_KEY = "FeedbackTypes";
	
	/**
	 * Sent as the "sdk" field in every feedback payload.
	 */
	private static final String API_VERSION = "Android-1.1";
	
	
	
	/**
	 * Static state shared by all calls. ctx always holds an application context, never the
	 * caller's activity.
	 */
	private static ValteTixDb moDb;
	
	private static int openCount;
	
	private static int surveyCount;
	
	private static long installDate;
	
	private static String uniqueID;
	
	private static Context ctx;
	
	
	/**
	 * Initialise the client library. Upon initialisation the transfer service is started
	 * so that pending messages are sent and the latest surveys are fetched.
	 * 
	 * Surveys can be displayed using showAvailableSurvey() or showSurveyOnTrigger().
	 * 
	 * @param context The Context whose application Context should be used
	 * @param accountKey The account key associated with the application
	 * @param appKey The application key associated with the application
	 */
	public static void init(Context context, String accountKey, String appKey) {
		Logger.d(CLASS_NAME,"ValteTixLib(" + accountKey + "," + appKey + ")");
		
		// save context for later use
		ctx = context.getApplicationContext();
		
		// get database handler and open
		moDb = new ValteTixDb(ctx);
		moDb.open();
		
		// Keys are overwritten on every init(), so the latest values win.
		moDb.setAppParam("app_key", appKey);
		moDb.setAppParam("account_key", accountKey);
		
		// grab this applications unique id for the current install
		// if none defined then generate a random id
		String testUID = moDb.getAppParam("unique_id");
		// The id and the install date below are written only while missing or empty, so they stay
		// fixed across later init() calls. The uniqueID field is set only when a new id is
		// generated here.
		if (testUID == null || testUID.equals("")) {	
			uniqueID = generateUniqueID(true);
			moDb.setAppParam("unique_id", uniqueID);
		}
		
		// record when the app was installed
		String installDateStr = moDb.getAppParam("install_date");
		if (installDateStr == null || installDateStr.equals("")) {
			installDate = new Date().getTime();
			moDb.setAppParam("install_date", String.valueOf(installDate));
		}
		
		// close database
		moDb.close();
		
		// when the user initialises the library we want to go to the server
		Intent intent = new Intent(ctx, TransferService.class);
		// Started after the database is closed so the parameters just written are in place.
		ctx.startService(intent);
		
		// Each init() counts as one open and advances the survey count too.
		incrementOpen(ctx);
		
	}    
	
	/**
	 * Refresh the client library. The transfer service is started again and the
	 * open count is incremented.
	 * 
	 * @param context The Context whose application Context should be used
	 */
	public static void refresh(Context context) {
		Logger.d(CLASS_NAME,"refresh()");
		
		// if old context is no longer referenced update to ensure we are still in sync
		if (ctx == null) {
			ctx = context.getApplicationContext();
		}
		
		// when the user initialises the library we want to go to the server
		Intent intent = new Intent(ctx, TransferService.class);
		ctx.startService(intent);
		
		incrementOpen(ctx);
		
	}    
	
	public static boolean isSurveyAvailable(Context context) {
		Logger.d(CLASS_NAME,"isNewSurveyAvailable");	
		boolean status = false;
		// if old context is no longer referenced update to ensure we are still in sync
		if (ctx == null) {
			ctx = context.getApplicationContext();
		}
		
		if (moDb == null) {
			moDb = new ValteTixDb(ctx);
		}
		
		moDb.open();
		Survey survey = moDb.getCurrentSurvey();
		moDb.close();
		// status 0 marks a new survey
		if (survey != null && survey.getStatus() == Survey.NEW) {
			status = true;
		}
		
		return status;
	}
	
	public static String getVersion() {
		return API_VERSION;
	}

	/**
	 * Checks whether the current new survey has reached its trigger count.
	 * 
	 * @param context The context in the activities will be called
	 */
	public static boolean isSurveyTriggered(Context context) {
		Logger.d(CLASS_NAME,"isSurveyTriggered");	
		boolean status = false;
		// if old context is no longer referenced update to ensure we are still in sync
		if (ctx == null) {
			ctx = context.getApplicationContext();
		}
		
		if (moDb == null) {
			moDb = new ValteTixDb(ctx);
		}
		
		moDb.open();
		
		Survey survey = moDb.getCurrentSurvey();
		if (survey != null && survey.getStatus() == Survey.NEW) {
			
			// if the current survey count is more or equal to the survey trigger count
			// then the survey is triggered and should be shown
			surveyCount = 0;
			String sc = moDb.getAppParam("survey_count");
			if (sc != null) {
				try {
					surveyCount = Integer.parseInt(sc);
				} catch (NumberFormatException nfe) {
					Logger.e(CLASS_NAME,"error getting survey count");
				}
			}
			
			// Triggered once the count reaches the threshold, e.g. trigger count 3 fires when
			// survey_count is 3 or more.
			if (survey.getTriggerCount() <= surveyCount) {
				// trigger the survey
				status = true;
			}
		}
		moDb.close();
		return status;
	}

	/**
	 * Provides access to the feedback form.
	 * 
	 * @param context The context in the activities will be called
	 */
	public static void showFeedbackForm(Context context) {
		Logger.d(CLASS_NAME,"showFeedbackForm()");	
		showFeedbackForm(context,null);
	}
	
	/**
	 * Provides access to the feedback form.
	 * 
	 * @param context The context in which the activities will be called
	 * @param types An array of feedback types that should appear in the feedback form
	 */
	public static void showFeedbackForm(Context context,String[] types) {
		Logger.d(CLASS_NAME,"showFeedbackForm(types)");	
		Intent intent = new Intent(context, FeedbackActivity.class);
		// With null types no extra is set, so the form shows its default types.
		if (types != null) {
			intent.putExtra(FEEDBACK_TYPES_KEY,types);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Provides access to the survey form.
	 * 
	 * @param context The context in which the activities will be called
	 */
	public static boolean showAvailableSurvey(Context context) {
		Logger.d(CLASS_NAME,"showAvailableSurvey(types)");	
		boolean status = false;
		// Returns true only when the survey activity was started.
		if (ValteTixLib.isSurveyAvailable(context)) { 
			Intent intent = new Intent(context, SurveyActivity.class);
			context.startActivity(intent);
			status = true;
		}
		return status;
	}
	
	
	/**
	 * Provides access to the survey form once the survey has been triggered.
	 * 
	 * @param context The context in which the activities will be called
	 */
	public static boolean showSurveyOnTrigger(Context context) {
		Logger.d(CLASS_NAME,"showSurveyOnTrigger(types)");	
		boolean status = false;
		if (ValteTixLib.isSurveyTriggered(context)) { 
			Intent intent = new Intent(context, SurveyActivity.class);
			context.startActivity(intent);
			status = true;
		}
		return status;
	}

	/**
	 * Increment the application open count and the survey count
	 * 
	 * This method is called automatically by init() and refresh()
	 * 
	 * @param ctx
	 */
	private static void incrementOpen(Context ctx) {
		Logger.d(CLASS_NAME,"incrementOpen");
		
		if (moDb == null) {
			moDb = new ValteTixDb(ctx);
		}
		moDb.open();
		// Both counters go up by one per init() or refresh(), e.g. stored "4" becomes "5". A
		// missing or unparsable value restarts at 1.
		String oc = moDb.getAppParam("open_count");
		openCount = 0;
		if (oc != null) {
			try {
				openCount = Integer.parseInt(oc);
			} catch (NumberFormatException nfe) {
				Logger.e(CLASS_NAME,"error getting open count");
			}
		}
		openCount = openCount + 1;
		moDb.setAppParam("open_count", String.valueOf(openCount));
		
		String sc = moDb.getAppParam("survey_count");
		surveyCount = 0;
		if (sc != null) {
			try {
				surveyCount = Integer.parseInt(sc);
			} catch (NumberFormatException nfe) {
				Logger.e(CLASS_NAME,"error getting survey count");
			}
		}
		surveyCount = surveyCount + 1;
		moDb.setAppParam("survey_count", String.valueOf(surveyCount));
		moDb.close();
		
	}
	
	/**
	 * Generate a unique ID
	 * 
	 * If no usable device id is available a random UUID is generated.
	 * @param useUDID Use the unique id assigned to this Android device
	 * @return Unique id as a string
	 */
	private static String generateUniqueID(boolean useUDID) {
		Logger.d(CLASS_NAME, "getUniqueID(" + useUDID + ")");
		String androidId = null;
		if (useUDID) {
			androidId = "android_id";
		}
		String id = null;
		// androidId is either null or the literal "android_id" here, and both take this branch, so
		// a random UUID is always returned whatever useUDID is.
		if (androidId == null || androidId.equals("") || androidId.equals("9774d56d682e549c") || androidId.equals("android_id") ) {
			// if no unique id is found then generate a random UID for the app
			Logger.d(CLASS_NAME,"generating unique id");
			id = UUID.randomUUID().toString();
		} else {
			id = androidId;
		} 
		
		return id;
	}
	
}
