package com.bellero.new_sport.stepcounter;

import android.content.SharedPreferences;

import com.bellero.new_sport.tool.Utility;

/**
 * The step service's running flag and last-seen time, with the keys and rule of Utility's
 * settings methods, on the preferences it is given.
 */
public class PedometerSettings {

	private SharedPreferences mSettings;

	public PedometerSettings(SharedPreferences settings) {
		mSettings = settings;
	}

	public boolean isNewStart() {
		// More than 10 minutes since the last saved time, or none saved, is a new start.
		return mSettings.getLong("last_seen", 0) < Utility.currentTimeInMillis()
				- 60000 * 10;
	}

	public void clearServiceRunning() {
		mSettings.edit().putBoolean("status", false)
				.putLong("last_seen", 0).commit();
	}
}
