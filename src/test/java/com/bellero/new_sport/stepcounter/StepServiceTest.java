/*
 * Drives StepService under Robolectric with a shadow accelerometer and records the latest step
 * count through its callback. Every event carries only a y value, so the size of its acceleration
 * is that y. The tests check that a step is counted only past the sensitivity limit, that reset
 * clears the stored count, and how PedometerSettings decides a new start from last_seen.
 */
package com.bellero.new_sport.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bellero.new_sport.tool.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

	private Application app = RuntimeEnvironment.getApplication();
	private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private StepService service;
	private int steps;

	@Before
	public void setUp() {
		// Sets the Robolectric clock to the wall clock, so time read from SystemClock agrees with
		// System.currentTimeMillis, which the tests use.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// The sensor is added before the service is created, so the service finds it when it
		// registers.
		sensors().addSensor(accelerometer);
		service = Robolectric.buildService(StepService.class).create().get();
		service.registerCallback(new StepService.ICallback() {
			public void stepsChanged(int value) {
				steps = value;
			}

			public void paceChanged(int value) {
			}

			public void distanceChanged(float value) {
			}

			public void speedChanged(float value) {
			}

			public void caloriesChanged(float value) {
			}
		});
	}

	private org.robolectric.shadows.ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * Each value becomes one event, with x and z at zero.
	 */
	private void accelerate(float... magnitudes) {
		for (float y : magnitudes) {
			sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, y, 0 }).build());
		}
	}

	@Test
	public void aStepIsOneSwingPastTheSensitivityLimit() {
		// The middle sensitivity, 18.75: a swing of 0.94 m/s² either side of gravity
		accelerate(10.5f, 9.1f);
		assertEquals(0, steps);
		// The swing up to 11.5 and down to 8.5 passes the limit on both sides, which counts one
		// step.
		accelerate(11f, 11.5f, 11f, 8.5f);
		assertEquals(1, steps);

		// The most sensitive, 13.19, counts the smaller swing
		Utility.setStepSens(app, 4);
		// Without reloadSettings the service keeps the old limit, and the smaller swing would not
		// count.
		service.reloadSettings();
		accelerate(10.5f, 9.1f);
		assertEquals(2, steps);

		// Resetting reports 0 through the callback and also writes 0 under "steps" in the "state"
		// preferences.
		service.resetValues();
		assertEquals(0, steps);
		assertEquals(0, app.getSharedPreferences("state", 0).getInt("steps", -1));
	}

	@Test
	public void aStartWithinTenMinutesIsNoNewStart() {
		PedometerSettings settings = new PedometerSettings(
				PreferenceManager.getDefaultSharedPreferences(app));
		// With no last_seen stored, every start is a new one.
		assertTrue(settings.isNewStart());
		// A last_seen one minute ago is within the ten minutes.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("last_seen", System.currentTimeMillis() - 60000).commit();
		assertFalse(settings.isNewStart());
		// Clearing the running flag makes the next start new again, even though last_seen is
		// recent.
		settings.clearServiceRunning();
		assertTrue(settings.isNewStart());
	}
}
