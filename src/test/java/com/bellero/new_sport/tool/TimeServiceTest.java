/*
 * Sends TimeService its commands as start intents carrying a "MSG" extra, then moves the main
 * looper on and reads the "time" extra of the last broadcast. One sequence covers start, pause,
 * resume, stop and a restart.
 */
package com.bellero.new_sport.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TimeServiceTest {

	private Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TimeService> service = Robolectric.buildService(TimeService.class)
			.create();

	/**
	 * Broadcasts build up over the test. If a command sends nothing, the value returned is the one
	 * from earlier, and it is 0 only when nothing was ever sent.
	 */
	private int after(int msg, int seconds) {
		service.withIntent(new Intent(app, TimeService.class).putExtra("MSG", msg)).startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		List<Intent> ticks = shadowOf(app).getBroadcastIntents();
		return ticks.isEmpty() ? 0 : ticks.get(ticks.size() - 1).getIntExtra("time", -1);
	}

	@Test
	public void startCountsFromZeroPauseHoldsResumeGoesOn() {
		assertEquals(3, after(TimeService.MSG_START_TIMER, 3));
		// During the five paused seconds the time stays at 3.
		assertEquals(3, after(TimeService.MSG_PAUSE_TIMER, 5));
		// Resuming counts on from 3, which gives 5 after two seconds.
		assertEquals(5, after(TimeService.MSG_RESUME_TIMER, 2));
		assertEquals(5, after(TimeService.MSG_STOP_TIMER, 2));
		// A start after a stop counts from zero again, so one second gives 1.
		assertEquals(1, after(TimeService.MSG_START_TIMER, 1));
	}
}
