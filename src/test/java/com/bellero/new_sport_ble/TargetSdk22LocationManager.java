/*
 * Robolectric shadow for LocationManager that accepts GpsStatus listeners, so a screen that adds
 * one runs as it would on a phone.
 */
package com.bellero.new_sport_ble;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric refuses the GpsStatus listener on every API level above 30, while Android refuses
 * it only to apps that target a level above 30. The app targets 22, so here, as on a phone, the
 * listener is taken (and no GPS status event is sent).
 */
@Implements(LocationManager.class)
public class TargetSdk22LocationManager extends ShadowLocationManager {

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Reports the listener as added, but it is not kept, so it is never called.
		return true;
	}

	/**
	 * Nothing to undo, since no listener was kept.
	 */
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
