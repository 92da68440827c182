/*
 * Robolectric tests of the run and walk screens, where accelerometer swings sent through the
 * sensor shadow count as steps and fixes from Sandbox.gpsFix mark places. Each test opens
 * StepActivity with a sport ID as its mode and builds and binds StepService itself. It then
 * presses start_btn to begin and presses it again to stop; in the stop dialog the tests use btn_ok
 * to pause and btn_cancel to end and save. The service is usually bound before the first start
 * press, and it must be built again after service.destroy(); the second-walk test presses start
 * first.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.PowerManager;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.stepcounter.StepService;
import com.bellero.new_sport.tool.Utility;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepTest {

	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * A sensor made by the shadow; setUp registers it with the SensorManager so the app finds an
	 * accelerometer, and walk sends its events to every listener registered on it.
	 */
	private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Reassigned by each serviceStarts call; destroying it mimics Android stopping the service,
	 * after which a new one must be built.
	 */
	private ServiceController<StepService> service;

	@Before
	public void setUp() {
		Sandbox.reset();
		// A step length of 100 gives one metre per step in every expected figure below, e.g. 300
		// steps give 0.3 km.
		Utility.setStep(app, 100f);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	/** Android makes the service when the screen starts it; here the test does. */
	private void serviceStarts() {
		service = Robolectric.buildService(StepService.class).create();
		// From here a bindService for StepService receives this service's binder, so the screen
		// connects to the instance the test holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,
				StepService.class), service.get().onBind(null));
	}

	/** Each step is a swing of the acceleration above and below gravity. */
	private void walk(int steps) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Each step sends two events, y = 12 then y = 7, so walk(200) sends 400.
		for (int i = 0; i < steps; i++) {
			for (float y : new float[] { 12f, 7f }) {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(accelerometer).setValues(new float[] { 0, y, 0 }).build());
			}
		}
		Sandbox.idle();
	}

	private StepActivity open(int mode) {
		// The sport ID travels in the mode extra.
		return (StepActivity) Sandbox.open(new Intent(app, StepActivity.class).putExtra("mode", mode));
	}

	@Test
	public void runCountsStepsThroughAPauseAndSavesThemInKm() {
		// Imperial units: the screen shows miles and mph, while the saved record keeps km and
		// km/h, as the assertions below check.
		Utility.setUnit(app, Utility.unitImperial);
		StepActivity run = open(Utility.SportType.SPORT_RUN.getSportID());
		serviceStarts();
		run.findViewById(R.id.start_btn).performClick();
		Sandbox.idle();
		walk(200);
		Sandbox.tick(10);
		assertEquals("200", Sandbox.text(run, R.id.data_display));

		run.findViewById(R.id.start_btn).performClick();
		// btn_ok pauses; with the service also destroyed, the 50 steps that follow must not count.
		Sandbox.confirm(R.id.btn_ok);
		service.destroy();
		walk(50);

		// A fresh service after the pause; the total must carry on from the 200 counted before it.
		serviceStarts();
		run.findViewById(R.id.start_btn).performClick();
		Sandbox.idle();
		walk(100);
		Sandbox.tick(20);
		// 300 steps = 0.3 km = 0.186 mi, shown as 0.2.
		assertEquals("0.2", Sandbox.text(run, R.id.data_distance));

		run.findViewById(R.id.start_btn).performClick();
		Sandbox.confirm(R.id.btn_cancel);
		RecordObject record = Sandbox.endedRecord();
		// 200 + 100 steps; the 50 taken while paused are left out.
		assertEquals("300", record.step);
		assertEquals("0.3", record.distance);
		assertEquals("20", record.time);
		// The same run comes back as the first entry of the stored run list.
		assertEquals("300", Utility.getAllData(app, Utility.SportType.SPORT_RUN).get(0).step);
	}

	@Test
	public void runShowsAverageAndMaximumSpeedAndSavesThemInKmH() {
		Utility.setUnit(app, Utility.unitImperial);
		StepActivity run = open(Utility.SportType.SPORT_RUN.getSportID());
		serviceStarts();
		run.findViewById(R.id.start_btn).performClick();
		Sandbox.idle();
		// 2 m in the first second is 7.2 km/h; 3 m in two seconds is 5.4 km/h on average.
		walk(2);
		Sandbox.tick(1);
		walk(1);
		Sandbox.tick(2);
		// 5.4 km/h × 0.6214 = 3.36 mph, shown as 3.4; 7.2 km/h gives 4.47 mph, shown as 4.5.
		assertEquals("3.4", Sandbox.text(run, R.id.data_avg_speed));
		assertEquals("4.5", Sandbox.text(run, R.id.data_max_speed));
		assertEquals(app.getString(R.string.mph), Sandbox.text(run, R.id.max_speed_unit));

		run.findViewById(R.id.start_btn).performClick();
		Sandbox.confirm(R.id.btn_cancel);
		RecordObject record = Sandbox.endedRecord();
		assertEquals("5.4", record.avgSpeed);
		assertEquals("7.2", record.maxSpeed);
	}

	@Test
	public void theScreenMayDimOnceARunEnds() {
		ActivityController<StepActivity> screen = Robolectric.buildActivity(StepActivity.class,
				new Intent(app, StepActivity.class).putExtra("mode",
						Utility.SportType.SPORT_RUN.getSportID())).setup();
		serviceStarts();
		screen.get().findViewById(R.id.start_btn).performClick();
		// The latest lock at this point is the one taken when the run started.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The phone's screen goes off and on again, then the run ends.
		screen.pause().resume();
		screen.get().findViewById(R.id.start_btn).performClick();
		Sandbox.confirm(R.id.btn_cancel);
		assertFalse(lock.isHeld());
		// The second check also catches a lock that was taken again on resume and left held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aSecondWalkStartsItsSpeedAndMapLineAfresh() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		StepActivity walk = open(Utility.SportType.SPORT_STEP.getSportID());
		serviceStarts();
		walk.findViewById(R.id.start_btn).performClick();
		Sandbox.idle();
		Sandbox.gpsFix(23.7546, 120.6841);
		walk(200);
		Sandbox.tick(10);
		walk.findViewById(R.id.start_btn).performClick();
		Sandbox.confirm(R.id.btn_cancel);
		Sandbox.endedRecord();
		service.destroy();

		// The next walk: 4 m in its first second (14.4 km/h), elsewhere. Android makes the
		// service after the start button has cleared the last walk's counters.
		walk.findViewById(R.id.start_btn).performClick();
		serviceStarts();
		Sandbox.idle();
		walk(4);
		// 0.01° of latitude north of the first walk's fix, about 1.1 km away.
		Sandbox.gpsFix(23.7646, 120.6841);
		Sandbox.tick(1);
		List<Polyline> line = ((SupportMapFragment) walk.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap().getPolylines();
		// Index 0 starting at the new fix shows that no line from the first walk is left on the
		// map.
		assertEquals(23.7646, line.get(0).getPoints().get(0).latitude, 1e-9);
		walk.findViewById(R.id.start_btn).performClick();
		Sandbox.confirm(R.id.btn_cancel);
		assertEquals("0.1", Sandbox.endedRecord().calorie);
	}

	@Test
	public void walkKeepsTheGpsTrackForItsRecordPage() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		StepActivity walk = open(Utility.SportType.SPORT_STEP.getSportID());
		serviceStarts();
		walk.findViewById(R.id.start_btn).performClick();
		Sandbox.idle();
		// At this start rounding puts the cosine of a point to itself just above 1.
		for (int i = 0; i < 3; i++) {
			// Fixes at 23.7065, 23.7085 and 23.7105; each is 0.002° of latitude, about 222 m,
			// north of the one before.
			Sandbox.gpsFix(23.7065 + i * 0.002, 120.6841);
		}
		// The third line starts 222 m along: the second 125 m band of the red-to-green run.
		List<Polyline> line = ((SupportMapFragment) walk.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap().getPolylines();
		assertEquals(Color.rgb(255, 85, 17), line.get(2).getColor());
		walk.findViewById(R.id.start_btn).performClick();
		Sandbox.confirm(R.id.btn_cancel);

		RecordObject record = Sandbox.endedRecord();
		PersonalRecordActivity page = (PersonalRecordActivity) Sandbox.open(new Intent(app,
				PersonalRecordActivity.class).putExtra("mode", 0).putExtra("record", record));
		List<Polyline> track = ((SupportMapFragment) page.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap().getPolylines();
		// Three lines, as on the live map; the last one ends at the third fix and keeps its band
		// colour.
		assertEquals(3, track.size());
		assertEquals(23.7105, track.get(2).getPoints().get(1).latitude, 1e-9);
		assertEquals(Color.rgb(255, 85, 17), track.get(2).getColor());
	}
}
