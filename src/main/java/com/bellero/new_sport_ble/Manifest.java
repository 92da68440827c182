/*
 * Holds the app's custom maps-receive permission name as a string constant.
 */
package com.bellero.new_sport_ble;

public final class Manifest {

	public static final class permission {
		public static final String MAPS_RECEIVE = "com.bellero.new_sport.permission.MAPS_RECEIVE";

	}
}
