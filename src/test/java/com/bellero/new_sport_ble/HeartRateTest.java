/*
 * Tests the heart-rate strap on the workout screens. Tapping the heart opens BluetoothActivity for
 * a result, and picking the Sandbox device returns its address. The screen then connects the heart
 * service, which reads six-byte frames from the fake socket and shows the rate. The tests cover
 * the rate on screen, frames with a wrong checksum, the record's average and maximum, the idle
 * heart after a dropped connection, and that closing a workout leaves no scheduled task on the
 * main looper. They also cover the toast after a failed connect. Each test starts from a reset
 * Sandbox, a paired device, its socket and an open PushUpActivity.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.Utility;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

	private BluetoothDevice device;
	private BluetoothSocket socket;
	private PushUpActivity pushUp;
	private TextView heartRate;

	@Before
	public void setUp() throws Exception {
		Sandbox.reset();
		device = Sandbox.pairedDevice();
		socket = Sandbox.socket(device);
		pushUp = Robolectric.buildActivity(PushUpActivity.class).setup().get();
		heartRate = (TextView) pushUp.findViewById(R.id.heart_rate);
	}

	/** Tap the heart, pick the strap in the list, and hand the result back to the screen. */
	private void connectStrap(Activity screen) throws Exception {
		screen.findViewById(R.id.img_heart_rate_1).performClick();
		// The heart must ask for a result from BluetoothActivity, not just start it.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(BluetoothActivity.class.getName(), request.intent.getComponent().getClassName());

		ActivityController<BluetoothActivity> picker = Robolectric.buildActivity(
				BluetoothActivity.class, request.intent).setup();
		ListView list = (ListView) picker.get().findViewById(R.id.device_list);
		// The rows are populated first, so there is an item 0 to click.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		Intent result = shadowOf(picker.get()).getResultIntent();
		assertEquals(Sandbox.ADDRESS, result.getStringExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS));
		// The result is handed back by hand, as Robolectric does not return it to the caller.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
		// The helper returns only once the heart service reports state 3, so frames fed after it
		// are read.
		Sandbox.waitFor(() -> Utility.getHeartBluetoothService().getState() == 3);
	}

	@Test
	public void strapFramesShowOnTheWorkoutAndItsRecord() throws Exception {
		connectStrap(pushUp);
		// The fourth byte, 0x48, is 72, the rate the screen then shows.
		Sandbox.feed(socket, new byte[] { (byte) 0xAA, 0x01, 0x00, 0x48, 0x00, (byte) 0xF3 });
		Sandbox.waitFor(() -> heartRate.getText().toString().equals("72"));

		// A wrong checksum changes nothing; the next good frame shows.
		Sandbox.feed(socket, new byte[] { (byte) 0xAA, 0x01, 0x00, 0x50, 0x00, (byte) 0xF3 });
		Sandbox.feed(socket, Sandbox.frame(75));
		// The test waits for a change, not for 75, so if the bad frame were shown the assertion
		// below would fail.
		Sandbox.waitFor(() -> !heartRate.getText().toString().equals("72"));
		assertEquals("75", heartRate.getText().toString());

		// Start (a five-second countdown), rates, then end: the record keeps the running
		// (integer) average and the maximum of the rates from 40 to 220.
		pushUp.findViewById(R.id.btn_switch).performClick();
		// Six seconds covers the five-second countdown, so the rates that follow are recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		int[] rates = { 96, 130, 250, 104 };
		for (int rate : rates) {
			Sandbox.feed(socket, Sandbox.frame(rate));
			// A rate above 220 shows "p" instead of the number.
			String shown = rate > 220 ? "p" : Integer.toString(rate);
			Sandbox.waitFor(() -> heartRate.getText().toString().equals(shown));
		}
		pushUp.findViewById(R.id.btn_switch).performClick();
		Sandbox.confirm(R.id.btn_cancel);
		RecordObject record = Sandbox.endedRecord();
		// 250 is outside 40 to 220 and is left out. A running integer average of 96, 130 and 104
		// gives 96, then (96 + 130) / 2 = 113, then (113 * 2 + 104) / 3 = 110. The 75 from before
		// the start is not counted.
		assertEquals("110", record.avgHeart);
		// 130 is the maximum, because 250 is out of range.
		assertEquals("130", record.maxHeart);
	}

	/**
	 * In the idle state the rate is "--", the first heart image shows heartbeat3, and the second
	 * heart image is hidden.
	 */
	private void assertIdleHeart(Activity screen) {
		ImageView heart = (ImageView) screen.findViewById(R.id.img_heart_rate_1);
		assertEquals("--", Sandbox.text(screen, R.id.heart_rate));
		assertEquals(R.drawable.heartbeat3, shadowOf(heart.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, heart.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.img_heart_rate_2).getVisibility());
	}

	@Test
	public void droppedConnectionBringsBackTheIdleHeart() throws Exception {
		connectStrap(pushUp);
		ImageView heart = (ImageView) pushUp.findViewById(R.id.img_heart_rate_1);
		// While connected, the heart shows heartbeat1.
		assertEquals(R.drawable.heartbeat1, shadowOf(heart.getDrawable()).getCreatedFromResId());

		// Closing the feeder ends the socket's input, so the service's read ends and its state
		// returns to 0.
		shadowOf(socket).getInputStreamFeeder().close();
		Sandbox.waitFor(() -> Utility.getHeartBluetoothService().getState() == 0);
		assertIdleHeart(pushUp);
	}

	@Test
	public void droppedConnectionOnSitUpBringsBackTheIdleHeart() throws Exception {
		SitUpActivity sitUp = Robolectric.buildActivity(SitUpActivity.class).setup().get();
		connectStrap(sitUp);
		shadowOf(socket).getInputStreamFeeder().close();
		Sandbox.waitFor(() -> Utility.getHeartBluetoothService().getState() == 0);
		assertIdleHeart(sitUp);
	}

	@Test
	public void closingAWorkoutStopsItsHeartLoops() throws Exception {
		for (Class<? extends Activity> type : Arrays.asList(PushUpActivity.class,
				PullUpActivity.class, SitUpActivity.class, StepActivity.class)) {
			// A new socket, as the closed one of the last screen cannot connect again
			ShadowBluetoothDevice.reset();
			socket = Sandbox.socket(device);
			ActivityController<? extends Activity> workout = Robolectric.buildActivity(type,
					new Intent(RuntimeEnvironment.getApplication(), type).putExtra("mode",
							Utility.SportType.SPORT_RUN.getSportID())).setup();
			connectStrap(workout.get());
			Sandbox.feed(socket, Sandbox.frame(72));
			Sandbox.waitFor(() -> Sandbox.text(workout.get(), R.id.heart_rate).equals("72"));
			// The full teardown runs, so anything the screen schedules must be stopped by destroy
			// at the latest.
			workout.pause().stop().destroy();
			Sandbox.idle();
			// Neither the blinking heart nor the no-signal check goes on.
			assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		}
	}

	@Test
	public void failedConnectSaysSoAndGoesIdle() throws Exception {
		// A closed socket refuses to connect.
		socket.close();
		// The picker is opened on its own, without a requesting screen, since only the connect
		// attempt matters here.
		BluetoothActivity picker = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.device_list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Sandbox.waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the heart service is back at state 0.
		assertEquals(0, Utility.getHeartBluetoothService().getState());
	}
}
