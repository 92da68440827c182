package com.bellero.new_sport_ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bellero.new_sport.tool.BluetoothService;
import com.bellero.new_sport.tool.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices. A tap connects the heart-rate strap's BluetoothService to the device
 * and returns RESULT_OK with its address; back returns RESULT_CANCELED.
 */
public class BluetoothActivity extends Activity implements AdapterView.OnItemClickListener {

	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		setResult(Activity.RESULT_CANCELED);

		List<String> names = new ArrayList<String>();
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			mDevices.add(device);
			names.add(device.getName() + "\n" + device.getAddress());
		}
		ListView deviceList = (ListView) findViewById(R.id.device_list);
		deviceList.setAdapter(new ArrayAdapter<String>(this, R.layout.view_spinner_text, names));
		deviceList.setOnItemClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BluetoothDevice device = mDevices.get(position);
		// The workout screen's instance keeps its handler, so no byte of a frame is lost before
		// the screen takes the result.
		BluetoothService service = Utility.getHeartBluetoothService();
		if (service == null) {
			service = BluetoothService.getHeartRateDeviceInstance(this, null);
		}
		service.connect(device);

		Intent intent = new Intent();
		intent.putExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS, device.getAddress());
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
