/*
 * Listens for headset plug broadcasts and records in a static flag whether a headset with a
 * microphone is connected. It notifies the context given at construction through
 * HeadsetPlugReceiverInterface. That context must implement the interface, because it is cast
 * before each call.
 */
package com.bellero.new_sport.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	private Context activity = null;

	public HeadsetPlugReceiver(Context context) {
		activity = context;
	}

	public static boolean Connect = false;


	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// State 0 clears the flag and reports off. State 1 sets the flag and reports on only
			// when the microphone extra is 1, so a headset without a microphone leaves both the
			// flag and the callbacks untouched.
			int mic = intent.getIntExtra("microphone", -1);
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					Connect = false;
					if (activity != null) {
						((HeadsetPlugReceiverInterface) activity)
								.HeadsetPlugStateOff();
					}
				} else if (intent.getIntExtra("state", 0) == 1 && mic == 1) {
					Connect = true;
					if (activity != null) {
						((HeadsetPlugReceiverInterface) activity)
								.HeadsetPlugStateOn();
					}
				} else if (intent.getIntExtra("state", 0) == 1) {
				}
			}
		}
	}

	private void ToastSize(String text) {
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		LinearLayout linearLayout = (LinearLayout) toast.getView();
		TextView messageTextView = (TextView) linearLayout.getChildAt(0);
		messageTextView.setTextSize(30);
		toast.show();
	}

	public static boolean isConnect() {
		return Connect;
	}
}
