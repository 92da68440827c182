/*
 * Holds one workout record as public string fields that default to "0". It converts the record to
 * and from a JSONObject by reflection over its public fields, keyed by field name. The type field
 * is not a String, so neither setData nor toJSONObj carries it.
 */
package com.bellero.new_sport.object;

import com.bellero.new_sport.tool.Utility;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordObject implements Serializable {

	private static final long serialVersionUID = -8266271438285986369L;

	public String distance = "0";
	public String time = "0";
	public String count = "0";
	public String step = "0";
	public String maxHeart = "0";
	public String minHeart = "0";
	public String avgHeart = "0";
	public String calorie = "0";
	public String date = "0";
	public String speed = "0";
	public String avgSpeed = "0";
	public String maxSpeed = "0";
	public Utility.SportType type = Utility.SportType.SPORT_STEP;

	public void setData(JSONObject obj) {
		// Only public fields are listed. The instanceof String test then skips type and any field
		// that is currently null.
		Field[] fields = RecordObject.class.getFields();

		for (Field f : fields) {
			try {
				if (f.get(this) instanceof String) {
					// getString throws when the key is absent. A missing key therefore logs a
					// stack trace and leaves that field at its current value while the loop moves
					// on to the next field.
					if (obj.getString(f.getName()) != null) {
						f.set(this, obj.getString(f.getName()));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public JSONObject toJSONObj() {
		JSONObject obj = new JSONObject();
		Field[] fields = RecordObject.class.getFields();

		for (Field f : fields) {
			try {
				if (f.get(this) instanceof String) {
					String value = (String) f.get(this);
					obj.put(f.getName(), value);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

}
