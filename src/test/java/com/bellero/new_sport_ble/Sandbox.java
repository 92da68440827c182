/*
 * Static helpers for the screen tests, which keep no state of their own. open builds any activity
 * named by an explicit intent and drains the main looper. nextStarted and endedRecord read the
 * queue of activities the app asked to start. tick, confirm and gpsFix stand in for the timer
 * service, the dialog and the GPS. The Bluetooth helpers go in order: pair the device, take the
 * socket a connect opens, then push frames into its input stream.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.HeadsetPlugReceiver;
import com.bellero.new_sport.tool.TimeService;
import com.bellero.new_sport.tool.Utility;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the tests share: the app's process-wide state put back, the main looper run, the timer's
 * ticks, the confirm dialog's buttons and a paired Bluetooth device.
 */
final class Sandbox {
	/**
	 * The address given to the one paired device.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * Static fields survive from test to test, so every test calls this first.
	 */
	static void reset() {
		Utility.isTraining = false;
		Utility.isNFC = false;
		HeadsetPlugReceiver.Connect = false;
		Utility.setHeartBluetoothService(null);
		Utility.setBikeBluetoothService(null);
		// Gives any data source a default MediaInfo, which Robolectric's media player needs before
		// it will play that source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Android's own clock starts near 0 here; a phone's shows the date.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the Bluetooth threads post to it. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 tries with a 10 ms sleep give about 5 s before the test fails.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("condition not met");
	}

	/**
	 * The same broadcast the timer service sends, with the elapsed seconds in "time".
	 */
	static void tick(int seconds) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(TimeService.TIME_CHANGED_ACTION).putExtra("time", seconds));
		idle();
	}

	/** Presses a button of the pause-or-end dialog: R.id.btn_ok pauses, R.id.btn_cancel ends. */
	static void confirm(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		idle();
	}

	/** A GPS fix a second later, as the screens ask for one a second. */
	static void gpsFix(double latitude, double longitude) {
		// Advancing the looper's clock one second first runs anything due in that second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Location speed is in metres per second.
		fix.setSpeed(1.5f);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The record that an ended workout hands to its record page. */
	static RecordObject endedRecord() {
		Intent intent;
		// Started intents before the record page are taken off the queue and dropped.
		while ((intent = nextStarted()) != null) {
			if (intent.getComponent().getClassName().equals(PersonalRecordActivity.class.getName())) {
				return (RecordObject) intent.getSerializableExtra("record");
			}
		}
		fail("no record page");
		// Never reached, since fail throws; it only satisfies the compiler.
		return null;
	}

	static Activity open(Intent intent) {
		// The intent must name a component. setup runs create through resume, and the looper is
		// idled before the activity is returned.
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent
					.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Bluetooth on, with one paired device. */
	static BluetoothDevice pairedDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** The socket that a connect to the device opens (Robolectric hands out one). */
	static BluetoothSocket socket(BluetoothDevice device) throws Exception {
		return device.createRfcommSocketToServiceRecord(UUID
				.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** A 6-byte frame with the value and a good checksum. */
	static byte[] frame(int value) {
		// For value 300 the sum is 170 + 1 + 300 = 471 (0x1D7), giving the bytes AA 01 01 2C 01
		// D7. Values above 0xFFFF lose their top bits.
		int sum = 0xAA + 0x01 + value;
		return new byte[] { (byte) 0xAA, 0x01, (byte) (value >> 8), (byte) value,
				(byte) (sum >> 8), (byte) sum };
	}

	static void feed(BluetoothSocket socket, byte[] bytes) throws Exception {
		// Bytes written to the feeder become readable on the socket's input stream once flushed.
		shadowOf(socket).getInputStreamFeeder().write(bytes);
		shadowOf(socket).getInputStreamFeeder().flush();
	}
}
