/*
 * Shows the home screen: a side drawer of nine menu entries, each opening another screen, and a
 * three-page pager with record totals for this week, this month and all time. onCreate builds the
 * drawer, the page indicator dots and the three page views. It binds each page's TextViews to
 * fields. On every onResume, getMyRecords clears the three record lists, reloads them through
 * Utility, sums calories, distance and time, averages heart rate with getAvgHeart, and writes the
 * results into those fields. onResume also updates the Bluetooth icon from the bike service state
 * and may forward to CyclingActivity when an NFC connection flag is set.
 */
package com.bellero.new_sport_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.navdrawer.SimpleSideDrawer;
import com.bellero.new_sport.adapter.ItemAdapter;
import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.BluetoothService;
import com.bellero.new_sport.tool.TrackData;
import com.bellero.new_sport.tool.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the click listener for the toggle and Bluetooth icons, and as the ItemAdapter callback
 * for drawer rows.
 */
public class MainActivity extends Activity implements View.OnClickListener, ItemAdapter.onMenuItemClick{
	public static final String ARG_SECTION_NUMBER = "section_number";

	private ListView mMenuList;
	private ItemAdapter mAdapter;
	private ViewPager mPager;
	private RecordPagerAdapter mPagerAdapter;
	private LinearLayout mDotLayout;

	/**
	 * The position of each entry here is the index that onItemClick receives, so reordering it
	 * requires matching changes to that switch.
	 */
	private List<String> mContentList = new ArrayList<String>();
            private SimpleSideDrawer mSlidingMenu;
            private View mMenuView;
	private ImageView mToggle;
            private ImageView mBT;

	/**
	 * One indicator per pager page, in the same order as mRecordListView; the current page shows
	 * the "now" drawable and the others show "dot".
	 */
	private ImageView[] dots;
	/**
	 * Holds the week, month and all-time page views in that order; RecordPagerAdapter serves pages
	 * straight from this list.
	 */
	private List<View> mRecordListView = new ArrayList<View>();
	private View mWeekView;
	private View mMonthView;
	private View mAllView;
	private TextView mWeekTitle;
	private TextView mMonthTitle;
	private TextView mAllTitle;
	private TextView mWeekCalories;
	private TextView mWeekAvgCalories;
	private TextView mMonthCalories;
	private TextView mMonthAvgCalories;
	private TextView mAllCalories;
	private TextView mAllAvgCalories;
	private TextView mWeekDistance;
	private TextView mMonthDistance;
	private TextView mAllDistance;
	private TextView mWeekDistanceUnit;
	private TextView mMonthDistanceUnit;
	private TextView mAllDistanceUnit;
	private TextView mWeekHeartRate;
	private TextView mMonthHeartRate;
	private TextView mAllHeartRate;
	private TextView mWeekTime;
	private TextView mMonthTime;
	private TextView mAllTime;
	/**
	 * Refilled on each getMyRecords call and used only to compute that call's totals.
	 */
	private List<RecordObject> mWeekRecords = new ArrayList<RecordObject>();
	private List<RecordObject> mMonthRecords = new ArrayList<RecordObject>();
	private List<RecordObject> mAllRecords = new ArrayList<RecordObject>();
	private int mCurrentYear;
	private int mCurrentMonth;

	private float mTotalCalories;
	private float mTotalDistance;
	private int mTotalTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Loads the TrackData singleton with this context before any menu or pager setup.
        TrackData.getInstance().loadTrack(this);

        // Entry 0 opens the record list, entries 1 to 7 open the sport screens, and entry 8 opens
        // settings.
        mContentList.add(getString(R.string.item_record));
        mContentList.add(getString(R.string.item_step));
        mContentList.add(getString(R.string.item_run));
        mContentList.add(getString(R.string.item_push_up));
        mContentList.add(getString(R.string.item_pull_up));
        mContentList.add(getString(R.string.item_sit_up));
        mContentList.add(getString(R.string.item_spinning_bike));
        mContentList.add(getString(R.string.item_bike));
        mContentList.add(getString(R.string.item_setting));

        mSlidingMenu = new SimpleSideDrawer(this);
        // The drawer hosts the navigation layout behind the activity content; the menu ListView is
        // looked up inside that hidden view.
        mSlidingMenu.setLeftBehindContentView(R.layout.fragment_navigation_drawer);
        mMenuView = mSlidingMenu.getLeftBehindView();

        mMenuList = (ListView)mMenuView.findViewById(R.id.list);
        mAdapter = new ItemAdapter(this, mContentList);
        mAdapter.setOnMenuItemOnClickCallback(this);
        // The adapter gets the drawer as well as this callback, so row clicks can reach both.
        mAdapter.setDrawer(mSlidingMenu);
        mMenuList.setAdapter(mAdapter);

        mToggle = (ImageView)findViewById(R.id.toggle);
        mBT = (ImageView)findViewById(R.id.bt);

        // Check the bluetooth connection state
        if (Utility.getBikeBluetoothService() != null && Utility.getBikeBluetoothService().getState() == BluetoothService.STATE_CONNECTED) {
            // The icon is selected only when the service exists and is connected. A missing
            // service leaves it deselected.
            mBT.setSelected(true);
        } else {
            mBT.setSelected(false);
        }

        // Record items viewpager
        mDotLayout = (LinearLayout)findViewById(R.id.dot_layout);
        mPager = (ViewPager)findViewById(R.id.record_items);
        LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Three pages are built, so there are three dots; dot 0 starts as current because the
        // pager opens on page 0.
        dots = new ImageView[3];
        for (int i=0; i<3; i++) {
        	ImageView dotView = new ImageView(this);
        	dotView.setLayoutParams(new RelativeLayout.LayoutParams(20, 20));
        	dots[i] = dotView;
        	if (0 == i) {
            		dots[i].setBackgroundResource(R.drawable.now);
        	} else {
            		dots[i].setBackgroundResource(R.drawable.dot);
        	}
        	LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        	// Adds 10 pixels of space on the left and right of each dot.
        	lp.setMargins(10, 0, 10, 0);
        	mDotLayout.addView(dots[i], lp);
        	// All three pages inflate the same layout, so the same view IDs find different
        	// TextViews depending on which page view is searched.
        	switch (i) {
        		case 0:
	        		// The decor view is passed only for layout parameters; attachToRoot is false
	        		// because the pager attaches the view later in instantiateItem.
	        		mWeekView = mLayoutInflater.inflate(R.layout.view_main_pager_item,(ViewGroup) getWindow().getDecorView(), false);  
	        		mWeekCalories = (TextView)mWeekView.findViewById(R.id.main_calories);
	        		mWeekAvgCalories = (TextView)mWeekView.findViewById(R.id.avg_calories);
	        		mWeekDistance = (TextView)mWeekView.findViewById(R.id.main_distance);
	        		mWeekDistanceUnit = (TextView)mWeekView.findViewById(R.id.main_distance_unit);
	        		mWeekHeartRate = (TextView)mWeekView.findViewById(R.id.main_heart_beat);
	        		mWeekTime = (TextView)mWeekView.findViewById(R.id.main_time);
	        		mWeekTitle = (TextView)mWeekView.findViewById(R.id.pager_title);
	        		mWeekTitle.setText(getResources().getString(R.string.record_week));
	        		mRecordListView.add(mWeekView);

	        		break;
	        	case 1:
        			mMonthView = mLayoutInflater.inflate(R.layout.view_main_pager_item,(ViewGroup) getWindow().getDecorView(), false);  
	        		mMonthCalories = (TextView)mMonthView.findViewById(R.id.main_calories);
	        		mMonthAvgCalories = (TextView)mMonthView.findViewById(R.id.avg_calories);
	        		mMonthDistance = (TextView)mMonthView.findViewById(R.id.main_distance);
	        		mMonthDistanceUnit = (TextView)mMonthView.findViewById(R.id.main_distance_unit);
	        		mMonthHeartRate = (TextView)mMonthView.findViewById(R.id.main_heart_beat);
	        		mMonthTime = (TextView)mMonthView.findViewById(R.id.main_time);
	        		mMonthTitle = (TextView)mMonthView.findViewById(R.id.pager_title);
	        		mMonthTitle.setText(getResources().getString(R.string.record_month));
	        		mRecordListView.add(mMonthView);
	        		break;
	        	case 2:
	        		mAllView = mLayoutInflater.inflate(R.layout.view_main_pager_item,(ViewGroup) getWindow().getDecorView(), false);  
	        		mAllCalories = (TextView)mAllView.findViewById(R.id.main_calories);
	        		mAllAvgCalories = (TextView)mAllView.findViewById(R.id.avg_calories);
	        		mAllDistance = (TextView)mAllView.findViewById(R.id.main_distance);
	        		mAllDistanceUnit = (TextView)mAllView.findViewById(R.id.main_distance_unit);
	        		mAllHeartRate = (TextView)mAllView.findViewById(R.id.main_heart_beat);
	        		mAllTime = (TextView)mAllView.findViewById(R.id.main_time);
	        		mAllTitle = (TextView)mAllView.findViewById(R.id.pager_title);
	        		mAllTitle.setText(getResources().getString(R.string.record_all));
	        		mRecordListView.add(mAllView);
	        		break;
        	}        		
        }
		
        // Must be set after the loop has filled mRecordListView, since getCount reads that list's
        // size.
        mPagerAdapter = new RecordPagerAdapter();
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
   
        	@Override
                        public void onPageSelected(int position) {
                            for (int i=0; i<dots.length; i++) {
                            		// Marks the selected dot and resets every other dot. For
                            		// example, selecting position 1 gives 1 % 3 = 1, so dot 1
                            		// becomes "now" and dots 0 and 2 become "dot".
                            		dots[position % mRecordListView.size()].setBackgroundResource(R.drawable.now);
                                    if (position % mRecordListView.size() != i) {
                                        dots[i].setBackgroundResource(R.drawable.dot);
                                    }
                            }

                        }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
 
            @Override
            public void onPageScrollStateChanged(int arg0) {
 
            } });
        mToggle.setOnClickListener(this);
        mBT.setOnClickListener(this);
    }

    /**
     * Rebuilds the three record lists and fills every summary TextView. It depends on onCreate
     * having bound those views, which holds because it is only called from onResume.
     */
    void getMyRecords() {
    	// The loads below append with addAll, so without clearing, every resume would add the same
    	// records again and inflate the totals.
    	if (!mWeekRecords.isEmpty()) {
    		mWeekRecords.clear();
    	}
    	if (!mMonthRecords.isEmpty()) {
    		mMonthRecords.clear();
    	}
    	if (!mAllRecords.isEmpty()) {
    		mAllRecords.clear();
    	}
    	
    	// Gathers this week's records for the sport type indices 0 through 6 into one combined
    	// list.
    	for (int i = 0; i < 7; i++) {
    		mWeekRecords.addAll(Utility.getWeekData(this, Utility.SportType.valueOf(i)));
    	}
    	
    	for (int i = 0; i < 7; i++) {
    		mAllRecords.addAll(Utility.getAllData(this, Utility.SportType.valueOf(i)));
    	}

        double tmpWeekCal = 0;
        double tmpWeekDistance = 0;
        double tmpWeekHeartBeat = getAvgHeart(mWeekRecords);
        long tmpWeekTime = 0;
        for (int i = 0; i < mWeekRecords.size(); i++) {
        	// Each record's calorie, distance and time strings must parse as numbers. The screens
        	// save calories with grouping commas ("1,045.0"), so those are stripped first.
        	tmpWeekCal = tmpWeekCal + Double.parseDouble(mWeekRecords.get(i).calorie.replace(",", ""));
        	tmpWeekDistance = tmpWeekDistance + Double.parseDouble(mWeekRecords.get(i).distance);
    		tmpWeekTime = tmpWeekTime + Long.parseLong(mWeekRecords.get(i).time);
        }
    	// Uses the current date to choose which month to load for the month page.
    	Calendar calendar = Calendar.getInstance();  
    	calendar.setTimeInMillis(System.currentTimeMillis());  
    	for (int i = 0; i < 7; i++) {
    		// Calendar.MONTH counts from zero, so 1 is added; March (2) is passed as 3.
    		mMonthRecords.addAll(Utility.getMonthData(this, Utility.SportType.valueOf(i), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+ 1));
    	}

        double tmpMonthCal = 0;
        double tmpMonthDistance = 0;
        double tmpMonthHeartBeat = getAvgHeart(mMonthRecords);
        long tmpMonthTime = 0;
        for (int i = 0; i < mMonthRecords.size(); i++) {
        	tmpMonthCal = tmpMonthCal + Double.parseDouble(mMonthRecords.get(i).calorie.replace(",", ""));
        	tmpMonthDistance = tmpMonthDistance + Double.parseDouble(mMonthRecords.get(i).distance);
        	tmpMonthTime = tmpMonthTime + Long.parseLong(mMonthRecords.get(i).time);
        }

        
        double tmpAllCal = 0;
        double tmpAllDistance = 0;
        double tmpAllHeartBeat = getAvgHeart(mAllRecords);
        long tmpAllTime = 0;
        for (int i = 0; i < mAllRecords.size(); i++) {
        		tmpAllCal = tmpAllCal + Double.parseDouble(mAllRecords.get(i).calorie.replace(",", ""));
        		tmpAllDistance = tmpAllDistance + Double.parseDouble(mAllRecords.get(i).distance);
        		tmpAllTime = tmpAllTime + Long.parseLong(mAllRecords.get(i).time);
        }    	
        
        // Formats every number with one decimal place and no grouping. For example, 12.34 shows as
        // "12.3" and 1045 shows as "1045.0".
        DecimalFormat myformat=new DecimalFormat();
        myformat.applyPattern("0.0");

    	mWeekCalories.setText(""+myformat.format(tmpWeekCal));
    	// The average divides the sum by the record count; 300 calories over 4 records shows
    	// "75.0". With no records, the 0 branch avoids the NaN that 0.0/0 would produce.
    	if (mWeekRecords.size() > 0) {
    		mWeekAvgCalories.setText(""+myformat.format(tmpWeekCal/mWeekRecords.size()));
    	} else {
    		mWeekAvgCalories.setText(""+myformat.format(0));
    	}

    	// Records keep kilometres, so the sum shows as is. For example, 2.5 km shows as "2.5".
    	mWeekDistance.setText(""+myformat.format(Math.abs(tmpWeekDistance)));

    	mWeekHeartRate.setText(""+myformat.format(tmpWeekHeartBeat));
    	// The summed time is passed as a long; Utility.getTimeFormatMain turns it into display
    	// text.
    	mWeekTime.setText(Utility.getTimeFormatMain(tmpWeekTime));
    	
    	mMonthCalories.setText(""+myformat.format(tmpMonthCal));

    	if (mMonthRecords.size() > 0) {
    		mMonthAvgCalories.setText(""+myformat.format(tmpMonthCal/mMonthRecords.size()));
    	} else {
    		mMonthAvgCalories.setText(""+myformat.format(0));
    	}
    	
    	// Math.abs means a negative distance sum would display without its sign.
    	mMonthDistance.setText(""+myformat.format(Math.abs(tmpMonthDistance)));

    	mMonthHeartRate.setText(""+myformat.format(tmpMonthHeartBeat));
    	mMonthTime.setText(Utility.getTimeFormatMain(tmpMonthTime));
    	
    	mAllCalories.setText(""+myformat.format(tmpAllCal));

    	if (mAllRecords.size() > 0) {
    		mAllAvgCalories.setText(""+myformat.format(tmpAllCal/mAllRecords.size()));
    	} else {
    		mAllAvgCalories.setText(""+myformat.format(0));
    	}
    	
    	mAllDistance.setText(""+myformat.format(Math.abs(tmpAllDistance)));

    	mAllHeartRate.setText(""+myformat.format(tmpAllHeartBeat));
    	mAllTime.setText(Utility.getTimeFormatMain(tmpAllTime));
    }
    
    /**
     * The average of the records' avgHeart over those that have a reading (a number above 0), or 0
     * when none has one. Records saved before a reading was kept may hold the label's "--" or "p".
     */
    private double getAvgHeart(List<RecordObject> records) {
    	double sum = 0;
    	int count = 0;
    	// Readings "120", "--", "0" and "140" average to (120 + 140) / 2 = 130.0. "--" fails to
    	// parse and "0" is not above 0, so neither is counted.
    	for (RecordObject record : records) {
    		try {
    			double heart = Double.parseDouble(record.avgHeart);
    			if (heart > 0) {
    				sum += heart;
    				count++;
    			}
    		} catch (NumberFormatException e) {
    		}
    	}
    	return count > 0 ? sum / count : 0;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Checked again on each resume because the connection can change while other screens are
    	// in front.
    	if (null != Utility.getBikeBluetoothService() && Utility.getBikeBluetoothService().getState() == BluetoothService.STATE_CONNECTED) {
            mBT.setSelected(true);
        } else {
        		mBT.setSelected(false);
        }
    	
    	if (getIntent().getExtras() != null && Utility.isNFC == true) {
    		// The flag is cleared before launching, so later resumes with the same intent extras
    		// do not open CyclingActivity again.
    		Utility.isNFC = false;
	    	Intent mIntentCycle = new Intent( this,
	                   CyclingActivity.class);
	    	// Passes along the device address that arrived in this activity's own intent extras.
	    	String address = getIntent().getExtras().getString(ConnectActivity.EXTRA_DEVICE_ADDRESS);
	    	mIntentCycle.putExtra(ConnectActivity.EXTRA_DEVICE_ADDRESS, address);
	    	startActivity(mIntentCycle);
	    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    	} // check whether the intent comes from the NFC connection
    	// Runs on every resume, so records saved on other screens appear when the user returns
    	// here.
    	getMyRecords();
    }
    
    @Override
    public void onBackPressed() {
  	  // Back does not close the activity directly; it opens a confirmation dialog, and only the
  	  // positive button calls finish.
  	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(
  			  MainActivity.this);
  		 
  			// Setting Dialog Title
  			alertDialog.setTitle(this.getResources().getString(R.string.dialog_title));
  			// Setting Dialog Message
  			alertDialog.setMessage(this.getResources().getString(R.string.dialog_exit));
  		 		
  			// Setting Positive "Yes" Button
  			alertDialog.setPositiveButton(this.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog,int which) {
  					MainActivity.this.finish();
  				}
  			});
  		 	
  			// Setting Negative "NO" Button
  			alertDialog.setNegativeButton(this.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
  				// The negative button only dismisses the dialog and leaves the activity open.
  				public void onClick(DialogInterface dialog, int which) {
  				}
  			});
  			// Showing Alert Message
  			alertDialog.show();
  } 
    
    @Override
    public void onItemClick(int index) {
    	// Clicks that arrive while the drawer is closed are ignored.
    	if (mSlidingMenu.isClosed()) {
    		return;
    	}
    	// Indices follow mContentList. Steps and running share StepActivity, and spinning bike and
    	// bike share CyclingActivity; in both pairs the "mode" extra carries the sport ID that
    	// tells them apart.
    	switch (index) {
		case 0:
			Intent recordIntent = new Intent(this, AllRecordActivity.class);
			startActivity(recordIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 1:
			Intent stepIntent = new Intent(this, StepActivity.class);
			stepIntent.putExtra("mode", Utility.SportType.SPORT_STEP.getSportID());
			startActivity(stepIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 2:
			Intent runIntent = new Intent(this, StepActivity.class);
			runIntent.putExtra("mode", Utility.SportType.SPORT_RUN.getSportID());
			startActivity(runIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 3:
			Intent pushUpIntent = new Intent(this, PushUpActivity.class);
			startActivity(pushUpIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 4:
			Intent pullUpIntent = new Intent(this, PullUpActivity.class);
			startActivity(pullUpIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 5:
			Intent sitUpIntent = new Intent(this, SitUpActivity.class);
			startActivity(sitUpIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 6:
			Intent spinningBikeIntent = new Intent(this, CyclingActivity.class);
			spinningBikeIntent.putExtra("mode", Utility.SportType.SPORT_SPINNING_BIKE.getSportID());
			startActivity(spinningBikeIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 7:
			Intent bikeIntent = new Intent(this, CyclingActivity.class);
			bikeIntent.putExtra("mode", Utility.SportType.SPORT_BIKE.getSportID());
			startActivity(bikeIntent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 8:
			Intent settingIntent = new Intent(this, SettingActivity.class);
	    	startActivity(settingIntent);
	    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
    	}
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bt:
			// Tapping the Bluetooth icon always opens NFCAudioActivity, whether or not a bike is
			// already connected.
			Intent connect = new Intent(this, NFCAudioActivity.class);
	    		startActivity(connect);
	    		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	    		break;
		case R.id.toggle:
			// The menu icon opens or closes the left drawer.
			mSlidingMenu.toggleLeftDrawer();
			break;
		}
		
	}
	/**
	 * Serves the three prebuilt page views and never creates or destroys views.
	 */
	private class RecordPagerAdapter extends PagerAdapter

	{

		 @Override

		 public int getCount()
		 {
			return mRecordListView.size();
		 }

		 @Override

		 public boolean isViewFromObject(View arg0, Object arg1) {
		  // An identity check is enough because instantiateItem returns the page View itself as
		  // the key object.
		  return arg0 == arg1;
		 }

		 @Override

		 public void destroyItem(View container, int position, Object object) {
		 }

		 /**

		  * 这个方法用来实例化页卡

		  */

		 @Override

		 public Object instantiateItem(View container, int position) {

			// Inserts the page at child index 0 of the pager.
			try {
					((ViewPager) container).addView(mRecordListView.get(position), 0);             
			} catch (Exception e) {
	        
			}
			return mRecordListView.get(position);

		 }
		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {

			// Returning null means the adapter saves no state of its own.
			return null;

		}

		@Override
		public void startUpdate(View arg0) {

		}

	}
              

}
