package com.bellero.new_sport_ble;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.bellero.new_sport.adapter.MyPagerAdapter;
import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.BluetoothService;
import com.bellero.new_sport.tool.TimeService;
import com.bellero.new_sport.tool.TrackData;
import com.bellero.new_sport.tool.Utility;
import com.bellero.new_sport.view.MyPaintView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Spinning bike (mode 5) and bike (mode 6) workouts. The bike sends its wheel's revolutions per
 * minute over Bluetooth; speed, distance, average and maximum speed and calories follow from it on
 * every second of the timer. The bike mode also records the GPS track.
 */
public class CyclingActivity extends FragmentActivity implements OnClickListener {

	private static final String TAG = "Cycling";
	private static final int LINE_WIDTH = 10;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// 統計項目
	private List<View> mListViews = new ArrayList<View>();
	private ViewPager mPager;
	private ImageView[] dots;
	private LinearLayout mDotLayout;

	// 各項資料: 0 speed, 1 calories, 2 distance, 3 time, 4 average speed, 5 max speed
	private TextView[] mTitles = new TextView[6];
	private TextView[] mDatas = new TextView[6];
	private TextView[] mUnits = new TextView[6];
	private RelativeLayout[] mLayouts = new RelativeLayout[6];
	private static final int[] SELECT_ICONS = { R.drawable.mode_bg1, R.drawable.mode_bg2,
			R.drawable.mode_bg3, R.drawable.mode_bg4, R.drawable.mode_bg6, R.drawable.mode_bg8 };
	private int mSelectLayout = 0;

	private TextView mDisplayData, mDisplayUnit;
	private TextView mStepHour, mStepMin, mStepSec;
	private TextView mMapTime, mMapDistance, mMapDistanceUnit, mMapCalories;
	private TextView mHeartRate;
	private ImageView mHeartRateImg1, mHeartRateImg2;
	private ImageView mStartBtn, mMapStart, mBackBtn, mMyLocation, mBtnData, mBtnMap, mBTBtn;
	private MyPaintView mCircle, mMapCircle;
	private RelativeLayout mDataLayout, mMapLayout;

	// Dialog
	private Dialog mSelectDialog;

	private Utility.SportType mExerciseMode;
	private TimeServiceReceiver mTimeReceiver;
	private PowerManager.WakeLock wl;

	private boolean mIsPause = false;
	private boolean mIsStartRec = false;
	private int startTime = 0;

	// km/h, km, kcal
	private float mSpeedValue = 0, mAvgSpeedValue = 0, mMaxSpeedValue = 0;
	private double mDistanceValue = 0, mTmpCal = 0;

	// 心跳率開始、平均、最大
	private FrameReader mHeartFrame = new FrameReader();
	private int mProAvgHeartValue, mProMaxHeartValue, mHeartCount;
	private FrameReader mBikeFrame = new FrameReader();

	// 連接bluetooth
	public BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mChatService = null;
	private BluetoothService mBikeService = null;

	// Map
	private GoogleMap mMap;
	private LocationManager locationMgr;
	private String provider;
	private LatLng tmpLoc;
	private ArrayList<LatLng> traceOfMe;
	private double mTotalDis = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// 計時狀態接收
		mTimeReceiver = new TimeServiceReceiver();
		registerReceiver(mTimeReceiver, new IntentFilter(TimeService.TIME_CHANGED_ACTION));

		// The two data pages of the step screen: speed, calories, distance; time, average and
		// maximum speed.
		LayoutInflater mInflater = LayoutInflater.from(this);
		View page1 = mInflater.inflate(R.layout.view_step_data_1, null);
		View page2 = mInflater.inflate(R.layout.view_step_data_2, null);
		mLayouts[0] = (RelativeLayout) page1.findViewById(R.id.speed_layout);
		mLayouts[1] = (RelativeLayout) page1.findViewById(R.id.cal_layout);
		mLayouts[2] = (RelativeLayout) page1.findViewById(R.id.dis_layout);
		mLayouts[3] = (RelativeLayout) page2.findViewById(R.id.time_layout);
		mLayouts[4] = (RelativeLayout) page2.findViewById(R.id.avg_speed_layout);
		mLayouts[5] = (RelativeLayout) page2.findViewById(R.id.max_speed_layout);
		mDatas[0] = (TextView) page1.findViewById(R.id.data_speed);
		mDatas[1] = (TextView) page1.findViewById(R.id.data_calories);
		mDatas[2] = (TextView) page1.findViewById(R.id.data_distance);
		mDatas[3] = (TextView) page2.findViewById(R.id.data_time);
		mDatas[4] = (TextView) page2.findViewById(R.id.data_avg_speed);
		mDatas[5] = (TextView) page2.findViewById(R.id.data_max_speed);
		mUnits[0] = (TextView) page1.findViewById(R.id.speed_unit);
		mUnits[1] = (TextView) page1.findViewById(R.id.cal_unit);
		mUnits[2] = (TextView) page1.findViewById(R.id.dis_unit);
		mUnits[4] = (TextView) page2.findViewById(R.id.avg_speed_unit);
		mUnits[5] = (TextView) page2.findViewById(R.id.max_speed_unit);
		mTitles[0] = (TextView) page1.findViewById(R.id.title_1);
		mTitles[1] = (TextView) page1.findViewById(R.id.title_2);
		mTitles[2] = (TextView) page1.findViewById(R.id.title_3);
		mTitles[3] = (TextView) page2.findViewById(R.id.title_4);
		mTitles[4] = (TextView) page2.findViewById(R.id.title_5);
		mTitles[5] = (TextView) page2.findViewById(R.id.title_6);

		setContentView(R.layout.activity_step);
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
		mBtnData = (ImageView) findViewById(R.id.btn_data);
		mBtnMap = (ImageView) findViewById(R.id.btn_map);
		mHeartRateImg1 = (ImageView) findViewById(R.id.img_heart_rate_1);
		mHeartRateImg2 = (ImageView) findViewById(R.id.img_heart_rate_2);
		mMapTime = (TextView) findViewById(R.id.map_time);
		mMapDistance = (TextView) findViewById(R.id.map_distance);
		mMapDistanceUnit = (TextView) findViewById(R.id.map_distance_unit);
		mMapCalories = (TextView) findViewById(R.id.map_cal);
		mMyLocation = (ImageView) findViewById(R.id.btn_my_location);
		mDataLayout = (RelativeLayout) findViewById(R.id.data_layout);
		mMapLayout = (RelativeLayout) findViewById(R.id.step_map_layout);
		ImageView sportImg = (ImageView) findViewById(R.id.img_mode);
		TextView title = (TextView) findViewById(R.id.sport_title);

		mBtnData.setSelected(true);
		mListViews.add(page1);
		mListViews.add(page2);
		MyPagerAdapter adapter = new MyPagerAdapter();
		adapter.setViews(mListViews);
		mPager.setAdapter(adapter);

		mExerciseMode = Utility.SportType.valueOf(getIntent().getIntExtra("mode",
				Utility.SportType.SPORT_SPINNING_BIKE.getSportID()));
		if (mExerciseMode == Utility.SportType.SPORT_BIKE) {
			sportImg.setImageResource(R.drawable.menu_9);
			title.setText(getResources().getString(R.string.item_bike));
			SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			mMap = mapFrag.getMap();
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
				mMap.setMyLocationEnabled(true);
			}
			locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
				locationMgr.requestLocationUpdates(provider, 1000, 0, locationListener);
			}
		} else {
			// The spinning bike stays in place: no map.
			mBtnData.setVisibility(View.GONE);
			mBtnMap.setVisibility(View.GONE);
			sportImg.setImageResource(R.drawable.menu_8);
			title.setText(getResources().getString(R.string.item_spinning_bike));
		}

		for (RelativeLayout layout : mLayouts) {
			layout.setOnClickListener(this);
		}
		mMapStart.setOnClickListener(this);
		mMyLocation.setOnClickListener(this);
		mStartBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mBtnData.setOnClickListener(this);
		mBtnMap.setOnClickListener(this);
		mBTBtn.setOnClickListener(this);
		if (Utility.isHeartRate()) {
			mHeartRateImg1.setOnClickListener(this);
			mHeartRateImg2.setOnClickListener(this);
		}
		mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
		mHeartRateImg2.setVisibility(View.GONE);
		mHeartRate.setVisibility(View.GONE);

		dots = new ImageView[mListViews.size()];
		for (int i = 0; i < mListViews.size(); i++) {
			dots[i] = new ImageView(this);
			dots[i].setBackgroundResource(i == 0 ? R.drawable.now : R.drawable.dot);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
			layoutParams.setMargins(10, 0, 10, 0);
			mDotLayout.addView(dots[i], layoutParams);
		}
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < dots.length; i++) {
					dots[i].setBackgroundResource(i == position ? R.drawable.now : R.drawable.dot);
				}
			}
		});

		// The bike: the NFC reader hands over its address; else the bike already connected.
		String address = getIntent().getStringExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS);
		if (address != null) {
			mBikeService = BluetoothService.getBikeDeviceInstance(this, mBikeHandler);
			mBikeService.connect(mBluetoothAdapter.getRemoteDevice(address));
		} else if (Utility.getBikeBluetoothService() != null
				&& Utility.getBikeBluetoothService().getState() == BluetoothService.STATE_CONNECTED) {
			mBikeService = BluetoothService.getBikeDeviceInstance(this, mBikeHandler);
		}
		mBTBtn.setSelected(mBikeService != null && mBikeService.getState() == BluetoothService.STATE_CONNECTED);

		updateData();
		changeTextColor(mSelectLayout);
	}

	// 選取不同區塊，文字字體顏色做變更，並放大到顯示區
	void changeTextColor(int selectLayout) {
		for (int i = 0; i < mDatas.length; i++) {
			int color = getResources().getColor(
					i == selectLayout ? R.color.text_blue : R.color.white);
			mTitles[i].setTextColor(color);
			mDatas[i].setTextColor(color);
			if (mUnits[i] != null) {
				mUnits[i].setTextColor(color);
			}
		}
		((ImageView) findViewById(R.id.select_icon)).setImageResource(SELECT_ICONS[selectLayout]);
		// The time uses 30 sp so that hh:mm:ss fits.
		mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectLayout == 3 ? 30 : 40);
		showSelected();
	}

	private void showSelected() {
		mDisplayData.setText(mDatas[mSelectLayout].getText().toString());
		mDisplayUnit.setText(mUnits[mSelectLayout] == null ? ""
				: mUnits[mSelectLayout].getText().toString());
	}

	/**
	 * Writes the values to their labels: km and kph, or mile and mph as the unit setting says.
	 */
	private void updateData() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
		boolean metric = Utility.getUnit(this) == Utility.unitMetric;
		float convert = metric ? 1 : Utility.kmConvert;
		String speedUnit = getResources().getString(metric ? R.string.kph : R.string.mph);
		String distanceUnit = getResources().getString(metric ? R.string.km : R.string.mile);

		mDatas[0].setText(nf.format(mSpeedValue / convert));
		mDatas[1].setText(nf.format(mTmpCal));
		mDatas[2].setText(nf.format(mDistanceValue / convert));
		mDatas[4].setText(nf.format(mAvgSpeedValue / convert));
		mDatas[5].setText(nf.format(mMaxSpeedValue / convert));
		mUnits[0].setText(speedUnit);
		mUnits[1].setText(getResources().getString(R.string.kcal));
		mUnits[2].setText(distanceUnit);
		mUnits[4].setText(speedUnit);
		mUnits[5].setText(speedUnit);
		mMapDistance.setText(mDatas[2].getText());
		mMapDistanceUnit.setText(distanceUnit);
		mMapCalories.setText(mDatas[1].getText());
		showSelected();
	}

	/**
	 * The calories burnt in a second, by the MET of the speed.
	 */
	static double caloriesPerSecond(float weight, float speed) {
		int met;
		if (speed < 16) {
			met = 4;
		} else if (speed < 19) {
			met = 6;
		} else if (speed < 22) {
			met = 8;
		} else if (speed < 25) {
			met = 10;
		} else {
			met = 12;
		}
		return weight * met / 3600.0;
	}

	// 結束按鈕防呆Dialog
	void showConfirmDialog() {
		if (mSelectDialog == null)
			mSelectDialog = new Dialog(this, R.style.CustomDialogTheme);

		View dialogView = LayoutInflater.from(this).inflate(R.layout.view_confirm_dialog, null);
		mSelectDialog.setContentView(dialogView);
		((TextView) dialogView.findViewById(R.id.btn_ok_text)).setText(getResources().getString(
				R.string.dialog_pause));
		((TextView) dialogView.findViewById(R.id.btn_cancel_text)).setText(getResources().getString(
				R.string.dialog_end));
		((TextView) dialogView.findViewById(R.id.dialog_text)).setText(getResources().getString(
				R.string.dialog_end_sport));
		dialogView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectDialog.dismiss();
			}
		});
		// 暫停
		dialogView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTimeMessage(TimeService.MSG_PAUSE_TIMER);
				mIsPause = true;
				if (wl.isHeld()) {
					wl.release();
				}
				mSelectDialog.dismiss();
				mStartBtn.setSelected(false);
				mMapStart.setSelected(false);
			}
		});
		// 結束運動
		dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endWorkout();
				mSelectDialog.dismiss();
			}
		});
		mSelectDialog.show();
	}

	private void sendTimeMessage(int msg) {
		Intent intent = new Intent(this, TimeService.class);
		intent.putExtra("MSG", msg);
		startService(intent);
	}

	private void startWorkout() {
		Utility.isTraining = true;
		mIsPause = false;
		mIsStartRec = true;
		mStartBtn.setSelected(true);
		mMapStart.setSelected(true);
		wl.acquire();

		startTime = 0;
		mDistanceValue = 0;
		mAvgSpeedValue = 0;
		mMaxSpeedValue = 0;
		mTmpCal = 0;
		mHeartRate.setText("--");
		mHeartCount = 0;
		mProMaxHeartValue = 0;
		mProAvgHeartValue = 0;
		updateData();

		mTotalDis = 0;
		tmpLoc = null;
		traceOfMe = null;
		if (mMap != null) {
			mMap.clear();
			Location loc = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null) {
				addMarker(loc, "start");
				trackToMe(loc.getLatitude(), loc.getLongitude());
			}
		}
		sendTimeMessage(TimeService.MSG_START_TIMER);
	}

	private void endWorkout() {
		Utility.isTraining = false;
		sendTimeMessage(TimeService.MSG_STOP_TIMER);
		if (wl.isHeld()) {
			wl.release();
		}

		// Distance in km and speeds in km/h, whatever the unit setting.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);
		RecordObject record = new RecordObject();
		record.calorie = nf.format(mTmpCal);
		record.time = Integer.toString(startTime);
		record.avgHeart = Integer.toString(mProAvgHeartValue);
		record.maxHeart = Integer.toString(mProMaxHeartValue);
		record.date = Long.toString(System.currentTimeMillis());
		record.distance = nf.format(mDistanceValue);
		record.speed = nf.format(mSpeedValue);
		record.avgSpeed = nf.format(mAvgSpeedValue);
		record.maxSpeed = nf.format(mMaxSpeedValue);
		if (traceOfMe != null) {
			TrackData.getInstance().writeData(this, record.date, traceOfMe);
		}
		Utility.writeData(this, mExerciseMode, record);

		startTime = 0;
		mIsPause = false;
		mIsStartRec = false;
		mStartBtn.setSelected(false);
		mMapStart.setSelected(false);

		if (mMap != null && provider != null) {
			Location loc = locationMgr.getLastKnownLocation(provider);
			if (loc != null) {
				addMarker(loc, "End");
			}
		}

		// 進入個人運動記錄檔案
		Intent personalIntent = new Intent(this, PersonalRecordActivity.class);
		personalIntent.putExtra("mode", mExerciseMode.getSportID());
		personalIntent.putExtra("record", record);
		startActivity(personalIntent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.speed_layout:
		case R.id.cal_layout:
		case R.id.dis_layout:
		case R.id.time_layout:
		case R.id.avg_speed_layout:
		case R.id.max_speed_layout:
			for (int i = 0; i < mLayouts.length; i++) {
				if (mLayouts[i] == v) {
					mSelectLayout = i;
				}
			}
			changeTextColor(mSelectLayout);
			break;
		case R.id.start_btn:
		case R.id.map_start_btn:
			if (!Utility.isTraining) {
				startWorkout();
			} else if (mIsPause) {
				mStartBtn.setSelected(true);
				mMapStart.setSelected(true);
				mIsPause = false;
				wl.acquire();
				sendTimeMessage(TimeService.MSG_RESUME_TIMER);
			} else {
				showConfirmDialog();
			}
			break;
		case R.id.img_heart_rate_1:
		case R.id.img_heart_rate_2:
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				heartBeatHandler.removeMessages(0);
				Intent serverIntent = new Intent(this, BluetoothActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.bt:
			startActivity(new Intent(this, NFCAudioActivity.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_data:
			mBtnData.setSelected(true);
			mBtnMap.setSelected(false);
			mDataLayout.setVisibility(View.VISIBLE);
			mMapLayout.setVisibility(View.GONE);
			break;
		case R.id.btn_map:
			mBtnMap.setSelected(true);
			mBtnData.setSelected(false);
			mDataLayout.setVisibility(View.GONE);
			mMapLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_my_location:
			if (mMap.getMyLocation() != null) {
				cameraFocusOnMe(mMap.getMyLocation().getLatitude(),
						mMap.getMyLocation().getLongitude());
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// While training, Back asks to pause or end instead of leaving.
		if (Utility.isTraining) {
			showConfirmDialog();
		} else {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Made once and kept, so pausing or ending releases the lock that a ride holds.
		if (wl == null)
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, TAG);
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			if (mChatService != null) {
				if (mChatService.getState() == BluetoothService.STATE_NONE) {
					mChatService.start();
				}
			} else {
				mChatService = BluetoothService.getHeartRateDeviceInstance(this, mHeartRateHandler);
				if (mChatService.getState() == BluetoothService.STATE_CONNECTED) {
					setupChat();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mChatService != null) {
			mChatService.clearHandler();
			mChatService.stop();
		}
		// The bike stays connected, so the home screen shows it.
		if (mBikeService != null) {
			mBikeService.clearHandler();
		}
		unregisterReceiver(mTimeReceiver);
		heartBeatHandler.removeMessages(0);
		mNoHeartMsgHandler.removeMessages(0);
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		if (provider != null) {
			locationMgr.removeUpdates(locationListener);
		}
	}

	private void setupChat() {
		mChatService = BluetoothService.getHeartRateDeviceInstance(this, mHeartRateHandler);
		mHeartRateImg1.setImageResource(R.drawable.heartbeat1);
		mHeartRate.setVisibility(View.VISIBLE);
		heartBeatHandler.sendEmptyMessage(0);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				setupChat();
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Intent serverIntent = new Intent(this, BluetoothActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			} else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "BT not enabled", Toast.LENGTH_SHORT).show();
				mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
				mHeartRate.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * The 6-byte frame that the strap and the bike send a byte at a time: start, command, value
	 * high, value low, checksum high, checksum low. The checksum is start + command + value.
	 */
	static class FrameReader {
		private int bytes = 0;
		private int[] frame = new int[6];

		/**
		 * Returns the value of a frame that this read completes with a good checksum, else -1.
		 */
		int read(byte[] buf, int length) {
			int value = -1;
			for (int i = 0; i < length; i++) {
				frame[bytes++] = buf[i] & 0xFF;
				if (bytes == 6) {
					int data = frame[2] * 256 + frame[3];
					if (frame[0] + frame[1] + data == frame[4] * 256 + frame[5]) {
						value = data;
					}
					bytes = 0;
				}
			}
			return value;
		}
	}

	// The device name, or the text, that a BluetoothService sends
	private void showToast(Message msg) {
		String text = msg.what == BluetoothService.MESSAGE_DEVICE_NAME ? "Connected to "
				+ msg.getData().getString(BluetoothService.DEVICE_NAME) : msg.getData().getString(
				BluetoothService.TOAST);
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	// 心跳率裝置
	private final Handler mHeartRateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:
				int heartRate = mHeartFrame.read((byte[]) msg.obj, msg.arg1);
				if (heartRate < 0) {
					break;
				}
				mNoHeartMsgHandler.removeMessages(0);
				mNoHeartMsgHandler.sendMessageDelayed(mNoHeartMsgHandler.obtainMessage(), 4000);
				// Only 40 to 220 is a reading. While training and not paused it counts toward the
				// maximum and the running integer average that the record keeps.
				if (heartRate >= 40 && heartRate <= 220) {
					if (Utility.isTraining && !mIsPause) {
						mProMaxHeartValue = Math.max(mProMaxHeartValue, heartRate);
						mProAvgHeartValue = (mProAvgHeartValue * mHeartCount + heartRate)
								/ (mHeartCount + 1);
						mHeartCount++;
					}
					mHeartRate.setText("" + heartRate);
				} else {
					mHeartRate.setText("p");
				}
				break;
			case BluetoothService.MESSAGE_DEVICE_NAME:
			case BluetoothService.MESSAGE_TOAST:
				showToast(msg);
				break;
			case BluetoothService.MESSAGE_LOST:
				mHeartRate.setText("--");
				mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
				heartBeatHandler.removeMessages(0);
				mHeartRateImg1.setVisibility(View.VISIBLE);
				mHeartRateImg2.setVisibility(View.GONE);
				break;
			}
		}
	};

	// 單車裝置: the frame's value is the wheel's revolutions per minute
	private final Handler mBikeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE:
				mBTBtn.setSelected(msg.arg1 == BluetoothService.STATE_CONNECTED);
				break;
			case BluetoothService.MESSAGE_READ:
				int rpm = mBikeFrame.read((byte[]) msg.obj, msg.arg1);
				if (rpm >= 0) {
					// wheel circumference in cm (inches * 2.54 * pi), times rpm, as km/h
					mSpeedValue = (float) (rpm * Utility.getWheelSize(CyclingActivity.this)
							* 2.54 * Math.PI * 60 / 100000);
					updateData();
				}
				break;
			case BluetoothService.MESSAGE_DEVICE_NAME:
			case BluetoothService.MESSAGE_TOAST:
				showToast(msg);
				break;
			case BluetoothService.MESSAGE_LOST:
				mSpeedValue = 0;
				updateData();
				break;
			}
		}
	};

	int count = 0;
	Handler heartBeatHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			count++;
			mHeartRateImg1.setVisibility(count % 2 == 0 ? View.VISIBLE : View.GONE);
			mHeartRateImg2.setVisibility(count % 2 == 0 ? View.GONE : View.VISIBLE);
			sendEmptyMessageDelayed(0, 1500);
		}
	};

	Handler mNoHeartMsgHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			mHeartRate.setText("--");
			mNoHeartMsgHandler.sendMessageDelayed(mNoHeartMsgHandler.obtainMessage(), 1000);
		}
	};

	// 計時狀態接收器
	private class TimeServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startTime = intent.getIntExtra("time", 0);
			String time = Utility.getTimeFormat(startTime);
			String[] hms = time.split(":");
			mStepHour.setText(hms[0]);
			mStepMin.setText(hms[1]);
			mStepSec.setText(hms[2]);
			mCircle.setAngle(175, startTime % 60);
			mCircle.invalidate();
			mMapCircle.setAngle(80, startTime % 60);
			mMapCircle.invalidate();
			mMapTime.setText(time);
			mDatas[3].setText(time);

			// One second at the current speed
			mDistanceValue += mSpeedValue / 3600.0;
			mAvgSpeedValue = (float) (mDistanceValue / startTime * 3600);
			if (mSpeedValue > mMaxSpeedValue) {
				mMaxSpeedValue = mSpeedValue;
			}
			mTmpCal += caloriesPerSecond(Utility.getWeight(context), mSpeedValue);
			updateData();
		}
	}

	// GPS track of the bike mode
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			cameraFocusOnMe(location.getLatitude(), location.getLongitude());
			if (mIsStartRec && !mIsPause) {
				trackToMe(location.getLatitude(), location.getLongitude());
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(CyclingActivity.this, getResources().getString(R.string.gps_info),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private void addMarker(Location loc, String title) {
		mMap.addMarker(new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude()))
				.title(title).draggable(false).visible(true)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
	}

	private void cameraFocusOnMe(double lat, double lng) {
		CameraPosition camPosition = new CameraPosition.Builder()
				.target(new LatLng(lat, lng)).zoom(19).build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));
	}

	// 每125公尺換一個顏色, red to green in even kilometres and back in odd ones, as on the walk
	private static final int[] TRACK_COLORS = { Color.rgb(255, 0, 0), Color.rgb(255, 85, 17),
			Color.rgb(255, 136, 0), Color.rgb(255, 187, 0), Color.rgb(255, 255, 0),
			Color.rgb(187, 255, 0), Color.rgb(119, 255, 0), Color.rgb(0, 255, 0) };

	private void trackToMe(double lat, double lng) {
		if (traceOfMe == null) {
			traceOfMe = new ArrayList<LatLng>();
		}
		LatLng loc = new LatLng(lat, lng);
		traceOfMe.add(loc);
		if (tmpLoc == null) {
			tmpLoc = loc;
		}
		int index = (int) ((mTotalDis % 1000) / 125);
		if ((int) (mTotalDis / 1000) % 2 != 0) {
			index = 7 - index;
		}
		mMap.addPolyline(new PolylineOptions().add(tmpLoc, loc).width(LINE_WIDTH)
				.color(TRACK_COLORS[index]));
		mTotalDis += getDistance(tmpLoc, loc);
		tmpLoc = loc;
	}

	/**
	 * Metres between two points on a 6371 km sphere.
	 */
	public double getDistance(LatLng start, LatLng end) {
		double lat1 = Math.toRadians(start.latitude);
		double lat2 = Math.toRadians(end.latitude);
		double lon1 = Math.toRadians(start.longitude);
		double lon2 = Math.toRadians(end.longitude);
		double d = Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1)
				* Math.cos(lat2) * Math.cos(lon2 - lon1))) * 6371;
		return d * 1000;
	}
}
