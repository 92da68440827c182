/*
 * Counts elapsed whole seconds on a main-thread handler and broadcasts the count under
 * TIME_CHANGED_ACTION after each tick. Callers drive it through startService intents that carry an
 * int MSG extra. Start resets the count to zero, pause and stop halt ticking but keep the count,
 * and resume continues from it. Stop service halts, resets and stops the service, and an intent
 * without a nonzero MSG does the same.
 */
package com.bellero.new_sport.tool;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

public class TimeService extends Service {
	public static final int MSG_START_TIMER = 10000;
	public static final int MSG_STOP_TIMER = 10001;
	public static final int MSG_PAUSE_TIMER = 10002;
	public static final int MSG_RESUME_TIMER = 10003;
	public static final int MSG_STOP_SERVICE = 10004;
	private Intent timeIntent = null;
	private Bundle bundle = null;
	private int startTime;
	public static final String TIME_CHANGED_ACTION = "sport.time.change";
	private Handler handler = new Handler();
	@Override
	public void onCreate() {
		super.onCreate();
		// A single Bundle and Intent are reused for every broadcast, and each tick overwrites the
		// time extra.
		bundle = new Bundle();
		timeIntent = new Intent();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void sendTimeChangedBroadcast() {
		bundle.putInt("time", startTime);
		timeIntent.putExtras(bundle);
		timeIntent.setAction(TIME_CHANGED_ACTION);
		sendBroadcast(timeIntent);
	}

	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int MSG = 0;
		if (intent != null && intent.getExtras() != null) {
			MSG = intent.getIntExtra("MSG", 0);
		}
		if (MSG != 0) {
			switch (MSG) {
			case MSG_START_TIMER:
				startTime = 0;
				// Pending callbacks are removed first, so repeated start or resume commands cannot
				// run two tick chains that would count twice per second.
				handler.removeCallbacks(updateTimer);
				handler.postDelayed(updateTimer, 1000);
				break;
			case MSG_STOP_TIMER:
				handler.removeCallbacks(updateTimer);

				break;
			case MSG_PAUSE_TIMER:
				handler.removeCallbacks(updateTimer);
				break;
			case MSG_RESUME_TIMER:
				handler.removeCallbacks(updateTimer);
				handler.postDelayed(updateTimer, 1000);
				break;
			case MSG_STOP_SERVICE:
				stopTimeService();
				break;

			default:
				break;
			}
		} else {
			stopTimeService();
		}
		return super.onStartCommand(intent, flags, startId);
	}



	public void stopTimeService() {
		handler.removeCallbacks(updateTimer);
		startTime = 0;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(updateTimer);
	}

	private Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			// For example, after start the first run sets the count to 1 about one second later,
			// and each rescheduled run adds one more.
			startTime++;
			sendTimeChangedBroadcast();
			handler.postDelayed(this, 1000);
		}
	};
}
