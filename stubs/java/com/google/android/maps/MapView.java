package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's com.google.android.maps.MapView: only used as a field type.
 */
public class MapView {
}
