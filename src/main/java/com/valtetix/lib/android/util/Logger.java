package com.valtetix.lib.android.util;

import android.util.Log;

/**
 * Every level writes under the single tag ValteTix, with the caller's tag put in front of the text
 * as "tag:msg". Because isLoggable always returns false, no method here writes anything or builds
 * the string.
 */
public class Logger {
	private static final String LOG_TAG = "ValteTix";
	
	// logging is switched off for every level
	private static boolean isLoggable(int log_level){
		return false;
	}
	
	public static void d(String tag, String msg){
		if (isLoggable(Log.DEBUG)){
			Log.d(LOG_TAG, tag + ":" + msg);
		}
	}	
	
	public static void i(String tag, String msg){
		if (isLoggable(Log.INFO)){
			Log.i(LOG_TAG, tag + ":" + msg);
		}
	}
	
	public static void v(String tag, String msg){
		if (isLoggable(Log.VERBOSE)){
			Log.v(LOG_TAG, tag + ":" + msg);
		}
	}
	
	public static void w(String tag, String msg){
		if (isLoggable(Log.WARN)){
			Log.w(LOG_TAG, tag + ":" + msg);
		}
	}
	
	public static void e(String tag, String msg){
		if (isLoggable(Log.ERROR)){
			Log.e(LOG_TAG, tag + ":" + msg);
		}
	}
	
	public static void e(String tag, String msg, Throwable throwable){
		if (isLoggable(Log.ERROR)){
			Log.e(LOG_TAG, tag + ":" + msg, throwable);
		}
	}
	
}
