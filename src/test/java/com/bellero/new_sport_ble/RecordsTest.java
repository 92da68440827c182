/*
 * Covers the records list and a single record's page. The list test stores a sit-up record and a
 * bike record dated now, in imperial units. It narrows AllRecordActivity with the month, year and
 * type spinners, reads a row's converted distance and opens the page from the expanded row. The
 * page test opens PersonalRecordActivity with one record under several sport modes and checks each
 * layout's fields and buttons, in metric and then in imperial.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.Utility;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	private Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Sandbox.reset();
	}

	/**
	 * Every record is dated now, lasts 600 s and burns 25.0 kcal; only the distance differs.
	 */
	private static RecordObject record(String distance) {
		RecordObject record = new RecordObject();
		record.date = Long.toString(System.currentTimeMillis());
		record.time = "600";
		record.calorie = "25.0";
		record.distance = distance;
		return record;
	}

	@Test
	public void spinnersFilterTheListAndARowOpensItsPage() {
		// Set before the screen opens, so the rows are in miles.
		Utility.setUnit(app, Utility.unitImperial);
		Utility.writeData(app, Utility.SportType.SPORT_SIT_UP, record("0"));
		Utility.writeData(app, Utility.SportType.SPORT_BIKE, record("4.2"));

		// Calendar.MONTH is zero-based, with January as 0, and is used directly as the month
		// spinner's position.
		Activity records = Sandbox.open(new Intent(app, AllRecordActivity.class));
		((Spinner) records.findViewById(R.id.spinner_month)).setSelection(Calendar.getInstance()
				.get(Calendar.MONTH));
		Spinner year = (Spinner) records.findViewById(R.id.spinner_year);
		// Year position 1 holds neither record, so the empty view shows and the list hides;
		// position 0 holds both.
		year.setSelection(1);
		Sandbox.idle();
		assertEquals(View.VISIBLE, records.findViewById(R.id.no_data).getVisibility());
		assertEquals(View.GONE, records.findViewById(R.id.list_data_layout).getVisibility());

		year.setSelection(0);
		Sandbox.idle();
		assertEquals(View.GONE, records.findViewById(R.id.no_data).getVisibility());
		ListView list = (ListView) records.findViewById(R.id.record_list);
		assertEquals(2, list.getAdapter().getCount());

		// Bike only (entry 7 of the type spinner)
		((Spinner) records.findViewById(R.id.spinner_type)).setSelection(7);
		Sandbox.idle();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bike", ((TextView) row.findViewById(R.id.record_type)).getText().toString());
		// 4.2 km is about 2.61 miles, shown with one decimal as 2.6.
		assertEquals("2.6", ((TextView) row.findViewById(R.id.detail_data_distance)).getText()
				.toString());
		assertEquals("mile", ((TextView) row.findViewById(R.id.detail_data_distance_unit))
				.getText().toString());

		// Clicking the row reveals its detail part. Clicking that starts the record page, which
		// shows the same distance.
		row.performClick();
		View detail = row.findViewById(R.id.detail_layout);
		assertEquals(View.VISIBLE, detail.getVisibility());
		detail.performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(PersonalRecordActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("2.6", Sandbox.text(Sandbox.open(page), R.id.data_distance));
	}

	/**
	 * The mode extra is the sport's getSportID value, and it picks the page's layout.
	 */
	private Activity page(Utility.SportType type, RecordObject record) {
		return Sandbox.open(new Intent(app, PersonalRecordActivity.class).putExtra("mode",
				type.getSportID()).putExtra("record", record));
	}

	@Test
	public void recordPageShowsEachLayoutInBothUnits() {
		RecordObject record = record("10.0");
		record.step = "1234";
		record.count = "15";
		record.avgHeart = "0";
		record.maxSpeed = "20.0";
		record.avgSpeed = "12.0";

		Activity walk = page(Utility.SportType.SPORT_STEP, record);
		assertEquals("Walk", Sandbox.text(walk, R.id.data_type));
		assertEquals("1234", Sandbox.text(walk, R.id.data_step));
		assertEquals("10.0", Sandbox.text(walk, R.id.data_distance));
		assertEquals("km", Sandbox.text(walk, R.id.data_distance_unit));
		assertEquals("20.0", Sandbox.text(walk, R.id.data_max_speed));
		// An average heart rate of "0" shows as --, and 600 s shows as 00:10:00.
		assertEquals("--", Sandbox.text(walk, R.id.data_heart_rate));
		assertEquals("00:10:00", Sandbox.text(walk, R.id.data_time));
		// The map button swaps the data part for the step map and the data button swaps back; the
		// run and spinning bike pages hide the map button.
		walk.findViewById(R.id.btn_map).performClick();
		assertEquals(View.GONE, walk.findViewById(R.id.data_layout).getVisibility());
		assertEquals(View.VISIBLE, walk.findViewById(R.id.step_map_layout).getVisibility());
		walk.findViewById(R.id.btn_data).performClick();
		assertEquals(View.VISIBLE, walk.findViewById(R.id.data_layout).getVisibility());
		assertEquals(View.GONE, walk.findViewById(R.id.step_map_layout).getVisibility());
		assertEquals(View.GONE, page(Utility.SportType.SPORT_RUN, record).findViewById(R.id.btn_map)
				.getVisibility());

		Activity pushUp = page(Utility.SportType.SPORT_PUSH_UP, record);
		assertEquals("15", Sandbox.text(pushUp, R.id.data_count));
		assertEquals("25.0", Sandbox.text(pushUp, R.id.data_calories));

		// In imperial, 10.0 km shows as 6.2 miles and a 12.0 km/h average as 7.5 mph (12 × 0.621 ≈
		// 7.46).
		Utility.setUnit(app, Utility.unitImperial);
		Activity bike = page(Utility.SportType.SPORT_BIKE, record);
		assertEquals("6.2", Sandbox.text(bike, R.id.data_distance));
		assertEquals("mile", Sandbox.text(bike, R.id.data_distance_unit));
		assertEquals("7.5", Sandbox.text(bike, R.id.data_avg_speed));
		assertEquals("mph", Sandbox.text(bike, R.id.data_avg_speed_unit));
		assertEquals(View.GONE, page(Utility.SportType.SPORT_SPINNING_BIKE, record).findViewById(
				R.id.btn_map).getVisibility());
	}
}
