package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's com.google.android.maps.OverlayItem: only used as a type.
 */
public class OverlayItem {
}
