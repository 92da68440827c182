package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Sandbox.reset();
	}

	private Activity launch() {
		return Sandbox.open(context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName()));
	}

	private String pageText(Activity activity, int page, int id) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.record_items);
		pager.setCurrentItem(page);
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

		for (int page = 0; page < 3; page++) {
			assertEquals("0.0", pageText(activity, page, R.id.main_calories));
			assertEquals("0.0", pageText(activity, page, R.id.main_distance));
			assertEquals("00h00'", pageText(activity, page, R.id.main_time));
		}
	}

	@Test
	public void drawerRowOpensItsScreenOnlyWhenOpen() {
		Activity activity = launch();
		ListView menu = (ListView) activity.findViewById(R.id.list);
		View pushUpRow = menu.getAdapter().getView(3, null, menu);

		pushUpRow.performClick();
		assertNull(Sandbox.nextStarted());

		activity.findViewById(R.id.toggle).performClick();
		pushUpRow.performClick();
		assertEquals(PushUpActivity.class.getName(), Sandbox.nextStarted().getComponent()
				.getClassName());
	}

	@Test
	public void totalsCountTodaysRecord() {
		RecordObject record = new RecordObject();
		record.calorie = "12.5";
		record.time = "3725";
		record.date = Long.toString(System.currentTimeMillis());
		Utility.writeData(context, Utility.SportType.SPORT_SIT_UP, record);

		Activity activity = launch();
		for (int page = 0; page < 3; page++) {
			assertEquals("12.5", pageText(activity, page, R.id.main_calories));
			assertEquals("01h02'", pageText(activity, page, R.id.main_time));
		}
	}
}
