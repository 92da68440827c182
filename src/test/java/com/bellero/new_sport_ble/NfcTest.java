/*
 * Tests the NFC reader screen. Headset-plug broadcasts stand for the audio reader being plugged in
 * or out and set the status text. read posts a result straight to the activity's mHandler. A good
 * read starts MainActivity with the bike's address and sets Utility.isNFC. Opening that home
 * screen then starts CyclingActivity with the same address and clears the flag.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.bellero.new_sport.tool.Utility;
import com.jalnefen.t3_lib.T3Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

	private Application app = RuntimeEnvironment.getApplication();
	private NFCAudioActivity nfc;
	private TextView status;

	@Before
	public void setUp() {
		Sandbox.reset();
		nfc = (NFCAudioActivity) Sandbox.open(new Intent(app, NFCAudioActivity.class));
		status = (TextView) nfc.findViewById(R.id.nfc_status);
	}

	private void plug(int state) {
		// state 1 is plugged in and 0 unplugged; microphone 1 marks a headset that can be a
		// reader.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)
				.putExtra("microphone", 1));
		Sandbox.idle();
	}

	/** What the reader hands over: 48 data bytes, the bike's address first, and a status. */
	private void read(int status, int... address) {
		// MsgGetData is an inner class, so it is created through the T3Device instance.
		T3Device.MsgGetData data = T3Device.getInstance().new MsgGetData();
		data.data = new byte[48];
		for (int i = 0; i < address.length; i++) {
			data.data[i] = (byte) address[i];
		}
		data.status = (byte) status;
		// The message goes onto the main looper, and idling delivers it.
		nfc.mHandler.obtainMessage(T3Device.MESSAGE_GET_DATA, data).sendToTarget();
		Sandbox.idle();
	}

	@Test
	public void readerFindsTheBikeAndTheHomeScreenOpensIt() {
		assertEquals(app.getString(R.string.nfc_plug), status.getText().toString());
		plug(1);
		assertEquals(app.getString(R.string.nfc_reading), status.getText().toString());

		// A status of 0xFF is a failed read that starts nothing; 0x00 succeeds.
		read(0xFF, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55);
		assertEquals(app.getString(R.string.nfc_read_fail), status.getText().toString());
		assertNull(Sandbox.nextStarted());

		read(0x00, 0x00, 0x11, 0x22, 0x33, 0xAB, 0xCD);
		Intent home = Sandbox.nextStarted();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The first six data bytes become the address, as upper-case hex pairs joined by colons.
		assertEquals("00:11:22:33:AB:CD", home.getStringExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(Utility.isNFC);

		Sandbox.open(home);
		Intent cycling = Sandbox.nextStarted();
		assertEquals(CyclingActivity.class.getName(), cycling.getComponent().getClassName());
		assertEquals("00:11:22:33:AB:CD", cycling.getStringExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS));
		assertFalse(Utility.isNFC);
	}

	@Test
	public void unpluggedReaderReadsNothing() {
		// A headset without a microphone is no reader.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)
				.putExtra("microphone", 0));
		Sandbox.idle();
		assertEquals(app.getString(R.string.nfc_plug), status.getText().toString());
		plug(1);
		// After plugging in and then out, the prompt returns, and a read starts nothing.
		plug(0);
		assertEquals(app.getString(R.string.nfc_plug), status.getText().toString());
		read(0x00, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55);
		assertNull(Sandbox.nextStarted());
	}
}
