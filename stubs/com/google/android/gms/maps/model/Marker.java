/*
 * No setters; values come from its options.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker: a marker placed on a map.
 */
public class Marker {
	private final MarkerOptions mOptions;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}
}
