/*
 * Shows one saved workout record in a layout chosen by its sport type, and for step and bike
 * records draws the recorded GPS track on a map. onCreate reads the sport mode and a serialized
 * record from the launching intent, binds the views of the matching layout, converts distance and
 * speeds to the user's unit, and then fills the date, type, calories, time and heart rate shared
 * by every layout. The track comes from TrackData, keyed by the record's date; cameraFocusOnMe
 * centres on its first point and trackToMe draws it segment by segment. trackToMe uses getDistance
 * to keep a running path length in mTotalDis, and that length picks each segment's colour. onClick
 * handles the back button and the switch between the data and map panes.
 */
package com.bellero.new_sport_ble;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.TrackData;
import com.bellero.new_sport.tool.Utility;
import com.bellero.new_sport.tool.Utility.SportType;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PersonalRecordActivity extends FragmentActivity implements
		View.OnClickListener {
	/**************************************************************************
	 * private variable
	 **************************************************************************/
	private int mSportTypeIndex;
	/**
	 * Replaced in onCreate by the sport_types string array, which is indexed by the sport ID from
	 * the intent.
	 */
	private String[] mSportTypes = new String[7];
	/**
	 * Unit setting from Utility.getUnit, matched against Utility.unitMetric and
	 * Utility.unitImperial.
	 */
	private int mUnit;

	/**
	 * Record passed in the intent; its numeric fields are strings that onCreate parses before
	 * display.
	 */
	private RecordObject mRecord;
	private SportType mType;

	private TextView mTime;
	private TextView mDate;
	private TextView mSportType;
	private TextView mCalories;

	private TextView mStep;
	private TextView mHeartRate;
	private TextView mDistance;
	private TextView mDistanceUnit;
	private TextView mMaxSpeed;
	private TextView mMaxSpeedUnit;
	private TextView mAvgSpeed;
	private TextView mAvgSpeedUnit;

	private TextView mCount;

	private ImageView mBtnBack;

	private TextView mTitle;

	private ImageView mBtnData;
	private ImageView mBtnMap;

	private LinearLayout mDataLayout;
	private RelativeLayout mMapLayout;

	private GoogleMap mMap;
	/**
	 * Previous track point, used as the start of the next drawn segment.
	 */
	private LatLng tmpLoc;
	/**
	 * Stroke width passed to every segment polyline.
	 */
	private static final int LINE_WIDTH = 10;
	/**
	 * Holds only the most recently added segment.
	 */
	private Polyline mPolyline;
	/**
	 * Path length in metres drawn so far; it selects each segment's colour band.
	 */
	private double mTotalDis = 0;

	/**************************************************************************
	 * Override methods
	 **************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a "mode" extra the record is shown as a step record.
		mSportTypeIndex = getIntent().getIntExtra("mode",
				SportType.SPORT_STEP.getSportID());
		// The integer ID becomes the enum that drives the layout switch below.
		mType = SportType.valueOf(mSportTypeIndex);
		// The intent must carry a "record", because every branch below reads from it.
		mRecord = (RecordObject) getIntent().getSerializableExtra("record");

		mSportTypes = getResources().getStringArray(R.array.sport_types);

		// Exactly one fraction digit, so 3.46 shows as "3.5" and 2 shows as "2.0".
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(1);

		// format distance & speed
		mUnit = Utility.getUnit(this);
		switch (mType) {
			case SPORT_STEP:
			case SPORT_RUN:
				// Step and run share one layout; run differs only in hiding the data/map buttons.
				setContentView(R.layout.activity_personal_record_1);

				// row 1 variable
				mDate = (TextView) findViewById(R.id.data_date);
				mSportType = (TextView) findViewById(R.id.data_type);
				mCalories = (TextView) findViewById(R.id.data_calories);
				mDistance = (TextView) findViewById(R.id.data_distance);
				mDistanceUnit = (TextView) findViewById(R.id.data_distance_unit);
				mTime = (TextView) findViewById(R.id.data_time);
				// row 2 variable
				mStep = (TextView) findViewById(R.id.data_step);
				mHeartRate = (TextView) findViewById(R.id.data_heart_rate);
				// row 3 variable
				mMaxSpeed = (TextView) findViewById(R.id.data_max_speed);
				mMaxSpeedUnit = (TextView) findViewById(R.id.data_max_speed_unit);
				mAvgSpeed = (TextView) findViewById(R.id.data_avg_speed);
				mAvgSpeedUnit = (TextView) findViewById(R.id.data_avg_speed_unit);
				// button variable
				mBtnData = (ImageView) findViewById(R.id.btn_data);
				mBtnMap = (ImageView) findViewById(R.id.btn_map);
				// layout variable
				mDataLayout = (LinearLayout) findViewById(R.id.data_layout);
				mMapLayout = (RelativeLayout) findViewById(R.id.step_map_layout);

				mBtnData.setOnClickListener(this);
				mBtnMap.setOnClickListener(this);

				mStep.setText(mRecord.step);
				// Overwritten at the end of onCreate, where "0" becomes "--".
				mHeartRate.setText(mRecord.avgHeart);
				// google map fragment
				if (mMap == null) {
					SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.map);
					// getMap can return null, so every later use of the map first checks mMap.
					mMap = mapFrag.getMap();
					if (mMap != null) {
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
				}
				// run mode hides the data/map buttons, other modes draw the track
				if (mType == SportType.SPORT_RUN) {

					mBtnData.setVisibility(View.GONE);
					mBtnMap.setVisibility(View.GONE);

				} else {
					// Tracks are looked up by the record's date string, the same value that is
					// formatted as the shown date below.
					ArrayList<LatLng> tracks = TrackData.getInstance().getTrack(
							mRecord.date);
					// Without a map (no map services) the track is not drawn.
					if (tracks != null && tracks.size() > 0 && mMap != null) {
						// The camera starts on the first point before the segments are drawn.
						cameraFocusOnMe(tracks.get(0));
						trackToMe(tracks);
					}
				}
				// Only metric (km) and imperial (mile) are handled. Any other unit leaves the distance and
				// speed views with their layout text.
				switch (mUnit) {
					case Utility.unitMetric:
						// Stored values are shown in km and km/h, parsed and then rounded to one
						// digit.
						mDistance.setText(nf.format(Double
								.parseDouble(mRecord.distance)));
						mMaxSpeed
								.setText(nf.format(Double.parseDouble(mRecord.maxSpeed)));
						mAvgSpeed
								.setText(nf.format(Double.parseDouble(mRecord.avgSpeed)));

						mDistanceUnit
								.setText(getResources().getString(R.string.km));
						mMaxSpeedUnit
								.setText(getResources().getString(R.string.kph));
						mAvgSpeedUnit
								.setText(getResources().getString(R.string.kph));
						break;
					case Utility.unitImperial:
						// Imperial divides each stored value by Utility.kmConvert and labels the
						// result in miles and mph.
						mDistance.setText(nf.format(Double
								.parseDouble(mRecord.distance) / Utility.kmConvert));
						mMaxSpeed
								.setText(nf.format(Double.parseDouble(mRecord.maxSpeed)
										/ Utility.kmConvert));
						mAvgSpeed
								.setText(nf.format(Double.parseDouble(mRecord.avgSpeed)
										/ Utility.kmConvert));

						mDistanceUnit.setText(getResources().getString(
								R.string.mile));
						mMaxSpeedUnit.setText(getResources().getString(
								R.string.mph));
						mAvgSpeedUnit.setText(getResources().getString(
								R.string.mph));
						break;
					default:
						break;
				}
				break;
			// Repetition sports show a count instead of distance, speed and a map.
			case SPORT_PUSH_UP:
			case SPORT_PULL_UP:
			case SPORT_SIT_UP:
				setContentView(R.layout.activity_personal_record_2);

				// row 1 variable
				mDate = (TextView) findViewById(R.id.data_date);
				mSportType = (TextView) findViewById(R.id.data_type);
				mCalories = (TextView) findViewById(R.id.data_calories);
				mTime = (TextView) findViewById(R.id.data_time);
				// row 2 variable
				mCount = (TextView) findViewById(R.id.data_count);
				mHeartRate = (TextView) findViewById(R.id.data_heart_rate);

				// These layouts get no data/map click listeners, so onClick never receives those
				// ids from this screen.
				mCount.setText(mRecord.count);
				break;
			case SPORT_SPINNING_BIKE:
			case SPORT_BIKE:
				// Spinning bike and bike share one layout; spinning bike hides the data/map
				// buttons like run does.
				setContentView(R.layout.activity_personal_record_3);

				// row 1 variable
				mDate = (TextView) findViewById(R.id.data_date);
				mSportType = (TextView) findViewById(R.id.data_type);
				mCalories = (TextView) findViewById(R.id.data_calories);
				mDistance = (TextView) findViewById(R.id.data_distance);
				mDistanceUnit = (TextView) findViewById(R.id.data_distance_unit);
				mTime = (TextView) findViewById(R.id.data_time);
				// row 2 variable
				mHeartRate = (TextView) findViewById(R.id.data_heart_rate);
				// row 3 variable
				mMaxSpeed = (TextView) findViewById(R.id.data_max_speed);
				mMaxSpeedUnit = (TextView) findViewById(R.id.data_max_speed_unit);
				mAvgSpeed = (TextView) findViewById(R.id.data_avg_speed);
				mAvgSpeedUnit = (TextView) findViewById(R.id.data_avg_speed_unit);
				// button variable
				mBtnData = (ImageView) findViewById(R.id.btn_data);
				mBtnMap = (ImageView) findViewById(R.id.btn_map);
				// layout variable
				mDataLayout = (LinearLayout) findViewById(R.id.data_layout);
				mMapLayout = (RelativeLayout) findViewById(R.id.step_map_layout);

				mBtnData.setOnClickListener(this);
				mBtnMap.setOnClickListener(this);

				// google map fragment
				if (mMap == null) {
					SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.map);
					mMap = mapFrag.getMap();
					if (mMap != null) {
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
				}
				// spinning bike mode hides the data/map buttons, bike mode draws the track
				if (mType == SportType.SPORT_SPINNING_BIKE) {

					mBtnData.setVisibility(View.GONE);
					mBtnMap.setVisibility(View.GONE);

				} else {
					ArrayList<LatLng> tracks = TrackData.getInstance().getTrack(
							mRecord.date);
					// Without a map (no map services) the track is not drawn.
					if (tracks != null && tracks.size() > 0 && mMap != null) {
						cameraFocusOnMe(tracks.get(0));
						trackToMe(tracks);
					}
				}

				switch (mUnit) {
					case Utility.unitMetric:
						// Grouping commas are removed first so that parseDouble accepts the text;
						// for example "1,234.5" parses to 1234.5 before nf formats it again.
						String tempDis = mRecord.distance.replace(",", "");
						mDistance.setText(nf.format(Double
								.parseDouble(tempDis)));
						String tempMaxSpeed = mRecord.maxSpeed.replace(",", "");
						mMaxSpeed.setText(nf.format(Double
								.parseDouble(tempMaxSpeed)));
						String tempAvgSpeed = mRecord.avgSpeed.replace(",", "");
						mAvgSpeed.setText(nf.format(Double
								.parseDouble(tempAvgSpeed)));

						mDistanceUnit
								.setText(getResources().getString(R.string.km));
						mMaxSpeedUnit
								.setText(getResources().getString(R.string.kph));
						mAvgSpeedUnit
								.setText(getResources().getString(R.string.kph));
						break;
					case Utility.unitImperial:
						String tempDisI = mRecord.distance.replace(",", "");
						mDistance.setText(nf.format(Double
								.parseDouble(tempDisI) / Utility.kmConvert));

						String tempMaxSpeedI = mRecord.maxSpeed.replace(",",
								"");
						mMaxSpeed.setText(nf.format(Double
								.parseDouble(tempMaxSpeedI)
								/ Utility.kmConvert));

						String tempAvgSpeedI = mRecord.avgSpeed
								.replace(",", "");
						mAvgSpeed.setText(nf.format(Double
								.parseDouble(tempAvgSpeedI)
								/ Utility.kmConvert));

						mDistanceUnit.setText(getResources().getString(
								R.string.mile));
						mMaxSpeedUnit.setText(getResources().getString(
								R.string.mph));
						mAvgSpeedUnit.setText(getResources().getString(
								R.string.mph));
						break;
					default:
						break;
				}

				break;
			default:
				break;
		}
		// Back, title and connect views are bound after the switch because every layout handled
		// above provides them.
		mBtnBack = (ImageView) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		// The title is indexed by the enum's own ID, while the type row below uses the raw intent
		// value.
		mTitle.setText(getResources().getStringArray(R.array.sport_types)[mType
				.getSportID()]);

		ImageView mConnect = (ImageView) findViewById(R.id.bt);
		// Opens NFCAudioActivity with a slide-left transition.
		mConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent connect = new Intent(PersonalRecordActivity.this,
						NFCAudioActivity.class);
				startActivity(connect);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});

		Calendar cal = Calendar.getInstance();
		// The record date is epoch milliseconds stored as text, shown as year/month/day in the
		// device time zone.
		cal.setTimeInMillis(Long.parseLong(mRecord.date));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		mDate.setText(sdf.format(cal.getTime()));
		mSportType.setText(mSportTypes[mSportTypeIndex]);
		// The screens save calories with grouping commas ("1,045.0"); parseDouble rejects them.
		mCalories.setText(nf.format(Double.parseDouble(mRecord.calorie.replace(",", ""))));
		mTime.setText(Utility.getTimeFormat(Integer.parseInt(mRecord.time)));
		// An average heart rate of "0" is shown as "--" rather than as zero.
		if (mRecord.avgHeart.equals("0")) {
			mHeartRate.setText("--");
		} else {
			mHeartRate.setText(mRecord.avgHeart);
		}

	}

	/**
	 * Animates the camera to loc at zoom level 19 instead of moving it instantly.
	 */
	private void cameraFocusOnMe(LatLng loc) {
		// camera focus on user
		CameraPosition camPosition = new CameraPosition.Builder().target(loc)
				.zoom(19).build();

		mMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(camPosition));
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen with a slide-right transition, the reverse of the slide-left used
		// when opening the connect screen.
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_data:
				// The selected state marks the visible pane, so tapping the button that is already
				// active does nothing; otherwise the selection is swapped and only one pane stays
				// visible.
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
			default:
				break;

		}

	}

	/**
	 * Great-circle distance in metres by the spherical law of cosines on a sphere of radius 6371
	 * km. Example: two points on one meridian, 0.01° of latitude apart, give a central angle of
	 * about 0.0001745 rad; times 6371 that is about 1.112 km, which is returned as about 1112 m.
	 */
	public double getDistance(LatLng start, LatLng end) {
		// Degrees to radians for the trigonometric functions below.
		double lat1 = (Math.PI / 180) * start.latitude;
		double lat2 = (Math.PI / 180) * end.latitude;

		double lon1 = (Math.PI / 180) * start.longitude;
		double lon2 = (Math.PI / 180) * end.longitude;

		double R = 6371;

		// Rounding can put the cosine of a point to itself a hair above 1, where acos has no value.
		double d = Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)))
				* R;
		return d * 1000;// m

	}

	/**
	 * Adds one two-point polyline per track point, from the previous point to this one, so a track
	 * of n points gives n segments.
	 */
	private void trackToMe(ArrayList<LatLng> tracks) {
		// On the first call the start is the first point itself, which makes the first segment
		// zero-length.
		if (tmpLoc == null) {

			tmpLoc = tracks.get(0);
		}
		// colour each segment by the distance covered, reversing the gradient every other km from the start
		for (int i = 0; i < tracks.size(); i++) {
			// The parity uses the path length in mTotalDis, as the colour band does, so the
			// colours run on smoothly where one kilometre meets the next.
			if (((int) (mTotalDis / 1000)) % 2 == 0) {
				// Each kilometre is split into eight 125 m bands, so index runs from 0 to 7.
				// Example: with mTotalDis at 1300 the kilometre count is 1 (odd), so this branch
				// is skipped; the else branch takes band 300/125 = 2, the third colour of the
				// reversed order. The colour uses the length before this segment is added.
				int index = (int) ((mTotalDis % 1000) / 125);
				switch (index) {
					case 0:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffff0000));
						break;
					case 1:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffff5511));
						break;
					case 2:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffff8800));
						break;
					case 3:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffffbb00));
						break;
					case 4:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffffff00));
						break;
					case 5:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffbbff00));
						break;
					case 6:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xff77ff00));
						break;
					case 7:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xff00ff00));
						break;
					default:
						break;
				}
			} else {
				// Same banding as above, with the eight colours in reverse order on odd
				// kilometres.
				int index = (int) ((mTotalDis % 1000) / 125);
				switch (index) {
					case 0:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xff00ff00));
						break;
					case 1:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xff77ff00));
						break;
					case 2:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffbbff00));
						break;
					case 3:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffffff00));
						break;
					case 4:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffffbb00));
						break;
					case 5:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffff8800));
						break;
					case 6:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffff5511));
						break;
					case 7:
						mPolyline = mMap.addPolyline(new PolylineOptions().add(
								tmpLoc, tracks.get(i)).width(LINE_WIDTH).color(
								0xffff0000));
						break;
					default:
						break;
				}
			}
			// The segment's length is added only after it is drawn, so it affects the colour of
			// the next segment and not its own.
			if (tmpLoc != null) {
				mTotalDis += getDistance(tmpLoc, tracks.get(i));
			}
			// Advances the start point; after the loop tmpLoc stays on the last track point.
			tmpLoc = tracks.get(i);
		}
	}
}
