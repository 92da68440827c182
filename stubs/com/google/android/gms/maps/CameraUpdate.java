/*
 * Carries only a camera position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' CameraUpdate: the camera position a map is to move to.
 */
public class CameraUpdate {
	private final CameraPosition mCameraPosition;

	CameraUpdate(CameraPosition position) {
		mCameraPosition = position;
	}

	CameraPosition getCameraPosition() {
		return mCameraPosition;
	}
}
