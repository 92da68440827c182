/*
 * Runs a pull-up workout screen: a five-second beep countdown starts a timer service,
 * accelerometer samples become a repetition count and a calorie estimate, and an optional
 * Bluetooth heart-rate device supplies pulse readings. Elapsed seconds arrive by broadcast from
 * TimeService and drive the clock digits and the ring view. Taps on the three data panels choose
 * whether calories, time or count is mirrored in the large display. The start button and the
 * confirm dialog move the workout through counting down, running, paused and ended, and ending
 * writes a RecordObject through Utility and opens the record screen. A screen wake lock is held
 * only while running, and the countdown, heart blinking and no-signal check are cleared in
 * onDestroy.
 */
package com.bellero.new_sport_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellero.new_sport.adapter.MyPagerAdapter;
import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.BluetoothService;
import com.bellero.new_sport.tool.TimeService;
import com.bellero.new_sport.tool.Utility;
import com.bellero.new_sport.view.MyPaintView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Click handler for the back, start, heart and panel views; the sensor listener, the handlers and
 * the receiver below all update the same views and counters.
 */
public class PullUpActivity extends Activity implements OnClickListener {

	private static float SITUP_UP = 7;
	private static float SITUP_DOWN = -8;

	private static final boolean D = true;
	private static final String TAG = "PULLUP";
	// 切換頁面 管理
	private List<View> mListViews = new ArrayList<View>();
	private ViewPager mPager;
	private MyPagerAdapter mAdapter;
	private View mPage1;
	// 存放畫面上的圓點小圖片
	private ImageView[] dots;

	private LinearLayout mDotLayout;
	// 環形畫面
	private MyPaintView mCircle;
	private TextView mStepHour;
	private TextView mStepMin;
	private TextView mStepSec;

	private RelativeLayout mTimeLayout;
	private RelativeLayout mCaloriesLayout;
	private RelativeLayout mCountLayout;

	private TextView mDataCaloriesTitle;
	private TextView mDataTimeTitle;
	private TextView mDataCountTitle;
	private TextView mDataTime;
	private TextView mDataCalories;
	private TextView mDataCount;
	private TextView mDataCountUnit;
	private TextView mDataCaloriesUnit;
	private TextView mDisplayData;
	private TextView mDisplayUnit;

	private ImageView mStartBtn;

	private ImageView mBackBtn;

	private ImageView mSelectIcon;
	private ImageView mTrainingTime;

	private ImageView mHeartRateImg1;
	private ImageView mHeartRateImg2;

	private TextView mHeartRate;

	/**
	 * Selected data panel: 0 calories, 1 time, 2 count. It picks which value the large display
	 * mirrors and which panel changeTextColor highlights; the default 2 shows the count.
	 */
	private int mSelectLayout = 2;

	// 運動開始
	private boolean mIsStart = false;
	// 運動暫停
	private boolean mIsPause = false;

	// 測試上下狀態
	private boolean mIsUpZ = false;
	private boolean mIsDownZ = false;
	/**
	 * Set by the first accepted accelerometer sample of a rep and cleared by the second, which
	 * counts the rep.
	 */
	private boolean mIsUp = false;

	// 是否平放
	private boolean mIsFlat = true;

	/**
	 * Holds the hex text of the packet in progress and is cleared once six bytes have been
	 * handled.
	 */
	private String readMessage = ""; // 收到的訊息
	private int mProMaxHeartValue; // 運動過程心跳最高值
	private int mProAvgHeartValue = 0; // 運動過程平均值
	private int mHeartCount; // 運動過程量測心跳次數
	/**
	 * Runs the countDown Runnable on the main thread; a repeated start tap and onDestroy remove
	 * it.
	 */
	private Handler handler = new Handler();

	private StringBuffer mOutStringBuffer;
	private String mConnectedDeviceName = null;
	public BluetoothAdapter mBluetoothAdapter = null;

	private BluetoothService mChatService = null;
	/**
	 * Repetitions since the last resetData; the views show it modulo 1,000,000.
	 */
	private int mTotalCount = 0;
	/**
	 * Calories for all reps since reset, at 0.62 per rep.
	 */
	private double mTmpCal = 0;
	/**
	 * Calorie total at the last million-rep wrap, subtracted so the shown calories restart
	 * together with the shown count.
	 */
	private double mResetCal = 0;

	/**
	 * Elapsed workout seconds from the latest TimeService broadcast; saved into the record and
	 * zeroed when the workout ends.
	 */
	private int startTime = 0;

	private int mStepIndex = 0;

	private AlertDialog.Builder mBuilder;
	private Dialog mSelectDialog;
	private AlertDialog mCountDownDialog;
	private TextView mDialogMsg;
	private TextView mDialogOk;
	private TextView mDialogCancel;
	private ImageView mDialogClose;
	private ImageView mDialogBtnOk;
	private ImageView mDialogBtnCancel;
	private TextView mCountDownText;
	private Dialog mResultDialog;

	private TimeServiceReceiver mTimeReceiver;

	private String mConnectedHeartRateDeviceName = null;

	private static final int MENU_INFO = 0;
	private static final int MENU_BLUETOOTH = 1;

	public static final String TOAST = "toast";
	public static final String DEVICE_NAME = "device_name";

	/**
	 * mHeartRateHandler acts on READ, DEVICE_NAME, TOAST and LOST; STATE_CHANGE is accepted
	 * without action.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_LOST = 6;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_ENABLE_GPS = 3;

	// 防止進入待機狀態
	PowerManager pm;
	/**
	 * Created once in onResume, acquired when the countdown finishes or on resume, and released on
	 * pause, end or destroy.
	 */
	PowerManager.WakeLock wl;

	/**
	 * Count of bytes received for the current six-byte heart packet; each byte is stored by this
	 * running position.
	 */
	private int bytes = 0;
	private String readMessageHeart = "";
	private String startByte = "";
	private String command = "";
	private String highByte = "";
	private String lowByte = "";
	private String checkHighByte = "";
	private String checkLowByte = "";
	private int checkSum = 0;

	/**
	 * Builds the non-cancelable countdown dialog on the first call and keeps it, with
	 * mCountDownText, for later shows; countDown calls this when mBreakTime is 5 and dismisses it
	 * at 0.
	 */
	void showCountdownDialog() {
		if (mCountDownDialog == null) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.view_countdown_dialog, null);
			mBuilder = new AlertDialog.Builder(PullUpActivity.this);
			mCountDownText = (TextView) view.findViewById(R.id.count_down);

			mBuilder.setView(view);

			mCountDownDialog = mBuilder.create();
			mCountDownDialog.setCancelable(false);
			mCountDownDialog.show();
		} else {
			mCountDownDialog.show();
		}
	}

	/**
	 * Seconds left in the pre-start countdown; the start button sets it to 5 before posting
	 * countDown.
	 */
	private int mBreakTime;

	/**
	 * Ticks once a second. The runs with 5, 4, 3, 2 and 1 each show the number, play a short beep
	 * and decrement; a sixth run at 0 plays the long beep, vibrates for 100 ms and starts the
	 * workout, so counting begins about five seconds after the tap.
	 */
	private Runnable countDown = new Runnable() {
		@Override
		public void run() {
			if (mBreakTime == 0) {
				MediaPlayer mp = MediaPlayer.create(PullUpActivity.this,
						R.raw.beep_long);
				// Each player releases itself when playback completes, since no field keeps a
				// reference to it.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				myVibrator.vibrate(100);
				// The dialog exists here because the run with mBreakTime 5 created it.
				if (mCountDownDialog.isShowing()) {
					mCountDownDialog.dismiss();
				}
				Utility.isTraining = true;
				mStartBtn.setSelected(true);
				// This acquire pairs with the release in the pause and end buttons. Resuming
				// acquires again.
				wl.acquire();
				// resetData runs before mIsStart is set, so the sensor listener starts counting
				// from zero.
				resetData();
				mIsStart = true;
				Intent intent = new Intent(PullUpActivity.this,
						TimeService.class);
				intent.putExtra("MSG", TimeService.MSG_START_TIMER);
				startService(intent);
			} else {
				// Only the first tick shows the dialog; later ticks just update its number.
				if (mBreakTime == 5) {
					showCountdownDialog();
				}
				mCountDownText.setText(mBreakTime + "");
				MediaPlayer mp = MediaPlayer.create(PullUpActivity.this,
						R.raw.beep_short);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				mBreakTime--;
				handler.postDelayed(this, 1000);
			}

		}
	};

	/**
	 * Registers the time receiver, then inflates the data page apart from the content view,
	 * because the panel views live in the pager page and not in the activity layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mTimeReceiver = new TimeServiceReceiver();
		IntentFilter timeFilter = new IntentFilter();
		timeFilter.addAction(TimeService.TIME_CHANGED_ACTION);
		registerReceiver(mTimeReceiver, timeFilter);

		// Inflated on its own and handed to the pager later through mListViews.
		mPage1 = LayoutInflater.from(this).inflate(
				R.layout.view_sport_data_1, null);
		mTimeLayout = (RelativeLayout) mPage1.findViewById(R.id.time_layout);
		mCaloriesLayout = (RelativeLayout) mPage1.findViewById(R.id.cal_layout);
		mCountLayout = (RelativeLayout) mPage1.findViewById(R.id.count_layout);
		mDataTime = (TextView) mPage1.findViewById(R.id.data_time);
		mDataCalories = (TextView) mPage1.findViewById(R.id.data_calories);
		mDataCount = (TextView) mPage1.findViewById(R.id.data_step);
		mDataCountUnit = (TextView) mPage1.findViewById(R.id.count_unit);
		mDataCaloriesTitle = (TextView) mPage1.findViewById(R.id.title_1);
		mDataTimeTitle = (TextView) mPage1.findViewById(R.id.title_2);
		mDataCountTitle = (TextView) mPage1.findViewById(R.id.title_3);
		mDataCaloriesUnit = (TextView) mPage1.findViewById(R.id.cal_unit);

		setContentView(R.layout.activity_pull_up);
		mPager = (ViewPager) findViewById(R.id.step_datas);
		mDotLayout = (LinearLayout) findViewById(R.id.dot_layout);
		mDisplayData = (TextView) findViewById(R.id.data_display);
		mDisplayUnit = (TextView) findViewById(R.id.data_display_unit);
		mStepHour = (TextView) findViewById(R.id.display_hour);
		mStepMin = (TextView) findViewById(R.id.display_min);
		mStepSec = (TextView) findViewById(R.id.display_sec);
		mStartBtn = (ImageView) findViewById(R.id.start_btn);
		mCircle = (MyPaintView) findViewById(R.id.my_circle);
		mBackBtn = (ImageView) findViewById(R.id.btn_back);
		mTrainingTime = (ImageView) findViewById(R.id.traning_1);

		mHeartRateImg1 = (ImageView) findViewById(R.id.img_heart_rate_1);
		mHeartRateImg2 = (ImageView) findViewById(R.id.img_heart_rate_2);
		mHeartRate = (TextView) findViewById(R.id.heart_rate);

		mSelectIcon = (ImageView) findViewById(R.id.select_icon);

		// The Bluetooth icon opens NFCAudioActivity with a slide-in animation.
		final ImageView mConnect = (ImageView) findViewById(R.id.bt);
		mConnect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent bluetoothAudio = new Intent(PullUpActivity.this,
						NFCAudioActivity.class);
				startActivity(bluetoothAudio);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});

		// Highlights the count panel, matching the default mSelectLayout of 2.
		changeTextColor(mSelectLayout);
		mListViews.add(mPage1);

		mAdapter = new MyPagerAdapter();
		mAdapter.setViews(mListViews);

		mPager.setAdapter(mAdapter);

		mTimeLayout.setOnClickListener(this);
		mCaloriesLayout.setOnClickListener(this);
		mCountLayout.setOnClickListener(this);
		mStartBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		// The big display starts with the count text and unit taken from the page.
		mDisplayData.setText(mDataCount.getText().toString());
		mDisplayUnit.setText(mDataCountUnit.getText().toString());

		// The heart images react to taps only when Utility.isHeartRate() is true; either way the
		// idle heart is shown and the reading hidden until a device connects.
		if (Utility.isHeartRate()) {
			mHeartRateImg1.setOnClickListener(this);
			mHeartRateImg2.setOnClickListener(this);
		}
		mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
		mHeartRateImg2.setVisibility(View.GONE);
		mHeartRate.setVisibility(View.GONE);

		mSelectLayout = 2;

		// One dot per page; with the single page added above this makes one dot, 20 px square with
		// 10 px side margins.
		dots = new ImageView[mListViews.size()];
		for (int i = 0; i < mListViews.size(); i++) {

			ImageView imageView = new ImageView(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					20, 20);
			imageView.setLayoutParams(layoutParams);
			dots[i] = imageView;

			// 設定預設背景，第0個圓點預設為選取狀態(亮的圖片)
			if (i == 0)
				dots[i].setBackgroundResource(R.drawable.now);
			else
				dots[i].setBackgroundResource(R.drawable.dot);

			LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dotLayoutParams.setMargins(10, 0, 10, 0);// 左右距離
			mDotLayout.addView(dots[i], dotLayoutParams);
		}
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < dots.length; i++) {
					dots[position % mListViews.size()]
							.setBackgroundResource(R.drawable.now);// 還原亮
					// 圖片
					if ((position % mListViews.size()) != i) {
						dots[i].setBackgroundResource(R.drawable.dot);// 將目前選取之前變暗
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Takes the first accelerometer in the list and registers the listener at normal delay.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> list = mSensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (list.size() > 0) {
			mAccelerometerPresent = true;
			mAccelerometerSensor = list.get(0);
		} else {
			mAccelerometerPresent = false;
		}

		mSensorManager.registerListener(accelerometerListener,
				mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mTimeReceiver);
		// The countdown, the blinking heart and the no-signal check stop with the screen.
		handler.removeCallbacks(countDown);
		heartBeatHandler.removeMessages(0);
		mNoHeartMsgHandler.removeMessages(0);
		// Releases the wake lock if a running workout still holds it.
		if (wl != null && wl.isHeld()) {
			wl.release();
		}

		if (mAccelerometerPresent) {
			mSensorManager.unregisterListener(accelerometerListener);
		}
		if (mChatService != null) {
			mChatService.clearHandler();
			mChatService.stop();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is made on the first resume and kept, so a lock held through a pause of
		// the screen is still the one that pausing or ending releases.
		if (wl == null)
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, TAG);
		// 確保藍芽是開的
		if (mBluetoothAdapter.isEnabled()) {
			// An existing service is restarted only when it is idle. A new instance goes
			// straight to setupChat only when it is already connected.
			if (mChatService != null) {
				if (mChatService.getState() == BluetoothService.STATE_NONE) {
					// Start the Bluetooth chat services
					mChatService.start();
				}
			} else {
				mChatService = BluetoothService.getHeartRateDeviceInstance(this,
						mHeartRateHandler);
				if (mChatService.getState() == BluetoothService.STATE_CONNECTED) {
					setupChat();
				}
			}

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {

		case REQUEST_CONNECT_DEVICE:
			// When BluetoothActivity returns with a device
			if (resultCode == Activity.RESULT_OK) {
				setupChat();
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so pick a heart rate device
				Intent serverIntent = new Intent(this, BluetoothActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			} else {
				// User did not enable Bluetooth or an error occured
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "BT not enabled", Toast.LENGTH_SHORT)
						.show();
				mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
				mHeartRate.setVisibility(View.GONE);

			}
			break;
		}
	}

	/**
	 * This fetches the heart-rate service instance bound to mHeartRateHandler, switches to the live
	 * heart image and starts the blinking loop.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = BluetoothService.getHeartRateDeviceInstance(this,
				mHeartRateHandler);
		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
		// heartbeat1 replaces the idle heartbeat3 image that is shown while no device is
		// connected.
		mHeartRateImg1.setImageResource(R.drawable.heartbeat1);
		mHeartRate.setVisibility(View.VISIBLE);
		heartBeatHandler.sendEmptyMessage(0);

	}

	/**
	 * Asks the system to make this device discoverable for 300 seconds, unless it already is.
	 */
	private void ensureDiscoverable() {
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Receives service messages on the main thread and assembles the heart packet from READ
	 * messages, checking it once the sixth byte has arrived.
	 */
	private final Handler mHeartRateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// msg.arg1 is the count of valid bytes in readBuf; getMsg is their uppercase hex,
				// two digits per byte, so a byte 0x4B gives "4B".
				String getMsg = byte2HexStr(readBuf, msg.arg1);
				readMessage += " " + getMsg;
				bytes += msg.arg1;
				// Bytes are placed by their running count, so with one byte per message each case
				// stores the next field; positions past 6 are ignored.
				switch (bytes) {
				case 1:
					startByte = getMsg;
					break;
				case 2:
					command = getMsg;
					break;
				case 3:
					highByte = getMsg;
					break;
				case 4:
					lowByte = getMsg;
					break;
				case 5:
					checkHighByte = getMsg;
					break;
				case 6:
					checkLowByte = getMsg;
					break;
				default:
					break;
				}

				// 6 bytes: start, command, value high/low, checksum high/low
				if (bytes == 6) {
					try {
						// The checksum is start plus command plus the 16-bit value, written as
						// four uppercase hex digits and compared with the two check bytes.
						// Example: start 01, command 02 and value 00 48 (72) sum to 75, formatted
						// 004B, which matches check bytes 00 4B and yields a heart rate of 72.
						checkSum = Integer.parseInt(startByte, 16)
								+ Integer.parseInt(command, 16)
								+ Integer.parseInt(highByte + lowByte, 16);
						String checkField = String.format("%04X", checkSum);
						if (checkField.equals(checkHighByte + checkLowByte)) {
							int heartRate = Integer.parseInt(highByte
									+ lowByte, 16);
							// Each valid packet moves the no-signal check 4 s into the future; if
							// no valid packet follows, mNoHeartMsgHandler shows "--".
							mNoHeartMsgHandler.removeMessages(0);
							mNoHeartMsgHandler.sendMessageDelayed(
									mNoHeartMsgHandler.obtainMessage(), 4000);
							// Readings outside 40–220 bpm show "p" and are not recorded.
							if (heartRate >= 40 && heartRate <= 220) {
								// Only readings taken while training and not paused feed the
								// maximum and the average.
								if (Utility.isTraining && !mIsPause) {
									if (heartRate > mProMaxHeartValue) {
										mProMaxHeartValue = heartRate;
									}
									// Integer running average over all counted samples: an average
									// of 70 over 2 samples and a reading of 75 give (140 + 75) / 3
									// = 71, truncated.
									mProAvgHeartValue = (mProAvgHeartValue
											* mHeartCount + heartRate)
											/ (mHeartCount + 1);
									mHeartCount++;
									System.out
											.println("mProAvgHeartValue:"
													+ mProAvgHeartValue
													+ " mHeartCount:"
													+ mHeartCount);
								}
								mHeartRate.setText(heartRate + "");
							} else {
								mHeartRate.setText("p");
							}
							// Whether the checksum matched or not, the count restarts, so the next
							// byte is read as a new start byte.
							bytes = 0;
							readMessage = "";
						} else {
							bytes = 0;
							readMessage = "";
						}

					} catch (Exception e) {
						e.printStackTrace();
						bytes = 0;
						readMessage = "";
					}
				}
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			// On connection loss, the blinking stops and the idle heart comes back.
			case MESSAGE_LOST:
				heartBeatHandler.removeMessages(0);
				mHeartRate.setText("--");
				mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
				mHeartRateImg1.setVisibility(View.VISIBLE);
				mHeartRateImg2.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Needs mChatService and mOutStringBuffer, both set by setupChat. When not connected it only
	 * shows a toast, an empty message writes nothing, and text is sent as bytes in the platform's
	 * default charset.
	 */
	private void sendMessage(String message) {
		if (mChatService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, "not_connected", Toast.LENGTH_SHORT).show();
			return;
		}

		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			mChatService.write(send);

			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}

	/**
	 * byte変換 String
	 * 
	 * b 需要轉換的byte陣列 bufLen 轉換的byte長度
	 */
	public static String byte2HexStr(byte[] b, int bufLen) {
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < bufLen; n++) {
			// Masking with 0xFF keeps negative bytes positive, so byte -1 gives "ff" and not
			// "ffffffff"; single digits are padded, so {0x0A, 0xFF} yields "0A FF".
			stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			sb.append(" ");
		}
		// trim drops the separator after the last byte.
		return sb.toString().toUpperCase().trim();
	}

	/**
	 * Sets one panel and its title to text_blue and the mode icon to that panel's image, and the
	 * other two to white; 0 is calories, 1 time, 2 count. A value outside 0–2 whitens all panels
	 * and leaves the icon unchanged.
	 */
	void changeTextColor(int layout) {

		for (int i = 0; i < 3; i++) {
			switch (i) {
			case 0:
				if (layout == 0) {
					mDataCaloriesTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataCalories.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataCaloriesUnit.setTextColor(getResources().getColor(
							R.color.text_blue));

					mSelectIcon.setImageResource(R.drawable.mode_bg2);
				} else {
					mDataCaloriesTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataCalories.setTextColor(getResources().getColor(
							R.color.white));
					mDataCaloriesUnit.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			case 1:
				if (layout == 1) {
					mDataTimeTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataTime.setTextColor(getResources().getColor(
							R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg4);
				} else {
					mDataTimeTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataTime.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			case 2:
				if (layout == 2) {
					mDataCountTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataCount.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataCountUnit.setTextColor(getResources().getColor(
							R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg7);
				} else {
					mDataCountTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataCount.setTextColor(getResources().getColor(
							R.color.white));
					mDataCountUnit.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			}
		}
	}

	/**
	 * True when onCreate found an accelerometer; onDestroy unregisters the listener only then.
	 */
	private boolean mAccelerometerPresent;

	private SensorManager mSensorManager;
	private Sensor mAccelerometerSensor;

	// 最近一次的三軸加速度值
	private float mGravity[];
	// 當前三軸加速度總和
	private float mAccelCurrent;
	// 上次三軸加速度總和
	private float mAccelLast;
	// 加速度變化量(平滑後)
	private float mAccel;

	/**
	 * Holder for one sample's axes; the listener below assigns only y.
	 */
	class Result {
		float x;
		float y;
		float z;
	}
	/**
	 * Blink tick counter whose parity decides which heart image is visible.
	 */
	int count = 0;
	/**
	 * Overriding dispatchMessage handles every message, and each one reposts itself 1.5 s later,
	 * so a single sendEmptyMessage starts an endless alternation of the two heart images until
	 * removeMessages(0) runs on connection loss, device pick or destroy.
	 */
	Handler heartBeatHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			count++;
			if (count % 2 == 0) {
				mHeartRateImg1.setVisibility(View.VISIBLE);
				mHeartRateImg2.setVisibility(View.GONE);
			} else {
				mHeartRateImg1.setVisibility(View.GONE);
				mHeartRateImg2.setVisibility(View.VISIBLE);
			}
			sendEmptyMessageDelayed(0, 1500);
		}
	};

	/**
	 * Wall-clock time of the last accepted sample; samples within 600 ms of it are ignored.
	 */
	long last_signal_time;
	int mTimes = 0;
	private float mStartZ = 0;
	/**
	 * Thresholds the y reading must exceed to mark the up and the down phase of a rep.
	 */
	private float mUpSen = 0.3f;
	private float mDownSen = 0.4f;

	private Result mResult = new Result();
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {

			float xAxis = event.values[0];
			float yAxis = event.values[1];
			float zAxis = event.values[2];
			mGravity = event.values.clone();
			float x = mGravity[0];
			float y = mGravity[1];
			float z = mGravity[2];
			// mAccelCurrent is the magnitude of the acceleration vector. mAccel keeps a decaying
			// sum of its changes (the old value times 0.9 plus the new change), so a steady hold
			// fades toward 0 while sudden movement pushes it up.
			mAccelLast = mAccelCurrent;
			mAccelCurrent = FloatMath.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta;

			
			// Samples are ignored until the countdown has started the workout, while paused, when
			// the smoothed change is under 3, or when y is under 10.
			if (!mIsStart || mIsPause || mAccel < 3 ||y < 10) {
				 
			}else{
					// 兩次訊號至少間隔 600ms
					if(last_signal_time + 600 <= System.currentTimeMillis()){
						last_signal_time = System.currentTimeMillis();
						Log.e("TAG"," xAxis:" + x);
						Log.e("TAG"," yAxis:" + y);
						Log.e("TAG"," zAxis:" + z);
						mResult.y = yAxis;
						// Accepted samples have a y of at least 10, so y passes both thresholds:
						// the first accepted sample sets mIsUp, and the next one, at least 600 ms
						// later, counts a rep.
						if(!mIsUp && mResult.y > mUpSen){
							mIsUp = true;
						}else if(mIsUp && mResult.y > mDownSen){
							mTotalCount++;
							mIsUp = false;
							// At each million reps the calorie baseline moves to the current
							// total, so the shown calories restart with the shown count; at
							// 1,000,000 reps both read 0.
							if(mTotalCount > 0 && mTotalCount%1000000 == 0){
								mResetCal = mTmpCal;
							}
							mDataCount.setText(mTotalCount % 1000000 + "");
							// Formats calories with exactly one decimal, so 3 reps (1.86) show
							// 1.9.
							NumberFormat nf = NumberFormat.getInstance();
							nf.setMaximumFractionDigits(1);
							nf.setMinimumFractionDigits(1);
	
							// 0.62f is widened to double, so each rep adds about 0.62 kcal.
							mTmpCal = mTotalCount * (double) 0.62f;
							mDataCalories.setText(nf.format((mTmpCal - mResetCal) % 1000000));
	
							// The big display mirrors the count or the calories only when that
							// panel is selected; TimeServiceReceiver updates the time panel.
							if (mSelectLayout == 2) {
								mDisplayData.setText(mTotalCount % 1000000 + "");
								mDisplayUnit.setVisibility(View.VISIBLE);
								mDisplayUnit.setText(getResources().getString(R.string.time_count));
							} else if (mSelectLayout == 0) {
								mDisplayData.setText(nf.format((mTmpCal - mResetCal) % 1000000) + "");
								mDisplayUnit.setVisibility(View.VISIBLE);
								mDisplayUnit.setText(getResources().getString(R.string.kcal));
							}
						}
				    }
				    
			}

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// While training, back asks to pause or end instead of leaving the screen.
		case R.id.btn_back:

			if (Utility.isTraining) {
				showConfirmDialog();
			} else {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}

			break;
		// The time panel shows the clock digits joined as HH:MM:SS at a smaller 30 sp and hides
		// the unit.
		case R.id.time_layout:
			mSelectLayout = 1;
			changeTextColor(mSelectLayout);
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			String data = mStepHour.getText().toString() + ":"
					+ mStepMin.getText().toString() + ":"
					+ mStepSec.getText().toString();
			mDisplayData.setText(data);
			mDisplayUnit.setVisibility(View.GONE);
			break;
		// Not training: start the countdown. Training and paused: resume. Training and running:
		// offer pause or end.
		case R.id.start_btn:

			if (!Utility.isTraining) {
				mBreakTime = 5;
				// A second tap before the first tick runs restarts the one countdown.
				handler.removeCallbacks(countDown);
				handler.post(countDown);

			} else {
				if (mIsPause) {
					mStartBtn.setSelected(true);
					mIsPause = false;
					// Re-acquires the lock that pause released.
					wl.acquire();
					Intent intentResume = new Intent(PullUpActivity.this,
							TimeService.class);
					intentResume.putExtra("MSG", TimeService.MSG_RESUME_TIMER);
					startService(intentResume);
				} else {
					showConfirmDialog();
				}
			}
			break;
		case R.id.img_heart_rate_1:
		case R.id.img_heart_rate_2:
			// If BT is not on, request that it be enabled.
			// setupChat() will then be called during onActivityResult
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// Otherwise, pick a heart rate device
			} else {
				// Stops the blinking while a device is picked; setupChat starts it again on
				// success.
				heartBeatHandler.removeMessages(0);
				Intent heartRateIntent = new Intent(PullUpActivity.this,
						BluetoothActivity.class);
				heartRateIntent.setFlags(0);
				startActivityForResult(heartRateIntent, REQUEST_CONNECT_DEVICE);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		// The count and calorie panels copy their page text into the big display at 40 sp with
		// their unit.
		case R.id.count_layout:
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			mSelectLayout = 2;
			changeTextColor(mSelectLayout);
			mDisplayData.setText(mDataCount.getText().toString());
			mDisplayUnit.setVisibility(View.VISIBLE);
			mDisplayUnit.setText(getResources().getString(R.string.time_count));
			break;
		case R.id.cal_layout:
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			mSelectLayout = 0;
			changeTextColor(mSelectLayout);
			mDisplayData.setText(mDataCalories.getText().toString());
			mDisplayUnit.setVisibility(View.VISIBLE);
			mDisplayUnit.setText(getResources().getString(R.string.kcal));
			break;
		}
	}

	/**
	 * Follows the same rule as the back button.
	 */
	public void onBackPressed() {
		if (Utility.isTraining) {
			showConfirmDialog();
		} else {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	/**
	 * This clears counters, the heart max, average and sample count and visible values, and
	 * redraws the big display for the selected panel.
	 */
	void resetData() {
		mTotalCount = 0;
		mTmpCal = 0;
		mResetCal = 0;
		mDataCount.setText("0");
		mDataCalories.setText("0.0");
		mDataTime.setText("00:00:00");
		mHeartRate.setText("--");
		mHeartCount = 0;
		mProMaxHeartValue = 0;
		mProAvgHeartValue = 0;
		mStepHour.setText("00");
		mStepMin.setText("00");
		mStepSec.setText("00");
		switch (mSelectLayout) {
		case 0:
			mDisplayData.setText("0.0");
			mDisplayUnit.setText(getResources().getString(R.string.kcal));
			mDisplayUnit.setVisibility(View.VISIBLE);
			break;
		case 1:
			mDisplayData.setText("00:00:00");
			mDisplayUnit.setVisibility(View.GONE);
			break;
		case 2:
			mDisplayData.setText("0");
			mDisplayUnit.setText(mDataCountUnit.getText().toString());
			mDisplayUnit.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Reuses one Dialog but inflates a fresh view and rebinds its listeners on every call; the ok
	 * button pauses the workout and the cancel button ends it.
	 */
	void showConfirmDialog() {

		if (mSelectDialog == null) {
			mSelectDialog = new Dialog(this, R.style.CustomDialogTheme);
		}
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_confirm_dialog, null);
		mDialogMsg = (TextView) view.findViewById(R.id.dialog_text);
		mDialogOk = (TextView) view.findViewById(R.id.btn_ok_text);
		mDialogCancel = (TextView) view.findViewById(R.id.btn_cancel_text);
		mDialogClose = (ImageView) view.findViewById(R.id.btn_close);
		mDialogBtnOk = (ImageView) view.findViewById(R.id.btn_ok);
		mDialogBtnCancel = (ImageView) view.findViewById(R.id.btn_cancel);

		mSelectDialog.setContentView(view);
		mDialogOk.setText(getResources().getString(R.string.dialog_pause));
		mDialogCancel.setText(getResources().getString(R.string.dialog_end));
		mDialogMsg.setText(getResources().getString(R.string.dialog_end_sport));
		mDialogClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectDialog.dismiss();

			}
		});
		mDialogBtnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pausing stops the service timer and, through mIsPause, stops rep and heart
				// counting.
				Intent intentPause = new Intent(PullUpActivity.this,
						TimeService.class);
				intentPause.putExtra("MSG", TimeService.MSG_PAUSE_TIMER);
				startService(intentPause);

				mIsPause = true;

				if (wl.isHeld()) {
					wl.release();
				}

				mSelectDialog.dismiss();
				mStartBtn.setSelected(false);
			}
		});
		mDialogBtnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// isTraining is cleared first, so later heart readings skip the statistics.
				Utility.isTraining = false;
				if (wl.isHeld()) {
					wl.release();
				}
				Intent intentStop = new Intent(PullUpActivity.this,
						TimeService.class);
				intentStop.putExtra("MSG", TimeService.MSG_STOP_TIMER);
				startService(intentStop);
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(1);
				nf.setMinimumFractionDigits(1);
				RecordObject record = new RecordObject();
				// Calories are saved from mTmpCal, the full total, not the wrapped display value.
				record.calorie = nf.format(mTmpCal);
				// time holds elapsed seconds, date the current epoch milliseconds.
				record.time = Integer.toString(startTime);
				// The workout's running average and maximum heart rate, "0" with no reading.
				record.avgHeart = Integer.toString(mProAvgHeartValue);
				record.maxHeart = Integer.toString(mProMaxHeartValue);
				record.date = Long.toString(System.currentTimeMillis());
				record.count = Integer.toString(mTotalCount);
				Utility.writeData(PullUpActivity.this,
						Utility.SportType.SPORT_PULL_UP, record);
				// Counters stay until resetData runs at the next start, so the screen keeps
				// showing the finished workout.
				startTime = 0;
				mIsPause = false;
				mIsStart = false;
				mSelectDialog.dismiss();
				mStartBtn.setSelected(false);

				Intent intent = new Intent(PullUpActivity.this,
						PersonalRecordActivity.class);
				intent.putExtra("mode", Utility.SportType.SPORT_PULL_UP.getSportID());
				intent.putExtra("record", record);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});

		mSelectDialog.show();

	}

	/**
	 * Once it fires it shows "--" and reposts every second, so the placeholder holds until a valid
	 * packet removes the pending message and schedules a new 4 s check.
	 */
	Handler mNoHeartMsgHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			mHeartRate.setText("--");
			mNoHeartMsgHandler.sendMessageDelayed(
					mNoHeartMsgHandler.obtainMessage(), 1000);
		}
	};

	/**
	 * Turns the broadcast seconds into clock digits, so 3725 s gives 01:02:05. The digits update
	 * the header, the time panel and, when that panel is selected, the big display.
	 */
	private class TimeServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TimeService.TIME_CHANGED_ACTION)) {

				startTime = intent.getIntExtra("time", 0);
				int hour = startTime / 60 / 60;
				int minutes = (startTime % 3600) / 60;
				int seconds = startTime % 60;
				String sHour = String.format("%02d", hour);
				String sMin = String.format("%02d", minutes);
				String sSec = String.format("%02d", seconds);
				mStepHour.setText(sHour);
				mStepMin.setText(sMin);
				mStepSec.setText(sSec);
				// The ring view gets only the seconds within the minute (0–59) and is redrawn.
				mCircle.setAngle(175, seconds);

				mCircle.invalidate();
				String data = mStepHour.getText().toString() + ":"
						+ mStepMin.getText().toString() + ":"
						+ mStepSec.getText().toString();
				mDataTime.setText(data);
				if (mSelectLayout == 1) {
					mDisplayData.setText(data
							);
					mDisplayUnit.setVisibility(View.GONE);
				}

			}
		}
	}
}
