/*
 * Tests Utility's record store and queries under Robolectric. Records are written per sport type
 * and read back whole, by week or by month. TrackData saves a map of tracks keyed by a string, and
 * the time formatters are checked too. save writes a bare RecordObject whose only field is its
 * date, as milliseconds in a string.
 */
package com.bellero.new_sport.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.Utility.SportType;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private static final long DAY = 24 * 60 * 60 * 1000L;
	private Context context = RuntimeEnvironment.getApplication();

	private void save(SportType type, long date) {
		RecordObject record = new RecordObject();
		record.date = Long.toString(date);
		Utility.writeData(context, type, record);
	}

	@Test
	public void weekRunsFromSundayToSaturday() {
		// noon is today's UTC midnight plus half a day. Take day as Calendar's DAY_OF_WEEK, Sunday
		// 1 to Saturday 7. On a Wednesday (4), noon - 4 days is last Saturday, noon - 3 days is
		// this Sunday, and noon + 3 days is this Saturday.
		long noon = System.currentTimeMillis() / DAY * DAY + DAY / 2;
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// The Saturday just before this week's Sunday falls outside the week.
		save(SportType.SPORT_RUN, noon - day * DAY);
		assertEquals(0, Utility.getWeekData(context, SportType.SPORT_RUN).size());

		// The week's first and last days both count.
		save(SportType.SPORT_RUN, noon + (1 - day) * DAY);
		save(SportType.SPORT_RUN, noon + (7 - day) * DAY);
		assertEquals(2, Utility.getWeekData(context, SportType.SPORT_RUN).size());
		// getAllData ignores the week and returns all three records.
		assertEquals(3, Utility.getAllData(context, SportType.SPORT_RUN).size());
		// Records are kept apart by sport type.
		assertEquals(0, Utility.getWeekData(context, SportType.SPORT_BIKE).size());
	}

	@Test
	public void weekFollowsTheLocalCalendarWhereThePhoneIsNotOnUtc() {
		// A zone whose time of day is behind UTC's, as GMT-1's is for 23 hours a day: there
		// today's UTC midnight falls on the local yesterday.
		TimeZone zone = TimeZone.getDefault();
		// The offset is minus half of the time elapsed since UTC midnight. At 10:00 UTC it is -5
		// h, so local time is 05:00 on the same date, while UTC midnight is 19:00 local the day
		// before.
		TimeZone.setDefault(new SimpleTimeZone((int) -(System.currentTimeMillis() % DAY / 2), "behind"));
		try {
			Calendar lastSaturday = Calendar.getInstance();
			// Subtracting DAY_OF_WEEK days lands on the Saturday before this local week's Sunday,
			// at the current local time.
			lastSaturday.add(Calendar.DAY_OF_YEAR, -lastSaturday.get(Calendar.DAY_OF_WEEK));
			save(SportType.SPORT_STEP, lastSaturday.getTimeInMillis());
			// The week must begin at local Sunday midnight. On the local calendar that Saturday
			// lies before it.
			assertEquals(0, Utility.getWeekData(context, SportType.SPORT_STEP).size());
		} finally {
			// The original zone is put back so other tests keep it.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void monthsCountFromOne() {
		save(SportType.SPORT_BIKE, System.currentTimeMillis());
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, but getMonthData takes months 1 to 12.
		int month = now.get(Calendar.MONTH) + 1;

		assertEquals(1, Utility.getMonthData(context, SportType.SPORT_BIKE, year, month).size());
		// month % 12 + 1 is the next month, and December (12) wraps to 1. The year stays the same,
		// so neither month has the record.
		assertEquals(0, Utility.getMonthData(context, SportType.SPORT_BIKE, year, month % 12 + 1)
				.size());
		assertEquals(0, Utility.getMonthData(context, SportType.SPORT_BIKE, year - 1, month).size());
	}

	@Test
	public void recordFileKeepsEverySportsRecordsWithTheirFields() throws Exception {
		RecordObject bike = new RecordObject();
		bike.distance = "4.2";
		bike.count = "15";
		bike.avgHeart = "--";
		Utility.writeData(context, SportType.SPORT_BIKE, bike);
		// A record of another sport in the same store must not show up among the bike records.
		save(SportType.SPORT_SIT_UP, 1);

		RecordObject read = Utility.getAllData(context, SportType.SPORT_BIKE).get(0);
		// The two are compared through their JSON, field by field.
		assertEquals(bike.toJSONObj().toString(), read.toJSONObj().toString());
		// The type is set from the sport type it was stored under.
		assertEquals(SportType.SPORT_BIKE, read.type);
		assertEquals(1, Utility.getAllData(context, SportType.SPORT_SIT_UP).size());

		// A key that the JSON lacks keeps the field's value.
		read.setData(new JSONObject("{\"count\":\"7\"}"));
		assertEquals("7", read.count);
		assertEquals("4.2", read.distance);
	}

	@Test
	public void trackIsSavedUnderItsKeyAndLoadedBack() {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		points.add(new LatLng(23.75, 120.68));
		points.add(new LatLng(-1.5, 2.25));
		TrackData.getInstance().writeData(context, "1000", points);
		// Clearing the singleton forces the next getInstance to read the track from storage, not
		// from memory.
		TrackData.mTrackData = null;

		TrackData.getInstance().loadTrack(context);
		ArrayList<LatLng> loaded = TrackData.getInstance().getTrack("1000");
		assertEquals(2, loaded.size());
		assertEquals(-1.5, loaded.get(1).latitude, 0);
		assertEquals(2.25, loaded.get(1).longitude, 0);
		// An unknown key gives null.
		assertNull(TrackData.getInstance().getTrack("2000"));
	}

	@Test
	public void timesShowHoursMinutesAndSecondsWithHoursBelowAHundred() {
		// 3725 s is 1 h 2 min 5 s. The main format drops the seconds.
		assertEquals("01h02'", Utility.getTimeFormatMain(3725));
		assertEquals("01:02:05", Utility.getTimeFormat(3725));
		// 101 hours shows as 01, because the hours are kept below a hundred.
		assertEquals("01:00:00", Utility.getTimeFormat(101 * 3600));
	}
}
