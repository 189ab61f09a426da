/*
 * Unlike the Flurry SDK, which reports to its servers, this stub only logs calls, ignoring the API
 * key.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent): nothing is sent, each
 * call is only written to the log.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		logEvent(event, parameters);
	}

	public static void logEvent(String event) {
		logEvent(event, null);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "event " + event + (parameters == null ? "" : " " + parameters));
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "error " + errorId + " in " + errorClass + ": " + message);
	}
}
