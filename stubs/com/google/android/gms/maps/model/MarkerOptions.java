/*
 * Draggable, visible and icon are kept but unread; the getters are package-private here.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions: a marker's place, title and look.
 */
public class MarkerOptions {
	private LatLng mPosition;
	private String mTitle;
	private boolean mDraggable;
	private boolean mVisible = true;
	private BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		mDraggable = draggable;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	LatLng getPosition() {
		return mPosition;
	}

	String getTitle() {
		return mTitle;
	}
}
