package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor: a marker image, given either
 * as a bitmap or as a drawable resource id.
 */
public class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** Stand-in only: the bitmap, or null for a resource image. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
