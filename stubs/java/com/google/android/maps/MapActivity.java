package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for Google Maps v1's com.google.android.maps.MapActivity: the code only names the
 * class, to see whether the maps library is present.
 */
public class MapActivity extends Activity {
}
