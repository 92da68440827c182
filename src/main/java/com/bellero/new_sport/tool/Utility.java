/*
 * Holds the app's shared static helpers. User profile values and a service-running flag live in
 * two private SharedPreferences files. Two Bluetooth service references and a few mode flags sit
 * in static fields that every caller in the process shares. Exercise records are kept as one JSON
 * object in a text file under the external cache directory, keyed by a sport name derived from
 * SportType, each key holding an array of records. writeData reads the whole file, appends one
 * record and rewrites it, while isHaveRecord, getAllData, getWeekData and getMonthData read and
 * filter it. Two helpers turn a count of seconds into display strings.
 */
package com.bellero.new_sport.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.bellero.new_sport.object.RecordObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

	public static final int unitMetric = 0;
	public static final int unitImperial = 1;
	/**
	 * Kilometres per mile, for converting distances between the two unit systems.
	 */
	public static final float kmConvert = 1.60934f;

	public static final int DATA_CAL = 0;
	public static final int DATA_TIME = 1;
	public static final int DATA_DIS = 2;
	public static final int DATA_COUNT = 3;
	public static final int DATA_STEP = 4;
	public static final int DATA_PULSE = 5;
	
	/**
	 * Plain static flags, not persisted: they return to these defaults whenever the process
	 * starts, and any component can read or change them.
	 */
	public static boolean isTraining = false;
	public static boolean isNFC=false;
	public static boolean isHasNFC=false;
	private static boolean isHeartRate = true;

	/**
	 * A fixed value returned unboxed by getStepLength; it is independent of the user's stored step
	 * value from getStep, whose default is 40.
	 */
	private static final Float STEP_LENGTH = 20f;
	/**
	 * Static so one instance of each service is shared process-wide; both are null until their
	 * setters run.
	 */
	private static BluetoothService bikeBluetoothService = null;
	private static BluetoothService heartBluetoothService = null;

	/**
	 * Name of the preferences file for profile values. Each setter opens it and writes one key
	 * with commit(), which writes synchronously; the boolean result of commit() is not checked.
	 */
	private static final String USER_DATA = "user_data";
	private static final String USER_DATA_IS_TOP = "user_data_is_top";
	private static final String USER_DATA_SENS = "user_data_sens";
	private static final String USER_DATA_HEIGHT = "user_data_height";
	private static final String USER_DATA_WEIGHT = "user_data_weight";
	private static final String USER_DATA_AGE = "user_data_age";
	private static final String USER_DATA_WHEEL = "user_data_wheel";
	private static final String USER_DATA_STEP = "user_data_step";
	private static final String USER_DATA_UNIT = "user_data_unit";

	/**
	 * Separate preferences file for the running flag and the last-seen time used by isNewStart.
	 */
	private static final String SETTINGS = "settings";
	private static final String SETTINGS_STATUS = "status";
	private static final String SETTINGS_LAST_SEEN = "last_seen";

	/**
	 * 86,400,000 ms. Because it is a long, the day offset multiplied by it in getWeekData is
	 * computed in long arithmetic.
	 */
	private static long DAY_MILLISECOND = 24 * 60 * 60 * 1000;

	private static final String FILE_NAME = "app_record.txt";

	/**
	 * Five levels selected by the index stored under USER_DATA_SENS: getSens returns the entry,
	 * and getSensDisplay returns the index itself.
	 */
	private static float[] SENSITIVITY = { 31.25f, 23.75f, 18.75f, 15.41f,
			13.19f };

	public static boolean isHeartRate() {
		return isHeartRate;
	}


	public static BluetoothService getBikeBluetoothService() {
		return bikeBluetoothService;
	}

	public static BluetoothService getHeartBluetoothService() {
		return heartBluetoothService;
	}

	public static void setBikeBluetoothService(
			BluetoothService bikeBluetoothService) {
		Utility.bikeBluetoothService = bikeBluetoothService;
	}

	public static void setHeartBluetoothService(
			BluetoothService heartBluetoothService) {
		Utility.heartBluetoothService = heartBluetoothService;
	}

	public static void setIsTop(Context context, boolean isTop) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		shared.edit().putBoolean(USER_DATA_IS_TOP, isTop).commit();
	}

	/**
	 * sens is stored as an index into SENSITIVITY, so it must be 0 to 4. Any other value makes
	 * getSens throw ArrayIndexOutOfBoundsException.
	 */
	public static void setStepSens(Context context, int sens) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		shared.edit().putInt(USER_DATA_SENS, sens).commit();
	}

	public static void setHeight(Context context, float height) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		shared.edit().putFloat(USER_DATA_HEIGHT, height).commit();
	}

	public static void setWeight(Context context, float weight) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		shared.edit().putFloat(USER_DATA_WEIGHT, weight).commit();
	}

	public static void setWheelSize(Context context, float wheel) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		shared.edit().putFloat(USER_DATA_WHEEL, wheel).commit();
	}

	public static void setStep(Context context, float step) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		shared.edit().putFloat(USER_DATA_STEP, step).commit();
	}

	/**
	 * Expected to be unitMetric or unitImperial; getUnit returns unitMetric when nothing is
	 * stored.
	 */
	public static void setUnit(Context context, int unit) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		shared.edit().putInt(USER_DATA_UNIT, unit).commit();
	}

	public static void setAge(Context context, int age) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		shared.edit().putInt(USER_DATA_AGE, age).commit();
	}

	public static boolean getIsTop(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		return shared.getBoolean(USER_DATA_IS_TOP, false);
	}

	public static int getSensDisplay(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		// Default 2 is the middle of the five SENSITIVITY levels.
		return shared.getInt(USER_DATA_SENS, 2);
	}

	public static float getSens(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		// With nothing stored this returns SENSITIVITY[2] = 18.75f.
		return SENSITIVITY[shared.getInt(USER_DATA_SENS, 2)];
	}

	public static float getHeight(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		return shared.getFloat(USER_DATA_HEIGHT, 175);
	}

	public static float getWeight(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		return shared.getFloat(USER_DATA_WEIGHT, 70);
	}

	public static float getWheelSize(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		return shared.getFloat(USER_DATA_WHEEL, 26);
	}

	public static float getStep(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		return shared.getFloat(USER_DATA_STEP, 40);
	}

	public static int getUnit(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		return shared.getInt(USER_DATA_UNIT, unitMetric);
	}

	public static int getAge(Context context) {
		SharedPreferences shared = context.getSharedPreferences(USER_DATA,
				Context.MODE_PRIVATE);
		return shared.getInt(USER_DATA_AGE, 30);
	}

	public static float getStepLength() {
		return STEP_LENGTH;
	}


	/**
	 * Writes only the flag and leaves SETTINGS_LAST_SEEN unchanged, so isNewStart is not affected.
	 */
	public static void setStatus(Context context, boolean isRunning) {
		SharedPreferences shared = context.getSharedPreferences(SETTINGS,
				Context.MODE_PRIVATE);
		shared.edit().putBoolean(SETTINGS_STATUS, isRunning).commit();
	}

	public static boolean getStatus(Context context) {
		SharedPreferences shared = context.getSharedPreferences(SETTINGS,
				Context.MODE_PRIVATE);
		// Reports running (true) when no status has ever been stored.
		return shared.getBoolean(SETTINGS_STATUS, true);
	}

	/**
	 * True when the last-seen time is more than 600,000 ms (10 minutes) before now. For example, a
	 * value stored at 12:00:00 gives false at 12:09:59 and true at 12:10:01. A missing key reads
	 * as 0, which counts as a new start.
	 */
	public static boolean isNewStart(Context context) {
		SharedPreferences shared = context.getSharedPreferences(SETTINGS,
				Context.MODE_PRIVATE);
		return shared.getLong(SETTINGS_LAST_SEEN, 0) < currentTimeInMillis()
				- 60000 * 10;
	}

	/**
	 * Stores the flag and the current time in one commit, so isNewStart returns false for the next
	 * ten minutes.
	 */
	public static void saveServiceRunningWithTimestamp(Context context,
			boolean isRunning) {
		SharedPreferences shared = context.getSharedPreferences(SETTINGS,
				Context.MODE_PRIVATE);
		shared.edit().putBoolean(SETTINGS_STATUS, isRunning)
				.putLong(SETTINGS_LAST_SEEN, currentTimeInMillis()).commit();
	}

	/**
	 * Stores 0 as the last-seen time, so the next isNewStart call returns true regardless of how
	 * recently this ran.
	 */
	public static void saveServiceRunningWithNullTimestamp(Context context,
			boolean isRunning) {
		SharedPreferences shared = context.getSharedPreferences(SETTINGS,
				Context.MODE_PRIVATE);
		shared.edit().putBoolean(SETTINGS_STATUS, isRunning)
				.putLong(SETTINGS_LAST_SEEN, 0).commit();
	}

	/**
	 * Reads the current local wall-clock time through android.text.format.Time and returns it as
	 * epoch milliseconds; toMillis(false) lets the Time object's own daylight-saving field decide
	 * the offset.
	 */
	public static long currentTimeInMillis() {
        Time time = new Time();
        time.setToNow();
        return time.toMillis(false);
    }

	/**
	 * Each constant carries a fixed numeric id, 0 to 6, which valueOf(int) maps back to the
	 * constant.
	 */
	public enum SportType {
		SPORT_STEP(0), SPORT_RUN(1), SPORT_PUSH_UP(2), SPORT_PULL_UP(3), SPORT_SIT_UP(
				4), SPORT_SPINNING_BIKE(5), SPORT_BIKE(6);

		private int id = 0;

		SportType(int id) {
			this.id = id;
		}

		public int getSportID() {
			return id;
		}

		/**
		 * Overloads the generated valueOf(String) with a lookup by id. Any value outside 0 to 6
		 * returns null, so callers must handle null.
		 */
		public static SportType valueOf(int value) {
			SportType type;
			switch (value) {
			case 0:
				type = SportType.SPORT_STEP;
				break;
			case 1:
				type = SportType.SPORT_RUN;
				break;
			case 2:
				type = SportType.SPORT_PUSH_UP;
				break;
			case 3:
				type = SportType.SPORT_PULL_UP;
				break;
			case 4:
				type = SportType.SPORT_SIT_UP;
				break;
			case 5:
				type = SportType.SPORT_SPINNING_BIKE;
				break;
			case 6:
				type = SportType.SPORT_BIKE;
				break;
			default:
				type = null;
				break;
			}
			return type;
		}
	}

	/**
	 * Returns true when the record file holds a non-null entry for this type. Returns false when
	 * the file is empty, the entry is missing or null, or on any read or JSON error. Creates the
	 * folder and file as a side effect.
	 */
	public static boolean isHaveRecord(SportType type, Context context) {
		// The store lives at <external cache>/sportapp/app_record.txt. The folder and an empty
		// file are created first so that the FileInputStream below finds a file to open.
		File mCacheDir = context.getExternalCacheDir();

		File appDir = new File(mCacheDir + "/sportapp");

		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File app_record = new File(mCacheDir + "/sportapp/" + FILE_NAME);

		if (!app_record.exists()) {
			try {
				app_record.createNewFile();
			} catch (IOException e2) {
			}
		}

		FileInputStream fin;
		try {
			fin = new FileInputStream(app_record);

			String dataType = "";
			// Maps the sport to its JSON key. The same mapping appears in every reader and in
			// writeData, so all copies must stay identical or records become unreachable.
			switch (type) {
			case SPORT_STEP:
				dataType = "step";
				break;
			case SPORT_RUN:
				dataType = "run";
				break;
			case SPORT_PUSH_UP:
				dataType = "push_up";
				break;
			case SPORT_PULL_UP:
				dataType = "pull_up";
				break;
			case SPORT_SIT_UP:
				dataType = "sit_up";
				break;
			case SPORT_SPINNING_BIKE:
				dataType = "spinning_bike";
				break;
			case SPORT_BIKE:
				dataType = "bike";
				break;
			}

			StringBuilder sb = new StringBuilder();
			// available() on a local file gives the remaining byte count, which sizes the buffer
			// to the whole file.
			byte[] byteData = new byte[fin.available()];
			while (fin.read(byteData) != -1 && fin.read(byteData) != 0) {
				sb.append(new String(byteData));
			}

			fin.close();

			String result = sb.toString();

			// Content that is not a valid JSON object throws JSONException, which is caught below
			// and yields false.
			if (!result.equals("")) {
				JSONObject allData = new JSONObject(result);

				if (allData.isNull(dataType))
					return false;

			}
			return !result.equals("");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Collects this calendar week's records of one sport, Sunday through Saturday. The list is
	 * ordered by day, and within a day by position in the file. Nothing is returned for days with
	 * no records, and the list is empty when the file is empty or unreadable.
	 */
	public static List<RecordObject> getWeekData(Context context,
			SportType type) {
		List<RecordObject> list = new ArrayList<RecordObject>();

		File mCacheDir = context.getExternalCacheDir();

		File appDir = new File(mCacheDir + "/sportapp");

		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File app_record = new File(mCacheDir + "/sportapp/" + FILE_NAME);

		if (!app_record.exists()) {
			try {
				app_record.createNewFile();
			} catch (IOException e2) {
			}
		}

		Calendar cal = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, which the day offsets below rely on.
		int day = cal.get(Calendar.DAY_OF_WEEK);

		// Noon of today in the local calendar, so that adding whole days stays on the right days.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		long today = cal.getTimeInMillis();

		// The file is reopened and reparsed on each of the seven passes, and each pass keeps only
		// the records that fall on its own day.
		for (int i = 0; i < 7; i++) {
			// Day offsets run from 1 - day to 7 - day, Sunday to Saturday. For example, on a
			// Wednesday (day = 4) they run from -3 to +3 relative to today.
			long weekTime = today + (i + 1 - day) * DAY_MILLISECOND;

			Calendar calWeek = Calendar.getInstance();
			// calWeek supplies only the year and day of year that the records are compared
			// against.
			calWeek.setTimeInMillis(weekTime);

			FileInputStream fin;
			try {
				fin = new FileInputStream(app_record);

				String dataType = "";
				switch (type) {
				case SPORT_STEP:
					dataType = "step";
					break;
				case SPORT_RUN:
					dataType = "run";
					break;
				case SPORT_PUSH_UP:
					dataType = "push_up";
					break;
				case SPORT_PULL_UP:
					dataType = "pull_up";
					break;
				case SPORT_SIT_UP:
					dataType = "sit_up";
					break;
				case SPORT_SPINNING_BIKE:
					dataType = "spinning_bike";
					break;
				case SPORT_BIKE:
					dataType = "bike";
					break;
				}

				StringBuilder sb = new StringBuilder();
				byte[] byteData = new byte[fin.available()];
				while (fin.read(byteData) != -1 && fin.read(byteData) != 0) {
					sb.append(new String(byteData));
				}

				fin.close();

				String result = sb.toString();

				if (!result.equals("")) {
					JSONObject allData = new JSONObject(result);

					// A missing or null key leaves the seven-day loop altogether, not just this
					// day. Because every pass reads the same file, no later day could match
					// either.
					if (allData.isNull(dataType))
						break;

					JSONArray arr = allData.getJSONArray(dataType);

					for (int j = 0; j < arr.length(); j++) {
						RecordObject obj = new RecordObject();
						obj.setData(arr.getJSONObject(j));

						Calendar calCur = Calendar.getInstance();

						// obj.date must hold a decimal count of epoch milliseconds for
						// Long.parseLong; the record's local calendar date is then compared with
						// calWeek.
						calCur.setTimeInMillis(Long.parseLong(obj.date));

						// Matching on both year and day of year keeps a record from the same date
						// in another year out of the week.
						if (calCur.get(Calendar.YEAR) == calWeek
								.get(Calendar.YEAR)
								&& calCur.get(Calendar.DAY_OF_YEAR) == calWeek
										.get(Calendar.DAY_OF_YEAR))
							list.add(obj);
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Returns every record of one sport in file order, each tagged with the requested type. The
	 * list is empty when the file is empty, the key is missing or null, or reading or parsing
	 * fails.
	 */
	public static List<RecordObject> getAllData(Context context,
			SportType type) {
		List<RecordObject> list = new ArrayList<RecordObject>();

		File mCacheDir = context.getExternalCacheDir();

		File appDir = new File(mCacheDir + "/sportapp");

		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File app_record = new File(mCacheDir + "/sportapp/" + FILE_NAME);

		if (!app_record.exists()) {
			try {
				app_record.createNewFile();
			} catch (IOException e2) {
			}
		}

		FileInputStream fin;
		try {
			fin = new FileInputStream(app_record);

			String dataType = "";
			switch (type) {
			case SPORT_STEP:
				dataType = "step";
				break;
			case SPORT_RUN:
				dataType = "run";
				break;
			case SPORT_PUSH_UP:
				dataType = "push_up";
				break;
			case SPORT_PULL_UP:
				dataType = "pull_up";
				break;
			case SPORT_SIT_UP:
				dataType = "sit_up";
				break;
			case SPORT_SPINNING_BIKE:
				dataType = "spinning_bike";
				break;
			case SPORT_BIKE:
				dataType = "bike";
				break;
			}

			StringBuilder sb = new StringBuilder();
			byte[] byteData = new byte[fin.available()];
			while (fin.read(byteData) != -1 && fin.read(byteData) != 0) {
				sb.append(new String(byteData));
			}

			fin.close();

			String result = sb.toString();

			if (!result.equals("")) {
				JSONObject allData = new JSONObject(result);

				if (!allData.isNull(dataType)) {

					JSONArray arr = allData.getJSONArray(dataType);

					for (int i = 0; i < arr.length(); i++) {
						RecordObject obj = new RecordObject();
						obj.setData(arr.getJSONObject(i));
						obj.type = type;
						list.add(obj);

					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Returns the records of one sport whose local date falls in the given year and month. month
	 * is 1-based, from 1 to 12.
	 */
	public static List<RecordObject> getMonthData(Context context,
			SportType type, int year, int month) {
		List<RecordObject> list = new ArrayList<RecordObject>();

		File mCacheDir = context.getExternalCacheDir();

		File appDir = new File(mCacheDir + "/sportapp");

		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File app_record = new File(mCacheDir + "/sportapp/" + FILE_NAME);

		if (!app_record.exists()) {
			try {
				app_record.createNewFile();
			} catch (IOException e2) {
			}
		}

		FileInputStream fin;
		try {
			fin = new FileInputStream(app_record);

			String dataType = "";
			switch (type) {
			case SPORT_STEP:
				dataType = "step";
				break;
			case SPORT_RUN:
				dataType = "run";
				break;
			case SPORT_PUSH_UP:
				dataType = "push_up";
				break;
			case SPORT_PULL_UP:
				dataType = "pull_up";
				break;
			case SPORT_SIT_UP:
				dataType = "sit_up";
				break;
			case SPORT_SPINNING_BIKE:
				dataType = "spinning_bike";
				break;
			case SPORT_BIKE:
				dataType = "bike";
				break;
			}

			StringBuilder sb = new StringBuilder();
			byte[] byteData = new byte[fin.available()];
			while (fin.read(byteData) != -1 && fin.read(byteData) != 0) {
				sb.append(new String(byteData));
			}

			fin.close();

			String result = sb.toString();

			if (!result.equals("")) {
				JSONObject allData = new JSONObject(result);

				if (!allData.isNull(dataType)) {

					JSONArray arr = allData.getJSONArray(dataType);

					for (int i = 0; i < arr.length(); i++) {
						RecordObject obj = new RecordObject();
						obj.setData(arr.getJSONObject(i));
						obj.type = type;

						Calendar calCur = Calendar.getInstance();
						calCur.setTimeInMillis(Long.parseLong(obj.date));

						// Calendar.MONTH is 0-based, so it is shifted by one. For example, a
						// record from March has MONTH 2 and matches month = 3.
						if (calCur.get(Calendar.YEAR) == year
								&& calCur.get(Calendar.MONTH) + 1 == month)
							list.add(obj);

					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Appends one record to the sport's array and rewrites the whole file. If reading or parsing
	 * fails, the exception is printed and the file is left as it was, because the write happens
	 * only after parsing succeeds.
	 */
	public static void writeData(Context context, SportType type,
			RecordObject data) {

		File mCacheDir = context.getExternalCacheDir();

		File appDir = new File(mCacheDir + "/sportapp");

		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File app_record = new File(mCacheDir + "/sportapp/" + FILE_NAME);

		if (!app_record.exists()) {
			try {
				app_record.createNewFile();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		FileInputStream fin;
		try {
			fin = new FileInputStream(app_record);

			String dataType = "";
			switch (type) {
			case SPORT_STEP:
				dataType = "step";
				break;
			case SPORT_RUN:
				dataType = "run";
				break;
			case SPORT_PUSH_UP:
				dataType = "push_up";
				break;
			case SPORT_PULL_UP:
				dataType = "pull_up";
				break;
			case SPORT_SIT_UP:
				dataType = "sit_up";
				break;
			case SPORT_SPINNING_BIKE:
				dataType = "spinning_bike";
				break;
			case SPORT_BIKE:
				dataType = "bike";
				break;
			}

			StringBuilder sb = new StringBuilder();
			byte[] byteData = new byte[fin.available()];
			while (fin.read(byteData) != -1 && fin.read(byteData) != 0) {
				sb.append(new String(byteData));
			}

			fin.close();

			String result = sb.toString();
			JSONObject allData = null;
			JSONArray arr = null;
			// An empty file, including one just created above, starts a fresh object. A sport seen
			// for the first time gets a new array.
			if (result.equals("")) {
				allData = new JSONObject();
				arr = new JSONArray();
			} else {
				allData = new JSONObject(result);
				if (allData.isNull(dataType)) {
					arr = new JSONArray();

				} else {
					arr = allData.getJSONArray(dataType);
				}
			}

			// Appending to the end keeps each sport's array in insertion order, which the readers
			// return as is.
			arr.put(data.toJSONObj());
			allData.put(dataType, arr);

			// FileOutputStream truncates the file before writing, so the serialized object
			// replaces the old content. Try-with-resources closes the stream even if the write
			// throws.
			try (FileOutputStream fout = new FileOutputStream(app_record)) {
				fout.write(allData.toString().getBytes());
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a count of seconds and drops the seconds part. For example, 3725 s gives hour 1 and
	 * minutes 2, which formats as "01h02'". Hours are shown modulo 100, so 100 hours appear as
	 * "00".
	 */
	public static String getTimeFormatMain(long allTime) {
		int hour = (int) (allTime / 60 / 60);
		int minutes = (int) (allTime % (60 * 60) / 60);

		String sHour = String.format("%02d", hour % 100);
		String sMin = String.format("%02d", minutes);

		return sHour + "h" + sMin + "\'";
	}

	/**
	 * Formats a count of seconds as hh:mm:ss. For example, 3725 s gives hour 1, minutes 2 and
	 * seconds 5, which formats as "01:02:05". As in getTimeFormatMain, hours wrap at 100.
	 */
	public static String getTimeFormat(long allTime) {
		int hour = (int) (allTime / 60 / 60);
		int minutes = (int) (allTime % (60 * 60) / 60);
		int seconds = (int) (allTime % 60);

		String sHour = String.format("%02d", hour % 100);
		String sMin = String.format("%02d", minutes);
		String sSec = String.format("%02d", seconds);

		return sHour + ":" + sMin + ":" + sSec;
	}

}
