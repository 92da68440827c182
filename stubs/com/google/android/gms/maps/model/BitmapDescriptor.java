/*
 * Holds a hue and no image.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor: the hue of a default marker.
 */
public class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
