/*
 * Runs a walking or running workout screen: a stopwatch fed by TimeService broadcasts, step and
 * distance figures pushed from a bound StepService, an optional Bluetooth heart-rate feed read as
 * six-byte packets, and, in walking mode, a GPS track drawn on a Google Map. The two start buttons
 * move a session through start, pause, resume and end. Ending builds a RecordObject, saves it and
 * the track, and opens PersonalRecordActivity. Each timer tick derives average speed, one-second
 * speed, maximum speed and calories from the latest service distance. mSelectLayout names the tile
 * the large display mirrors, and each update path copies its value there when that tile is
 * selected.
 */
package com.bellero.new_sport_ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bellero.new_sport.adapter.MyPagerAdapter;
import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.stepcounter.PedometerSettings;
import com.bellero.new_sport.stepcounter.StepService;
import com.bellero.new_sport.tool.BluetoothService;
import com.bellero.new_sport.tool.TimeService;
import com.bellero.new_sport.tool.TrackData;
import com.bellero.new_sport.tool.Utility;
import com.bellero.new_sport.view.MyPaintView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity展示各種運動資料
 * 
 */
public class StepActivity extends FragmentActivity implements OnClickListener {

	// 資料畫面位置
	private final static int MENU_INFO = 0;
	private final static int MENU_BLUETOOTH = 1;

	// 統計項目顯示(左側選單項目)
	private MyPagerAdapter mAdapter;
	private List<View> mListViews = new ArrayList<View>();
	private ViewPager mPager;
	private ImageView[] dots; // 圖片的圓點
	private LinearLayout mDotLayout; // 圓點圖片
	private View mPage1, mPage2, mPage3;

	// 各項資料
	private TextView mDisplayData; // 運動狀態總覽區
	private TextView mDisplayUnit; // 運動狀態總覽單位
	private TextView mDataSpeed; // 速度數值
	private TextView mDataSpeedUnit; // 速度單位
	private TextView mDataCalories; // 熱量數值
	private TextView mDataCaloriesUnit; // 熱量單位
	private TextView mDataDistance; // 距離數值
	private TextView mDataDistanceUnit; // 距離單位
	private TextView mDataTime; // 時間
	private TextView mDataAvgSpeed; // 平均速度數值
	private TextView mDataAvgSpeedUnit; // 平均速度單位
	private TextView mDataMaxSpeed; // 最高時速數值
	private TextView mDataMaxSpeedUnit; // 最高時速單位
	private TextView mDataStep; // 步數記數
	private TextView mDataStepUnit; // 步數單位
	private TextView mDataSpeedTitle; // 速度
	private TextView mDataCaloriesTitle; // 熱量
	private TextView mDataDistanceTitle; // 距離
	private TextView mDataTimeTitle; // 時間
	private TextView mDataAvgSpeedTitle; // 平均速度
	private TextView mDataMaxSpeedTitle; // 最高時速
	private TextView mDataStepTitle; // 步數
	private TextView mTitle; // Activity頭部

	// Map Display
	private TextView mMapTime; // 地圖頁面時間總覽
	private TextView mMapDistance; // 地圖頁面距離總覽
	private TextView mMapDistanceUnit; // 地圖頁面距離單位
	private TextView mMapCalories; // 地圖頁面熱量總覽
	// 時分秒
	private TextView mStepHour;
	private TextView mStepMin;
	private TextView mStepSec;
	// 心跳率
	private TextView mHeartRate;
	private ImageView mHeartRateImg1, mHeartRateImg2;

	// Button
	private ImageView mStartBtn;
	private ImageView mMapStart; // Google Map上暫停、繼續按鈕
	private ImageView mBackBtn;
	private ImageView mMyLocation; // 回到目前自身位置按鈕
	private ImageView mBtnData, mBtnMap; // 全部數據、地圖切換按鈕
	private ImageView mBTBtn; // 藍芽按鈕

	// Dialog
	private Dialog mSelectDialog;
	private TextView mDialogMsg, mDialogOk, mDialogCancel;
	private ImageView mDialogClose, mDialogBtnOk, mDialogBtnCancel;

	// 不同模式選項的圖示
	private ImageView mTrainingTime;
	private ImageView mSportImg, mSelectIcon;

	// 自訂圖像
	private MyPaintView mCircle; // 計時器白色背景圈圈
	private MyPaintView mMapCircle; // 計時器背景圈圈
	// Layout Utility
	private RelativeLayout mSpeedLayout, mCaloriesLayout,
			mDistanceLayout, mStepLayout, mTimeLayout, mAvgSpeedLayout,
			mMaxSpeedLayout, mDataLayout, mMapLayout, mSwitchLayout;

	private String mConnectedDeviceName = null;
	private static final boolean D = true; // Debug
	private static final String TAG = "Pedometer";
	private static final int LINE_WIDTH = 10;
	/**
	 * Index of the tile mirrored in the large display, 0 speed through 6 steps as laid out in
	 * changeTextColor; it starts on steps.
	 */
	private int mSelectLayout = 6;
	/**
	 * mDistanceValue is the service distance in km. mSpeedValue is the session average and
	 * mMaxSpeedValue the highest one-second speed, both in km/h and recomputed on each timer tick.
	 */
	private float mDistanceValue = 0, mSpeedValue = 0, mMaxSpeedValue = 0;
	private int mStepValue, mProMaxHeartValue; // Step Values
	/**
	 * mIsStartRec is true from a session start to its end and lets GPS fixes add trace points;
	 * mIsFixLocale turns true on the first GPS fix and stays true.
	 */
	private boolean mIsStartRec = false; // 是否開始記錄
	private boolean mIsFixLocale = false; // 是否收到GPS固定訊號

	// Bundle info For BT connection
	public static final String TOAST = "toast";
	public static final String DEVICE_NAME = "device_name";
	// Step service message codes
	private static final int STEPS_MSG = 1;
	private static final int PACE_MSG = 2;
	private static final int DISTANCE_MSG = 3;
	private static final int SPEED_MSG = 4;
	private static final int CALORIES_MSG = 5;
	private Utility.SportType mExerciseMode; // 運動模式
	private TimeServiceReceiver mTimeReceiver; // 計時裝置註冊
	private boolean mGPSEnable;

	private StringBuffer mOutStringBuffer;

	// Map Variable
	private GoogleMap mMap;
	private LocationManager locationMgr;
	private String provider;
	Polyline mPolyline;
	LatLng tmpLoc;
	/**
	 * Points of the recorded path, created by the first trackToMe call, cleared at each new start
	 * and saved with the record when a session ends.
	 */
	private ArrayList<LatLng> traceOfMe;

	private SharedPreferences mSettings;
	private PedometerSettings mPedometerSettings;
	/**
	 * True between startStepService and stopStepService, so a second start press does not start
	 * the service twice.
	 */
	private boolean mIsRunning = false;
	private StepService mService;

	private PowerManager.WakeLock wl;
	private PowerManager pm;
	/**
	 * Result of the last bindService call, so unbindStepService only unbinds a live binding.
	 */
	private boolean mIsBind = false;

	private boolean mIsPause = false; // 是否暫停運動
	private boolean mIsStart = false; // 是否開始運動

	// 運動時間
	private int startTime = 0;
	// 心跳率開始、平均、最大
	private int mProAvgHeartValue, mHeartCount;
	/**
	 * Blinks the heart icon: each message flips which of the two images shows, by the parity of
	 * the shared count field, and schedules the next flip 1500 ms later. Once setupChat starts it,
	 * it runs until removeMessages(0) is called on a lost link, a heart-icon click or destroy.
	 */
	Handler heartBeatHandler = new Handler() {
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

	// 連線當前藍牙裝置的名稱
	private String mConnectedHeartRateDeviceName = null;
	// 蔣藍芽心跳裝置相關訊息存入並且印出
	private final Handler mHeartRateHandler = new Handler() {
		// Receives BluetoothService events for the heart-rate device. Read data are turned into
		// hex text and collected into one six-byte packet: start, command, rate high, rate low,
		// checksum high, checksum low. Only a packet whose checksum matches changes the rate
		// display.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				default:
					break;
				}
				break;
			case MESSAGE_WRITE:

				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String getMsg = byte2HexStr(readBuf, msg.arg1);
				// readMessageHeart keeps the packet's hex for logging, and bytes counts every byte
				// seen since the last reset. The switch below files each read's hex under the
				// position its running total reaches, so a field is filled only when a read ends
				// exactly on it.
				readMessageHeart += " " + getMsg;
				bytes = bytes + msg.arg1;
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
				// After six bytes the packet is checked, and both counters reset whatever the
				// outcome, a parse failure included, so the next read starts a new packet.
				if (bytes == 6) {
					try {
						// The checksum is start + command + the 16-bit rate, printed as four
						// upper-case hex digits and compared with the two check bytes joined.
						// Example: 01, 02, 00, 48 sum to 0x4B, so the check bytes must be 00 and
						// 4B, and the rate is then 0x0048 = 72.
						checkSum = Integer.parseInt(startByte, 16)
								+ Integer.parseInt(command, 16)
								+ Integer.parseInt(highByte + lowByte, 16);
						String data = String.format("%04X", checkSum);
						if (data.equals(checkHighByte + checkLowByte)) {
							System.out.println("@@@"
									+ mConnectedHeartRateDeviceName + ":  "
									+ readMessageHeart + " --" + data);
							
							int heartRate = Integer.parseInt(highByte + lowByte,
									16);

							// Each valid packet pushes the no-signal timer back to 4 s, so the
							// label falls to "--" only after packets stop for that long.
							mNoHeartMsgHandler.removeMessages(0);
							mNoHeartMsgHandler.sendMessageDelayed(mNoHeartMsgHandler.obtainMessage(), 4000);

							// Only rates from 40 to 220 are used; anything else shows "p". While a
							// session runs and is not paused, they also feed the maximum and
							// running average that the end dialog saves.
							if (heartRate >= 40 && heartRate <= 220) {
								if (Utility.isTraining && !mIsPause) {
									if (heartRate > mProMaxHeartValue) {
										mProMaxHeartValue = heartRate;
									}
									NumberFormat nf = NumberFormat
											.getInstance();
									nf.setMaximumFractionDigits(0);
									nf.setMinimumFractionDigits(0);

									// Integer running mean over mHeartCount readings. Example: an
									// average of 70 over 2 readings and a new 75 give (140 + 75) /
									// 3 = 71.
									mProAvgHeartValue = (mProAvgHeartValue * mHeartCount + heartRate)
											/ (mHeartCount + 1);
									mHeartCount++;
									mHeartRate.setText(""
											+ nf.format(mProAvgHeartValue));
								}
								// This replaces the average set just above, so the label ends up
								// showing the latest reading.
								mHeartRate.setText("" + heartRate);
							} else {
								mHeartRate.setText("p");
							}
							bytes = 0;
							readMessageHeart = "";

						} else {
							bytes = 0;
							readMessageHeart = "";
						}
					} catch (Exception e) {
						e.printStackTrace();
						bytes = 0;
						readMessageHeart = "";
					}
				}
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedHeartRateDeviceName = msg.getData().getString(
						DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedHeartRateDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			// A dropped link shows "--", restores the idle heart image and stops the blinking with
			// the first image left visible.
			case MESSAGE_LOST:
				mHeartRate.setText("--");
				mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
				heartBeatHandler.removeMessages(0);
				mHeartRateImg1.setVisibility(View.VISIBLE);
				mHeartRateImg2.setVisibility(View.GONE);
				break;
			}
		}
	};

	// 連接bluetooth
	public BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mChatService = null;

	/**
	 * Inflates the three pager pages before setContentView and finds their views through the page
	 * roots, because they are not part of the activity layout. The mode comes from the "mode"
	 * extra and defaults to walking. Only walking sets up the map and location here, so onCreate
	 * leaves locationMgr and provider unset in running mode. The time receiver registered here is
	 * unregistered in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Bluetooth */
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// 計時狀態接收
		mTimeReceiver = new TimeServiceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TimeService.TIME_CHANGED_ACTION);
		registerReceiver(mTimeReceiver, intentFilter);

		// LayoutInflate
		LayoutInflater mInflater = LayoutInflater.from(this);
		mPage1 = mInflater.inflate(R.layout.view_step_data_1, null);
		mPage2 = mInflater.inflate(R.layout.view_step_data_2, null);
		mPage3 = mInflater.inflate(R.layout.view_step_data_3, null);

		/* Data Page 1 */
		mSpeedLayout = (RelativeLayout) mPage1
				.findViewById(R.id.speed_layout);
		mCaloriesLayout = (RelativeLayout) mPage1
				.findViewById(R.id.cal_layout);
		mDistanceLayout = (RelativeLayout) mPage1
				.findViewById(R.id.dis_layout);
		mDataSpeed = (TextView) mPage1.findViewById(R.id.data_speed);
		mDataSpeedUnit = (TextView) mPage1.findViewById(R.id.speed_unit);
		mDataCalories = (TextView) mPage1.findViewById(R.id.data_calories);
		mDataDistance = (TextView) mPage1.findViewById(R.id.data_distance);
		mDataDistanceUnit = (TextView) mPage1.findViewById(R.id.dis_unit);
		/* Data Page 2 */
		mTimeLayout = (RelativeLayout) mPage2
				.findViewById(R.id.time_layout);
		mAvgSpeedLayout = (RelativeLayout) mPage2
				.findViewById(R.id.avg_speed_layout);
		mMaxSpeedLayout = (RelativeLayout) mPage2
				.findViewById(R.id.max_speed_layout);
		mDataTime = (TextView) mPage2.findViewById(R.id.data_time);
		mDataAvgSpeed = (TextView) mPage2.findViewById(R.id.data_avg_speed);
		mDataAvgSpeedUnit = (TextView) mPage2
				.findViewById(R.id.avg_speed_unit);
		mDataMaxSpeed = (TextView) mPage2.findViewById(R.id.data_max_speed);
		mDataMaxSpeedUnit = (TextView) mPage2
				.findViewById(R.id.max_speed_unit);
		/* Data Page 3 */
		mStepLayout = (RelativeLayout) mPage3.findViewById(R.id.step_layout);
		mDataStep = (TextView) mPage3.findViewById(R.id.data_step);
		mDataStepUnit = (TextView) mPage3.findViewById(R.id.step_unit);
		/* Title */
		mDataSpeedTitle = (TextView) mPage1.findViewById(R.id.title_1);
		mDataCaloriesTitle = (TextView) mPage1.findViewById(R.id.title_2);
		mDataDistanceTitle = (TextView) mPage1.findViewById(R.id.title_3);
		mDataTimeTitle = (TextView) mPage2.findViewById(R.id.title_4);
		mDataAvgSpeedTitle = (TextView) mPage2.findViewById(R.id.title_5);
		mDataMaxSpeedTitle = (TextView) mPage2.findViewById(R.id.title_6);
		mDataStepTitle = (TextView) mPage3.findViewById(R.id.title_7);
		mDataCaloriesUnit = (TextView) mPage1.findViewById(R.id.cal_unit);

		/* Basic UI */
		setContentView(R.layout.activity_step);

		/* Component Find By ID */
		mPager = (ViewPager) findViewById(R.id.step_datas);
		mDotLayout = (LinearLayout) findViewById(R.id.dot_layout);
		mDisplayData = (TextView) findViewById(R.id.data_display);
		mDisplayUnit = (TextView) findViewById(R.id.data_display_unit);
		mStepHour = (TextView) findViewById(R.id.display_hour);
		mStepMin = (TextView) findViewById(R.id.display_min);
		mStepSec = (TextView) findViewById(R.id.display_sec);
		mHeartRate = (TextView) findViewById(R.id.heart_rate);
		mStartBtn = (ImageView) findViewById(R.id.start_btn);
		mCircle = (MyPaintView) findViewById(R.id.my_circle);
		mMapCircle = (MyPaintView) findViewById(R.id.map_my_circle);
		mMapStart = (ImageView) findViewById(R.id.map_start_btn);
		mBackBtn = (ImageView) findViewById(R.id.btn_back);
		mBTBtn = (ImageView) findViewById(R.id.bt);
		mTrainingTime = (ImageView) findViewById(R.id.traning_1);
		mBtnData = (ImageView) findViewById(R.id.btn_data);
		mBtnMap = (ImageView) findViewById(R.id.btn_map);
		mHeartRateImg1 = (ImageView) findViewById(R.id.img_heart_rate_1);
		mHeartRateImg2 = (ImageView) findViewById(R.id.img_heart_rate_2);
		mSportImg = (ImageView) findViewById(R.id.img_mode);
		mSelectIcon = (ImageView) findViewById(R.id.select_icon);
		mMapTime = (TextView) findViewById(R.id.map_time);
		mMapDistance = (TextView) findViewById(R.id.map_distance);
		mMapDistanceUnit = (TextView) findViewById(R.id.map_distance_unit);
		mMapCalories = (TextView) findViewById(R.id.map_cal);
		mTitle = (TextView) findViewById(R.id.sport_title);
		mSwitchLayout = (RelativeLayout) findViewById(R.id.switch_view_layout);
		mMyLocation = (ImageView) findViewById(R.id.btn_my_location);
		mDataLayout = (RelativeLayout) findViewById(R.id.data_layout);
		mMapLayout = (RelativeLayout) findViewById(R.id.step_map_layout);

		// Change Title of Display
		changeTextColor(mSelectLayout);

		// Initial
		mBtnData.setSelected(true);
		mListViews.add(mPage1); /* 統計項目 */
		mListViews.add(mPage2); /* 統計項目 */
		mListViews.add(mPage3); /* 統計項目 */

		// 碼錶模式初始化
		mAdapter = new MyPagerAdapter();
		mAdapter.setViews(mListViews);
		mPager.setAdapter(mAdapter);

		// 利用傳遞的Intent去得到是哪一種運動模式
		mExerciseMode = Utility.SportType.valueOf(getIntent().getIntExtra(
				"mode", Utility.SportType.SPORT_STEP.getSportID()));

		// 設定部分UI、模式(步行/跑步)
		if (mExerciseMode == Utility.SportType.SPORT_RUN) {
			mBtnData.setVisibility(View.GONE);
			mBtnMap.setVisibility(View.GONE);
			mSportImg.setImageResource(R.drawable.mode7);
			mTitle.setText(getResources().getString(R.string.item_run));
		} else if (mExerciseMode == Utility.SportType.SPORT_STEP) {
			// Google Map
			if (mMap == null) {
				// The map is configured only when getMap returns one.
				SupportMapFragment mapFrag = ((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map));
				mMap = mapFrag.getMap();
				if (mMap != null) {
					// 設定為一般地圖模式
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					mMap.getUiSettings().setZoomControlsEnabled(false);
					mMap.getUiSettings().setMyLocationButtonEnabled(false);
					// 設定取得定位資訊的座標點
					mMap.setMyLocationEnabled(true);
				}
			}
			// GPS listening starts only if the GPS provider is already on; otherwise the start
			// button asks the user to turn it on, and onActivityResult checks again.
			mGPSEnable = initLocationProvider();
			mTitle.setText(getResources().getString(R.string.item_step));
			if (mGPSEnable)
				whereAmI();
		}

		// Listener
		mSpeedLayout.setOnClickListener(this);
		mCaloriesLayout.setOnClickListener(this);
		mDistanceLayout.setOnClickListener(this);
		mTimeLayout.setOnClickListener(this);
		mAvgSpeedLayout.setOnClickListener(this);
		mMaxSpeedLayout.setOnClickListener(this);
		mStepLayout.setOnClickListener(this);
		mMapStart.setOnClickListener(this);
		mMyLocation.setOnClickListener(this);
		mStartBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mBtnData.setOnClickListener(this);
		mBtnMap.setOnClickListener(this);
		mBTBtn.setOnClickListener(this);
		// The heart icons respond to taps only when Utility.isHeartRate() is true.
		if (Utility.isHeartRate()) {
			mHeartRateImg1.setOnClickListener(this);
			mHeartRateImg2.setOnClickListener(this);
		}

		// 一開始不顯示心跳率畫面
		mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
		// The rate label stays hidden until setupChat shows it on a connection.
		mHeartRateImg2.setVisibility(View.GONE);
		mHeartRate.setVisibility(View.GONE);

		// 一開始顯示步數資訊
		mDisplayData.setText(mDataStep.getText().toString());
		// The large display starts on steps, matching the initial mSelectLayout of 6.
		mDisplayUnit.setText(mDataStepUnit.getText().toString());

		// 控制viewpager兩側圓點圖示的數量
		dots = new ImageView[mListViews.size()];
		// One 20x20 dot per page is added to mDotLayout, and the first starts highlighted.
		for (int i = 0; i < mListViews.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(20, 20));
			dots[i] = imageView;
			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.now);
			} else {
				dots[i].setBackgroundResource(R.drawable.dot);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(10, 0, 10, 0);
			mDotLayout.addView(dots[i], layoutParams);
		}
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Highlights the dot for the selected page and resets the others; position % size
				// maps the page position onto a dot index.
				for (int i = 0; i < dots.length; i++) {
					dots[position % mListViews.size()]
							.setBackgroundResource(R.drawable.now);
					if (position % mListViews.size() != i) {
						dots[i].setBackgroundResource(R.drawable.dot);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	// 結束按鈕防呆Dialog
	void showConfirmDialog() {
		// The Dialog is made once and reused, but its view is inflated again on each call, so the
		// dialog fields point at the widgets of the current view.
		if (mSelectDialog == null)
			mSelectDialog = new Dialog(this, R.style.CustomDialogTheme);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.view_confirm_dialog, null);
		mDialogMsg = (TextView) dialogView.findViewById(R.id.dialog_text);
		mDialogOk = (TextView) dialogView.findViewById(R.id.btn_ok_text);
		mDialogCancel = (TextView) dialogView.findViewById(R.id.btn_cancel_text);
		mDialogClose = (ImageView) dialogView.findViewById(R.id.btn_close);
		mDialogBtnOk = (ImageView) dialogView.findViewById(R.id.btn_ok);
		mDialogBtnCancel = (ImageView) dialogView.findViewById(R.id.btn_cancel);
		mSelectDialog.setContentView(dialogView);

		mDialogOk.setText(getResources().getString(R.string.dialog_pause));
		mDialogCancel.setText(getResources().getString(R.string.dialog_end));
		mDialogMsg.setText(getResources().getString(R.string.dialog_end_sport));

		mDialogClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectDialog.dismiss();
			}
		});
		// 要停止運動-->暫停計時
		mDialogBtnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing from the dialog unbinds and stops the step service and pauses the timer,
				// while Utility.isTraining stays true; the next start press then takes the resume
				// path, which starts the service again.
				unbindStepService();
				stopStepService();
				Intent intent = new Intent(StepActivity.this, TimeService.class);
				intent.putExtra("MSG", TimeService.MSG_PAUSE_TIMER);
				startService(intent);
				mIsPause = true;

				if (wl.isHeld()) {
					wl.release();
				}

				mSelectDialog.dismiss();
				mStartBtn.setSelected(false);
				mMapStart.setSelected(false);
			}
		});
		// 按下確定結束運動
		mDialogBtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ending the session: clearing isTraining first stops the heart handler from
				// feeding the average and maximum. The timer is then stopped and the totals are
				// captured before the fields reset.
				Utility.isTraining = false;
				if (wl.isHeld()) {
					wl.release();
				}
				Intent intent = new Intent(StepActivity.this, TimeService.class);
				intent.putExtra("MSG", TimeService.MSG_STOP_TIMER);
				startService(intent);

				// Decimal figures are saved with exactly one digit in the default locale's format,
				// so 2.36 is stored as "2.4". avgSpeed is the km/h session average, while speed
				// copies the speed label text in whichever unit it shows.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(1);
				nf.setMinimumFractionDigits(1);
				RecordObject record = new RecordObject();
				record.calorie = nf.format(mTmpCal);
				record.time = Integer.toString(startTime);
				// The session's running average and maximum heart rate, "0" with no reading.
				record.avgHeart = Integer.toString(mProAvgHeartValue);
				record.maxHeart = Integer.toString(mProMaxHeartValue);
				record.date = Long.toString(System.currentTimeMillis());
				record.distance = nf.format(mDistanceValue);
				record.step = Integer.toString(mStepValue);
				record.maxSpeed = nf.format(mMaxSpeedValue);
				record.speed = mDataSpeed.getText().toString();
				record.avgSpeed = nf.format(mSpeedValue);
				// The track is stored under the record's date string, so the record and its path
				// share one key.
				if (traceOfMe != null) {
					TrackData.getInstance().writeData(StepActivity.this,
							record.date, traceOfMe);
				}

				switch (mExerciseMode) {
				// 步行/跑步 --> 儲存資料
				case SPORT_STEP:
					Utility.writeData(StepActivity.this,
							Utility.SportType.SPORT_STEP, record);
					break;
				case SPORT_RUN:
					Utility.writeData(StepActivity.this,
							Utility.SportType.SPORT_RUN, record);
					break;
				}
				// Clearing these flags makes the next start press begin a fresh session instead of
				// resuming.
				startTime = 0;
				mIsPause = false;
				mIsStart = false;

				unbindStepService();
				stopStepService();
				mIsRunning = false;
				mIsStartRec = false;
				mSelectDialog.dismiss();
				mStartBtn.setSelected(false);
				mMapStart.setSelected(false);

				// 進入個人運動記錄檔案
				Intent personalIntent = new Intent(StepActivity.this,
						PersonalRecordActivity.class);
				// The finished record and the mode go to PersonalRecordActivity.
				personalIntent.putExtra("mode", mExerciseMode.getSportID());
				personalIntent.putExtra("record", record);
				startActivity(personalIntent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

				// With GPS in use, the last known fix gets an End marker; provider is null in
				// running mode, so this step is skipped there.
				if (provider != null) {
					// 透過 LocationManager 服務來取得目前 GPS 定位資訊
					Location loc = locationMgr
							.getLastKnownLocation(provider);
					if (loc != null) {
						LatLng lat = new LatLng(loc.getLatitude(),
								loc.getLongitude());
						MarkerOptions endOpt = new MarkerOptions();
						endOpt.position(lat);
						endOpt.title("End");
						endOpt.draggable(false);
						endOpt.visible(true);
						endOpt.icon(BitmapDescriptorFactory
								.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						mMap.addMarker(endOpt);
					}
				}
			}
		});
		mSelectDialog.show();
	}

	// 選取不同區塊，文字字體顏色做變更
	void changeTextColor(int selectLayout) {
		// Colours the tile at selectLayout blue and sets mSelectIcon to its background, and turns
		// the other six white. Indices: 0 speed, 1 calories, 2 distance, 3 time, 4 average speed,
		// 5 maximum speed, 6 steps. The time tile has no unit label to colour.
		for (int i = 0; i < 7; i++) {
			switch (i) {
			case 0:
				if (selectLayout == i) {
					mDataSpeedTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataSpeed.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataSpeedUnit.setTextColor(getResources().getColor(
							R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg1);
				} else {
					mDataSpeedTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataSpeed.setTextColor(getResources().getColor(R.color.white));
					mDataSpeedUnit.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			case 1:
				if (selectLayout == i) {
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
					mDataCalories.setTextColor(getResources().getColor(R.color.white));
					mDataCaloriesUnit.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			case 2:
				if (selectLayout == i) {
					mDataDistanceTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataDistance.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataDistanceUnit.setTextColor(getResources().getColor(
							R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg3);
				} else {
					mDataDistanceTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataDistance.setTextColor(getResources().getColor(R.color.white));
					mDataDistanceUnit.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			case 3:
				if (selectLayout == i) {
					mDataTimeTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataTime.setTextColor(getResources().getColor(
							R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg4);
				} else {
					mDataTimeTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataTime.setTextColor(getResources().getColor(R.color.white));
				}
				break;
			case 4:
				if (selectLayout == i) {
					mDataAvgSpeedTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataAvgSpeed.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataAvgSpeedUnit.setTextColor(getResources().getColor(
							R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg6);
				} else {
					mDataAvgSpeedTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataAvgSpeed.setTextColor(getResources().getColor(R.color.white));
					mDataAvgSpeedUnit.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			case 5:
				if (selectLayout == i) {
					mDataMaxSpeedTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataMaxSpeed.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataMaxSpeedUnit.setTextColor(getResources().getColor(
							R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg8);
				} else {
					mDataMaxSpeedTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataMaxSpeed.setTextColor(getResources().getColor(R.color.white));
					mDataMaxSpeedUnit.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			case 6:
				if (selectLayout == i) {
					mDataStepTitle.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataStep.setTextColor(getResources().getColor(
							R.color.text_blue));
					mDataStepUnit.setTextColor(getResources().getColor(
							R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg5);
				} else {
					mDataStepTitle.setTextColor(getResources().getColor(
							R.color.white));
					mDataStep.setTextColor(getResources().getColor(R.color.white));
					mDataStepUnit.setTextColor(getResources().getColor(
							R.color.white));
				}
				break;
			}
		}
	}

	/**
	 * Handles every button. Tile taps choose what the large display mirrors, the two start buttons
	 * drive the session, and the rest switch panes, open other screens or recentre the map.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 到目前的選取的功能放大日數據區域
		case R.id.speed_layout:
			// Each tile case stores its index, so later updates keep the large display in sync,
			// and copies the tile's current text at once; time uses 30 sp and the others 40 sp.
			mSelectLayout = 0;
			changeTextColor(mSelectLayout);
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			mDisplayData.setText(mDataSpeed.getText().toString());
			mDisplayUnit.setText(mDataSpeedUnit.getText().toString());
			break;
		case R.id.cal_layout:
			mSelectLayout = 1;
			changeTextColor(mSelectLayout);
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			mDisplayData.setText(mDataCalories.getText().toString());
			mDisplayUnit.setText(this.getResources().getString(
					R.string.kcal));
			break;
		case R.id.dis_layout:
			mSelectLayout = 2;
			changeTextColor(mSelectLayout);
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			mDisplayData.setText(mDataDistance.getText().toString());
			mDisplayUnit.setText(mDataDistanceUnit.getText().toString());
			break;
		case R.id.time_layout:
			mSelectLayout = 3;
			changeTextColor(mSelectLayout);
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			mDisplayData.setText(mDataTime.getText().toString());
			mDisplayUnit.setText("");
			break;
		case R.id.avg_speed_layout:
			mSelectLayout = 4;
			changeTextColor(mSelectLayout);
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			mDisplayData.setText(mDataAvgSpeed.getText().toString());
			mDisplayUnit.setText(mDataAvgSpeedUnit.getText().toString());
			break;
		case R.id.max_speed_layout:
			mSelectLayout = 5;
			changeTextColor(mSelectLayout);
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			mDisplayData.setText(mDataMaxSpeed.getText().toString());
			mDisplayUnit.setText(mDataMaxSpeedUnit.getText().toString());
			break;
		case R.id.step_layout:
			mSelectLayout = 6;
			changeTextColor(mSelectLayout);
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			mDisplayData.setText(mDataStep.getText().toString());
			mDisplayUnit.setText(this.getResources()
					.getString(R.string.step_count));
			break;
		case R.id.start_btn:
		case R.id.map_start_btn:
			// Both start buttons share one state machine: not training starts a session, training
			// and paused resumes, training and running opens the end dialog. Walking adds a GPS
			// gate in front; running skips it.
			if (mExerciseMode == Utility.SportType.SPORT_STEP) {
				// 要開始做步行運動一定要打開GPS功能
				if (!mGPSEnable) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							this);
					alertDialog
							.setTitle(
									getResources().getString(
											R.string.dialog_title))
							.setMessage(
									getResources().getString(
											R.string.dialog_gps_msg))
							.setPositiveButton(
									getResources().getString(
											R.string.dialog_gps_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent enableIntent = new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											startActivityForResult(
													enableIntent, REQUEST_ENABLE_GPS);
										}
									})
							.setNegativeButton(
									getResources().getString(
											R.string.dialog_ignore), null)
							.show();
				} else { // GPS已開啟才能執行運動
					if (!Utility.isTraining) {
						Utility.isTraining = true;
						mStartBtn.setSelected(true);
						mMapStart.setSelected(true);
						mTotalDis = 0;
						mIsStart = true;
						// The wake lock made in onResume keeps the screen on. It is acquired here
						// and on resume, and released on pause and end. resetValues runs next: while
						// no StepService is bound, it zeroes the labels and the saved "state"
						// counters before the service starts.
						wl.acquire(); // 取得裝置鎖定狀態

						// Reset Values
						resetValues(true);
						// 以下是含秒數的步行運動模式
						// Read from preferences to see if the service was
						// previously
						// started, and if so, bind to it.
						mSettings = PreferenceManager
								.getDefaultSharedPreferences(this);
						mPedometerSettings = new PedometerSettings(mSettings);

						// The service is started and bound when it is not running here and
						// PedometerSettings.isNewStart() holds; if it already runs, it is only
						// bound. clearServiceRunning is then called on the settings.
						if (!mIsRunning && mPedometerSettings.isNewStart()) {
							startStepService();
							bindStepService();
						} else if (mIsRunning) {
							bindStepService();
						}
						mPedometerSettings.clearServiceRunning();

						startTime = 0;
						mTmpCal = 0;
						mResetCal = 0;
						mIsStartRec = true;
						// The old path, line and map markers are removed before a new session
						// begins.
						if (traceOfMe != null) {
							traceOfMe.clear();
						}
						if (mPolyline != null) {
							mPolyline.remove();
						}
						if (mMap != null) {
							mMap.clear();
						}
						// If a fix is already held, the last known location gets the start marker
						// and becomes the first trace point.
						if (mIsFixLocale) {
							Location loc = locationMgr
									.getLastKnownLocation(provider);
							LatLng lat = new LatLng(loc.getLatitude(),
									loc.getLongitude());
							MarkerOptions markerOpt = new MarkerOptions();
							markerOpt.position(lat);
							markerOpt.title("start");
							markerOpt.draggable(false);
							markerOpt.visible(true);
							markerOpt.icon(BitmapDescriptorFactory
									.defaultMarker(BitmapDescriptorFactory.HUE_RED));
							mMap.addMarker(markerOpt);
							updateWithNewLocation(loc);
						}

						mIsPause = false;

						Intent intent = new Intent(StepActivity.this,
								TimeService.class);
						intent.putExtra("MSG", TimeService.MSG_START_TIMER);
						startService(intent);
					} else {
						// Resuming starts and binds the service again, because pausing stopped it,
						// and sends MSG_RESUME_TIMER instead of a fresh start.
						if (mIsPause) {
							mStartBtn.setSelected(true);
							mMapStart.setSelected(true);
							startStepService();
							bindStepService();
							mIsPause = false;
							wl.acquire();
							Intent intent = new Intent(StepActivity.this,
									TimeService.class);
							intent.putExtra("MSG", TimeService.MSG_RESUME_TIMER);
							startService(intent);
						} else
							showConfirmDialog();
					}
				}
			} else {
				// Running mode repeats the walking start and resume steps without the GPS check.
				if (!Utility.isTraining) {
					Utility.isTraining = true;
					mStartBtn.setSelected(true);
					mMapStart.setSelected(true);
					mTotalDis = 0;
					mIsStart = true;
					wl.acquire(); // 取得裝置鎖定狀態

					// Reset Values
					resetValues(true);

					// 跑步運動模式
					// Read from preferences to see if the service was
					// previously
					// started, and if so, bind to it.
					mSettings = PreferenceManager
							.getDefaultSharedPreferences(this);
					mPedometerSettings = new PedometerSettings(mSettings);

					if (!mIsRunning && mPedometerSettings.isNewStart()) {
						startStepService();
						bindStepService();
					} else if (mIsRunning) {
						bindStepService();
					}
					mPedometerSettings.clearServiceRunning();

					startTime = 0;
					mTmpCal = 0;
					mResetCal = 0;
					mIsStartRec = true;
					if (traceOfMe != null)
						traceOfMe.clear();
					if (mPolyline != null)
						mPolyline.remove();
					if (mMap != null) {
						mMap.clear();
					}

					if (mIsFixLocale) {
						Location loc = locationMgr
								.getLastKnownLocation(provider);
						LatLng lat = new LatLng(loc.getLatitude(),
								loc.getLongitude());
						MarkerOptions markerOpt = new MarkerOptions();
						markerOpt.position(lat);
						markerOpt.title("start");
						markerOpt.draggable(false);
						markerOpt.visible(true);
						markerOpt.icon(BitmapDescriptorFactory
								.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						mMap.addMarker(markerOpt);
						updateWithNewLocation(loc);
					}

					mIsPause = false;
					Intent intent = new Intent(StepActivity.this,
							TimeService.class);
					intent.putExtra("MSG", TimeService.MSG_START_TIMER);
					startService(intent);
				} else {
					if (mIsPause) {
						mStartBtn.setSelected(true);
						mMapStart.setSelected(true);
						startStepService();
						bindStepService();
						mIsPause = false;
						wl.acquire();

						Intent intent = new Intent(StepActivity.this,
								TimeService.class);
						intent.putExtra("MSG", TimeService.MSG_RESUME_TIMER);
						startService(intent);
					} else
						showConfirmDialog();
				}
			}
			break;
		case R.id.img_heart_rate_1:
		case R.id.img_heart_rate_2:
			// If BT is not on, request that it be enabled.
			// setup() will then be called during onActivityResult
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// Otherwise, setup the chat session

			} else {
				// With Bluetooth on, the blinking stops and the device picker opens; a RESULT_OK
				// from it calls setupChat in onActivityResult.
				heartBeatHandler.removeMessages(0);
				// Launch the DeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(this, BluetoothActivity.class);
				serverIntent.setFlags(0);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.btn_back:
			// During a session, back goes through the end dialog instead of leaving the screen.
			if (Utility.isTraining) {
				showConfirmDialog();
				break;
			} else {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			break;
		case R.id.bt:
			Intent connect = new Intent(StepActivity.this,
					NFCAudioActivity.class);
			startActivity(connect);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_data:
			// Switches between the data and map panes; pressing the already selected one does
			// nothing.
			if (!mBtnData.isSelected()) {
				mBtnData.setSelected(true);
				mBtnMap.setSelected(false);
				mDataLayout.setVisibility(View.VISIBLE);
				mMapLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_map:
			if (!mBtnMap.isSelected()) {
				mBtnMap.setSelected(true);
				mBtnData.setSelected(false);
				mDataLayout.setVisibility(View.GONE);
				mMapLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_my_location:
			// Recentres on the map's own location dot only when it has one.
			if (mMap.getMyLocation() != null) {
				cameraFocusOnMe(mMap.getMyLocation().getLatitude(), mMap
						.getMyLocation().getLongitude());
			}

			break;
		}
	}

	/**
	 * Follows the same rule as the back button on screen.
	 */
	@Override
	public void onBackPressed() {
		if (Utility.isTraining)
			showConfirmDialog();
		else {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	// Reseting of data when click a new button
	private void resetValues(boolean updateDisplay) {
		// A new session's speeds and live map line start afresh, not from the last session's end.
		tmpDis = 0;
		tmpLoc = null;
		mSpeedValue = 0;
		mMaxSpeedValue = 0;
		// With a bound, running service, its own resetValues is used. Otherwise the labels and
		// heart figures are zeroed here, and the saved "state" counters only when updateDisplay is
		// true.
		if (mService != null && mIsRunning) {
			mService.resetValues();
		} else {
			mDataSpeed.setText("0.0");
			mDataDistance.setText("0.0");
			mDataSpeed.setText("0.0");
			mDataCalories.setText("0.0");
			mDataAvgSpeed.setText("0.0");
			mDataMaxSpeed.setText("0.0");

			mMapDistance.setText("0.0");
			mMapTime.setText("00:00:00");

			mHeartRate.setText("--");
			mHeartCount = 0;
			mProMaxHeartValue = 0;
			mProAvgHeartValue = 0;

			SharedPreferences state = getSharedPreferences("state", 0);
			SharedPreferences.Editor stateEditor = state.edit();
			if (updateDisplay) {
				stateEditor.putInt("steps", 0);
				stateEditor.putInt("pace", 0);
				stateEditor.putFloat("distance", 0);
				stateEditor.putFloat("speed", 0);
				stateEditor.putFloat("calories", 0);
				stateEditor.commit();
			}
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");

		// The wake lock object is made on the first resume and kept, so a lock held through a
		// pause of the screen is still the one that pausing or ending releases. ON_AFTER_RELEASE
		// keeps the screen on for a short time after release.
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (wl == null)
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, TAG);
		// Bluetooth Device
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

			// Performing this check in onResume() covers the case in which BT
			// was
			// not enabled during onStart(), so we were paused to enable it...
			// onResume() will be called when ACTION_REQUEST_ENABLE activity
			// returns.
			if (mChatService != null) {
				// Only if the state is STATE_NONE, do we know that we haven't
				// started already
				if (mChatService.getState() == BluetoothService.STATE_NONE) {
					// Start the Bluetooth chat services
					mChatService.start();
				}
			} else {
				// The heart-rate service instance is created with mHeartRateHandler as its receiver.
				// When it is already connected, the heart display is set up at once.
				mChatService = BluetoothService.getHeartRateDeviceInstance(this,
						mHeartRateHandler);
				// 已連線時直接設定心跳率畫面
				if (mChatService.getState() == BluetoothService.STATE_CONNECTED) {
					setupChat();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stop the Bluetooth chat services
		if (mChatService != null) {
			mChatService.clearHandler();
			mChatService.stop();
		}
		unregisterReceiver(mTimeReceiver);
		// The blinking heart and the no-signal check stop with the screen, which also lets go of
		// the wake lock and of the step service it is bound to.
		heartBeatHandler.removeMessages(0);
		mNoHeartMsgHandler.removeMessages(0);
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		unbindStepService();

		// Cancel Get GPS
		if (mExerciseMode == Utility.SportType.SPORT_STEP) {
			// Location listeners exist only in walking mode, and the status listener was added
			// only when GPS was on.
			locationMgr.removeUpdates(locationListener);
			if (mGPSEnable)
				locationMgr.removeGpsStatusListener(gpsListener);
		}
	}

	/**
	 * Asks for 300 seconds of discoverability unless the adapter is already connectable and
	 * discoverable.
	 */
	private void ensureDiscoverable() {
		if (D)
			Log.d(TAG, "ensure discoverable");
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Sends a message.
	 * 
	 * @param message
	 *            A string of text to send.
	 */
	private void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, "not_connected", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			// mOutStringBuffer is created in setupChat, which has to run before a send reaches
			// this line.
			mChatService.write(send);

			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}

	/**
	 * Converts bytes to an upper-case hex string separated by spaces, e.g.
	 * 47 41 74 74 72 69 62 75 74 65 0D 0A
	 * 
	 * @param b
	 *            The bytes to convert.
	 * @param length
	 *            The number of bytes to convert.
	 */
	public static String byte2HexStr(byte[] b, int length) {
		// Writes each of the first length bytes as two upper-case hex digits, padding single
		// digits with 0 and separating them with spaces. Example: {0x0A, 0xFF} with length 2 gives
		// "0A FF". length must not exceed b.length.
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < length; n++) {
			// & 0xFF turns a negative byte such as -1 into 255 instead of a sign-extended int.
			stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			sb.append(" ");
		}
		return sb.toString().toUpperCase().trim();
	}

	/**
	 * Fetches the heart-rate service instance tied to mHeartRateHandler, shows the rate label with
	 * the active heart image and starts the blink loop.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");

		mChatService = BluetoothService.getHeartRateDeviceInstance(this,
				mHeartRateHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
		mHeartRateImg1.setImageResource(R.drawable.heartbeat1);
		mHeartRate.setVisibility(View.VISIBLE);
		heartBeatHandler.sendEmptyMessage(0);
	}

	// The action listener for the EditText widget, to listen for the enter key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		// Sends the field's text on a key-up with IME_NULL, and returns true in every case.
		public boolean onEditorAction(TextView view, int actionId,
				KeyEvent event) {
			// If the action is a key-up event on the return key, send the
			// message
			if (actionId == EditorInfo.IME_NULL
					&& event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();
				sendMessage(message);
			}
			if (D)
				Log.i(TAG, "END onEditorAction");
			return true;
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				setupChat();
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so pick a device to connect
				Intent serverIntent = new Intent(this, BluetoothActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "BT not enabled", Toast.LENGTH_SHORT)
						.show();
				mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
				mHeartRate.setVisibility(View.GONE);
			}
			break;
		case REQUEST_ENABLE_GPS:
			// The GPS settings screen is checked again whatever result code it returns, and
			// listening starts if GPS is now on.
			mGPSEnable = initLocationProvider();
			if (mGPSEnable)
				whereAmI();
			break;
		}
	}

	// Step Counter Service
	private void startStepService() {
		// mIsRunning blocks a second startService while one is running.
		if (!mIsRunning) {
			Log.i(TAG, "[SERVICE] Start");
			mIsRunning = true;
			startService(new Intent(StepActivity.this, StepService.class));
		}
	}

	private void bindStepService() {
		Log.i(TAG, "[SERVICE] Bind");
		// The two flags are separate bits, so + gives the same value as |. mIsBind keeps the
		// result for unbindStepService.
		mIsBind = bindService(new Intent(StepActivity.this, StepService.class),
				mConnection, Context.BIND_AUTO_CREATE + Context.BIND_DEBUG_UNBIND);
	}

	private void unbindStepService() {
		Log.i(TAG, "[SERVICE] Unbind");
		if (mIsBind) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBind = false;
		}
	}

	private void stopStepService() {
		Log.i(TAG, "[SERVICE] Stop");
		// stopService is sent only once a connection has set mService; mIsRunning is cleared
		// either way.
		if (mService != null) {
			Log.i(TAG, "[SERVICE] stopService");
			stopService(new Intent(StepActivity.this, StepService.class));
		}
		mIsRunning = false;
	}

	// 計時狀態接收器
	private class TimeServiceReceiver extends BroadcastReceiver {
		/**
		 * Runs on each TimeService tick carrying the elapsed seconds and drives all per-second
		 * work: clock labels, both progress circles, speeds, calories, and the large display for
		 * tiles 0, 1, 3, 4 and 5.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TimeService.TIME_CHANGED_ACTION)) {
				startTime = intent.getIntExtra("time", 0);
				// Example: 3725 s gives 1 h, 2 min, 5 s, shown as 01:02:05; hour % 100 keeps the
				// hour to two digits.
				int hour = startTime / 60 / 60;
				int minutes = (startTime % 3600) / 60;
				int seconds = startTime % 60;
				String sHour = String.format("%02d", hour % 100);
				String sMin = String.format("%02d", minutes);
				String sSec = String.format("%02d", seconds);

				mStepHour.setText(sHour);
				mStepMin.setText(sMin);
				mStepSec.setText(sSec);
				mCircle.setAngle(175, seconds);
				mCircle.invalidate();
				mMapCircle.setAngle(80, seconds);
				mMapCircle.invalidate();

				mMapTime.setText(sHour + ":" + sMin + ":" + sSec);
				mDataTime.setText(sHour + ":" + sMin + ":" + sSec);
				if (mSelectLayout == 3) {
					mDisplayData.setText(sHour + ":" + sMin + ":" + sSec);
					mDisplayUnit.setText("");
				}

				double secondSpeed = 0;
				float interval = 1;
				// With interval 1 this runs on every tick after 0: the km moved since the last
				// tick times 3600 is the speed over that second. Example: 0.002 km in one second
				// gives 7.2 km/h. tmpDis then moves up to the current distance.
				if (startTime != 0 && startTime % interval == 0) {
					secondSpeed = (mDistanceValue - tmpDis) * (3600 / interval);
					tmpDis = mDistanceValue;
				}
				// Session average in km/h. Example: 0.5 km after 600 s gives 3.0.
				mSpeedValue = mDistanceValue / startTime * 3600;
				if (secondSpeed > mMaxSpeedValue) {
					mMaxSpeedValue = (float) secondSpeed;
				}

				Log.e("TAG", "mDistanceValue:" + mDistanceValue + ","
						+ mTmpCal);
				// 依每秒速度區間累加熱量
				switch (mExerciseMode) {
				// Each tick adds the weight from Utility.getWeight times a factor picked by the
				// one-second speed band; a speed of 0, or one in none of the closed bands, adds
				// nothing.
				case SPORT_STEP:
					if ((secondSpeed > 0)
							&& (secondSpeed <= 3.9f)) {
						mTmpCal += Utility.getWeight(context)
								* 0.00069500005f;
					} else if ((secondSpeed >= 4.0)
							&& (secondSpeed <= 6.0)) {
						mTmpCal += Utility.getWeight(context)
								* 0.0008616667f;
					} else if (secondSpeed >= 6.1f) {
						mTmpCal += Utility.getWeight(context)
								* 0.0012233333f;
					}
					break;
				case SPORT_RUN:
					if ((secondSpeed > 0)
							&& (secondSpeed <= 4.8f)) {
						mTmpCal += Utility.getWeight(context)
								* 0.0008616667f;
					} else if ((secondSpeed >= 4.9f)
							&& (secondSpeed <= 6.4f)) {
						mTmpCal += Utility.getWeight(context)
								* 0.0015f;
					} else if ((secondSpeed >= 6.5)
							&& (secondSpeed <= 8.7f)) {
						mTmpCal += Utility.getWeight(context)
								* 0.0026116667f;
					} else if ((secondSpeed >= 8.8f)
							&& (secondSpeed <= 16.0)) {
						mTmpCal += Utility.getWeight(context)
								* 0.0036666666f;
					}
					break;
				}
				// Units are read on every tick, so a changed unit setting shows on the next
				// second.
				int unit = Utility.getUnit(context);
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(1);
				nf.setMinimumFractionDigits(1);

				// Speed Calculate
				if (mSpeedValue <= 0) {
					// A zero or negative average shows "0.0", with the unit label still set.
					mDataSpeed.setText("0.0");
					if (unit == Utility.unitMetric)
						mDataSpeedUnit.setText(getResources().getString(
								R.string.kph));
					else
						mDataSpeedUnit.setText(getResources().getString(
								R.string.mph));

					if (mSelectLayout == 0) {
						if (unit == Utility.unitMetric) {
							mDisplayData.setText("0.0");
							mDisplayUnit.setText(getResources().getString(
									R.string.kph));
						} else {
							mDisplayData.setText("0.0");
							mDisplayUnit.setText(getResources().getString(
									R.string.mph));
						}
					}
				} else {
					if (unit == Utility.unitMetric) {
						mDataSpeed.setText("" + nf.format(mSpeedValue));
						mDataSpeedUnit
								.setText(getResources().getString(R.string.kph));
					} else {
						// mph is km/h divided by the km per mile. Example: 8.0 km/h shows as 5.0 mph
						// (4.97 rounded to one decimal).
						mDataSpeed.setText(""
								+ nf.format(mSpeedValue / Utility.kmConvert));
						mDataSpeedUnit.setText(getResources().getString(
								R.string.mph));
					}

					if (mSelectLayout == 0) {
						if (unit == Utility.unitMetric) {
							mDisplayData.setText(nf.format(mSpeedValue) + "");
							mDisplayUnit.setText(getResources().getString(
									R.string.kph));
						} else {
							mDisplayData.setText(nf
									.format(mSpeedValue / Utility.kmConvert)
									+ "");
							mDisplayUnit.setText(getResources().getString(
									R.string.mph));
						}
					}
				}
				// Average and maximum speed, in the chosen unit like the speed above
				float speedConvert = unit == Utility.unitMetric ? 1 : Utility.kmConvert;
				String speedUnit = getResources().getString(unit == Utility.unitMetric ? R.string.kph : R.string.mph);
				mDataAvgSpeed.setText(nf.format(mSpeedValue / speedConvert));
				mDataAvgSpeedUnit.setText(speedUnit);
				mDataMaxSpeed.setText(nf.format(mMaxSpeedValue / speedConvert));
				mDataMaxSpeedUnit.setText(speedUnit);
				// Tiles 4 and 5 mirror the label text that was just set.
				if (mSelectLayout == 4 || mSelectLayout == 5) {
					mDisplayData.setText((mSelectLayout == 4 ? mDataAvgSpeed : mDataMaxSpeed).getText());
					mDisplayUnit.setText(speedUnit);
				}
				// At each nonzero multiple of 1000000 steps the current calorie total becomes the
				// new base, so shown calories restart when the step display wraps at that figure
				// in mHandler.
				if ((mStepValue > 0) && (mStepValue % 1000000) == 0) {
					mResetCal = mTmpCal;
				}
				// Shown calories are total minus base, modulo 1000000; anything under 0.1 shows
				// "0.0".
				if (((mTmpCal - mResetCal) % 1000000) < 0.1f) {
					mDataCalories.setText("0.0");
					mMapCalories.setText("0.0");
				} else {
					mDataCalories.setText("" + nf.format((mTmpCal - mResetCal)
							% 1000000));
					mMapCalories.setText("" + nf.format((mTmpCal - mResetCal)
							% 1000000));
				}

				if (mSelectLayout == 1) {
					if (((mTmpCal - mResetCal) % 1000000) < 0.1f) {
						mDisplayData.setText("0.0");
					} else {
						mDisplayData.setText(nf.format((mTmpCal - mResetCal)
								% 1000000)
								+ "");
					}
					mDisplayUnit.setText(getResources().getString(
							R.string.kcal));
				}
			}
		}
	}

	// ---------------------------------------------------
	// 步行模式 (步數、熱量、距離、Google地圖)
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_LOST = 6;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes that onActivityResult tells apart.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_ENABLE_GPS = 3;
	/**
	 * Packet assembly state for mHeartRateHandler: bytes counts the bytes since the last packet,
	 * and the strings hold the hex of each field.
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

	// 測試用經緯度(模擬移動軌跡)
	double lng = 120.684052;
	double lat = 23.754596;
	/**
	 * Moves a point 0.0001 degrees north and east each second, recentring the map and adding a
	 * trace segment each time; it runs only once something sends it a message.
	 */
	Handler mTest = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			cameraFocusOnMe(lat, lng);
			trackToMe(lat, lng);
			lat += 0.0001;
			lng += 0.0001;
			sendEmptyMessageDelayed(0, 1000);
		}
	};

	// 計步服務連線
	private ServiceConnection mConnection = new ServiceConnection() {
		// Keeps the service instance, registers mCallback for its updates and has it reload its
		// settings. mService is set to null only on an unexpected disconnect, not by
		// unbindStepService.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((StepService.StepBinder) service).getService();

			mService.registerCallback(mCallback);
			mService.reloadSettings();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	/**
	 * Service callbacks are passed to mHandler as messages, so label changes run on the main
	 * thread where mHandler was created.
	 */
	private StepService.ICallback mCallback = new StepService.ICallback() {
		public void stepsChanged(int value) {
			mHandler.sendMessage(mHandler.obtainMessage(STEPS_MSG, value, 0));
		}

		public void paceChanged(int value) {
			mHandler.sendMessage(mHandler.obtainMessage(PACE_MSG, value, 0));
		}

		// Floats travel as an int arg1 scaled by 1000 and are divided back in mHandler. Example:
		// 1.2345 km becomes 1234 and then 1.234 km.
		public void distanceChanged(float value) {
			mHandler.sendMessage(mHandler.obtainMessage(DISTANCE_MSG,
					(int) (value * 1000), 0));
		}

		public void speedChanged(float value) {
			mHandler.sendMessage(mHandler.obtainMessage(SPEED_MSG,
					(int) (value * 1000), 0));
		}

		public void caloriesChanged(float value) {
			mHandler.sendMessage(mHandler.obtainMessage(CALORIES_MSG,
					(int) (value), 0));
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Unit and number format are read per message, so a changed unit setting shows on the
			// next update.
			int unit = Utility.getUnit(StepActivity.this);
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			nf.setMinimumFractionDigits(1);
			switch (msg.what) {

			case STEPS_MSG:
				// The step label wraps at 1000000 steps.
				mStepValue = msg.arg1;
				if (mStepValue == 0) {
					mDataStep.setText("0");
				} else {
					mDataStep.setText("" + (mStepValue % 1000000));
				}

				if (mSelectLayout == 6) {
					if (mStepValue == 0) {
						mDisplayData.setText("0");
					} else {
						mDisplayData.setText("" + (mStepValue % 1000000));
						mDisplayUnit.setText(getResources().getString(
								R.string.step_count));
					}
				}
				break;

			// 不用管
			case PACE_MSG:
				break;
			case DISTANCE_MSG:
				// The service distance is taken as km and also feeds the timer's speed maths. At
				// or below 0.1 it shows "0.0"; otherwise it shows one decimal, divided by
				// Utility.kmConvert for miles.
				mDistanceValue = msg.arg1 / 1000f;
				if (mDistanceValue <= .1f) {
					mDataDistance.setText("0.0");
					mMapDistance.setText("0.0");
					if (unit == Utility.unitMetric) {
						mDataDistanceUnit.setText(getResources().getString(
								R.string.km));
						mMapDistanceUnit.setText(getResources().getString(
								R.string.km));
					} else {
						mDataDistanceUnit.setText(getResources().getString(
								R.string.mile));
						mMapDistanceUnit.setText(getResources().getString(
								R.string.mile));
					}
					if (mSelectLayout == 2) {
						if (unit == Utility.unitMetric) {
							mDisplayData.setText("0.0");
							mDisplayUnit.setText(getResources().getString(
									R.string.km));
						} else {
							mDisplayData.setText("0.0");
							mDisplayUnit.setText(getResources().getString(
									R.string.mile));
						}
					}
				} else {
					if (unit == Utility.unitMetric) {
						mDataDistance.setText("" + nf.format(mDistanceValue));
						mDataDistanceUnit.setText(getResources().getString(
								R.string.km));

						mMapDistance.setText("" + nf.format(mDistanceValue));
						mMapDistanceUnit.setText(getResources().getString(
								R.string.km));
					} else {
						mDataDistance.setText(""
								+ nf.format(mDistanceValue / Utility.kmConvert));
						mDataDistanceUnit.setText(getResources().getString(
								R.string.mile));
						mMapDistance.setText(""
								+ nf.format(mDistanceValue / Utility.kmConvert));
						mMapDistanceUnit.setText(getResources().getString(
								R.string.mile));
					}
					if (mSelectLayout == 2) {
						if (unit == Utility.unitMetric) {
							mDisplayData.setText(nf.format(mDistanceValue)
									+ "");
							mDisplayUnit.setText(getResources().getString(
									R.string.km));
						} else {
							mDisplayData.setText(nf
									.format(mDistanceValue / Utility.kmConvert)
									+ "");
							mDisplayUnit.setText(getResources().getString(
									R.string.mile));
						}
					}
				}
				break;
			case CALORIES_MSG:

				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	// Map Listener
	int i = 0;
	/**
	 * On the first fix it sets mIsFixLocale once; if a session is already recording, it places the
	 * start marker and the first trace point there.
	 */
	GpsStatus.Listener gpsListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Log.d(TAG, "GPS_EVENT_FIRST_FIX");
				if (!mIsFixLocale) {
					mIsFixLocale = true;
					if (mIsStartRec) {
						// 透過 LocationManager 服務來取得目前 GPS 定位資訊
						Location loc = locationMgr
								.getLastKnownLocation(provider);
						LatLng lat = new LatLng(loc.getLatitude(),
								loc.getLongitude());
						MarkerOptions markerOpt = new MarkerOptions();
						markerOpt.position(lat);
						markerOpt.title("start");
						markerOpt.draggable(false);
						markerOpt.visible(true);
						markerOpt
								.icon(BitmapDescriptorFactory
										.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						mMap.addMarker(markerOpt);
						updateWithNewLocation(loc);
					}
				}
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				Log.d(TAG, "GPS_EVENT_SATELLITE_STATUS");
				// On every fifth satellite-status event it walks up to maxSatellites + 1
				// satellites and resets the counter.
				i++;
				GpsStatus gpsStatus = locationMgr.getGpsStatus(null);
				int maxSatellites = gpsStatus.getMaxSatellites();
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
						.iterator();
				if (i == 5) {
					for (int count = 0; iters.hasNext() && count <= maxSatellites; count++) {
						GpsSatellite satellite = iters.next();
					}
					i = 0;
				}

				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				Log.d(TAG, "GPS_EVENT_STOPPED");
				break;
			}
		}
	};

	/**
	 * Uses only the GPS provider: sets provider and returns true when it is enabled, otherwise
	 * sets provider to null and returns false.
	 */
	private boolean initLocationProvider() {
		locationMgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
			return true;
		}

		provider = null;
		return false;
	}

	private void whereAmI() {
		// Asks for fixes every 1000 ms with no minimum distance, plus status events for the first
		// fix.
		locationMgr.requestLocationUpdates(provider, 1000, 0, locationListener);
		locationMgr.addGpsStatusListener(gpsListener);
	}

	/**
	 * Animates the camera to the point at zoom 19.
	 */
	private void cameraFocusOnMe(double lat, double lng) {
		CameraPosition camPosition = new CameraPosition.Builder()
				.target(new LatLng(lat, lng)).zoom(19).build();

		mMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(camPosition));
	}

	/**
	 * Adds the point to traceOfMe and draws one segment from the previous point, coloured by path
	 * length so far. The first call after a reset draws a zero-length segment, because tmpLoc
	 * starts as the same point.
	 */
	private void trackToMe(double lat, double lng) {
		if (traceOfMe == null) {
			traceOfMe = new ArrayList<LatLng>();
		}
		LatLng loc = new LatLng(lat, lng);
		traceOfMe.add(loc);
		if (tmpLoc == null) {
			tmpLoc = loc;
		}

		// 每公里交替漸層方向，每125公尺換一個顏色
		if ((int) (mTotalDis / 1000) % 2 == 0) {
			// The color index is the 125 m slot inside the current kilometre of accumulated path,
			// from 0 to 7. Example: mTotalDis 1380 m gives 380 / 125 = 3. The km parity is taken
			// from the same path length, so the colours run on where kilometres meet. In even
			// kilometres the gradient runs red to green, in odd ones green to red.
			switch ((int) ((mTotalDis % 1000) / 125)) {
			case 0:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc).width(LINE_WIDTH)
						.color(Color.rgb(255, 0, 0)));
				break;
			case 1:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc).width(LINE_WIDTH)
						.color(Color.rgb(255, 85, 17)));
				break;
			case 2:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc).width(LINE_WIDTH)
						.color(Color.rgb(255, 136, 0)));
				break;
			case 3:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc).width(LINE_WIDTH)
						.color(Color.rgb(255, 187, 0)));
				break;
			case 4:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc).width(LINE_WIDTH)
						.color(Color.rgb(255, 255, 0)));
				break;
			case 5:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc).width(LINE_WIDTH)
						.color(Color.rgb(187, 255, 0)));
				break;
			case 6:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc).width(LINE_WIDTH)
						.color(Color.rgb(119, 255, 0)));
				break;
			case 7:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc).width(LINE_WIDTH)
						.color(Color.rgb(0, 255, 0)));
				break;
			}
		} else {
			switch ((int) ((mTotalDis % 1000) / 125)) {
			case 0:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc)
						.width(LINE_WIDTH)
						.color(Color.rgb(0, 255, 0)));
				break;
			case 1:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc)
						.width(LINE_WIDTH)
						.color(Color.rgb(119, 255, 0)));
				break;
			case 2:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc)
						.width(LINE_WIDTH)
						.color(Color.rgb(187, 255, 0)));
				break;
			case 3:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc)
						.width(LINE_WIDTH)
						.color(Color.rgb(255, 255, 0)));
				break;
			case 4:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc)
						.width(LINE_WIDTH)
						.color(Color.rgb(255, 187, 0)));
				break;
			case 5:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc)
						.width(LINE_WIDTH)
						.color(Color.rgb(255, 136, 0)));
				break;
			case 6:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc)
						.width(LINE_WIDTH)
						.color(Color.rgb(255, 85, 17)));
				break;
			case 7:
				mPolyline = mMap.addPolyline(new PolylineOptions()
						.add(tmpLoc, loc)
						.width(LINE_WIDTH)
						.color(Color.rgb(255, 0, 0)));
				break;
			}
		}
		// Distance is added after drawing, so a segment's colour reflects the path length before
		// it; tmpLoc then moves to the new point.
		if (tmpLoc != null) {
			mTotalDis += getDistance(tmpLoc, loc);
		}
		tmpLoc = loc;
	}

	/**
	 * Great-circle distance by the spherical law of cosines on a 6371 km sphere, returned in
	 * metres. Example: points 0.0001 degrees of latitude apart give about 11.1 m.
	 */
	public double getDistance(LatLng start, LatLng end) {
		double lat1 = (Math.PI / 180) * start.latitude;
		double lat2 = (Math.PI / 180) * end.latitude;

		double lon1 = (Math.PI / 180) * start.longitude;
		double lon2 = (Math.PI / 180) * end.longitude;

		double R = 6371; // 單位 km
		// Rounding can put the cosine of a point to itself a hair above 1, where acos has no value.
		double d = Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1)
				* Math.cos(lat2) * Math.cos(lon2 - lon1)))
				* R;

		return d * 1000;
	}

	/**
	 * Handles a fix. Once a trace exists, a near-zero speed is ignored; otherwise the camera
	 * follows, and while recording and not paused the point joins the trace. A null location shows
	 * the gps_info toast.
	 */
	private void updateWithNewLocation(Location location) {
		String where = null;
		if (location != null) {
			double lng = location.getLongitude(); // 經度
			double lat = location.getLatitude(); // 緯度
			float speed = location.getSpeed(); // 速度

			where = "經度: " + lng + "\n緯度: " + lat + "\n速度: " + speed
					+ "\nProvider: " + provider;
			Log.e("D", "speed: " + location.getSpeed());

			// The skip applies only when traceOfMe exists, so before the first trace point even a
			// still fix is used.
			if (speed < 0.001 && traceOfMe != null) {
			} else {
				cameraFocusOnMe(lat, lng);
				if (!mIsPause) // Start Record The Trace
					if (mIsStartRec)
						trackToMe(lat, lng);
			}
		} else {
			where = "No location found.";

			Log.e("D", where);
			Toast.makeText(this, getResources().getString(R.string.gps_info),
					Toast.LENGTH_SHORT).show();
		}
	}

	LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// 當地點改變時
			updateWithNewLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// A disabled provider is handled like a missing fix.
			updateWithNewLocation(null);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	/**
	 * count sets the blink parity in heartBeatHandler.
	 */
	int count = 0;
	/**
	 * mTotalDis is path length in metres for the line colours; tmpDis is the km distance at the
	 * previous timer tick.
	 */
	double mTotalDis = 0, tmpDis = 0;
	// 心跳率是不是仍存在確認
	@SuppressLint("HandlerLeak")
	Handler mNoHeartMsgHandler = new Handler() {
		// Fires when no valid packet has arrived for 4 s, then keeps setting "--" every second
		// until the next valid packet removes it.
		public void dispatchMessage(Message msg) {
			mHeartRate.setText("--");
			mNoHeartMsgHandler.sendMessageDelayed(
					mNoHeartMsgHandler.obtainMessage(), 1000);
		}
	};
	/**
	 * mTmpCal is the session calorie total built by the timer; mResetCal is the base taken off it
	 * for display.
	 */
	private double mTmpCal = 0, mResetCal = 0;
}
