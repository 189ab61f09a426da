package com.google.android.gms.maps.model;

/**
 * Stand-in for com.google.android.gms.maps.model.Marker: a marker on the stand-in map, made by
 * GoogleMap.addMarker.
 */
public class Marker {
	private final String id;
	private final MarkerOptions options;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	/** Stand-in only: the marker's image, or null. */
	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}
}
