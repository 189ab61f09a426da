package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory.
 */
public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image, 0);
	}
}
