/*
 * Lets the user view and edit profile settings (unit system, age, height, weight, step length,
 * wheel size and step sensitivity). onCreate loads them through Utility, and onClick writes them
 * back through Utility when the user leaves by either back control. mUserHeight, mUserWeight and
 * mUserStep stay in centimetres and kilograms throughout. In imperial mode the convert…Imperial
 * methods fill the feet, inch and pound views from these fields, and the convert…Metric methods
 * read those views back into them. Each row click opens a dialog of NumberPicker digits or a
 * WheelView list, and its OK listener writes the chosen text into the row's view and updates the
 * matching field.
 */
package com.bellero.new_sport_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellero.new_sport.tool.Utility;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import net.simonvt.numberpicker.NumberPicker;

/**
 * The activity is the click listener for every settings row and for the back button. onClick
 * dispatches on the view id, so each row's id must appear in its switch to have any effect.
 */
public class SettingActivity extends Activity implements OnClickListener {
    /**
     * Label containers for the metric (1) and imperial (2) form of each row. onCreate, setUnit and
     * UnitAdapter switch each pair together with the value views.
     */
    private LinearLayout mHeightUnit1, mHeightUnit2;
    private LinearLayout mWeightUnit1, mWeightUnit2;
    private LinearLayout mStepUnit1, mStepUnit2;
    private ImageView mBtnBack;

    private RelativeLayout mUnitLayout;
    private RelativeLayout mAgeLayout;
    private RelativeLayout mHeightLayout;
    private RelativeLayout mWeightLayout;
    private RelativeLayout mStepLayout;
    private RelativeLayout mWheelLayout;
    private RelativeLayout mSensitivityLayout;

    private TextView mUnit;
    private TextView mAge;
    private TextView mHeightCm;
    private TextView mHeightFt;
    private TextView mHeightIn;
    private TextView mWeightKg;
    private TextView mWeightPound;
    private TextView mStepLengthCm;
    private TextView mStepLengthFt;
    private TextView mStepLengthIn;
    private TextView mWheelSize;
    private TextView mStepSensitivity;
    
    /**
     * Digit pickers of the most recently opened number dialog. Each dialog reassigns them, and the
     * OK listeners read these fields when pressed, so they always refer to the pickers of
     * whichever dialog was inflated last.
     */
    private NumberPicker np1;
    private NumberPicker np2;
    private NumberPicker np3;
    private NumberPicker np4;
    
    /**
     * Created in onCreate with the custom dialog theme. The two list adapters dismiss it from
     * their row clicks when it is showing.
     */
    private Dialog mDialog;
    /**
     * Labels for the unit wheel. The selected index doubles as the unit code stored in mUserUnit,
     * so item 0 must be metric and item 1 imperial.
     */
    private String[] mUnits = new String[2];
    /**
     * Ages 15 through 99, so an age's wheel index is the age minus 15.
     */
    private String[] mAges = new String[85];
    /**
     * Labels 12" through 27", so a size's index is its inches minus 12.
     */
    private String[] mWheels = new String[16];
    /**
     * Sensitivity labels -2 through 2, so a shown value's index is the value plus 2.
     */
    private String[] mSens = new String[5];
    
    /**
     * Whole-inch strings 14 through 29 for WheelAdapter, which adds the quote mark only to the
     * label.
     */
    private List<String> mWheelList = new ArrayList<String>();

    /**
     * mUserUnit holds Utility.unitMetric or unitImperial and is also used as the unit wheel's
     * index. mUserStepSens is the shown value in -2..2, two less than the stored setting.
     */
    private int mUserUnit, mUserAge, mUserStepSens;
    /**
     * Height and step stay in centimetres and weight in kilograms whatever unit is shown.
     * mUserWheel is the number shown in the wheel row.
     */
    private float mUserHeight, mUserWeight, mUserWheel, mUserStep;

    // The views hold numbers with a decimal point whatever the phone's language, as the dialogs
    // write them and the conversions read them.
    private NumberFormat nf = NumberFormat.getInstance(Locale.US);
    private WheelUnitAdapter mUnitAdapter;
    private WheelAdapter mWheelAdapter;

    /**
     * Written only by WheelUnitAdapter: currentValue from its constructor or setCurrentValue, and
     * currentItem with the index of the last item view it built.
     */
    private int currentValue;
    private int currentItem;
    /**
     * Wheel of the most recently opened list dialog. Its OK listener reads this field's selection
     * when pressed.
     */
    private WheelView unitWheelView;

    /**
     * Finds the views, fills the wheel label arrays, loads the saved settings through Utility and
     * shows them in the saved unit. The metric views are filled before the unit switch, because
     * the imperial branch derives its feet, inch and pound views from the metric fields loaded
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mUnit = (TextView) findViewById(R.id.setting_unit);
        mAge = (TextView) findViewById(R.id.setting_age);
        mHeightCm = (TextView) findViewById(R.id.setting_height);
        mHeightFt = (TextView) findViewById(R.id.setting_height_ft);
        mHeightIn = (TextView) findViewById(R.id.setting_height_in);
        mWeightKg = (TextView) findViewById(R.id.setting_weight);
        mWeightPound = (TextView) findViewById(R.id.setting_weight_pound);
        mStepLengthCm = (TextView) findViewById(R.id.setting_step);
        mStepLengthFt = (TextView) findViewById(R.id.setting_step_ft);
        mStepLengthIn = (TextView) findViewById(R.id.setting_step_in);
        mWheelSize = (TextView) findViewById(R.id.setting_wheel);
        mStepSensitivity = (TextView) findViewById(R.id.step_sens);

        mUnitLayout = (RelativeLayout) findViewById(R.id.unit_layout);
        mAgeLayout = (RelativeLayout) findViewById(R.id.age_layout);
        mHeightLayout = (RelativeLayout) findViewById(R.id.height_layout);
        mWeightLayout = (RelativeLayout) findViewById(R.id.weight_layout);
        mStepLayout = (RelativeLayout) findViewById(R.id.step_layout);
        mWheelLayout = (RelativeLayout) findViewById(R.id.wheel_layout);
        mSensitivityLayout = (RelativeLayout) findViewById(R.id.sens_layout);
        mHeightUnit1 = (LinearLayout) findViewById(R.id.height_unit_1);
        mHeightUnit2 = (LinearLayout) findViewById(R.id.height_unit_2);
        mWeightUnit1 = (LinearLayout) findViewById(R.id.weight_unit_1);
        mWeightUnit2 = (LinearLayout) findViewById(R.id.weight_unit_2);
        mStepUnit1 = (LinearLayout) findViewById(R.id.step_unit_1);
        mStepUnit2 = (LinearLayout) findViewById(R.id.step_unit_2);
        mBtnBack = (ImageView) findViewById(R.id.btn_back);
        
        // The connect icon opens NFCAudioActivity with a slide-in transition. It has its own
        // listener rather than going through the activity's onClick.
        ImageView mConnect = (ImageView) findViewById(R.id.bt);
        mConnect.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent connect = new Intent(SettingActivity.this, NFCAudioActivity.class);
                startActivity(connect);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        
        
        // Every settings row and the back button route to onClick, which switches on the view id.
        mUnitLayout.setOnClickListener(this);
        mAgeLayout.setOnClickListener(this);
        mHeightLayout.setOnClickListener(this);
        mWeightLayout.setOnClickListener(this);
        mStepLayout.setOnClickListener(this);
        mWheelLayout.setOnClickListener(this);
        mSensitivityLayout.setOnClickListener(this);
        mWheelLayout.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);

        // Wheel sizes 14..29 for the list-style WheelAdapter.
        for (int i = 14; i < 30; i++) {
            mWheelList.add(Integer.toString(i));
        }

        // mAges[0] is "15" and mAges[84] is "99".
        for (int i = 0; i < 85; i++) {
            mAges[i] = Integer.toString(15 + i);
        }

        // mWheels[0] is 12" and mWheels[15] is 27".
        for (int i = 0; i < 16; i++) {
            mWheels[i] = Integer.toString(12 + i) + "\"";
        }
        
        // mSens runs -2, -1, 0, 1, 2, so a shown 0 sits at index 2.
        for (int i = 0; i < 5; i++) {
            mSens[i] = Integer.toString(i-2);
        }

        // The order matches the unit codes, because setUnit selects and stores the wheel index as
        // mUserUnit.
        mUnits[0] = getResources().getString(R.string.metric);
        mUnits[1] = getResources().getString(R.string.imperial);
        mWheelAdapter = new WheelAdapter(this);
        mDialog = new Dialog(this, R.style.CustomDialogTheme);

        // User Settings
        mUserHeight = Utility.getHeight(this);
        mUserWeight = Utility.getWeight(this);
        mUserWheel = Utility.getWheelSize(this);
        mUserStep = Utility.getStep(this);
        mUserUnit = Utility.getUnit(this);
        mUserAge = Utility.getAge(this);
        // The stored sensitivity is offset by two from the shown value: a stored 2 shows as 0.
        // btn_back adds the two back before saving.
        mUserStepSens = Utility.getSensDisplay(this) - 2;

        mUnit = (TextView) findViewById(R.id.setting_unit);
        mAge = (TextView) findViewById(R.id.setting_age);
        mHeightCm = (TextView) findViewById(R.id.setting_height);
        mHeightFt = (TextView) findViewById(R.id.setting_height_ft);
        mHeightIn = (TextView) findViewById(R.id.setting_height_in);
        mWeightKg = (TextView) findViewById(R.id.setting_weight);
        mWeightPound = (TextView) findViewById(R.id.setting_weight_pound);
        mStepLengthCm = (TextView) findViewById(R.id.setting_step);
        mStepLengthFt = (TextView) findViewById(R.id.setting_step_ft);
        mStepLengthIn = (TextView) findViewById(R.id.setting_step_in);
        mWheelSize = (TextView) findViewById(R.id.setting_wheel);

        mWheelSize.setText(mUserWheel + "");

        // One decimal at most, with trailing zeros dropped: 70.0 shows as "70" and 170.18 shows as
        // "170.2".
        nf.setMaximumFractionDigits(1);

        mHeightCm.setText(nf.format(mUserHeight));
        mWeightKg.setText(nf.format(mUserWeight));
        // Float.toString always shows a fraction, so 26 shows as "26.0".
        mWheelSize.setText(Float.toString(mUserWheel));
        mStepLengthCm.setText(nf.format(mUserStep));
        mAge.setText(Integer.toString(mUserAge));
        mStepSensitivity.setText(Integer.toString(mUserStepSens));
        System.out.println("@@@@@@" + mUserUnit);
        // Both branches set every size container and value view so the screen matches the saved
        // unit; a code matching neither leaves the layout's defaults. The imperial branch then
        // fills the feet, inch and pound views from the metric values set above.
        switch (mUserUnit) {
            case Utility.unitMetric:
                mUnit.setText(mUnits[0]);
                mHeightUnit1.setVisibility(View.VISIBLE);
                mHeightCm.setVisibility(View.VISIBLE);
                mHeightUnit2.setVisibility(View.GONE);
                mHeightFt.setVisibility(View.VISIBLE);
                mHeightIn.setVisibility(View.VISIBLE);

                mWeightUnit1.setVisibility(View.VISIBLE);
                mWeightKg.setVisibility(View.VISIBLE);
                mWeightUnit2.setVisibility(View.GONE);
                mWeightPound.setVisibility(View.VISIBLE);

                mStepUnit1.setVisibility(View.VISIBLE);
                mStepLengthCm.setVisibility(View.VISIBLE);
                mStepUnit2.setVisibility(View.GONE);
                mStepLengthFt.setVisibility(View.GONE);
                mStepLengthIn.setVisibility(View.GONE);

                break;
            case Utility.unitImperial:
                mUnit.setText(mUnits[1]);
                mHeightCm.setVisibility(View.GONE);
                mHeightUnit1.setVisibility(View.GONE);
                mHeightFt.setVisibility(View.VISIBLE);
                mHeightIn.setVisibility(View.VISIBLE);
                mHeightUnit2.setVisibility(View.VISIBLE);

                mWeightKg.setVisibility(View.GONE);
                mWeightUnit1.setVisibility(View.GONE);
                mWeightPound.setVisibility(View.VISIBLE);
                mWeightUnit2.setVisibility(View.VISIBLE);

                mStepLengthCm.setVisibility(View.GONE);
                mStepUnit1.setVisibility(View.GONE);
                mStepLengthFt.setVisibility(View.VISIBLE);
                mStepLengthIn.setVisibility(View.VISIBLE);
                mStepUnit2.setVisibility(View.VISIBLE);

                // These read the metric fields and write only the imperial views; the fields keep
                // their metric values.
                convertHeightImperial();
                convertWeightImperial();
                convertStepImperial();
                break;
        }
    }
    
    /**
     * Scratch text for the last value confirmed in setDatas, setAgeImperialDatas or
     * setWheelImperialDatas. Each OK overwrites it before use.
     */
    String tmpData;

    /**
     * Row clicks open the matching dialog for the current unit. btn_back saves everything and
     * closes the screen; onBackPressed routes here as well.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Unit and wheel size are stored as they stand, before any conversion.
                Utility.setUnit(this, mUserUnit);
                Utility.setWheelSize(this, mUserWheel);
                // In imperial mode the metric fields are rebuilt from the shown feet, inch and
                // pound text before saving, so the stored values follow that text. For example, 70
                // kg shown as 154.2 lb saves as 154.2 * 0.454 = 70.0068 kg.
                switch (mUserUnit) {
                    case Utility.unitImperial:
                        convertWeightMetric();
                        convertHeightMetric();
                        convertStepMetric();
                        // The inch text is "12" only when convertHeightImperial wrote it under the
                        // isTop flag, since the inch picker and the plain split both stop at 11.
                        // Storing the flag again makes the next load show the height the same way.
                        if (mHeightIn.getText().toString().equals("12")) {
                            Utility.setIsTop(this, true);
                        } else {
                            Utility.setIsTop(this, false);
                        }

                        break;
                }
                // The values saved here are in cm and kg in both modes.
                Utility.setWeight(this, mUserWeight);
                Utility.setHeight(this, mUserHeight);
                Utility.setStep(this, mUserStep);
                Utility.setAge(this, mUserAge);
                // Undoes the minus two applied in onCreate: a shown -2 stores 0.
                Utility.setStepSens(this, mUserStepSens+2);

                // finish runs only after every setting has been stored.
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case R.id.unit_layout:
                setUnit();
                break;
            case R.id.age_layout:
                setAge(mAge);
                break;
            // Metric height uses setDatas mode 0 with the hundreds digit limited to 1..2, so the
            // range is 100.0..299.9 cm.
            case R.id.height_layout:
                switch (mUserUnit) {
                    case Utility.unitMetric:
                        setDatas(mHeightCm, 1, 2, 0);
                        break;
                    case Utility.unitImperial:
                        setHeightImperialDatas(mHeightFt, mHeightIn);
                        break;
                }
                break;
            case R.id.weight_layout:
                switch (mUserUnit) {
                    case Utility.unitMetric:
                        // Weight allows 0.0..299.9 kg or 0.0..499.9 lb. In mode 1 the dialog's OK
                        // listener converts pounds back to kilograms.
                        setDatas(mWeightKg, 0, 2, 1);
                        break;
                    case Utility.unitImperial:
                        setDatas(mWeightPound, 0, 4, 1);
                        break;
                }
                break;
            case R.id.step_layout:
                switch (mUserUnit) {
                    case Utility.unitMetric:
                        // Metric step length spans 0.0..199.9 cm. The imperial dialog edits feet
                        // and inches instead.
                        setDatas(mStepLengthCm, 0, 1, 2);
                        break;
                    case Utility.unitImperial:
                        setStepImperialDatas(mStepLengthFt, mStepLengthIn);
                        break;
                }
                break;
            // The wheel row uses the whole-and-tenths picker dialog in both unit modes.
            case R.id.wheel_layout:
                setWheelImperialDatas(mWheelSize);
                break;
            case R.id.sens_layout:
                setSens(mStepSensitivity);
                break;
        }
    }

    /**
     * The Back key does not call super.onBackPressed. Closing happens through finish inside
     * onClick.
     */
    @Override
    public void onBackPressed() {
        // The phone's Back key saves the values as the on-screen back button does.
        onClick(mBtnBack);
    }

    /**
     * Returns one decimal digit of data, with bit 0 for tenths, 1 for units, 2 for tens and 3 for
     * hundreds. For "170.5" and bit 2: 170.5 * 10 / 100 = 17.05, then % 10 = 7.05, truncated to 7.
     * The text must be something Float.valueOf can parse.
     */
    int getNumber(String data, int bit) {
        return (int) (Float.valueOf(data) * 10 / (Math.pow(10, bit)) % 10);
    }

    /**
     * Fills the step feet and inch views from mUserStep in centimetres and leaves mUserStep itself
     * unchanged.
     */
    void convertStepImperial() {
        int ft, in;
        // Feet is the truncated number of 30.48 cm units. Inches is the leftover over whole
        // centimetres, truncated. For 170 cm: 170 / 30.48 = 5.58, so 5 ft. Then 12 * 5 * 2.54
        // = 152.4 truncates to 152, and (170 - 152) / 2.54 = 7.08, so 7 in. Just under a whole
        // foot the leftover reaches 12, which shows as 11, the inch picker's top. The isTop flag
        // belongs to the height's inch view and is not read here.
        ft = (int) (mUserStep / 2.54f / 12);
        in = Math.min(11, (int) ((mUserStep - ((int) (12 * ft * 2.54f))) / 2.54f));
        mStepLengthFt.setText(Integer.toString(ft));
        mStepLengthIn.setText(Integer.toString(in));
    }

    /**
     * Reads the step feet and inch views, stores their total in centimetres in mUserStep and
     * refreshes the cm view. For 2 ft 5 in: (24 + 5) * 2.54 = 73.66, which shows as "73.7".
     */
    void convertStepMetric() {
        String tmpFt = mStepLengthFt.getText().toString();
        String tmpIn = mStepLengthIn.getText().toString();
        // Any comma is removed from the feet text before parsing; the inch text is parsed as it
        // stands.
        mUserStep = (12 * Float.parseFloat(tmpFt.replaceAll(",", "")) + Float.parseFloat(tmpIn)) * 2.54f;
        nf.setMaximumFractionDigits(1);
        mStepLengthCm.setText(nf.format(mUserStep));
    }

    /**
     * The step conversion's split, applied to the height and the height views, unless the isTop
     * flag is set.
     */
    void convertHeightImperial() {
        int ft, in;
        // When the flag is set, the value is shown as one foot less plus 12 inches. For example,
        // 182.88 cm gives exactly 6 ft, so it is shown as 5 ft 12 in. The flag is set only from
        // the height inch view.
        if (Utility.getIsTop(this)) {
            ft = (int) (mUserHeight / 2.54f / 12) - 1;
            in = 12;
        } else {
            ft = (int) (mUserHeight / 2.54f / 12);
            in = Math.min(11, (int) ((mUserHeight - ((int) (12 * ft * 2.54f))) / 2.54f));
        }
        mHeightFt.setText(Integer.toString(ft));
        mHeightIn.setText(Integer.toString(in));
    }

    /**
     * Reads the height feet and inch views into mUserHeight in centimetres and refreshes the cm
     * view. 5 ft 7 in gives 67 * 2.54 = 170.18, shown as "170.2". The isTop form 5 ft 12 in gives
     * 72 * 2.54 = 182.88, the same as 6 ft 0 in.
     */
    void convertHeightMetric() {
        String tmpFt = mHeightFt.getText().toString();
        String tmpIn = mHeightIn.getText().toString();
        mUserHeight = (12 * Float.parseFloat(tmpFt.replaceAll(",", "")) + Float.parseFloat(tmpIn)) * 2.54f;
        nf.setMaximumFractionDigits(1);
        mHeightCm.setText(nf.format(mUserHeight));
    }

    /**
     * Pounds are kilograms divided by 0.454, shown with one decimal: 70 kg gives 154.18…, shown as
     * "154.2". mUserWeight stays in kilograms.
     */
    void convertWeightImperial() {
        float weight = mUserWeight / 0.454f;
        nf.setMaximumFractionDigits(1);
        mWeightPound.setText(nf.format(weight));
    }

    /**
     * Parses the pound view with any grouping commas from nf removed and stores kilograms: "154.2"
     * gives 154.2 * 0.454 = 70.0068 kg, shown as "70".
     */
    void convertWeightMetric() {
        String tmpWeight = mWeightPound.getText().toString();
        mUserWeight = Float.parseFloat(tmpWeight.replaceAll(",", "")) * 0.454f;
        nf.setMaximumFractionDigits(1);
        mWeightKg.setText(nf.format(mUserWeight));
    }

    /**
     * Opens a four-digit dialog for a value of the form xyz.w. np1 is the hundreds digit limited
     * to min..max, np2 and np3 are the tens and units, and np4 is tenths, each seeded from the
     * view's text through getNumber. On OK the digits are joined and written to text, and mode
     * picks the field: 0 for height, 1 for weight, 2 for step.
     */
    void setDatas(final TextView text, int min, int max, final int mode) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_height, null);
        np1 = (NumberPicker) v.findViewById(R.id.numberPicker1);
        np2 = (NumberPicker) v.findViewById(R.id.numberPicker2);
        np3 = (NumberPicker) v.findViewById(R.id.numberPicker3);
        np4 = (NumberPicker) v.findViewById(R.id.numberPicker4);

        np1.setMaxValue(max);
        np1.setMinValue(min);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);
        // Seeds from the view's current text, which must parse as a plain number.
        np1.setValue(getNumber(text.getText().toString(), 3));

        np2.setMaxValue(9);
        np2.setMinValue(0);
        np2.setFocusable(true);
        np2.setFocusableInTouchMode(true);
        np2.setValue(getNumber(text.getText().toString(), 2));

        np3.setMaxValue(9);
        np3.setMinValue(0);
        np3.setFocusable(true);
        np3.setFocusableInTouchMode(true);
        np3.setValue(getNumber(text.getText().toString(), 1));

        np4.setMaxValue(9);
        np4.setMinValue(0);
        np4.setFocusable(true);
        np4.setFocusableInTouchMode(true);
        np4.setValue(getNumber(text.getText().toString(), 0));

        new AlertDialog.Builder(SettingActivity.this)
        .setView(v)
        .setTitle(getResources().getString(R.string.setting))
        .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Picks of 1, 7, 0, 5 give "170.5". Leading zeros disappear, so 0, 0, 8, 3 give
                // "8.3".
                tmpData = String.format("%d.%d", np1.getValue() * 100 + np2.getValue() * 10 + np3.getValue(), np4.getValue());
                text.setText(tmpData);
                switch (mode) {
                    case 0:
                        mUserHeight = Float.parseFloat(tmpData);
                        // A height set in cm no longer holds the 12 inches the flag keeps.
                        Utility.setIsTop(SettingActivity.this, false);
                        break;
                    case 1:
                        // For pounds, the text just written is the pound view, which
                        // convertWeightMetric turns into kilograms in mUserWeight.
                        switch (mUserUnit) {
                            case Utility.unitMetric:
                                mUserWeight = Float.parseFloat(tmpData);
                                break;
                            case Utility.unitImperial:
                                convertWeightMetric();
                                break;
                        }
                        break;
                    case 2:
                        // Mode 2 is opened only on the centimetre view, so the text is already in
                        // cm.
                        mUserStep = Float.parseFloat(tmpData);
                        break;
                }
            }
        }).show();


    }
    
    /**
     * Shows mSens in a wheel starting at the shown value: the text "-1" selects index 1. OK writes
     * the label and stores it as the shown value, which is still two less than the saved setting.
     */
    void setSens(final TextView sens) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_unit, null);
        unitWheelView = (WheelView) v.findViewById(R.id.unit);
        mUnitAdapter = new WheelUnitAdapter(this, mSens, 0);
        int step = Integer.parseInt(sens.getText().toString()) + 2;
        unitWheelView.setViewAdapter(mUnitAdapter);
        unitWheelView.setCurrentItem(step);

        new AlertDialog.Builder(SettingActivity.this)
                .setView(v)
                .setTitle(getResources().getString(R.string.setting))
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sens.setText(mSens[unitWheelView.getCurrentItem()]);
                        mUserStepSens = Integer.parseInt(mSens[unitWheelView.getCurrentItem()]);
                    }
                }).show();
    }
    
    /**
     * Shows mWheels with the current size preselected. The view's text, without its quote mark, is
     * parsed as a whole number, so "20" selects index 8. OK writes the inches without the quote
     * mark and stores them in mUserWheel as a whole number.
     */
    void setWheel(final TextView wheel) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_unit, null);
        unitWheelView = (WheelView) v.findViewById(R.id.unit);
        mUnitAdapter = new WheelUnitAdapter(this, mWheels, 0);
        int step = Integer.parseInt(wheel.getText().toString().replace("\"", "")) - 12;
        unitWheelView.setViewAdapter(mUnitAdapter);
        unitWheelView.setCurrentItem(step);

        new AlertDialog.Builder(SettingActivity.this)
        .setView(v)
        .setTitle(getResources().getString(R.string.setting))
        .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                wheel.setText(mWheels[unitWheelView.getCurrentItem()].replace("\"", ""));
                mUserWheel = Integer.parseInt(mWheels[unitWheelView.getCurrentItem()].replace("\"", ""));
            }
        }).show();
    }

    /**
     * Age wheel preselected at the age minus 15, so 30 selects index 15. OK writes the label to
     * the view and stores it in mUserAge.
     */
    void setAge(final TextView age) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_unit, null);
        unitWheelView = (WheelView) v.findViewById(R.id.unit);
        mUnitAdapter = new WheelUnitAdapter(this, mAges, 0);
        int step = Integer.parseInt(age.getText().toString()) - 15;
        unitWheelView.setViewAdapter(mUnitAdapter);
        unitWheelView.setCurrentItem(step);

        new AlertDialog.Builder(SettingActivity.this)
                .setView(v)
                .setTitle(getResources().getString(R.string.setting))
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        age.setText(mAges[unitWheelView.getCurrentItem()]);
                        mUserAge = Integer.parseInt(mAges[unitWheelView.getCurrentItem()]);
                    }
                }).show();
    }

    /**
     * Unit wheel dialog. On OK it switches the row layouts, converts the shown values into the new
     * unit and records the new unit code.
     */
    void setUnit() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_unit, null);
        unitWheelView = (WheelView) v.findViewById(R.id.unit);
        mUnitAdapter = new WheelUnitAdapter(this, mUnits, 0);
        unitWheelView.setViewAdapter(mUnitAdapter);
        // Works because the unit codes equal the wheel indexes.
        unitWheelView.setCurrentItem(mUserUnit);

        new AlertDialog.Builder(SettingActivity.this)
                .setView(v)
                .setTitle(getResources().getString(R.string.setting))
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing happens when the chosen unit equals the current one, so the
                        // conversions run only on a real change.
                        if (mUserUnit != unitWheelView.getCurrentItem()) {
                            switch (unitWheelView.getCurrentItem()) {
                                case 0:
                                    mHeightUnit1.setVisibility(View.VISIBLE);
                                    mHeightCm.setVisibility(View.VISIBLE);
                                    mHeightUnit2.setVisibility(View.GONE);
                                    mHeightFt.setVisibility(View.VISIBLE);
                                    mHeightIn.setVisibility(View.VISIBLE);

                                    mWeightUnit1.setVisibility(View.VISIBLE);
                                    mWeightKg.setVisibility(View.VISIBLE);
                                    mWeightUnit2.setVisibility(View.GONE);
                                    mWeightPound.setVisibility(View.VISIBLE);

                                    mStepUnit1.setVisibility(View.VISIBLE);
                                    mStepLengthCm.setVisibility(View.VISIBLE);
                                    mStepUnit2.setVisibility(View.GONE);
                                    mStepLengthFt.setVisibility(View.GONE);
                                    mStepLengthIn.setVisibility(View.GONE);

                                    // Switching to metric reads the imperial views that were on
                                    // screen and derives the cm and kg fields and views from them.
                                    convertHeightMetric();
                                    convertWeightMetric();
                                    convertStepMetric();

                                    break;
                                case 1:
                                    mHeightCm.setVisibility(View.GONE);
                                    mHeightUnit1.setVisibility(View.GONE);
                                    mHeightFt.setVisibility(View.VISIBLE);
                                    mHeightIn.setVisibility(View.VISIBLE);
                                    mHeightUnit2.setVisibility(View.VISIBLE);

                                    mWeightKg.setVisibility(View.GONE);
                                    mWeightUnit1.setVisibility(View.GONE);
                                    mWeightPound.setVisibility(View.VISIBLE);
                                    mWeightUnit2.setVisibility(View.VISIBLE);

                                    mStepLengthCm.setVisibility(View.GONE);
                                    mStepUnit1.setVisibility(View.GONE);
                                    mStepLengthFt.setVisibility(View.VISIBLE);
                                    mStepLengthIn.setVisibility(View.VISIBLE);
                                    mStepUnit2.setVisibility(View.VISIBLE);

                                    // Switching to imperial derives the feet, inch and pound views
                                    // from the metric fields.
                                    convertHeightImperial();
                                    convertWeightImperial();
                                    convertStepImperial();
                                    break;
                            }
                            // mUserUnit is updated after the conversions; none of them read it.
                            mUserUnit = unitWheelView.getCurrentItem();
                            mUnit.setText(mUnits[unitWheelView.getCurrentItem()]);
                        }
                    }
                }).show();
    }

    /**
     * Feet picker 0..9 and inch picker 0..11, both seeded from the views' text. OK writes both
     * values and calls convertHeightMetric, so mUserHeight and the cm view update at once.
     */
    void setHeightImperialDatas(final TextView textFt, final TextView textIn) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_height_imperial, null);
        np1 = (NumberPicker) v.findViewById(R.id.numberPicker1);
        np2 = (NumberPicker) v.findViewById(R.id.numberPicker2);

        np1.setMaxValue(9);
        np1.setMinValue(0);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);
        np1.setValue(Integer.parseInt(textFt.getText().toString()));

        np2.setMaxValue(11);
        np2.setMinValue(0);
        np2.setFocusable(true);
        np2.setFocusableInTouchMode(true);
        // Under the isTop flag the inch view can read 12, one above this picker's top value.
        np2.setValue(Integer.parseInt(textIn.getText().toString()));

        new AlertDialog.Builder(SettingActivity.this)
                .setView(v)
                .setTitle(getResources().getString(R.string.setting))
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        textFt.setText(Integer.toString(np1.getValue()));
                        textIn.setText(Integer.toString(np2.getValue()));
                        convertHeightMetric();
                    }
                }).show();
    }

    /**
     * Two-digit dialog: np1 takes the tens digit, limited to 0..1, and np2 the units, so an age of
     * 15 gives 1 and 5. OK writes the two digits as one number into the given view and then calls
     * convertStepMetric, which rebuilds mUserStep from the step feet and inch views. mUserAge is
     * not changed here.
     */
    void setAgeImperialDatas(final TextView age) {
        String ages = age.getText().toString();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_age, null);
        np1 = (NumberPicker) v.findViewById(R.id.numberPicker1);
        np2 = (NumberPicker) v.findViewById(R.id.numberPicker2);

        np1.setMaxValue(1);
        np1.setMinValue(0);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);
        // The (int) cast applies to the parsed value before the division, so this is integer
        // division: 15 gives 1.
        np1.setValue((int) Float.parseFloat(ages) / 10);

        np2.setMaxValue(9);
        np2.setMinValue(0);
        np2.setFocusable(true);
        np2.setFocusableInTouchMode(true);
        np2.setValue((int) (Float.parseFloat(ages) % 10));

        new AlertDialog.Builder(SettingActivity.this)
                .setView(v)
                .setTitle(getResources().getString(R.string.setting))
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        tmpData = String.format("%d", np1.getValue() * 10 + np2.getValue());
                        age.setText(tmpData);
                        convertStepMetric();
                    }
                }).show();
    }

    /**
     * Whole part 0..80 in np1 and tenths in np2, seeded from mUserWheel rather than from the view:
     * 26.5 gives 26, and 265 % 10 gives 5. OK joins the two with a dot and stores the result in
     * both mUserWheel and the wheel view.
     */
    void setWheelImperialDatas(final TextView wheel) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_wheel, null);
        np1 = (NumberPicker) v.findViewById(R.id.numberPicker1);
        np2 = (NumberPicker) v.findViewById(R.id.numberPicker2);

        np1.setMaxValue(80);
        np1.setMinValue(0);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);
        np1.setValue((int) mUserWheel);

        np2.setMaxValue(9);
        np2.setMinValue(0);
        np2.setFocusable(true);
        np2.setFocusableInTouchMode(true);
        np2.setValue((int) (mUserWheel * 10) % 10);

        new AlertDialog.Builder(SettingActivity.this)
                .setView(v)
                .setTitle(getResources().getString(R.string.setting))
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is built by concatenation, so the decimal point is always a dot
                        // and Float.parseFloat can read it.
                        tmpData = np1.getValue() + "." + np2.getValue();
                        wheel.setText(""+tmpData);
                        mUserWheel = Float.parseFloat(tmpData);
                    }
                }).show();
    }

    /**
     * The same dialog as the imperial height, here for the step feet and inch views. OK calls
     * convertStepMetric so mUserStep stays in centimetres.
     */
    void setStepImperialDatas(final TextView textFt, final TextView textIn) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_dialog_height_imperial, null);
        np1 = (NumberPicker) v.findViewById(R.id.numberPicker1);
        np2 = (NumberPicker) v.findViewById(R.id.numberPicker2);

        np1.setMaxValue(9);
        np1.setMinValue(0);
        np1.setFocusable(true);
        np1.setFocusableInTouchMode(true);
        np1.setValue(Integer.parseInt(textFt.getText().toString()));

        np2.setMaxValue(11);
        np2.setMinValue(0);
        np2.setFocusable(true);
        np2.setFocusableInTouchMode(true);
        np2.setValue(Integer.parseInt(textIn.getText().toString()));

        new AlertDialog.Builder(SettingActivity.this)
                .setView(v)
                .setTitle(getResources().getString(R.string.setting))
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        textFt.setText(Integer.toString(np1.getValue()));
                        textIn.setText(Integer.toString(np2.getValue()));
                        convertStepMetric();
                    }
                }).show();
    }

    /**
     * Stored as the row view's tag so a reused row skips the findViewById lookup.
     */
    class ViewHolder {
        TextView name;
    }

    /**
     * List adapter over mUnits whose rows apply a unit change directly when tapped, with the same
     * view switching and conversions as setUnit. A tap then closes mDialog if it is showing.
     */
    class UnitAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;

        public UnitAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mUnits.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null or TextView convertView gets a freshly inflated row. Any other convertView is
            // taken to be a row inflated here that carries a ViewHolder tag.
            if (convertView == null || convertView instanceof TextView) {
                convertView = mInflater.inflate(R.layout.view_dialog_unit_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.mode_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(mUnits[position]);
            // The listener is attached again on each getView call so it captures this row's
            // position.
            convertView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // position doubles as the unit code, as in setUnit.
                    if (mUserUnit != position) {
                        switch (position) {
                            case 0:
                                mHeightUnit1.setVisibility(View.VISIBLE);
                                mHeightCm.setVisibility(View.VISIBLE);
                                mHeightUnit2.setVisibility(View.GONE);
                                mHeightFt.setVisibility(View.VISIBLE);
                                mHeightIn.setVisibility(View.VISIBLE);

                                mWeightUnit1.setVisibility(View.VISIBLE);
                                mWeightKg.setVisibility(View.VISIBLE);
                                mWeightUnit2.setVisibility(View.GONE);
                                mWeightPound.setVisibility(View.VISIBLE);

                                mStepUnit1.setVisibility(View.VISIBLE);
                                mStepLengthCm.setVisibility(View.VISIBLE);
                                mStepUnit2.setVisibility(View.GONE);
                                mStepLengthFt.setVisibility(View.GONE);
                                mStepLengthIn.setVisibility(View.GONE);

                                convertHeightMetric();
                                convertWeightMetric();
                                convertStepMetric();

                                break;
                            case 1:
                                mHeightCm.setVisibility(View.GONE);
                                mHeightUnit1.setVisibility(View.GONE);
                                mHeightFt.setVisibility(View.VISIBLE);
                                mHeightIn.setVisibility(View.VISIBLE);
                                mHeightUnit2.setVisibility(View.VISIBLE);

                                mWeightKg.setVisibility(View.GONE);
                                mWeightUnit1.setVisibility(View.GONE);
                                mWeightPound.setVisibility(View.VISIBLE);
                                mWeightUnit2.setVisibility(View.VISIBLE);

                                mStepLengthCm.setVisibility(View.GONE);
                                mStepUnit1.setVisibility(View.GONE);
                                mStepLengthFt.setVisibility(View.VISIBLE);
                                mStepLengthIn.setVisibility(View.VISIBLE);
                                mStepUnit2.setVisibility(View.VISIBLE);

                                convertHeightImperial();
                                convertWeightImperial();
                                convertStepImperial();
                                break;
                        }
                        mUserUnit = position;
                        mUnit.setText(mUnits[position]);
                    }

                    if (mDialog.isShowing())
                        mDialog.dismiss();
                }
            });
            return convertView;
        }

    }

    /**
     * List adapter over mWheelList. Tapping a row sets the wheel view and mUserWheel to that
     * whole-inch value and closes mDialog if it is showing.
     */
    class WheelAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;

        public WheelAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mWheelList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null || convertView instanceof TextView) {
                convertView = mInflater.inflate(R.layout.view_dialog_unit_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.mode_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The label gets a quote mark and opaque black text; the value stored on tap has no
            // quote mark.
            holder.name.setText(mWheelList.get(position) + "\"");
            holder.name.setTextColor(0xff000000);
            convertView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mWheelSize.setText(mWheelList.get(position));
                    // Integer.valueOf unboxes into the float field, so 20 becomes 20.0.
                    mUserWheel = Integer.valueOf(mWheelList.get(position));
                    if (mDialog.isShowing())
                        mDialog.dismiss();
                }
            });
            return convertView;
        }
    }

    
    /**
     * Adapter for string based wheel.
     */
    public class WheelUnitAdapter extends ArrayWheelAdapter<String> {
        /**
         * Records current in the activity's currentValue. The wheel's selection itself is set by
         * the caller with setCurrentItem.
         */
        public WheelUnitAdapter(Context context, String[] items, int current) {
            super(context, items);
            SettingActivity.this.currentValue = current;
        }

        public void setCurrentValue(int value) {
            SettingActivity.this.currentValue = value;
        }

        /**
         * Applies the base styling first and then sets the sans-serif typeface over it.
         */
        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            view.setTypeface(Typeface.SANS_SERIF);
        }

        /**
         * Records each requested index in currentItem, so the field holds the last item built, not
         * necessarily the selected one, and then returns the base view.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {

            SettingActivity.this.currentItem = index;

            return super.getItem(index, cachedView, parent);
        }
    }
}
