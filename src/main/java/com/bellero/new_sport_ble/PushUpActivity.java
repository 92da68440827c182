/*
 * Counts push-ups from screen touches, times the workout and can show heart rate from a Bluetooth
 * sensor. Pressing start runs a five-second beeping countdown on handler. When it ends, the wake
 * lock is acquired, the training flags are set and TimeService is told to start; TimeService
 * broadcasts then drive the clock text through TimeServiceReceiver. Heart-rate bytes reach
 * mHeartRateHandler and are built into six-byte packets that are checked by checksum before
 * display. During training, back or the switch opens a dialog that either pauses the timer or ends
 * the workout, saving a RecordObject and opening PersonalRecordActivity.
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.BluetoothService;
import com.bellero.new_sport.tool.TimeService;
import com.bellero.new_sport.tool.Utility;
import com.bellero.new_sport.view.MyPaintViewSquare;

import java.text.NumberFormat;

/**
 * Handles clicks for the back, info and start/pause views and the two heart images itself; the
 * Bluetooth status icon gets its own listener in onCreate.
 */
public class PushUpActivity extends Activity implements View.OnClickListener {
	// Debugging
	private static final String TAG = "PushUpActivity";
	/**
	 * Gates the debug logging in onActivityResult and onResume.
	 */
	private static final boolean D = true;
	
	// Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mHeartRateHandler switches on these values of msg.what; MESSAGE_STATE_CHANGE and
     * MESSAGE_WRITE cause no action there.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Sets the heart display back to its idle icon and "--" and stops the blinking loop.
     */
    public static final int MESSAGE_LOST = 6;
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * A successful enable result opens BluetoothActivity under REQUEST_CONNECT_DEVICE, whose
     * success result calls setupChat.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    
    private static final int REQUEST_ENABLE_GPS = 3;
    
    /**
     * Elapsed seconds from the latest TimeService broadcast; saved as record.time when the workout
     * ends, then reset to 0.
     */
    private int startTime = 0;
    /**
     * True after "pause" is chosen in the confirm dialog; while set, touches are not counted and
     * readings are not folded into the heart statistics.
     */
    private boolean mIsPause = false;
    // 開始
    private boolean mIsStart = false;
    // 數值歸零
    private int mTotalCount = 0;
    /**
     * Calories, recomputed as 0.54 times mTotalCount on every counted push-up.
     */
    private double mTmpCal = 0;
    private double mResetCal = 0;
    
    /**
     * Running integer average and maximum of in-range heart readings taken while training and not
     * paused, over mHeartCount readings; all three are zeroed when a new workout starts.
     */
    private int mProAvgHeartValue;
    private int mProMaxHeartValue;
    private int mHeartCount;
    
	// Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    // Name of the connected heart rate device
    private String mConnectedHeartRateDeviceName = null;
    
    // Heart rate packet parsing state
    private int bytes = 0;
    /**
     * Parsing state for one six-byte packet: bytes is the running byte total, and the strings
     * below hold, as two uppercase hex digits each, the start byte, command, heart-rate high and
     * low bytes, and checksum high and low bytes. readMessageHeart gathers the packet's hex text
     * for the log line.
     */
    private String readMessageHeart = "";
    private String startByte = "";
    private String command = "";
    private String highByte = "";
    private String lowByte = "";
    private String checkHighByte = "";
    private String checkLowByte = "";
    /**
     * Sum of the start byte, the command and the 16-bit heart value, compared with the packet's
     * checksum bytes.
     */
    private int checkSum = 0;
    
    // Name of the connected device
    private String mConnectedDeviceName = null;
    public BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the Bluetooth heart rate service
    private BluetoothService mChatService = null;
    
    private ImageView mBack;
    private ImageView mStart;
    private MyPaintViewSquare mTimeView;
    private ImageView mTouch;
    
    /**
     * Shared by the info and confirm dialogs; each show replaces its content view with a freshly
     * inflated layout.
     */
    private Dialog mSelectDialog;
    private ImageView mDialogClose, mDialogBtnOk, mDialogBtnCancel;
    private TextView mDialogMsg, mDialogOk, mDialogCancel;
    private ImageView mInfo;
    
    private ImageView mBTStatus;
    private TextView mDataCount;
    private TextView mDataTime;
    private TextView mDataHeartRate;
    private ImageView mHeartRateImg1, mHeartRateImg2;
    
    private TimeServiceReceiver mTimeReceiver;
    private StringBuffer mOutStringBuffer;
	//CountDown
	private TextView mCountDownText;
	/**
	 * Seconds left in the start countdown; set to 5 on start and decremented by countDown down to
	 * 0.
	 */
	private AlertDialog.Builder mBuilder;
	private AlertDialog mCountDownDialog;
	private int mBreakTime;
    
	private int mStepValue;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_up);
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Registered here and unregistered in onDestroy, so clock broadcasts are taken for the
        // activity's whole lifetime, paused or not.
        mTimeReceiver = new TimeServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TimeService.TIME_CHANGED_ACTION);
        registerReceiver(mTimeReceiver, intentFilter);
        /***control***/
        mTimeView = (MyPaintViewSquare)findViewById(R.id.my_times);
		mTouch = (ImageView)findViewById(R.id.img_touch);
        mInfo = (ImageView)findViewById(R.id.info);
        mBack = (ImageView)findViewById(R.id.btn_back);
        mBTStatus = (ImageView)findViewById(R.id.bt);
        mStart = (ImageView)findViewById(R.id.btn_switch);
       
		mDataCount = (TextView)findViewById(R.id.data_count);
		mDataTime = (TextView)findViewById(R.id.data_time);
        mDataHeartRate = (TextView)findViewById(R.id.heart_rate);
		mHeartRateImg1 = (ImageView)findViewById(R.id.img_heart_rate_1);
		mHeartRateImg2 = (ImageView)findViewById(R.id.img_heart_rate_2);
        
		// Same view as mBTStatus; tapping it opens NFCAudioActivity.
		ImageView mConnect = (ImageView)findViewById(R.id.bt);
		mConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Intent connect = new Intent(PushUpActivity.this, NFCAudioActivity.class);
				startActivity(connect);
				overridePendingTransition(R.anim.push_left_in , R.anim.push_left_out);
			}
		});
		
    	mStart.setSelected(false);
        mStart.setOnClickListener(this);
        mInfo.setOnClickListener(this);
        mBack.setOnClickListener(this);
		
		// The heart images only react to taps when Utility.isHeartRate() is true; otherwise they
		// stay in the idle state set below.
		if(Utility.isHeartRate()){
			mHeartRateImg1.setOnClickListener(this);
    		mHeartRateImg2.setOnClickListener(this);		
		}
		// Starts in the idle heart state; setupChat switches to the active icon and shows the rate
		// text.
		mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
		mHeartRateImg2.setVisibility(View.GONE);
		mDataHeartRate.setVisibility(View.GONE);
    }
    
    /**
     * Builds the dialog lazily, then re-inflates the info layout on every call so its OK button
     * always dismisses the current content.
     */
    void showInfoDialog() {
    	if (mSelectDialog == null)
    		mSelectDialog = new Dialog(this, R.style.CustomDialogTheme);
	    
    	LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = factory.inflate(R.layout.view_dialog_info, null);
    	mSelectDialog.setContentView(view);
    	
    	ImageView btnOK = (ImageView)view.findViewById(R.id.btn_ok);
    	
    	btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectDialog.dismiss();
			}
		});
    	mSelectDialog.show();
    }
    
    /**
     * Builds the pause-or-end dialog shown while training; the close icon just dismisses it,
     * leaving training running.
     */
    void showConfirmDialog() {
    	if (mSelectDialog == null)
    		mSelectDialog = new Dialog(this, R.style.CustomDialogTheme);
	    
    	LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = factory.inflate(R.layout.view_confirm_dialog, null);
    	mDialogMsg = (TextView)view.findViewById(R.id.dialog_text);
		mDialogOk = (TextView)view.findViewById(R.id.btn_ok_text);
		mDialogCancel = (TextView)view.findViewById(R.id.btn_cancel_text);
		
    	mDialogClose = (ImageView)view.findViewById(R.id.btn_close);
    	mDialogBtnOk= (ImageView)view.findViewById(R.id.btn_ok);
    	mDialogBtnCancel= (ImageView)view.findViewById(R.id.btn_cancel);
    	mSelectDialog.setContentView(view);
    	
		// The OK button is relabeled as pause and the cancel button as end.
		mDialogOk.setText(getResources().getString(R.string.dialog_pause));
		mDialogCancel.setText(getResources().getString(R.string.dialog_end));
		mDialogMsg.setText(getResources().getString(R.string.dialog_end_sport));

    	
    	mDialogClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectDialog.dismiss();
			}
		});
    	// Pause: tells TimeService to pause and sets mIsPause so touches stop counting. The wake
    	// lock is released; pressing the switch again resumes.
    	mDialogBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// service pause
		    	Intent intentPause = new Intent(PushUpActivity.this, TimeService.class);
		    	intentPause.putExtra("MSG", TimeService.MSG_PAUSE_TIMER);
				startService(intentPause);		    	
				mIsPause = true;
				if (wl.isHeld())
					wl.release();
				mSelectDialog.dismiss();
				mStart.setSelected(false);
				mTouch.setSelected(false);
			}
		});
    	// End: clears the global training flag, stops the timer, saves the workout and opens the
    	// record screen with it.
    	mDialogBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.isTraining = false;
				if (wl.isHeld())
					wl.release();
				// service stop
		    	Intent intentStop = new Intent(PushUpActivity.this, TimeService.class);
		    	intentStop.putExtra("MSG", TimeService.MSG_STOP_TIMER);
				startService(intentStop);
					
				// Calories are written with exactly one decimal in the default locale, e.g. 7
				// push-ups give 3.78, saved as "3.8".
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(1);
				nf.setMinimumFractionDigits(1);
						
				RecordObject record = new RecordObject();
				record.calorie = nf.format(mTmpCal);
				record.time = Integer.toString(startTime);
				// The workout's running average and maximum heart rate, "0" with no reading.
				record.avgHeart = Integer.toString(mProAvgHeartValue);
				record.maxHeart = Integer.toString(mProMaxHeartValue);
				// The record's date is the current time in epoch milliseconds, as text.
				record.date = Long.toString(System.currentTimeMillis());
				record.count = Integer.toString(mTotalCount);
				Utility.writeData(PushUpActivity.this, Utility.SportType.SPORT_PUSH_UP, record);
				
				// Resets the run flags so touches stop counting; mTotalCount and the heart values
				// keep their totals until the next start zeroes them.
				startTime = 0;
				mIsPause = false;
				mIsStart = false;
				mTouch.setSelected(false);
				
				mSelectDialog.dismiss();
				mStart.setSelected(false);
		
				Intent recordIntent = new Intent(PushUpActivity.this, PersonalRecordActivity.class);
				recordIntent.putExtra("mode", Utility.SportType.SPORT_PUSH_UP.getSportID());
				recordIntent.putExtra("record", record);
				startActivity(recordIntent);
				overridePendingTransition(R.anim.push_left_in , R.anim.push_left_out);
			}
		});
    	mSelectDialog.show();
    }
    
    /**
     * Turns each TIME_CHANGED_ACTION broadcast's "time" extra (seconds, default 0) into hh:mm:ss
     * text and keeps the raw value in startTime.
     */
    private class TimeServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TimeService.TIME_CHANGED_ACTION)) {
				startTime = intent.getIntExtra("time", 0);
				// E.g. 3725 s: 3725/3600 = 1 hour, (3725 % 3600)/60 = 2 minutes, 3725 % 60 = 5
				// seconds, shown as "01:02:05"; hours are not wrapped at 24.
				int hour = startTime / 60 / 60;
				int minutes = (startTime % (60 * 60)) / 60;
				int seconds = startTime % 60;
				
				String sHour = String.format("%02d", hour);
				String sMin = String.format("%02d", minutes);
				String sSec = String.format("%02d", seconds);
				
				String data = sHour + ":" + sMin + ":" + sSec;
				
				mDataTime.setText(data);
			}
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pending messages are removed so the self-rescheduling countdown, blink and no-signal
        // loops do not run against a destroyed screen.
        unregisterReceiver(mTimeReceiver);
        // The countdown, the blinking heart and the no-signal check stop with the screen.
        handler.removeCallbacks(countDown);
        heartBeatHandler.removeMessages(0);
        mNoHeartMsgHandler.removeMessages(0);
        if (wl != null && wl.isHeld())
        	wl.release();
        
        // Stop the Bluetooth chat services
        if (mChatService != null) {
        	mChatService.clearHandler();
        	mChatService.stop();
        }
    }

    /**
     * Binds the shared heart-rate service instance to mHeartRateHandler, switches the heart
     * display to its active state and starts the blink loop.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = BluetoothService.getHeartRateDeviceInstance(this, mHeartRateHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
		mHeartRateImg1.setImageResource(R.drawable.heartbeat1);
		mDataHeartRate.setVisibility(View.VISIBLE);
		
		// heartBeatHandler reschedules itself every 1.5 s, so this one message keeps the blinking
		// going until its messages are removed.
		heartBeatHandler.sendEmptyMessage(0);
    }
    
    Handler touchHandler = new Handler() {
    	@Override
    	public void dispatchMessage(Message msg) {
    		super.dispatchMessage(msg);
    		mTouch.setSelected(!mTouch.isSelected());
    		
    		sendEmptyMessageDelayed(0, 500);
    	}
    };
    
    /**
     * Once its first delayed message fires, it shows "--" and re-posts itself every second. A
     * valid packet cancels it and arms it again 4 s ahead, so "--" appears only after 4 s with no
     * valid packet.
     */
    Handler mNoHeartMsgHandler = new Handler() {
    	@Override
    	public void dispatchMessage(Message msg) {
    		mDataHeartRate.setText("--");
			mNoHeartMsgHandler.sendMessageDelayed(mNoHeartMsgHandler.obtainMessage(), 1000);
    	}
    };
    
    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHeartRateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread of this Handler, so the views can be updated directly.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                break;
                
            case MESSAGE_LOST:
            	mDataHeartRate.setText("--");
            	mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
            	heartBeatHandler.removeMessages(0);
            	mHeartRateImg1.setVisibility(View.VISIBLE);
            	mHeartRateImg2.setVisibility(View.GONE);
            	break;           
            case MESSAGE_READ:
            	
                byte[] readBuf = (byte[]) msg.obj;
                // arg1 is the count of valid bytes in readBuf; they become space-separated
                // uppercase hex.
                String getMsg = byte2HexStr(readBuf,msg.arg1);
                readMessageHeart += " "+getMsg;  

                // Fields are assigned by the running byte total, so a message's hex text lands in
                // a field only when the total hits that field's position exactly.
                bytes += msg.arg1;
                
                switch(bytes){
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
                
                // Example: start 0x10, command 0x20, value 0x0048 sum to 0x0078, formatted "0078",
                // which must equal checkHighByte + checkLowByte ("00" + "78"); the heart rate is
                // then 0x48 = 72.
                if(bytes == 6){
                	try{
                		checkSum = Integer.parseInt(startByte,16) + Integer.parseInt(command,16) + Integer.parseInt(highByte+lowByte,16);
                		// Uppercase four-digit hex, to match the uppercase text from byte2HexStr.
                		String data = String.format("%04X",checkSum); 
                		
                		if(data.equals(checkHighByte+checkLowByte)){
                			System.out.println("@@@"+mConnectedHeartRateDeviceName+":  "+readMessageHeart+" --"+data );
                			int heartRate = Integer.parseInt(highByte + lowByte,16);
                			
                			// show "--" if no further valid reading arrives in time
                			mNoHeartMsgHandler.removeMessages(0);
                			mNoHeartMsgHandler.sendMessageDelayed(mNoHeartMsgHandler.obtainMessage(), 4000);
                			
                			// Readings outside 40–220 show "p" and are left out of the statistics.
                			if(heartRate >= 40 && heartRate <= 220){
                				if (Utility.isTraining && !mIsPause) {
                						if (heartRate > mProMaxHeartValue)
                							mProMaxHeartValue = heartRate;
                						
                						NumberFormat nf= NumberFormat.getInstance();
                						nf.setMaximumFractionDigits(0);
                						nf.setMinimumFractionDigits(0);
                						
                						// Integer running average, e.g. average 70 over 2 readings
                						// plus 76 gives (140 + 76) / 3 = 72, truncated.
                						mProAvgHeartValue = (mProAvgHeartValue * mHeartCount + heartRate) / (mHeartCount+1);
                						mHeartCount++;
                						
                						mDataHeartRate.setText(""+nf.format(mProAvgHeartValue));
                				}
                				// The text always ends showing the current reading; the average
                				// stays in mProAvgHeartValue for the saved record.
                				mDataHeartRate.setText(heartRate + "");
                			}
                			else{
                				mDataHeartRate.setText("p");
                			}
                			bytes = 0 ;
                			readMessageHeart = "";
                			// Leaves the MESSAGE_READ case with the state cleared for the next
                			// packet.
                			break;
                		}
                		else{
                			// A checksum mismatch drops the whole packet and parsing restarts with
                			// the next byte as a start byte.
                			bytes = 0 ;
                			readMessageHeart = "";
                		}
                	}
                	catch(Exception e){
                		// A parse failure, such as an empty field when the total skipped a
                		// position, also drops the packet.
                		e.printStackTrace();
                		bytes = 0 ;
                		readMessageHeart = "";
                	}
                }
                break;

            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedHeartRateDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedHeartRateDeviceName, Toast.LENGTH_SHORT).show();
             	break;

            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
             	break;
            }
        
    }
    };
    
    /**
     * Each tick's count parity picks which heart image shows, so the two alternate every 1.5 s.
     */
    int count = 0;
    Handler heartBeatHandler = new Handler(){
    @Override
    public void dispatchMessage(Message msg) {
    	count++;
    	if(count % 2 == 0){
    		mHeartRateImg1.setVisibility(View.VISIBLE);
    		mHeartRateImg2.setVisibility(View.GONE);
    	}
    	else{
    		mHeartRateImg1.setVisibility(View.GONE);
    		mHeartRateImg2.setVisibility(View.VISIBLE);
    	}
    		
    	sendEmptyMessageDelayed(0, 1500);
    }
    };
    
    /**
     * Only connect and enable-Bluetooth results are handled; a cancelled connect leaves the heart
     * display as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When BluetoothActivity returns with a connected device
            if (resultCode == Activity.RESULT_OK) {
            	setupChat();
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
            	Intent serverIntent = new Intent(this, BluetoothActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, "BT not enabled", Toast.LENGTH_SHORT).show();
                // Refusing Bluetooth puts the heart display back in its idle state.
                mHeartRateImg1.setImageResource(R.drawable.heartbeat3);
        		mDataHeartRate.setVisibility(View.GONE);
            }
            break;

        }
    }
    
	private PowerManager pm;
	/**
	 * Screen-bright lock held only while counting; it is acquired when the countdown ends or
	 * training resumes, and released on pause, end or destroy.
	 */
	private PowerManager.WakeLock wl;
    
    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");

        pm = (PowerManager)getSystemService(Context.POWER_SERVICE) ;
        // The wake lock is made on the first resume and kept, so a lock held through a pause of
        // the screen is still the one that pausing or ending training releases. Starting or
        // resuming training acquires it, so the screen stays bright only while counting.
        if (wl == null)
        	wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        
		// With Bluetooth on, an existing idle service is restarted; otherwise the shared instance
		// is fetched, and the display only goes active if it is already connected.
		if (mBluetoothAdapter.isEnabled()) {
            if (mChatService != null) {
            	if (mChatService.getState() == BluetoothService.STATE_NONE) {
                  // Start the Bluetooth chat services
                	mChatService.start();
            	}
            }else{
        		mChatService = BluetoothService.getHeartRateDeviceInstance(this, mHeartRateHandler);
        		// already connected
        		if (mChatService.getState() == BluetoothService.STATE_CONNECTED) {
                	setupChat();
            	}	
        	}
        }
    }
    
    /**
     * Formats the first length bytes as two-digit uppercase hex separated by spaces, e.g. {0x0A,
     * 0xFF} with length 2 gives "0A FF". length must not exceed b.length.
     */
    public static String byte2HexStr(byte[] b, int length)  
    {  
        String stmp="";  
        StringBuilder sb = new StringBuilder("");  
        for (int n=0;n<length;n++)  
        {  
            stmp = Integer.toHexString(b[n] & 0xFF);  
            sb.append((stmp.length()==1)? "0"+stmp : stmp);  
            sb.append(" ");  
        }  
        return sb.toString().toUpperCase().trim();  
    }

	/**
	 * Built once and reused; it cannot be cancelled, so back does not close it during the
	 * countdown.
	 */
	void showCountdownDialog() {
		if (mCountDownDialog == null) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.view_countdown_dialog, null);
			
			mBuilder = new AlertDialog.Builder(this);
			mCountDownText = (TextView)view.findViewById(R.id.count_down);
			mBuilder.setView(view);
			
			mCountDownDialog = mBuilder.create();
			mCountDownDialog.setCancelable(false);
			mCountDownDialog.show();
		}
		else
			mCountDownDialog.show();
	}
   
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_back:
        	// While training, back asks to pause or end instead of leaving.
        	if (Utility.isTraining)
				showConfirmDialog();
        	else {
	        	finish();
	        	overridePendingTransition(R.anim.push_right_in , R.anim.push_right_out);
        	}
			break;
        case R.id.img_heart_rate_1:
    	case R.id.img_heart_rate_2:
        	// With Bluetooth off, asks to enable it; the answer arrives under REQUEST_ENABLE_BT in
        	// onActivityResult.
        	if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        	}
			else {
				// Blinking stops while a device is picked; setupChat restarts it after a
				// successful connect.
				heartBeatHandler.removeMessages(0);
				
				Intent intent = new Intent(this, BluetoothActivity.class);
				intent.setFlags(0);
				startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
		        	overridePendingTransition(R.anim.push_left_in , R.anim.push_left_out);
        	}
			
			break;
        case R.id.info:
        	showInfoDialog();
        	break;
		case R.id.btn_switch:
			
			// Not training: zero all counters and the displays, then run the countdown.
			if (!Utility.isTraining) {   
				mTimeView.setTimes(0);
				mTimeView.invalidate();
				
				mBreakTime = 5;
				
				mTotalCount = 0;
				mTmpCal = 0.0;
				mResetCal = 0.0;
				mHeartCount = 0;
				mProMaxHeartValue = 0;
				mProAvgHeartValue = 0;
				mDataTime.setText("00:00:00");
				mDataCount.setText("0");
				
				// A second tap before the first tick runs restarts the one countdown.
				handler.removeCallbacks(countDown);
				handler.post(countDown);
				
        	} else {
        		// Paused: resume by re-acquiring the wake lock and telling TimeService to resume.
        		if (mIsPause) {
            		mIsPause = false;
            		wl.acquire();
            		mStart.setSelected(true);
            		Intent intent = new Intent(PushUpActivity.this, TimeService.class);
					intent.putExtra("MSG", TimeService.MSG_RESUME_TIMER);
					startService(intent);
            	} else {            	
	            	// running: ask whether to pause or end
	            	showConfirmDialog();
            	}
        	}	
			break;
		}
	}
	
	private Handler handler = new Handler();
	/**
	 * Runs once a second: while mBreakTime is above 0 it shows the number with a short beep, then
	 * decrements. From 5 the ticks show 5, 4, 3, 2, 1, and the sixth tick, about 5 s after start,
	 * starts training.
	 */
	private Runnable countDown = new Runnable() {
		@Override
		public void run() {
			if (mBreakTime == 0) {
				// Each MediaPlayer releases itself when its sound completes.
				MediaPlayer mp = MediaPlayer.create(PushUpActivity.this, R.raw.beep_long);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				
				Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(100);
				
				mIsPause = false;
	    		wl.acquire();
				mStart.setSelected(true);
	    		mIsStart = true;
	    		Utility.isTraining = true;
				
				if(mCountDownDialog.isShowing())
					mCountDownDialog.dismiss();
				
				Intent intent = new Intent(PushUpActivity.this, TimeService.class);
				intent.putExtra("MSG", TimeService.MSG_START_TIMER);
				startService(intent);
			} else {
				// The dialog is shown only on the first tick; later ticks just update its text.
				if (mBreakTime == 5)
					showCountdownDialog();
				
				mCountDownText.setText(mBreakTime+"");
				MediaPlayer mp = MediaPlayer.create(PushUpActivity.this, R.raw.beep_short);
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
	 * Gates counting; while false, touches only show a toast asking for the phone to be laid flat.
	 */
	private boolean mIsFlat = true;
	private int mMotionStep = 0;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches count only after the countdown has started training and while not paused.
		if (mIsStart && !mIsPause) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (mIsFlat) {
					mTouch.setSelected(!mTouch.isSelected());
					mMotionStep++;
				} else
					Toast.makeText(PushUpActivity.this, "請將手機平放", Toast.LENGTH_SHORT).show();
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    	if (mIsFlat) {
			    	if (mIsStart && !mIsPause) {
			    		// A push-up is counted on release, so one press and release adds one.
			    		mTotalCount++;
			    					    		
			    		// The ring view shows 1–10, not 0–9: 20 shows a full 10, 23 shows 3.
			    		if (mTotalCount > 0 && mTotalCount % 10 == 0)
			    			mTimeView.setTimes(10);
			    		else
			    			mTimeView.setTimes(mTotalCount % 10);
			    		mTimeView.invalidate();
			    		
			    		// The count text wraps at one million, e.g. 1000005 shows as "5".
			    		mDataCount.setText(""+(mTotalCount % 1000000));
			    		
						// E.g. 10 push-ups give 5.4 calories.
						mTmpCal = 0.54f * mTotalCount;
			    		
			    		mTouch.setSelected(!mTouch.isSelected());
			    	}
		    	} else
					Toast.makeText(PushUpActivity.this, "請將手機平放", Toast.LENGTH_SHORT).show();
		    }
		}
	    return super.onTouchEvent(event);
	}
	
	@Override
	public void onBackPressed() {   
		// Same rule as the back button: during training, ask to pause or end; otherwise close with
		// the right-slide animation.
		if (Utility.isTraining)
			showConfirmDialog();
		else {
			PushUpActivity.this.finish();  
        	overridePendingTransition(R.anim.push_right_in , R.anim.push_right_out);
		}
    }  
}
