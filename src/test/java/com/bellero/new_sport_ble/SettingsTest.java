package com.bellero.new_sport_ble;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.bellero.new_sport.tool.Utility;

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

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sandbox.idle();
	}

	@Test
	public void pickedValuesAreSavedOnBack() {
		Activity settings = Sandbox.open(new Intent(app, SettingActivity.class));

		// Weight 080.5 kg, a digit a picker
		settings.findViewById(R.id.weight_layout).performClick();
		int[] digits = { 0, 8, 0, 5 };
		int[] pickers = { R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3,
				R.id.numberPicker4 };
		for (int i = 0; i < 4; i++) {
			((NumberPicker) dialog().findViewById(pickers[i])).setValue(digits[i]);
		}
		ok();

		// Sensitivity +2 on the wheel
		settings.findViewById(R.id.sens_layout).performClick();
		((WheelView) dialog().findViewById(R.id.unit)).setCurrentItem(4);
		ok();

		// Imperial: the weight shows in pounds
		settings.findViewById(R.id.unit_layout).performClick();
		((WheelView) dialog().findViewById(R.id.unit)).setCurrentItem(1);
		ok();
		assertEquals("177.3", ((TextView) settings.findViewById(R.id.setting_weight_pound)).getText()
				.toString());

		settings.findViewById(R.id.btn_back).performClick();
		assertEquals(Utility.unitImperial, Utility.getUnit(app));
		assertEquals(80.5f, Utility.getWeight(app), 0.1f);
		assertEquals(13.19f, Utility.getSens(app), 0.001f);
	}
}
