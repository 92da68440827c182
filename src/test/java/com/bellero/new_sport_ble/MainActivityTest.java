/*
 * Exercises the home screen through Sandbox. Each test clears shared state, writes its records
 * with Utility.writeData, and only then launches, so the screen reads the records as it is built.
 * pageText reaches the week, month and all-records pages of the pager by their titles. The tests
 * check totals, averages and heart rate, the drawer rows and the screens they start, calories of
 * 1000 or more and the confirm dialog on back.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellero.new_sport.object.RecordObject;
import com.bellero.new_sport.tool.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Static flags and services left by an earlier test would otherwise leak in.
		Sandbox.reset();
	}

	private Activity launch() {
		return Sandbox.open(context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName()));
	}

	/**
	 * Page 0 is this week, 1 this month and 2 all records, in the order of the titles below. The
	 * pager's children are not in page order, so the page is found by its pager_title text. If no
	 * child matches, the test fails with an AssertionError.
	 */
	private String pageText(Activity activity, int page, int id) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.record_items);
		pager.setCurrentItem(page);
		// Idling lets the pager create the page that setCurrentItem selected.
		Sandbox.idle();
		String title = activity.getString(new int[] { R.string.record_week,
				R.string.record_month, R.string.record_all }[page]);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (((TextView) child.findViewById(R.id.pager_title)).getText().equals(title)) {
				return ((TextView) child.findViewById(id)).getText().toString();
			}
		}
		throw new AssertionError("no page " + title);
	}

	@Test
	public void launcherOpensHomeWithDrawerAndEmptyTotals() {
		Activity activity = launch();
		assertTrue(activity instanceof MainActivity);

		ListView menu = (ListView) activity.findViewById(R.id.list);
		assertEquals(9, menu.getAdapter().getCount());
		String[] names = { "Records", "Walk", "Run", "Push-up", "Pull-up", "Sit-up",
				"Spinning bike", "Bike", "Settings" };
		activity.findViewById(R.id.toggle).performClick();
		Sandbox.idle();
		for (int i = 0; i < names.length; i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.list_name)).getText());
		}

		// With no records stored, every page shows zeros in these formats.
		for (int page = 0; page < 3; page++) {
			assertEquals("0.0", pageText(activity, page, R.id.main_calories));
			assertEquals("0.0", pageText(activity, page, R.id.main_distance));
			assertEquals("00h00'", pageText(activity, page, R.id.main_time));
			assertEquals("0.0", pageText(activity, page, R.id.main_heart_beat));
		}
	}

	@Test
	public void drawerRowsOpenTheirScreensOnlyWhenOpen() {
		Activity activity = launch();
		ListView menu = (ListView) activity.findViewById(R.id.list);
		// Row 3, clicked while the drawer is closed, starts nothing.
		menu.getAdapter().getView(3, null, menu).performClick();
		assertNull(Sandbox.nextStarted());

		activity.findViewById(R.id.toggle).performClick();
		Class<?>[] screens = { AllRecordActivity.class, StepActivity.class, StepActivity.class,
				PushUpActivity.class, PullUpActivity.class, SitUpActivity.class,
				CyclingActivity.class, CyclingActivity.class, SettingActivity.class };
		// -1 is also getIntExtra's default, so those rows match whether they send no mode or send
		// -1.
		int[] modes = { -1, 0, 1, -1, -1, -1, 5, 6, -1 };
		for (int i = 0; i < screens.length; i++) {
			menu.getAdapter().getView(i, null, menu).performClick();
			Intent started = Sandbox.nextStarted();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(modes[i], started.getIntExtra("mode", -1));
		}
	}

	private void save(Utility.SportType type, long date, String calorie, String distance,
			String time) {
		RecordObject record = new RecordObject();
		record.date = Long.toString(date);
		record.calorie = calorie;
		record.distance = distance;
		record.time = time;
		Utility.writeData(context, type, record);
	}

	@Test
	public void pagesTotalThisWeekThisMonthAndAllRecords() {
		long now = System.currentTimeMillis();
		save(Utility.SportType.SPORT_BIKE, now, "12.5", "2.5", "3725");
		save(Utility.SportType.SPORT_SIT_UP, now, "7.5", "0", "100");
		// 40*24*3600 stays an int (3,456,000), and only the final 1000L makes the product a long,
		// so it cannot overflow. Forty days back places the run outside this week and this month.
		save(Utility.SportType.SPORT_RUN, now - 40 * 24 * 3600 * 1000L, "20.0", "1.0", "600");

		Activity activity = launch();
		// Week and month hold only the bike and the sit-up: 12.5 + 7.5 = 20.0 kcal, averaging 10.0
		// over 2 records, and 3725 + 100 = 3825 s, which shows as 01h03'. All records add the run:
		// 40.0 kcal, 40.0 / 3 = 13.3, 3.5 and 4425 s as 01h13'.
		String[] recent = { "20.0", "10.0", "2.5", "01h03'" };
		String[][] pages = { recent, recent, { "40.0", "13.3", "3.5", "01h13'" } };
		int[] ids = { R.id.main_calories, R.id.avg_calories, R.id.main_distance, R.id.main_time };
		for (int page = 0; page < 3; page++) {
			for (int i = 0; i < ids.length; i++) {
				assertEquals(pages[page][i], pageText(activity, page, ids[i]));
			}
		}
	}

	@Test
	public void workoutsOf1000KcalOrMoreShowOnHomeAndOnTheirPage() {
		// The stored calorie text has a grouping comma: the all-records total shows 1045.0, while
		// the record page shows the text as stored.
		save(Utility.SportType.SPORT_BIKE, System.currentTimeMillis(), "1,045.0", "25.6", "3300");
		assertEquals("1045.0", pageText(launch(), 2, R.id.main_calories));

		RecordObject record = Utility.getAllData(context, Utility.SportType.SPORT_BIKE).get(0);
		// Mode 6 is the mode the drawer's Bike row sends.
		Activity page = Sandbox.open(new Intent(context, PersonalRecordActivity.class).putExtra(
				"mode", 6).putExtra("record", record));
		assertEquals("1,045.0", Sandbox.text(page, R.id.data_calories));
	}

	@Test
	public void pagesAverageTheHeartRateOfTheRecordsWithAReading() {
		// Only 120 and 101 count as readings, so every page shows (120 + 101) / 2 = 110.5.
		for (String heart : new String[] { "120", "0", "--", "101" }) {
			RecordObject record = new RecordObject();
			record.date = Long.toString(System.currentTimeMillis());
			record.avgHeart = heart;
			Utility.writeData(context, Utility.SportType.SPORT_SIT_UP, record);
		}
		Activity activity = launch();
		for (int page = 0; page < 3; page++) {
			assertEquals("110.5", pageText(activity, page, R.id.main_heart_beat));
		}
	}

	@Test
	public void backAsksBeforeLeaving() {
		Activity activity = launch();
		// The negative button keeps the activity open; the positive button on the second dialog
		// finishes it.
		activity.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(
				DialogInterface.BUTTON_NEGATIVE).performClick();
		Sandbox.idle();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(
				DialogInterface.BUTTON_POSITIVE).performClick();
		Sandbox.idle();
		assertTrue(activity.isFinishing());
	}
}
