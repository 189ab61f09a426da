package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for com.google.android.gms.maps.CameraUpdate: a new target, a new zoom, or both; what
 * it leaves null or NaN stays as it was.
 */
public class CameraUpdate {
	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition from) {
		return new CameraPosition(target == null ? from.target : target, Float.isNaN(zoom) ? from.zoom : zoom);
	}
}
