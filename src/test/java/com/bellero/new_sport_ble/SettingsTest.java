/*
 * Drives SettingActivity. Each row opens an AlertDialog holding NumberPickers or a WheelView. pick
 * and wheel set them and press the positive button, and the screen texts are read back. The tests
 * cover the metric display, the switch to imperial, what Utility stores on back, the flag that
 * allows 12 inches, the inch picker, decimal commas and the back key.
 */
package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.bellero.new_sport.tool.Utility;

import java.util.Locale;

import kankan.wheel.widget.WheelView;
import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Sandbox.reset();
	}

	/**
	 * Each row click shows a new dialog, so the latest is the row just clicked.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sandbox.idle();
	}

	/**
	 * Values fill the pickers in order, and later pickers are left alone when fewer values are
	 * given. The digits form the number: 1, 7, 2, 5 gives 172.5 cm, and 26, 5 gives 26.5.
	 */
	private static void pick(int... values) {
		int[] pickers = { R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3,
				R.id.numberPicker4 };
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) dialog().findViewById(pickers[i])).setValue(values[i]);
		}
		ok();
	}

	private static void wheel(int item) {
		((WheelView) dialog().findViewById(R.id.unit)).setCurrentItem(item);
		ok();
	}

	@Test
	public void eachRowSetsItsValueAndTheUnitConvertsThemAll() {
		Activity settings = Sandbox.open(new Intent(app, SettingActivity.class));
		settings.findViewById(R.id.height_layout).performClick();
		pick(1, 7, 2, 5);
		settings.findViewById(R.id.weight_layout).performClick();
		pick(0, 8, 0, 5);
		settings.findViewById(R.id.step_layout).performClick();
		pick(0, 7, 5, 0);
		settings.findViewById(R.id.age_layout).performClick();
		// Age items 15 and 40 come out as 30 and 55 in these tests.
		wheel(15);
		settings.findViewById(R.id.wheel_layout).performClick();
		pick(26, 5);
		settings.findViewById(R.id.sens_layout).performClick();
		wheel(4);
		assertEquals("172.5", Sandbox.text(settings, R.id.setting_height));
		assertEquals("75.0", Sandbox.text(settings, R.id.setting_step));

		// Imperial: 172.5 cm is 5 ft 8 in, 80.5 kg is 177.3 lb and a 75 cm step is 2 ft 5 in
		settings.findViewById(R.id.unit_layout).performClick();
		wheel(1);
		int[] ids = { R.id.setting_height_ft, R.id.setting_height_in, R.id.setting_weight_pound,
				R.id.setting_step_ft, R.id.setting_step_in, R.id.setting_age, R.id.setting_wheel,
				R.id.step_sens, R.id.setting_unit };
		String[] shown = { "5", "8", "177.3", "2", "5", "30", "26.5", "2", "Imperial" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], Sandbox.text(settings, ids[i]));
		}

		settings.findViewById(R.id.btn_back).performClick();
		assertEquals(Utility.unitImperial, Utility.getUnit(app));
		// Height and step are stored from the feet and inches shown. 5 ft 8 in is 68 × 2.54 =
		// 172.72 cm, and 2 ft 5 in is 29 × 2.54 = 73.66 cm.
		assertEquals(172.72f, Utility.getHeight(app), 0.01f);
		assertEquals(80.49f, Utility.getWeight(app), 0.01f);
		assertEquals(73.66f, Utility.getStep(app), 0.01f);
		assertEquals(30, Utility.getAge(app));
		assertEquals(26.5f, Utility.getWheelSize(app), 0.01f);
		assertEquals(13.19f, Utility.getSens(app), 0.001f);

		// A fresh screen shows the same texts, so the values were stored, not just displayed.
		Activity again = Sandbox.open(new Intent(app, SettingActivity.class));
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], Sandbox.text(again, ids[i]));
		}
	}

	@Test
	public void aStepLengthStaysAsSetBesideAHeightOf12Inches() {
		// A flag kept from an earlier save shows 182.88 cm as 5 ft 12 in; the step takes no part
		Utility.setUnit(app, Utility.unitImperial);
		Utility.setIsTop(app, true);
		// 182.88 cm is exactly 72 in, or six feet; 78.74 cm is 31 in, or 2 ft 7 in.
		Utility.setHeight(app, 182.88f);
		Utility.setStep(app, 78.74f);
		Activity settings = Sandbox.open(new Intent(app, SettingActivity.class));
		assertEquals("12", Sandbox.text(settings, R.id.setting_height_in));
		assertEquals("2", Sandbox.text(settings, R.id.setting_step_ft));
		assertEquals("7", Sandbox.text(settings, R.id.setting_step_in));
		settings.findViewById(R.id.btn_back).performClick();
		assertEquals(78.74f, Utility.getStep(app), 0.01f);
	}

	@Test
	public void aHeightSetInCmShowsWithinTheInchPicker() {
		Utility.setIsTop(app, true);
		Activity settings = Sandbox.open(new Intent(app, SettingActivity.class));
		settings.findViewById(R.id.height_layout).performClick();
		pick(1, 5, 2, 0);
		settings.findViewById(R.id.unit_layout).performClick();
		wheel(1);
		// 152 cm is 4 ft 11.8 in
		assertEquals("4", Sandbox.text(settings, R.id.setting_height_ft));
		// 11.8 in shows as 11 rather than carrying over into the feet.
		assertEquals("11", Sandbox.text(settings, R.id.setting_height_in));
	}

	@Test
	public void aPhoneThatWritesDecimalCommasKeepsTheValues() {
		// The default locale is kept so that finally can restore it for later tests.
		Locale phone = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			Utility.setHeight(app, 172.5f);
			Utility.setWeight(app, 80.5f);
			Activity settings = Sandbox.open(new Intent(app, SettingActivity.class));
			settings.findViewById(R.id.height_layout).performClick();
			// Confirming the height unchanged must still give 172.5, and the weight must survive
			// the switch to imperial and the back key.
			ok();
			assertEquals("172.5", Sandbox.text(settings, R.id.setting_height));
			settings.findViewById(R.id.unit_layout).performClick();
			wheel(1);
			settings.onBackPressed();
			assertEquals(80.49f, Utility.getWeight(app), 0.01f);
		} finally {
			Locale.setDefault(phone);
		}
	}

	@Test
	public void thePhonesBackKeySavesTheChanges() {
		Activity settings = Sandbox.open(new Intent(app, SettingActivity.class));
		settings.findViewById(R.id.age_layout).performClick();
		// Back saves the age without the screen's own back button.
		wheel(40);
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals(55, Utility.getAge(app));
	}
}
