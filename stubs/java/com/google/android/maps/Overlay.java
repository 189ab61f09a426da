package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's com.google.android.maps.Overlay: only used as a type.
 */
public class Overlay {
}
