/*
 * Reads an NFC tag through a reader on the headset jack and opens the home screen with the
 * Bluetooth address taken from the tag. The plug receiver calls HeadsetPlugStateOn and
 * HeadsetPlugStateOff, and onResume and onPause start and stop the same flow. mIsReading is shared
 * by all of them: it starts the T3Device read once, releases the device once, and makes the
 * handler drop results that arrive after reading has stopped. Each result comes back as a message
 * to mHandler, which either shows an error and keeps reading or stops and moves on.
 */
package com.bellero.new_sport_ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bellero.new_sport.tool.HeadsetPlugReceiver;
import com.bellero.new_sport.tool.HeadsetPlugReceiverInterface;
import com.bellero.new_sport.tool.Utility;
import com.jalnefen.t3_lib.T3Device;

/**
 * Finds a bike with the NFC reader on the headset jack. While the reader is plugged in it reads
 * the bike's tag; the first six data bytes are the bike's Bluetooth address, which goes to the
 * home screen, and from there to the cycling screen.
 */
public class NFCAudioActivity extends Activity implements HeadsetPlugReceiverInterface {

	private TextView mStatus;
	private HeadsetPlugReceiver mHeadsetPlugReceiver;
	/**
	 * True from startGetData until relesetDevice. It keeps repeated plug-on calls from starting a
	 * second read, and keeps repeated stops from releasing the device twice.
	 */
	private boolean mIsReading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_audio);
		mStatus = (TextView) findViewById(R.id.nfc_status);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is made on every resume, so each one matches the unregister in the next
		// onPause.
		mHeadsetPlugReceiver = new HeadsetPlugReceiver(this);
		registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// This covers a reader that is already plugged in. A later plug-on call from the receiver
		// changes nothing, because mIsReading is already true.
		if (HeadsetPlugReceiver.isConnect()) {
			HeadsetPlugStateOn();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mHeadsetPlugReceiver);
		stopReading();
	}

	@Override
	public void HeadsetPlugStateOn() {
		if (!mIsReading) {
			mIsReading = true;
			mStatus.setText(getResources().getString(R.string.nfc_reading));
			T3Device.getInstance().setHandler(mHandler);
			T3Device.getInstance().startGetData();
		}
	}

	@Override
	public void HeadsetPlugStateOff() {
		stopReading();
		mStatus.setText(getResources().getString(R.string.nfc_plug));
	}

	private void stopReading() {
		if (mIsReading) {
			mIsReading = false;
			T3Device.getInstance().relesetDevice();
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages of other kinds, and results that arrive after reading stopped, are dropped.
			if (msg.what != T3Device.MESSAGE_GET_DATA || !mIsReading) {
				return;
			}
			T3Device.MsgGetData data = (T3Device.MsgGetData) msg.obj;
			if (data.status == T3Device.STATUS_FAIL) {
				mStatus.setText(getResources().getString(R.string.nfc_read_fail));
				return;
			}
			// Builds uppercase two-digit hex joined by colons, the form checkBluetoothAddress
			// accepts. For example, 1, 2, 3, 4, 5, 160 gives 01:02:03:04:05:A0.
			String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", data.data[0],
					data.data[1], data.data[2], data.data[3], data.data[4], data.data[5]);
			// A bad address or a failed read returns early with reading still on, so another tap
			// of the tag can succeed.
			if (!BluetoothAdapter.checkBluetoothAddress(address)) {
				mStatus.setText(getResources().getString(R.string.nfc_bad_address));
				return;
			}
			// Reading stops before leaving, so the device is released and any message still queued
			// is ignored.
			stopReading();
			Utility.isNFC = true;
			Intent intent = new Intent(NFCAudioActivity.this, MainActivity.class);
			intent.putExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS, address);
			// The home screen is made anew with this intent, and its onResume opens the bike.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};
}
