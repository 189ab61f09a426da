package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the status
 * constant the code compares with.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
