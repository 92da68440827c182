/*
 * Runs CyclingActivity against the Sandbox fakes. Mode 5 reads cadence frames from a paired
 * Bluetooth socket, and mode 6 logs GPS fixes. The tests check the speed shown from cadence, that
 * bad frames are rejected, distance, average speed and calories over a timed minute, and the
 * record saved at the end. They also check the mph display and that the GPS track shows on the
 * record page.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.Utility;
import com.google.android.gms.maps.SupportMapFragment;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyclingTest {

	private Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Sandbox.reset();
	}

	@Test
	public void spinningBikeFramesGiveSpeedDistanceAndRecord() throws Exception {
		BluetoothSocket socket = Sandbox.socket(Sandbox.pairedDevice());
		Activity spinning = Sandbox.open(new Intent(app, CyclingActivity.class).putExtra("mode", 5)
				.putExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS, Sandbox.ADDRESS));
		// Frames are fed only after the bike service reports state 3.
		Sandbox.waitFor(() -> Utility.getBikeBluetoothService().getState() == 3);

		// 200 rpm on the default 26-inch wheel
		Sandbox.feed(socket, Sandbox.frame(200));
		// A 26-inch wheel is 0.6604 m across, which gives 2.0747 m a turn. 200 turns a minute is
		// 414.9 m/min, or 24.9 km/h.
		Sandbox.waitFor(() -> Sandbox.text(spinning, R.id.data_speed).equals("24.9"));
		// A wrong checksum changes nothing; the next good frame (150 rpm) shows.
		Sandbox.feed(socket, new byte[] { (byte) 0xAA, 0x01, 0x00, 0x00, 0x00, 0x00 });
		Sandbox.feed(socket, Sandbox.frame(150));
		// The test waits for any change rather than for 18.7, so a wrongly shown bad frame would
		// fail the assertion below. At 150 rpm the speed is 311.2 m/min, which is 18.7 km/h.
		Sandbox.waitFor(() -> !Sandbox.text(spinning, R.id.data_speed).equals("24.9"));
		assertEquals("18.7", Sandbox.text(spinning, R.id.data_speed));
		// The speed goes back to 24.9 so that the timed minute runs at a known speed.
		Sandbox.feed(socket, Sandbox.frame(200));
		Sandbox.waitFor(() -> Sandbox.text(spinning, R.id.data_speed).equals("24.9"));

		spinning.findViewById(R.id.start_btn).performClick();
		for (int second = 1; second <= 60; second++) {
			// One tick for each second, 60 in all.
			Sandbox.tick(second);
		}
		// 24.9 km/h for 60 s is 0.415 km, shown as 0.4.
		assertEquals("0.4", Sandbox.text(spinning, R.id.data_distance));
		assertEquals("24.9", Sandbox.text(spinning, R.id.data_avg_speed));
		// MET 10 below 25 km/h: 70 kg * 10 / 3600 a second
		assertEquals("11.7", Sandbox.text(spinning, R.id.data_calories));

		// A second tap on the start button ends the workout, and the dialog that follows is
		// answered below.
		spinning.findViewById(R.id.start_btn).performClick();
		Sandbox.confirm(R.id.btn_cancel);
		RecordObject record = Sandbox.endedRecord();
		assertEquals("0.4", record.distance);
		assertEquals("24.9", record.maxSpeed);
		// The time is stored in seconds, here the 60 ticks.
		assertEquals("60", record.time);
		assertEquals(1, Utility.getAllData(app, Utility.SportType.SPORT_SPINNING_BIKE).size());

		// The bike stays connected, and the home screen shows it.
		assertTrue(Sandbox.open(new Intent(app, MainActivity.class)).findViewById(R.id.bt).isSelected());
	}

	@Test
	public void imperialUnitShowsMilesAnHour() throws Exception {
		// The unit is set before the screen opens, so it is in force from the first frame.
		Utility.setUnit(app, Utility.unitImperial);
		BluetoothSocket socket = Sandbox.socket(Sandbox.pairedDevice());
		Activity spinning = Sandbox.open(new Intent(app, CyclingActivity.class).putExtra("mode", 5)
				.putExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS, Sandbox.ADDRESS));
		Sandbox.waitFor(() -> Utility.getBikeBluetoothService().getState() == 3);
		Sandbox.feed(socket, Sandbox.frame(200));
		// 24.9 km/h divided by 1.609 is 15.5 mph.
		Sandbox.waitFor(() -> Sandbox.text(spinning, R.id.data_speed).equals("15.5"));
		assertEquals(app.getString(R.string.mph), Sandbox.text(spinning, R.id.speed_unit));
	}

	@Test
	public void bikeKeepsTheGpsTrackForItsRecordPage() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled, so bike mode accepts the fixes.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity bike = Sandbox.open(new Intent(app, CyclingActivity.class).putExtra("mode", 6));
		bike.findViewById(R.id.start_btn).performClick();
		for (int i = 0; i < 3; i++) {
			// Three fixes on one latitude, 0.001 degrees of longitude apart.
			Sandbox.gpsFix(23.7546, 120.6841 + i * 0.001);
		}
		bike.findViewById(R.id.start_btn).performClick();
		Sandbox.confirm(R.id.btn_cancel);

		RecordObject record = Sandbox.endedRecord();
		PersonalRecordActivity page = (PersonalRecordActivity) Sandbox.open(new Intent(app,
				PersonalRecordActivity.class).putExtra("mode", 6).putExtra("record", record));
		// The record page draws three polylines for the saved three-point track.
		assertEquals(3, ((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(
				R.id.map)).getMap().getPolylines().size());
	}
}
