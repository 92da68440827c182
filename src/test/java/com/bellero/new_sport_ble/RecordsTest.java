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

	private static RecordObject record(String distance) {
		RecordObject record = new RecordObject();
		record.date = Long.toString(System.currentTimeMillis());
		record.time = "600";
		record.calorie = "25.0";
		record.distance = distance;
		return record;
	}

	@Test
	public void monthListOpensARecordPage() {
		Utility.writeData(app, Utility.SportType.SPORT_SIT_UP, record("0"));
		Utility.writeData(app, Utility.SportType.SPORT_BIKE, record("4.2"));

		Activity records = Sandbox.open(new Intent(app, AllRecordActivity.class));
		((Spinner) records.findViewById(R.id.spinner_month)).setSelection(Calendar.getInstance()
				.get(Calendar.MONTH));
		Sandbox.idle();
		ListView list = (ListView) records.findViewById(R.id.record_list);
		assertEquals(2, list.getAdapter().getCount());

		// Bike only (entry 7 of the type spinner)
		((Spinner) records.findViewById(R.id.spinner_type)).setSelection(7);
		Sandbox.idle();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bike", ((TextView) row.findViewById(R.id.record_type)).getText().toString());

		row.performClick();
		View detail = row.findViewById(R.id.detail_layout);
		assertEquals(View.VISIBLE, detail.getVisibility());
		detail.performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(PersonalRecordActivity.class.getName(), page.getComponent().getClassName());
		Activity recordPage = Sandbox.open(page);
		assertEquals("4.2", ((TextView) recordPage.findViewById(R.id.data_distance)).getText()
				.toString());
	}
}
