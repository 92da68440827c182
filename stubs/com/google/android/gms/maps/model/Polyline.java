/*
 * Points are the options' live list, not a copy as in Google Maps.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: a line kept on a map until it is removed.
 */
public class Polyline {
	private final PolylineOptions mOptions;
	private final List<Polyline> mMapLines;

	public Polyline(PolylineOptions options, List<Polyline> mapLines) {
		mOptions = options;
		mMapLines = mapLines;
	}

	public List<LatLng> getPoints() {
		return mOptions.getPoints();
	}

	public int getColor() {
		return mOptions.getColor();
	}

	public void remove() {
		mMapLines.remove(this);
	}
}
