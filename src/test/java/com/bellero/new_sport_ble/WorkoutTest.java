/*
 * Robolectric tests of the push-up, pull-up and sit-up screens. Each test presses the screen's
 * start button and idles the main looper past the countdown. It then feeds repetitions as touches
 * or accelerometer events and ends with a second press followed by btn_cancel. Finally it checks
 * the shown count, the saved record, the time tile or the wake lock. Timer changes reach
 * TimeService as started-service intents, whose MSG extra the test reads back in the order they
 * were sent.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.TimeService;
import com.bellero.new_sport.tool.Utility;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** Push-ups, pull-ups and sit-ups: a five-second countdown, repetitions, then the record. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered in setUp so the pull-up and sit-up screens find an accelerometer; accelerate
	 * delivers events to their listeners.
	 */
	private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void setUp() {
		Sandbox.reset();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	/** After the countdown the timer starts from zero. */
	private void countdown(Activity activity, int startButton) {
		activity.findViewById(startButton).performClick();
		// Six seconds pass the five-second countdown with a second to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The first intent still queued must be the start message; any intent sent earlier would
		// be read here instead.
		assertEquals(TimeService.MSG_START_TIMER, timerMessage());
	}

	private RecordObject end(Activity activity, int startButton) {
		activity.findViewById(startButton).performClick();
		Sandbox.confirm(R.id.btn_cancel);
		return Sandbox.endedRecord();
	}

	private void accelerate(float x, float y, float z) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(new float[] { x, y, z }).build());
	}

	private void touch(Activity pushUp, int times) {
		for (int i = 0; i < times; i++) {
			// One repetition is a down and an up at the same point, sent straight to the
			// activity's onTouchEvent.
			pushUp.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			pushUp.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		}
	}

	private int timerMessage() {
		// getNextStartedService removes the intent it returns, so each call reads the next message
		// and the calls must follow the order in which the screen sent them.
		return shadowOf(app).getNextStartedService().getIntExtra("MSG", 0);
	}

	@Test
	public void pushUpsCountTouchesButNotWhilePaused() {
		PushUpActivity pushUp = Robolectric.buildActivity(PushUpActivity.class).setup().get();
		countdown(pushUp, R.id.btn_switch);
		touch(pushUp, 2);

		pushUp.findViewById(R.id.btn_switch).performClick();
		// btn_ok pauses, and the five touches that follow must be ignored.
		Sandbox.confirm(R.id.btn_ok);
		assertEquals(TimeService.MSG_PAUSE_TIMER, timerMessage());
		touch(pushUp, 5);
		pushUp.findViewById(R.id.btn_switch).performClick();
		assertEquals(TimeService.MSG_RESUME_TIMER, timerMessage());
		touch(pushUp, 1);
		// 2 touches before the pause + 1 after = 3.
		Sandbox.tick(42);
		assertEquals("3", Sandbox.text(pushUp, R.id.data_count));

		RecordObject record = end(pushUp, R.id.btn_switch);
		assertEquals("3", record.count);
		assertEquals("1.6", record.calorie);
		assertEquals("42", record.time);
		assertEquals(1, Utility.getAllData(app, Utility.SportType.SPORT_PUSH_UP).size());
	}

	@Test
	public void pullUpsCountPullsAtLeast600msApart() throws Exception {
		PullUpActivity pullUp = Robolectric.buildActivity(PullUpActivity.class).setup().get();
		countdown(pullUp, R.id.start_btn);
		// Each pull is a jolt of the acceleration with y of 10 or more; a repetition is two.
		for (int pull = 0; pull < 4; pull++) {
			accelerate(0, 9.8f, 0);
			accelerate(0, 14f, 0);
			// Real time must pass between pulls, 650 ms against the 600 ms gap, so the four pulls
			// take about 2.6 s.
			Thread.sleep(650);
		}
		// Four pulls at two per repetition give 2.
		assertEquals("2", Sandbox.text(pullUp, R.id.data_display));
		assertEquals("2", end(pullUp, R.id.start_btn).count);
	}

	@Test
	public void pullUpAndSitUpStartTheTimeTileAtZero() {
		for (Class<? extends Activity> type : Arrays.asList(PullUpActivity.class,
				SitUpActivity.class)) {
			Activity workout = Robolectric.buildActivity(type).setup().get();
			// Two rounds per screen, so the second round must start its time tile at zero again
			// after the 12 s of the first.
			for (int i = 0; i < 2; i++) {
				workout.findViewById(R.id.start_btn).performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
				assertEquals("00:00:00", Sandbox.text(workout, R.id.data_time));
				Sandbox.tick(12);
				end(workout, R.id.start_btn);
			}
		}
	}

	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
			PushUpActivity.class, PullUpActivity.class, SitUpActivity.class);

	private static int startButton(Activity workout) {
		// The push-up screen starts with btn_switch, the others with start_btn.
		return workout instanceof PushUpActivity ? R.id.btn_switch : R.id.start_btn;
	}

	@Test
	public void theScreenMayDimOnceAWorkoutEnds() {
		for (Class<? extends Activity> type : SCREENS) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			Activity workout = screen.get();
			// Two quick taps make one countdown.
			workout.findViewById(startButton(workout)).performClick();
			workout.findViewById(startButton(workout)).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			assertTrue(lock.isHeld());
			// The phone's screen goes off and on again, then the workout ends.
			screen.pause().resume();
			end(workout, startButton(workout));
			assertFalse(lock.isHeld());
			// The second check also catches a lock that was taken again on resume and left held.
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}

	@Test
	public void closingTheScreenDuringTheCountdownStartsNoWorkout() {
		for (Class<? extends Activity> type : SCREENS) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			screen.get().findViewById(startButton(screen.get())).performClick();
			// Two seconds in, the countdown is still running when the screen is closed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			screen.pause().stop().destroy();
			// These six seconds reach past where the countdown would have ended, and no workout
			// may have begun by then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			assertFalse(Utility.isTraining);
		}
	}

	@Test
	public void sitUpsCountDownThenUp() {
		SitUpActivity sitUp = Robolectric.buildActivity(SitUpActivity.class).setup().get();
		// A z reading of 9.8 is sent before the countdown starts, so the screen already has one
		// reading when counting begins.
		accelerate(0, 0, 9.8f);
		countdown(sitUp, R.id.start_btn);
		for (int i = 0; i < 3; i++) {
			accelerate(0, 0, -9f);
			// One sit-up is z going to -9, back to 9, then to 1; three rounds give a count of 3.
			accelerate(0, 0, 9f);
			accelerate(0, 0, 1f);
		}
		RecordObject record = end(sitUp, R.id.start_btn);
		assertEquals("3", record.count);
		assertEquals("1.4", record.calorie);
	}
}
