/*
 * Lists a month's sport records, filtered by three spinners for sport type, month and year. Type
 * position 0 means every type. Each spinner stores its part of the filter and calls getRecords,
 * which refills mRecords, notifies the adapter and switches between the list and a no-data image.
 * RecordAdapter picks one of three row layouts by sport type and fills the shared and
 * type-specific fields. Tapping a row expands its detail panel and collapses the one open before.
 * Tapping the detail panel opens PersonalRecordActivity with that record.
 */
package com.bellero.new_sport_ble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.Utility;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AllRecordActivity extends Activity{
	private RecordAdapter mAdapter;
	private ListView mRecordList;
	private ImageView mBackBtn;
	private ImageView mNodata;
	private RelativeLayout mDataLayout;
	
	private Context mContext;
	private Spinner mTypeSpinner;
	private Spinner mMonthSpinner;
	private Spinner mYearSpinner;
	/**
	 * Twenty year labels, newest first: index i holds the current year minus i, which the year
	 * listener inverts with mCurrentYear minus the position.
	 */
	private String []mYear = new String[20];
	private int mCurrentYear;
	private int mSelectType;
	private int mSelectMonth;
	private int mSelectYear;
	
	private List<RecordObject> mRecords = new ArrayList<RecordObject>();
	
	/**
	 * Type 0 appends the month's data for SportType.valueOf(0) through valueOf(6), in that order.
	 * Any other type n loads only valueOf(n - 1), replacing the mRecords reference with the
	 * returned list. The adapter reads mRecords through the field on every call, so it sees the
	 * new list either way.
	 */
	private void getRecords(int type,int year,int month){
		if(type == 0){
			if(!mRecords.isEmpty()){
				mRecords.clear();
				mAdapter.notifyDataSetChanged();
			}
			for(int i=0;i<7;i++){
				mRecords.addAll(Utility.getMonthData(mContext, Utility.SportType.valueOf(i), year, month));
			}
			mAdapter.notifyDataSetChanged();
		}else {
			if(!mRecords.isEmpty()){
				mRecords.clear();
				mAdapter.notifyDataSetChanged();
			}
			mRecords = Utility.getMonthData(mContext, Utility.SportType.valueOf(type-1), year, month);
			mAdapter.notifyDataSetChanged();
		}
		// An empty result hides the list layout and shows the no-data image instead.
		if(mRecords.size() > 0){
			mDataLayout.setVisibility(View.VISIBLE);
			mNodata.setVisibility(View.GONE);
		}else{
			mDataLayout.setVisibility(View.GONE);
			mNodata.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * The detail panel and arrow of the one expanded row, or null when none is open; rows share
	 * these so that opening one collapses the other.
	 */
	private View mSelectLayout = null;
	private View mSelectArrow = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_record);
		mContext = this;
		mTypeSpinner = (Spinner)findViewById(R.id.spinner_type);
		mMonthSpinner = (Spinner)findViewById(R.id.spinner_month);
		mYearSpinner = (Spinner)findViewById(R.id.spinner_year);
		mRecordList = (ListView)findViewById(R.id.record_list);
		mBackBtn = (ImageView)findViewById(R.id.btn_back);
		mNodata = (ImageView)findViewById(R.id.no_data);
		mDataLayout = (RelativeLayout)findViewById(R.id.list_data_layout);
		ImageView mConnect = (ImageView)findViewById(R.id.bt);
		mConnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent connect = new Intent(AllRecordActivity.this,NFCAudioActivity.class);
				startActivity(connect);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);  
			}
		});
		
		Calendar c = Calendar.getInstance();
		mCurrentYear = c.get(Calendar.YEAR);
		for(int i=0;i<mYear.length;i++){
			// Position 0 is the current year, position 3 is three years earlier; each number gets
			// the localized year suffix appended.
			mYear[i] = (mCurrentYear - i)+ mContext.getResources().getString(R.string.year);
		}

		// The same item_spinner array labels rows later at sport ID + 1, so its entry 0 is the
		// all-types position and entry k + 1 names sport ID k.
		ArrayAdapter<String> itemAdapter=new ArrayAdapter<String>(this,R.layout.view_spinner_text,mContext.getResources().getStringArray(R.array.item_spinner));
		itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(itemAdapter);
        
        ArrayAdapter<String> monthAdapter=new ArrayAdapter<String>(this,R.layout.view_spinner_text,mContext.getResources().getStringArray(R.array.month_spinner));
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(monthAdapter);
        
        ArrayAdapter<String> yearAdapter=new ArrayAdapter<String>(this,R.layout.view_spinner_text,mYear);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYearSpinner.setAdapter(yearAdapter);

        // Each listener updates one part of the filter and reloads with the other two as last
        // stored.
        mMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions 0 to 11 map to months 1 to 12.
				mSelectMonth = arg2 + 1;
				getRecords(mSelectType,mSelectYear,mSelectMonth);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
        mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mSelectYear = mCurrentYear - arg2;
				getRecords(mSelectType,mSelectYear,mSelectMonth);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Kept as the raw position; getRecords treats 0 as every type and shifts the
				// others down by one.
				mSelectType = arg2;
				getRecords(mSelectType,mSelectYear,mSelectMonth);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        
		// getRecords calls mAdapter, so the adapter must exist before the first selection
		// callback, which spinners deliver after layout rather than during onCreate.
		mAdapter = new RecordAdapter(mContext);
		mRecordList.setAdapter(mAdapter);
		
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);  
			}
			
		});
	}
	
	/**
	 * Splits seconds into zero-padded hours, minutes and seconds. For example, 3725 gives 1 h, 2
	 * min, 5 s, shown as "01:02:05". Hours do not wrap, so 90000 gives "25:00:00".
	 */
	String getTimeFormat(int time){
		int hour = time/60/60;
		int minutes = (time%3600)/60;
		int seconds = time%60;
		
		String sHour = String.format("%02d",hour);
		String sMin = String.format("%02d",minutes);
		String sSec = String.format("%02d",seconds);
		
		return sHour+":"+sMin+":"+sSec;
	}
	
	/**
	 * Rows come straight from the activity's mRecords; getItem and getItemId are not used to
	 * identify rows and return null and 0.
	 */
	class RecordAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private Context mContext;
        public RecordAdapter(Context context){
        	mContext = context;
            this.mInflater = LayoutInflater.from(context);
        }

		@Override
		public int getCount() {
			return mRecords.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row is reused only when its holder's sportType matches this record's
			// type, because the three layouts hold different detail views.
			if(view != null && ((ViewHolder) view.getTag()).sportType == mRecords.get(position).type){
				holder = (ViewHolder) view.getTag();
			}else{
				holder = new ViewHolder();
				// Step and run use the step layout, push-up, pull-up and sit-up use the count
				// layout, and both bike types use the distance layout with its unit label.
				switch (mRecords.get(position).type) {
				case SPORT_STEP:
				case SPORT_RUN:
					view = mInflater.inflate(R.layout.view_personal_record_item_1, null);
					holder.detailStep = (TextView)view.findViewById(R.id.detail_data_step);
					break;
				case SPORT_PUSH_UP:
				case SPORT_PULL_UP:
				case SPORT_SIT_UP:
					view = mInflater.inflate(R.layout.view_personal_record_item_3, null);
					holder.detailCount = (TextView)view.findViewById(R.id.detail_data_count);
					break;
				case SPORT_SPINNING_BIKE:
				case SPORT_BIKE:
					view = mInflater.inflate(R.layout.view_personal_record_item_2, null);
					holder.detailDistance = (TextView)view.findViewById(R.id.detail_data_distance);
					
					holder.detailDistanceUnit = (TextView)view.findViewById(R.id.detail_data_distance_unit);
					break;
				default:
					break;
				}
				// These views are looked up in whichever layout was inflated, so every row layout
				// must contain these ids.
				holder.date = (TextView)view.findViewById(R.id.record_date);
				holder.type = (TextView)view.findViewById(R.id.record_type);
				holder.calories = (TextView)view.findViewById(R.id.record_calories);
				holder.btnSwitch = (ImageView)view.findViewById(R.id.record_switch);
				holder.detailLayout = (RelativeLayout)view.findViewById(R.id.detail_layout);
				
				holder.detailCalories = (TextView)view.findViewById(R.id.detail_data_calories);
				holder.detailTime = (TextView)view.findViewById(R.id.detail_data_time);
				view.setTag(holder);
			}

			final RecordObject recordData = mRecords.get(position);
			// The date is stored as a string of epoch milliseconds; a non-numeric value makes
			// parseLong throw.
			long date = Long.parseLong(recordData.date);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			// record date (year/month/day)
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			holder.date.setText(sdf.format(cal.getTime()));
			holder.calories.setText(recordData.calorie+mContext.getResources().getString(R.string.kcal));
			// Offset by one because entry 0 of the array is the spinner's all-types label.
			holder.type.setText(mContext.getResources().getStringArray(R.array.item_spinner)[recordData.type.getSportID()+1]);
			holder.detailCalories.setText(recordData.calorie);
			// The record's time is a string of whole seconds, formatted as HH:MM:SS.
			holder.detailTime.setText(getTimeFormat(Integer.parseInt(recordData.time)));
			switch (mRecords.get(position).type) {
			case SPORT_STEP:
			case SPORT_RUN:
				holder.detailStep.setText(recordData.step);
				break;
			case SPORT_PUSH_UP:
			case SPORT_PULL_UP:
			case SPORT_SIT_UP:
				holder.detailCount.setText(recordData.count);
				break;
			case SPORT_SPINNING_BIKE:
			case SPORT_BIKE:
				holder.detailDistance.setText(recordData.distance);
				// The metric unit shows km, and any other value converts the km to miles.
				if (Utility.getUnit(mContext) == Utility.unitMetric) {
					holder.detailDistanceUnit.setText(mContext.getResources().getString(R.string.km));			
				}else {
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(1);
					nf.setMinimumFractionDigits(1);
					// Grouping commas are stripped so parseDouble accepts values such as
					// "1,234.5". The km value is divided by Utility.kmConvert and shown with
					// exactly one decimal, overwriting the km text set above.
					holder.detailDistance.setText(nf.format(Double.parseDouble(recordData.distance.replace(",", "")) / Utility.kmConvert));
					holder.detailDistanceUnit.setText(mContext.getResources().getString(R.string.mile));
				}
				break;
			default:
				break;
			}
			// Closing an open row clears the shared selection. Opening one first collapses the
			// panel and arrow recorded from the previous row, then records this row's panel and
			// arrow.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(holder.btnSwitch.isSelected()){
						holder.btnSwitch.setSelected(false);
						holder.detailLayout.setVisibility(View.GONE);
						mSelectLayout = null;
						mSelectArrow = null;
					}else {
						holder.btnSwitch.setSelected(true);
						holder.detailLayout.setVisibility(View.VISIBLE);
						if(mSelectLayout != null){
							mSelectLayout.setVisibility(View.GONE);
							mSelectArrow.setSelected(false);
						}
						mSelectLayout = holder.detailLayout;
						mSelectArrow = holder.btnSwitch;
					}
				}
			});
			
			// Opens the record's detail screen, passing its sport ID as the mode and the record
			// itself as an extra.
			holder.detailLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent recordIntent = new Intent(mContext,PersonalRecordActivity.class);
					recordIntent.putExtra("mode",recordData.type.getSportID());
					recordIntent.putExtra("record", recordData);
					mContext.startActivity(recordIntent);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
			});

			return view;
		}
		
	}
	
	/**
	 * Caches a row's views so a recycled row skips findViewById. Only the detail fields of the
	 * inflated layout are set; the others stay null. sportType is compared when a row is recycled.
	 */
	public class ViewHolder{
		TextView date;
		TextView type;
		TextView calories;
		
		ImageView btnSwitch;
		
		RelativeLayout detailLayout;
		
		TextView detailCalories;
		TextView detailTime;
		TextView detailStep;
		TextView detailDistance;
		TextView detailDistanceUnit;
		TextView detailCount;
		
		Utility.SportType sportType;
	}
}
