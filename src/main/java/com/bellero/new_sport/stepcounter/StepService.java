package com.bellero.new_sport.stepcounter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

import com.bellero.new_sport.tool.Utility;

/**
 * Counts steps from the accelerometer and reports steps, pace, distance, speed and calories to
 * the bound screen. The values are kept in the "state" preferences, so they outlast a pause that
 * stops the service.
 */
public class StepService extends Service implements StepListener {

	public interface ICallback {
		public void stepsChanged(int value);

		public void paceChanged(int value);

		public void distanceChanged(float value);

		public void speedChanged(float value);

		public void caloriesChanged(float value);
	}

	public class StepBinder extends Binder {
		public StepService getService() {
			return StepService.this;
		}
	}

	private final IBinder mBinder = new StepBinder();
	private ICallback mCallback;
	private SensorManager mSensorManager;
	private StepDetector mStepDetector;

	private float mStepLength; // cm
	private float mWeight; // kg
	private long mLastStepTime = 0;

	private int mSteps, mPace;
	private float mDistance, mSpeed, mCalories; // km, km/h, kcal

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences state = getSharedPreferences("state", 0);
		mSteps = state.getInt("steps", 0);
		mPace = state.getInt("pace", 0);
		mDistance = state.getFloat("distance", 0);
		mSpeed = state.getFloat("speed", 0);
		mCalories = state.getFloat("calories", 0);

		mStepDetector = new StepDetector(this);
		reloadSettings();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorManager.registerListener(mStepDetector,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	public void onDestroy() {
		mSensorManager.unregisterListener(mStepDetector);
		saveValues();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void registerCallback(ICallback callback) {
		mCallback = callback;
	}

	/**
	 * Takes up the step length, sensitivity and weight that the settings screen stored.
	 */
	public void reloadSettings() {
		mStepLength = Utility.getStep(this);
		mWeight = Utility.getWeight(this);
		mStepDetector.setSensitivity(Utility.getSens(this));
		passValue();
	}

	public void resetValues() {
		mSteps = 0;
		mPace = 0;
		mDistance = 0;
		mSpeed = 0;
		mCalories = 0;
		mLastStepTime = 0;
		saveValues();
		passValue();
	}

	private void saveValues() {
		getSharedPreferences("state", 0).edit().putInt("steps", mSteps)
				.putInt("pace", mPace).putFloat("distance", mDistance)
				.putFloat("speed", mSpeed).putFloat("calories", mCalories)
				.commit();
	}

	@Override
	public void onStep() {
		long now = System.currentTimeMillis();
		mSteps++;
		mDistance += mStepLength / 100000f;
		if (mLastStepTime > 0 && now > mLastStepTime) {
			mPace = (int) (60000 / (now - mLastStepTime));
		}
		mLastStepTime = now;
		// steps a minute times cm a step, as km/h
		mSpeed = mPace * mStepLength * 60 / 100000f;
		// about one kilocalorie per kilogram of body weight per kilometre
		mCalories = mWeight * mDistance;
		passValue();
	}

	@Override
	public void passValue() {
		if (mCallback == null) {
			return;
		}
		mCallback.stepsChanged(mSteps);
		mCallback.paceChanged(mPace);
		mCallback.distanceChanged(mDistance);
		mCallback.speedChanged(mSpeed);
		mCallback.caloriesChanged(mCalories);
	}

	/**
	 * Takes a swing of the acceleration's magnitude around gravity, from below to above by more
	 * than the limit, as one step. The settings' sensitivity value divided by 10 is the limit in
	 * m/s², so a smaller value counts smaller swings.
	 */
	static class StepDetector implements SensorEventListener {
		private final StepListener mStepListener;
		private float mLimit;
		private boolean mIsUp = false;

		StepDetector(StepListener listener) {
			mStepListener = listener;
		}

		void setSensitivity(float sensitivity) {
			mLimit = sensitivity / 10f;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			double magnitude = Math.sqrt(x * x + y * y + z * z);
			if (!mIsUp && magnitude > SensorManager.STANDARD_GRAVITY + mLimit / 2) {
				mIsUp = true;
				mStepListener.onStep();
			} else if (mIsUp && magnitude < SensorManager.STANDARD_GRAVITY - mLimit / 2) {
				mIsUp = false;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}
