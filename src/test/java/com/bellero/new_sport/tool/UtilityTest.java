package com.bellero.new_sport.tool;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.Utility.SportType;

import java.util.Calendar;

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
		long noon = System.currentTimeMillis() / DAY * DAY + DAY / 2;
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		save(SportType.SPORT_RUN, noon - day * DAY);
		assertEquals(0, Utility.getWeekData(context, SportType.SPORT_RUN).size());

		save(SportType.SPORT_RUN, noon + (1 - day) * DAY);
		save(SportType.SPORT_RUN, noon + (7 - day) * DAY);
		assertEquals(2, Utility.getWeekData(context, SportType.SPORT_RUN).size());
		assertEquals(3, Utility.getAllData(context, SportType.SPORT_RUN).size());
		assertEquals(0, Utility.getWeekData(context, SportType.SPORT_BIKE).size());
	}

	@Test
	public void monthsCountFromOne() {
		save(SportType.SPORT_BIKE, System.currentTimeMillis());
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;

		assertEquals(1, Utility.getMonthData(context, SportType.SPORT_BIKE, year, month).size());
		assertEquals(0, Utility.getMonthData(context, SportType.SPORT_BIKE, year, month % 12 + 1)
				.size());
		assertEquals(0, Utility.getMonthData(context, SportType.SPORT_BIKE, year - 1, month).size());
	}
}
