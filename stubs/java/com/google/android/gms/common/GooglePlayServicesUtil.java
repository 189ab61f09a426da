package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
 * stand-in map library is always present, so the services count as available.
 */
public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Gives a dialog telling the status, or null for SUCCESS. */
	public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
		if (status == ConnectionResult.SUCCESS)
			return null;
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + status).create();
	}
}
