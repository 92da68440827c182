/*
 * Settings are stored but cannot be read back.
 */
package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: keeps the two switches the screens set.
 */
public class UiSettings {
	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
