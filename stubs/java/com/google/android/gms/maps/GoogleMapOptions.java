package com.google.android.gms.maps;

/**
 * Stand-in for com.google.android.gms.maps.GoogleMapOptions: it keeps the settings it is given.
 */
public class GoogleMapOptions {
	int mapType = GoogleMap.MAP_TYPE_NORMAL;
	boolean compass, rotateGestures, tiltGestures;

	public GoogleMapOptions mapType(int mapType) {
		this.mapType = mapType;
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		compass = enabled;
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
		return this;
	}
}
