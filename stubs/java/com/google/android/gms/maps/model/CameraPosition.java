package com.google.android.gms.maps.model;

/**
 * Stand-in for com.google.android.gms.maps.model.CameraPosition: where the map looks (target)
 * and how near (zoom).
 */
public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
