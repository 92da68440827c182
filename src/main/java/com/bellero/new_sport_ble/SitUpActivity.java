/*
 * Counts sit-ups from the accelerometer's z axis, times the workout through TimeService
 * broadcasts, and shows a heart rate read from a Bluetooth device, then saves the result as a
 * RecordObject. A tap on start runs a five-second countdown before counting and timing begin.
 * While training, the start button resumes a pause or asks whether to pause or end, and ending
 * writes the record and opens PersonalRecordActivity. The shared flags Utility.isTraining,
 * mIsStart and mIsPause decide whether taps, sensor samples and heart readings count. The wake
 * lock is held only while the workout runs unpaused.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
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
 * One screen that gets its click events for the data tiles, start, back and heart icons through
 * onClick.
 */
public class SitUpActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SITUP";
	
	/**
	 * The time, calorie and count tiles live in the pager page, and mDisplayData with mDisplayUnit
	 * mirror whichever tile is selected.
	 */
	private TextView mDisplayData, mDataTime, mStepHour, mStepMin, mStepSec, mDataCalories, mDataCount, mDataCaloriesTitle, mDataTimeTitle, mDataCountTitle, 
					 mDataCountUnit, mDataCaloriesUnit, mDisplayUnit, mHeartRate;
	private ImageView mStartBtn, mBackBtn, mSelectIcon, mHeartRateImg1, mHeartRateImg2;
	private MyPaintView mCircle;
	private View mPage1;
	private RelativeLayout mTimeLayout, mCaloriesLayout, mCountLayout;
	private LinearLayout mDotLayout;
	private List<View> mListViews = new ArrayList<View>();
	private MyPagerAdapter mAdapter;
	private ViewPager mPager; //页卡内容
	private ImageView[] dots;
	/**
	 * Selected tile: 0 is calories, 1 is time, 2 is count; it picks the colors in changeTextColor
	 * and what the big display mirrors.
	 */
	private int mSelectLayout = 2;
	/**
	 * mIsStart turns true when the countdown reaches zero and mIsPause when the pause dialog
	 * button is tapped; sit-ups are counted only while started and not paused.
	 */
	private boolean mIsStart = false, mIsPause = false, mIsFlat = true;
	// 心跳
	private String readMessage = "";
	/**
	 * Running average and maximum of accepted heart readings, zeroed by resetData and written into
	 * the saved record.
	 */
	private int mProAvgHeartValue = 0, mProMaxHeartValue;
	private Handler handler = new Handler();

	// Debugging
	private static final boolean D = true;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_LOST = 6;

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_ENABLE_GPS = 3;

	// Menu item ids
	private static final int MENU_INFO = 0;
	private static final int MENU_BLUETOOTH = 1;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	private String mConnectedHeartRateDeviceName = null;
	public BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the Bluetooth services
	private BluetoothService mChatService = null;
	private StringBuffer mOutStringBuffer;
	private AlertDialog.Builder mBuilder;
	private AlertDialog mCountDownDialog;
	private TextView mCountDownText;
	
	/**
	 * mTotalCount is the number of sit-ups, mTmpCal is mTotalCount times 0.46, and mResetCal is
	 * the calorie total subtracted from the display after each millionth sit-up.
	 */
	private int mTotalCount = 0;
	private double mTmpCal = 0.0, mResetCal = 0.0;
	/**
	 * Elapsed workout seconds from the last TimeService broadcast, saved as the record's time.
	 */
	private int startTime = 0;
	private Dialog mSelectDialog, mResultDialog;
	private TextView mDialogMsg, mDialogOk, mDialogCancel;
	private ImageView mDialogClose, mDialogBtnOk, mDialogBtnCancel;
	private int mStepIndex = 0;
	
	PowerManager pm;
	PowerManager.WakeLock wl;
	private TimeServiceReceiver mTimeReceiver;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The receiver is registered here and unregistered in onDestroy, so timer updates reach
		// the screen even while another activity covers it.
		mTimeReceiver = new TimeServiceReceiver();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TimeService.TIME_CHANGED_ACTION);
		
		//註冊廣播接收器
		registerReceiver(mTimeReceiver, intentFilter);
		
        // The data page is inflated on its own and becomes the only page of the pager, so its
        // tiles are looked up in mPage1 rather than in the content view.
        mPage1 = LayoutInflater.from(this).inflate(R.layout.view_sport_data_1, null);
        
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
		
		setContentView(R.layout.activity_sit_up);
		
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
		
		mHeartRate = (TextView) findViewById(R.id.heart_rate);
		mHeartRateImg1 = (ImageView) findViewById(R.id.img_heart_rate_1);
		mHeartRateImg2 = (ImageView) findViewById(R.id.img_heart_rate_2);
		
		mSelectIcon = (ImageView) findViewById(R.id.select_icon);
		ImageView mConnect = (ImageView) findViewById(R.id.bt);
        mConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent connect = new Intent(SitUpActivity.this,
                        NFCAudioActivity.class);
                startActivity(connect);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
            }
        });
        
        // Highlights the count tile, matching the default selection of 2.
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
        // The heart icons answer taps only when Utility.isHeartRate() is true; otherwise they stay
        // as display only.
        if (Utility.isHeartRate()) {
        	mHeartRateImg1.setOnClickListener(this);
        	mHeartRateImg2.setOnClickListener(this);
        }
        // Until a device is connected the idle heart image shows alone and the bpm text is hidden.
        mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
        
        mHeartRateImg2.setVisibility(View.GONE);
        mHeartRate.setVisibility(View.GONE);
        
        // The big display starts out mirroring the count tile and its unit.
        mDisplayData.setText(mDataCount.getText().toString());
        mDisplayUnit.setText(mDataCountUnit.getText().toString());
        mSelectLayout = 2;
        
        // One dot per pager page, the first drawn as current; with the single page there is one
        // dot.
        dots = new ImageView[mListViews.size()];  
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
            		LinearLayout.LayoutParams.WRAP_CONTENT,  
            		LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 0, 10, 0);
            
            mDotLayout.addView(dots[i], layoutParams);  
        }
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
		        // The selected position, taken modulo the page count, gets the current-dot image
		        // and every other dot the plain one.
		        for (int i = 0; i < dots.length; i++) {  
		        	dots[position % mListViews.size()].setBackgroundResource(R.drawable.now);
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
        
        // 設置加速度感應器
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The first accelerometer in the list is used; with none, the listener is registered with
        // a null sensor and mAccelerometerPresent stays false so onDestroy skips unregistering.
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (sensors.size() > 0) {
            mAccelerometerPresent = true;
            mAccelerometerSensor = sensors.get(0);
        } else {
            mAccelerometerPresent = false;
        }
        
        mSensorManager.registerListener(accelerometerListener,
                mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
    @Override
    public synchronized void onResume() {
        super.onResume();
        
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// The wake lock is built on the first resume and kept, so a lock held through a pause of
    	// the screen is still the one that pausing or ending releases. SCREEN_BRIGHT_WAKE_LOCK
    	// keeps the screen on while it is held.
    	if (wl == null)
    		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);

        if (mBluetoothAdapter.isEnabled()) {

            if (mChatService != null) {
                // Only if the state is none, do we know that we haven't
                // started already
                if (mChatService.getState() == BluetoothService.STATE_NONE) {
                    // Start the Bluetooth chat services
                    mChatService.start();
                }
            } else {
		        // Initialize the BluetoothService to perform bluetooth
		        // connections
		        mChatService = BluetoothService
		                .getHeartRateDeviceInstance(SitUpActivity.this, mHeartRateHandler);
		        if (mChatService.getState() == BluetoothService.STATE_CONNECTED) {
		            setupChat();
		        }
            }

        }
    }
   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D)
            Log.d(TAG, "onActivityResult " + resultCode);
        // A device pick from BluetoothActivity switches to the connected heart display; enabling
        // Bluetooth leads straight on to the picker, and a refusal restores the idle heart.
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When BluetoothActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                setupChat();
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so pick a device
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
     * The service instance is fetched again with this screen's handler, the active heart image and
     * bpm text are shown, and the blink loop is started.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        
		// Initialize the BluetoothService to perform bluetooth connections
		mChatService = BluetoothService
		        .getHeartRateDeviceInstance(SitUpActivity.this,
		                mHeartRateHandler);
        
        mOutStringBuffer = new StringBuffer("");
        mHeartRateImg1.setImageResource(R.drawable.heartbeat1);
		mHeartRate.setVisibility(View.VISIBLE);
        // Message 0 starts heartBeatHandler, which then reposts itself every 1.5 seconds until
        // message 0 is removed.
        heartBeatHandler.sendEmptyMessage(0);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending countdown ticks, blink messages and no-signal messages are all removed so none
		// of them run against the destroyed screen.
		unregisterReceiver(mTimeReceiver);
		// The countdown, the blinking heart and the no-signal check stop with the screen.
		handler.removeCallbacks(countDown);
		heartBeatHandler.removeMessages(0);
		mNoHeartMsgHandler.removeMessages(0);
		if (wl != null && wl.isHeld())
			wl.release();
		
	    if (mAccelerometerPresent)
	        mSensorManager.unregisterListener(accelerometerListener);
	    if (mChatService != null) {
	        mChatService.clearHandler();
	        mChatService.stop();
	    }
	}
	
    /**
     * Asks the user to make the device discoverable for 300 seconds, unless the adapter is already
     * in connectable-discoverable mode.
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
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = message.getBytes();
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }

    // Heart rate packet state
    private int bytes = 0;
    private String startByte = "";
    private String command = "";
    private String highByte = "";
    private String lowByte = "";
    private String checkHighByte = "";
    private String checkLowByte = "";
    private int checkSum = 0;
    private String readMessageHeart = "";
    // The Handler that gets information back from the BluetoothService
    private final Handler mHeartRateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                break;
            case MESSAGE_WRITE:
                break;
            case MESSAGE_READ:
                // msg.arg1 is the number of valid bytes in readBuf, so only those are turned into
                // hex text.
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String getMsg = byte2HexStr(readBuf, msg.arg1);

                readMessage += " " + getMsg;

                // The running total picks the slot: with one-byte reads the first byte is the
                // start byte, then the command, the value's high and low bytes and the two check
                // bytes.
                bytes += msg.arg1;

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

                // A frame is checked once exactly six bytes have been counted: start plus command
                // plus the 16-bit value must equal the check bytes read as four uppercase hex
                // digits. Example: start 01, command 02, value 00 48 gives 1 + 2 + 72 = 75,
                // formatted "004B", so check bytes 00 and 4B are accepted and the rate is 72.
                if (bytes == 6) {
                    try {
                        checkSum = Integer.parseInt(startByte, 16)
                                + Integer.parseInt(command, 16)
                                + Integer.parseInt(highByte + lowByte, 16);
                        String data = String.format("%04X", checkSum);
                        if (data.equals(checkHighByte + checkLowByte)) {
                            int heartRate = Integer.parseInt(highByte
                                    + lowByte, 16);
                            // Each valid frame cancels the pending no-signal message and schedules
                            // a new one in 4 seconds, so "--" appears only after 4 seconds without
                            // a valid frame.
                            mNoHeartMsgHandler.removeMessages(0);
                            mNoHeartMsgHandler.sendMessageDelayed(mNoHeartMsgHandler.obtainMessage(), 4000);
                            // Readings from 40 to 220 are shown, and anything outside that range
                            // shows "p".
                            if (heartRate >= 40 && heartRate <= 220) {
                            	// Statistics change only while training and not paused, and the
                            	// average is kept in integer math. Example: an average of 70 over
                            	// 2 readings plus a new reading of 76 gives (140 + 76) / 3 = 72.
                            	if (Utility.isTraining && !mIsPause) {
                                    if (heartRate > mProMaxHeartValue) {
                                        mProMaxHeartValue = heartRate;
                                    }
                                    mProAvgHeartValue = (mProAvgHeartValue
                                            * mHeartCount + heartRate)
                                            / (mHeartCount + 1);
                                    mHeartCount++;
                                    System.out.println("mProAvgHeartValue:" + mProAvgHeartValue + " mHeartCount:" + mHeartCount);
                            	}
                                mHeartRate.setText("" + heartRate);
                            } else {
                            	mHeartRate.setText("p");
                            }
                            // After a complete frame, valid or not, the count and text are cleared
                            // so the next byte starts a new frame.
                            bytes = 0;
                            readMessage = "";
                        } else {
                            bytes = 0;
                            readMessage = "";
                        }
                    } catch (Exception e) {
                        // A field that does not parse as hex, such as an empty slot, lands here
                        // and also restarts the frame.
                        e.printStackTrace();
                        bytes = 0;
                        readMessage = "";
                    }
                }

                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(
                        DEVICE_NAME);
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
                // The blink loop is stopped before the idle image is set, so a pending toggle
                // cannot hide it again.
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
     * Number of blink ticks; its parity picks which heart image is visible.
     */
    int count = 0;
    /**
     * dispatchMessage is overridden, so every message toggles the images whatever its code, and
     * each tick posts message 0 again after 1500 ms.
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
        };
    };
    /**
     * Each of the first length bytes is masked to 0 to 255 and written as two uppercase hex digits
     * separated by spaces, with the trailing space trimmed. Example: 0x0A and 0xFF give "0A FF",
     * and one byte 0x05 gives "05".
     */
    public static String byte2HexStr(byte[] buf, int length) {
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < length; n++) {
            String stmp = Integer.toHexString(buf[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }
	
	/**
	 * Colors the selected tile's texts blue and the other tiles white; only the selected case sets
	 * the select icon, so a value outside 0 to 2 whitens all tiles and leaves the icon as it was.
	 */
	void changeTextColor(int selectLayout) {
		for (int i = 0; i < 3; i++) {
			switch (i) {
			case 0:
				if (selectLayout == 0) {
					mDataCaloriesTitle.setTextColor(getResources().getColor(R.color.text_blue));
					mDataCalories.setTextColor(getResources().getColor(R.color.text_blue));
					mDataCaloriesUnit.setTextColor(getResources().getColor(R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg2);
				} else {
					mDataCaloriesTitle.setTextColor(getResources().getColor(R.color.white));
					mDataCalories.setTextColor(getResources().getColor(R.color.white));
					mDataCaloriesUnit.setTextColor(getResources().getColor(R.color.white));
				}
				break;
			case 1:
				if (selectLayout == 1) {
					mDataTimeTitle.setTextColor(getResources().getColor(R.color.text_blue));
					mDataTime.setTextColor(getResources().getColor(R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg4);
				} else {
					mDataTimeTitle.setTextColor(getResources().getColor(R.color.white));
					mDataTime.setTextColor(getResources().getColor(R.color.white));
				}
				break;
			case 2:
				if (selectLayout == 2) {
					mDataCountTitle.setTextColor(getResources().getColor(R.color.text_blue));
					mDataCount.setTextColor(getResources().getColor(R.color.text_blue));
					mDataCountUnit.setTextColor(getResources().getColor(R.color.text_blue));
					mSelectIcon.setImageResource(R.drawable.mode_bg7);
				} else {
					mDataCountTitle.setTextColor(getResources().getColor(R.color.white));
					mDataCount.setTextColor(getResources().getColor(R.color.white));
					mDataCountUnit.setTextColor(getResources().getColor(R.color.white));
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The countdown dialog is built once, cannot be cancelled by the user, and is shown again on
	 * later countdowns.
	 */
	void showCountdownDialog() {
		if (mCountDownDialog == null) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 
			View countdownLayout =  inflater.inflate(R.layout.view_countdown_dialog, null);
			mBuilder = new AlertDialog.Builder(SitUpActivity.this);
			mCountDownText = (TextView) countdownLayout.findViewById(R.id.count_down);
			mBuilder.setView(countdownLayout);
			mCountDownDialog = mBuilder.create();
			mCountDownDialog.setCancelable(false);
			mCountDownDialog.show();
		} else {
			mCountDownDialog.show();
		}
	}
	
	/**
	 * mBreakTime holds the countdown seconds left; mHeartCount is how many readings the heart
	 * average covers.
	 */
	private int mBreakTime, mHeartCount;
	/**
	 * Each tick above zero shows the number, plays a short beep, decrements and reposts itself
	 * after one second; the dialog is opened on the tick showing 5. Example: a tap sets 5, the
	 * ticks show 5, 4, 3, 2, 1, and the sixth run, about five seconds later, finds zero and starts
	 * the workout.
	 */
	private Runnable countDown = new Runnable() {
		
		@Override
		public void run() {
			if (mBreakTime == 0) {
				// Each beep's player releases itself when playback completes.
				MediaPlayer mp = MediaPlayer.create(SitUpActivity.this, R.raw.beep_long);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
				// The dialog was shown on the first tick, so it is closed here just before
				// counting starts.
				if (mCountDownDialog.isShowing())
					mCountDownDialog.dismiss();
				Utility.isTraining = true;
				mStartBtn.setSelected(true);
				
				// The wake lock is acquired here and released by pause, end or onDestroy.
				wl.acquire();
				// Counters are zeroed before mIsStart is set, so the sensor listener never adds to
				// a previous workout's totals.
				resetData();
				mIsStart = true;
				
				// 開始計時
		    	Intent intentStart = new Intent(SitUpActivity.this, TimeService.class);
		    	intentStart.putExtra("MSG", TimeService.MSG_START_TIMER);
		    	startService(intentStart);
			} else {
				if (mBreakTime == 5)
				showCountdownDialog();
				mCountDownText.setText(mBreakTime + "");
				MediaPlayer mp = MediaPlayer.create(SitUpActivity.this, R.raw.beep_short);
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// During a workout, back asks whether to pause or end instead of leaving.
			if (Utility.isTraining) {
				showConfirmDialog();
			} else {
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
			break;
		case R.id.time_layout:
			
			mSelectLayout = 1;
			changeTextColor(mSelectLayout);
			
			// 時間單位字級設定
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP ,30);
			String formatData = mStepHour.getText().toString() + ":" + mStepMin.getText().toString() + ":" + mStepSec.getText().toString();
			
	        mDisplayData.setText(formatData);
	        mDisplayUnit.setVisibility(View.GONE);
	        
			break;
		case R.id.start_btn:
			// Not training starts the countdown; training while paused resumes; training while
			// running opens the pause-or-end dialog.
			if (!Utility.isTraining) {
				
				mBreakTime = 5;
				
				// A second tap before the first tick runs restarts the one countdown.
				handler.removeCallbacks(countDown);
				handler.post(countDown);
			} else {
				if (mIsPause) {
					mStartBtn.setSelected(true);
					mIsPause = false;
					
					// The pause button released the wake lock, so resuming must take it again.
					wl.acquire();
					
					// 繼續計時
			    	Intent intentResume = new Intent(SitUpActivity.this, TimeService.class);
			    	intentResume.putExtra("MSG", TimeService.MSG_RESUME_TIMER);
			    	startService(intentResume);
				}
				else
					showConfirmDialog();
			}
			break;
		case R.id.img_heart_rate_1:
		case R.id.img_heart_rate_2:
						
			// With Bluetooth off the user is asked to enable it, and onActivityResult then opens
			// the picker; with it on, blinking stops and the device picker opens directly.
			if (!mBluetoothAdapter.isEnabled()) {
	            Intent enableIntent = new Intent(
	                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				heartBeatHandler.removeMessages(0);
				Intent intent = new Intent(SitUpActivity.this,
		        		BluetoothActivity.class);
				intent.setFlags(0);
				startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
			break;
			
		case R.id.count_layout:
			
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP ,40);
			
			mSelectLayout = 2;
			changeTextColor(mSelectLayout);
        	
			mDisplayData.setText(mDataCount.getText().toString());
	        mDisplayUnit.setVisibility(View.VISIBLE);
			mDisplayUnit.setText(getResources().getString(R.string.time_count));
			break;
		case R.id.cal_layout:
			
			mDisplayData.setTextSize(TypedValue.COMPLEX_UNIT_SP ,40);
			
			mSelectLayout = 0;
			changeTextColor(mSelectLayout);

	        mDisplayData.setText(mDataCalories.getText().toString());
	        mDisplayUnit.setVisibility(View.VISIBLE);
			mDisplayUnit.setText(getResources().getString(R.string.kcal));
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (Utility.isTraining) {
			showConfirmDialog();
		} else {
			this.finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
		}
	}
	
	/**
	 * Zeroes the counters, calorie offset, heart statistics and time fields, then sets the big
	 * display to the zero value of the selected tile.
	 */
	void resetData() {
		mTotalCount = 0;
		mTmpCal = 0.0;
		mResetCal = 0.0;
		mDataCount.setText(mTotalCount + "");
		mDataCalories.setText("0.0");
		mDataTime.setText("00:00:00");
		mHeartRate.setText("--");
		mHeartCount = 0;
		mProMaxHeartValue = 0;
		mProAvgHeartValue = 0;
		mStepHour.setText("00");
		mStepMin.setText("00");
		mStepSec.setText("00");
		switch(mSelectLayout) {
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
	 * The dialog object is reused, but its layout is inflated and its listeners bound again on
	 * each call. OK pauses, cancel ends and saves, and close just dismisses.
	 */
	void showConfirmDialog() {
		if (mSelectDialog == null)
			mSelectDialog = new Dialog(this, R.style.CustomDialogTheme);
			
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE); 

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
		
		mDialogClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectDialog.dismiss();
			}
		});
		
		mDialogBtnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 暫停計時
		    	Intent intentPause = new Intent(SitUpActivity.this, TimeService.class);
		    	intentPause.putExtra("MSG", TimeService.MSG_PAUSE_TIMER);
		    	startService(intentPause);
				mIsPause = true;
				
				if (wl.isHeld())
					wl.release();
				
				mSelectDialog.dismiss();
				mStartBtn.setSelected(false);
			}
		});
		
		mDialogBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isTraining is cleared first, so back and start act as outside a workout from
				// here on.
				Utility.isTraining = false;
				if (wl.isHeld())
					wl.release();
				
				// 停止計時
		    	Intent intentStop = new Intent(SitUpActivity.this, TimeService.class);
		    	intentStop.putExtra("MSG", TimeService.MSG_STOP_TIMER);
		    	startService(intentStop);
			
				// Calories are formatted with exactly one fraction digit using the default
				// locale's separator, e.g. 4.6.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(1);
				nf.setMinimumFractionDigits(1);
				
				RecordObject record = new RecordObject();
				record.calorie = nf.format(mTmpCal);
				// Seconds from the last timer broadcast, not a clock time.
				record.time = Integer.toString(startTime);
				// The workout's running average and maximum heart rate, "0" with no reading.
				record.avgHeart = Integer.toString(mProAvgHeartValue);
				record.maxHeart = Integer.toString(mProMaxHeartValue);
				record.date = Long.toString(System.currentTimeMillis());
				record.count = Integer.toString(mTotalCount);
                // The record is written before the fields are reset and is also passed to
                // PersonalRecordActivity under "record", along with the sport id under "mode".
                Utility.writeData(SitUpActivity.this, Utility.SportType.SPORT_SIT_UP, record);
		        
				startTime = 0;
				mIsPause = false;
				mIsStart = false;
				mSelectDialog.dismiss();
				mStartBtn.setSelected(false);
				
				Intent intent = new Intent(SitUpActivity.this, PersonalRecordActivity.class);
				intent.putExtra("mode", Utility.SportType.SPORT_SIT_UP.getSportID());
				intent.putExtra("record", record);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		
		mSelectDialog.show();
	}
	
	/**
	 * Holds the z value of the most recent sensor sample.
	 */
	class Result {
		float z;
	}
	private Result mResult = new Result();
	int mTimes = 0;
	/**
	 * Thresholds in m/s² on the z axis: a sit-up needs a sample below -8 followed later by one
	 * above 7.
	 */
	private static float SITUP_UP = 7F;
	private static float SITUP_DOWN = -8F;
	private SensorManager mSensorManager;
    private boolean mAccelerometerPresent;
    private Sensor mAccelerometerSensor;
    private float mStartZ = 0;
    private boolean mIsUpZ, mIsDownZ;
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        // The first sample with a nonzero z only stores the baseline and clears both flags. After
        // that, while started and not paused, a sample below SITUP_DOWN sets down, a later one
        // above SITUP_UP sets up, and the next sample of any value counts one sit-up and clears
        // both flags. Example: -9, 8, 3 adds one.
        public void onSensorChanged(SensorEvent event) {
            float z = event.values[2];
            mResult.z = z;

            if (mStartZ == 0) {
            	mIsUpZ = false;
            	mIsDownZ = false;
    			mStartZ = z;
            } else {
            	if (mIsStart && !mIsPause) {
            		// a repetition is down (z below SITUP_DOWN) followed by up (z above SITUP_UP)
                    if (z > SITUP_UP && !mIsUpZ && mIsDownZ) {
                    	mIsUpZ = true;
                    } else if (z < SITUP_DOWN && !mIsDownZ && !mIsUpZ) {
                    	mIsDownZ = true;
                    } else if (mIsDownZ && mIsUpZ) {
                    	mIsUpZ = false;
                    	mIsDownZ = false;
                        mTotalCount++;
                        // At each millionth sit-up the calorie offset takes the current total, so
                        // both displays restart from zero. Example: 1,000,000 sit-ups shows count
                        // 0 and calories 460000.0 minus 460000.0, which is 0.0.
                        if (mTotalCount > 0 && mTotalCount % 1000000 == 0) {
                        	mResetCal = mTmpCal;
                        }
                        mDataCount.setText((mTotalCount % 1000000) + "");
        				
        				NumberFormat nf = NumberFormat.getInstance();
        				nf.setMaximumFractionDigits(1);
        				nf.setMinimumFractionDigits(1);
        				// 0.46 kcal per sit-up: 10 sit-ups give 4.6.
        				mTmpCal = mTotalCount * 0.46f;
        				mDataCalories.setText(nf.format((mTmpCal - mResetCal) % 1000000) + "");
        				
        				// The big display is updated only when the count or calorie tile is
        				// selected; the time tile is fed by the timer receiver.
        				if (mSelectLayout == 2) {
                			mDisplayData.setText((mTotalCount % 1000000) + "");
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

        public void onAccuracyChanged(Sensor sensor, int accuracy){}
    };
    
    /**
     * Started 4 seconds after the last valid frame, it shows "--" and reposts itself every second
     * until a new valid frame removes message 0, the code obtainMessage() leaves unset.
     */
    Handler mNoHeartMsgHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			mHeartRate.setText("--");
			mNoHeartMsgHandler.sendMessageDelayed(mNoHeartMsgHandler.obtainMessage(), 1000);
		}
    };
    private ImageView mTrainingTime;
    
    /**
     * Turns each timer broadcast into hh, mm and ss fields, the time tile, the progress circle
     * and, if selected, the big display.
     */
    private class TimeServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            /* 動作名稱 */
            String action = intent.getAction();
            /* 動作為廣播 sport.time.change */
            if (action.equals(TimeService.TIME_CHANGED_ACTION))
            {
            	// Elapsed seconds split into parts. Example: 3725 gives 1 hour, 2 minutes and 5
            	// seconds, shown as "01:02:05".
            	startTime = intent.getIntExtra("time", 0);
            	int hour = startTime / 60 / 60;
            	int minutes = startTime % 3600 / 60;
            	int seconds = startTime % 60;
            	String hourStr = String.format("%02d", hour);
            	String minStr = String.format("%02d", minutes);
            	String secStr = String.format("%02d", seconds);
            	
            	mStepHour.setText(hourStr);
            	mStepMin.setText(minStr);
            	mStepSec.setText(secStr);
            	
				// The circle gets the seconds within the current minute, 0 to 59, and is redrawn.
				mCircle.setAngle(175, seconds);
		        mCircle.invalidate();
				
		        String timeData = mStepHour.getText().toString() + ":" + mStepMin.getText().toString() + ":" + mStepSec.getText().toString();
		        mDataTime.setText(timeData);
            	// The big display follows the timer only while the time tile is selected.
            	if (mSelectLayout == 1) {
    	        	mDisplayData.setText(timeData);
    		        mDisplayUnit.setVisibility(View.GONE);
            	}
            }
        }
    }
}
