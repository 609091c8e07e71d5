/*
 * Keeps a model's data in one mutable JSONObject and gives subclasses typed read and write helpers
 * for it. Values are addressed by a top-level field name or by a path of nested group names, array
 * positions and field names. Readers catch JSONException and ParseException, log them under the
 * "model" tag and return a fallback: null for objects, -1 for ints, false or a given default for
 * booleans. Most writers create missing groups, arrays and array slots on the way down and raise a
 * changed flag that callers read with fieldChanged and reset with clearChanged. Child models are
 * built by reflection around nested JSON through a public (Model, JSONObject) constructor, and
 * Child holds a link back to its parent model.
 */
package com.cyrazo.android.model;

import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.Time;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only the name of the id field. Every accessor below reads or writes the single
 * backing object mObj, and getJSONObject hands out that same object.
 */
public abstract class Model {

	/**
	 * Key under which getChildMap wraps a map value that is not a JSONObject, so a child model can
	 * still be built around it.
	 */
	protected static final String ARRAY = "array";

	public static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";

	private JSONObject mObj;

	protected static final String MODEL_LOG_TAG = "model";

	/**
	 * Date-only pattern used by getDate and the Date setters; writing through it drops the time of
	 * day.
	 */
	protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Local date-time pattern with no zone, used by setDateTime and both getDateTime overloads.
	 */
	protected static final DateFormat sDtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Date-time pattern that also carries a numeric zone offset after the seconds.
	 */
	protected static final DateFormat sDtZf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Dirty flag raised through markChanged by most writers and lowered only by clearChanged.
	 * Writers raise it before they try the write, so it stays set even when the write fails and is
	 * logged.
	 */
	private boolean mFieldChanged;

	// used when JSON has already been parsed
	protected Model(JSONObject obj) {
		// The given object is kept as is, not copied. Children built by getChildren or getModel
		// get a nested object of this model, so their edits show up in this model's JSON.
		mObj = obj;
	}

	// used when JSON is in string form
	protected Model(String json) {
		try {
			mObj = new JSONObject(json);
		} catch (JSONException e) {
			// On a parse failure the model falls back to an empty object, so later reads return
			// their fallbacks instead of throwing. No id is generated on this path, so getId
			// returns null.
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			mObj = new JSONObject();
		}
	}

	// used for creating a model from scratch
	protected Model() {
		mObj = new JSONObject();
		// Calls the abstract getIdFieldName during construction, before subclass fields are
		// initialised, so an override must not depend on them. Because set marks the model
		// changed, a model built from scratch starts with fieldChanged() true.
		setRandomId();
	}

	public String getId() {
		// Returns null when the id field is absent; toString inherits that.
		return getString(getIdFieldName());
	}

	/**
	 * Replaces any existing id with a new random UUID string and marks the model changed.
	 */
	public void setRandomId() {
		set(getIdFieldName(), UUID.randomUUID().toString());
	}
	
	protected void setId(String id) {
		set(getIdFieldName(), id);
	}

	protected abstract String getIdFieldName();

	public boolean hasValue(String fieldName) {
		return mObj.has(fieldName);
	}

	public boolean hasValue(String group, String fieldName) {
		boolean found = false;
		try {
			// If the group holds something other than an object, getJSONObject throws, and the
			// exception is ignored, so the result is false.
			if (mObj.has(group) && mObj.getJSONObject(group).has(fieldName)) {
				found = true;
			}
		} catch (JSONException e) {
			;
		}
		return found;
	}

	@Override
	public String toString() {
		return getId();
	}

	public String getJSONString() {
		return mObj.toString();
	}

	public JSONObject getJSONObject() {
		return mObj;
	}

	public JSONObject getIdJSONObject() {
		// Holds only the id field. When getId is null, org.json's put with a null value removes
		// the key, so the result is an empty object.
		JSONObject obj = new JSONObject();
		try {
			obj.put(getIdFieldName(), getId());
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
		return obj;
	}

	protected String getString(String fieldName) {
		// Returns null both when the field is missing and when it cannot be read as a string; only
		// the second case is logged.
		if (mObj.has(fieldName)) {
			try {
				return mObj.getString(fieldName);
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}

		return null;
	}

	protected String getString(String group, String fieldName) {
		if (mObj.has(group)) {
			try {
				JSONObject obj = mObj.getJSONObject(group);
				if (obj.has(fieldName)) {
					return obj.getString(fieldName);
				}
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}

		return null;
	}

	protected String getString(String outerGroup, String group, String fieldName) {
		try {
			// Unlike the two-level overload, this one does not check for the outer group first. A
			// missing outer group throws here and is logged before null is returned.
			JSONObject outer = mObj.getJSONObject(outerGroup);
			if (outer.has(group)) {
				JSONObject obj = outer.getJSONObject(group);
				if (obj.has(fieldName)) {
					return obj.getString(fieldName);
				}
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
		return null;
	}

	/**
	 * Java tries fixed-arity overloads before varargs, so calls with one to four strings go to the
	 * other getString methods. This one handles five or more names, an explicit String[] or no
	 * arguments; with none it returns null.
	 */
	protected String getString(String... levels) {
		String s = null;
		
		try {
			if (levels.length != 0) {
				int currentLevel;
				JSONObject currentJson = mObj;
				
				// Walks every name except the last as a nested object. For ("a","b","c","d","e"),
				// it descends through a, b, c and d and then reads e as a string.
				for (currentLevel = 0; currentLevel < levels.length - 1; currentLevel++) {
					if (currentJson.has(levels[currentLevel])) {
						currentJson = currentJson.getJSONObject(levels[currentLevel]);
					} else {
						// Returns null as soon as an intermediate group is missing, without
						// logging.
						return s;
					}
				}
				
				if(currentJson.has(levels[currentLevel])) {
					s = currentJson.getString(levels[currentLevel]);
				}
							
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
		
		return s;
	}
	
	protected String getString(String superGroup,
			String outerGroup, String group, String fieldName) {
		try {
			// A missing superGroup throws here and is logged; deeper missing levels return null
			// without logging.
			JSONObject superG = mObj.getJSONObject(superGroup);
			if (superG.has(outerGroup)) {
				JSONObject outer = superG.getJSONObject(outerGroup);
				if (outer.has(group)) {
					JSONObject obj = outer.getJSONObject(group);
					
					if (obj.has(fieldName)) {
						return obj.getString(fieldName);
					}
				}
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
		return null;
	}

	protected void set(final String group, final String fieldName, final String value) {
		markChanged();
		try {
			
			// Creates the group when it is missing. If the group holds a non-object, the value is
			// not written, but the changed flag is already set.
			JSONObject obj = getOrCreateGroup(group);
			obj.put(fieldName, value);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected Time getTime(String fieldName) {
		try {

			if (mObj.has(fieldName)) {
				// Hands the stored string to Time's constructor unchanged.
				return new Time(mObj.getString(fieldName));
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}

		return null;
	}

	protected Time getTime(String group, String fieldName) {
		try {

			// A missing group throws and is logged, and null is returned.
			JSONObject obj = mObj.getJSONObject(group);
			if (obj.has(fieldName)) {
				return new Time(obj.getString(fieldName));
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}

		return null;
	}

	protected void set(final String group, final String fieldName, final Time value) {
		markChanged();
		try {
			JSONObject obj = getOrCreateGroup(group);
			// value must be non-null. A null makes getStorableString throw a NullPointerException,
			// and only JSONException is caught.
			obj.put(fieldName, value.getStorableString());
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void set(String fieldName, final Time value) {
		markChanged();
		try {
			mObj.put(fieldName, value.getStorableString());
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void set(final String group, final String fieldName, final int value) {
		markChanged();
		try {
			JSONObject obj = getOrCreateGroup(group);
			obj.put(fieldName, value);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void set(final String group, final String fieldName, final Date value) {
		markChanged();
		// Only year, month and day are kept. markChanged runs again inside the String overload,
		// which does no harm.
		String dateStr = sDf.format(value);
		set(group, fieldName, dateStr);
	}

	/**
	 * Returns the existing group or attaches a new empty object under that name. It throws
	 * JSONException when the field holds a non-object, and callers catch that.
	 */
	private JSONObject getOrCreateGroup(final String group) throws JSONException {
		JSONObject obj;
		if (mObj.has(group)) {
			obj = mObj.getJSONObject(group);
		} else {
			obj = new JSONObject();
			mObj.put(group, obj);
		}
		return obj;
	}

	protected Date getDate(String fieldName) {
		String dateStr = getString(fieldName);
		Date date = null;
		if (dateStr != null) {
			try {
				// DateFormat.parse reads from the start of the text and ignores what follows. A
				// stored date-time string therefore still yields its date part, at midnight.
				date = sDf.parse(dateStr);
			} catch (ParseException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
			}
		}
		return date;
	}

	protected Date getDate(String group, String fieldName) {
		String dateStr = getString(group, fieldName);
		if (dateStr != null) {
			try {
				return sDf.parse(dateStr);
			} catch (ParseException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
			}
		}

		return null;
	}

	/**
	 * Grabs the date at outerGroup.group.position.objName.fieldName or null if
	 * it doesnt exist
	 */
	protected Date getDate(String outerGroup, String group, final int position,
			final String objName, final String fieldName) {
		// Each level is checked with has before it is read, so a missing level gives null without
		// logging. An array element or objName value of the wrong type throws and is logged.
		if(mObj.has(outerGroup)) {
			try {
				JSONObject outer = mObj.getJSONObject(outerGroup);
				if(outer.has(group)) {
					JSONArray array = outer.getJSONArray(group);
					// Only an upper bound is checked, so position must be zero or more.
					if(array.length() > position) {
						JSONObject obj = array.getJSONObject(position);
						if(obj.has(objName)) {
							JSONObject subObj = obj.getJSONObject(objName);
							if(subObj.has(fieldName)) {
								try {
									return sDf.parse(subObj.getString(fieldName));
								} catch (ParseException e) {
									LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}
		
		return null;
	}

	protected void set(final String fieldName, final Date value) {
		markChanged();
		String dateStr = sDf.format(value);
		set(fieldName, dateStr);
	}

	/**
	 * Stores the text without checking its format. getDate later returns null and logs if the text
	 * does not match yyyy-MM-dd.
	 */
	protected void setDate(final String fieldName, final String value) {
		set(fieldName, value);
	}

	protected void setDateTime(final String fieldName, final Date value) {
		// Formats in the JVM default time zone with no offset, so the text reads back to the same
		// instant only under the same default zone.
		String dateStr = sDtf.format(value);
		set(fieldName, dateStr);
	}

	protected Date getDateTime(final String fieldName) {
		String dateStr = getString(fieldName);
		Date date = null;
		if (dateStr != null) {
			try {
				date = sDtf.parse(dateStr);
			} catch (ParseException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
			}
		}
		return date;
	}

	protected Date getDateTime(final String dateStr, final String timeStr) {
		// Both arguments are values, not field names. A null dateStr becomes "null" in the joined
		// text, which fails to parse, so the result is null.
		String dateTimeStr = dateStr + "T" + timeStr;
		Date date = null;
		try {
			date = sDtf.parse(dateTimeStr);
		} catch (ParseException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
		}
		return date;
	}

	protected int getInt(String fieldName) {
		if (mObj.has(fieldName)) {
			try {
				return mObj.getInt(fieldName);
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}
		// A stored -1 cannot be told apart from a missing or unreadable field.
		return -1;
	}

	protected int getInt(final String group, final String fieldName) {
		if (mObj.has(group)) {
			try {
				JSONObject obj = mObj.getJSONObject(group);
				if (obj.has(fieldName)) {
					return obj.getInt(fieldName);
				}
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}

		return -1;
	}

	protected int getInt(final String outerGroup, final String group,
			final String fieldName) {
		try {
			// A missing outer group throws and is logged before -1 is returned.
			JSONObject outer = mObj.getJSONObject(outerGroup);
			if (outer.has(group)) {
				JSONObject obj = outer.getJSONObject(group);
				if (obj.has(fieldName)) {
					return obj.getInt(fieldName);
				}
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
		return -1;
	}

	protected int getInt(String outerGroup, String group, final int position,
			final String fieldName) {
		if(mObj.has(outerGroup)) {
			try {
				JSONObject outer = mObj.getJSONObject(outerGroup);
				if(outer.has(group)) {
					JSONArray array = outer.getJSONArray(group);
					// Positions at or past the end give -1 without logging.
					if(array.length() > position) {
						JSONObject obj = array.getJSONObject(position);
						if(obj.has(fieldName)) {
							return obj.getInt(fieldName);
						}
					}
				}
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}
		
		return -1;
	}

	/**
	 * Retrieves the JSON object at the specified outerGroup.group.position
	 */
	private JSONObject getJSONObject(String outerGroup, String group,
			final int position) {
		// Any missing level or out-of-range position gives null. A value of the wrong type at a
		// level is logged.
		if(mObj.has(outerGroup)) {
			try {
				JSONObject outer = mObj.getJSONObject(outerGroup);
				if(outer.has(group)) {
					JSONArray array = outer.getJSONArray(group);
					if(array.length() > position) {
						return array.getJSONObject(position);
					}
				}
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}
		
		return null;
	}

	protected String getString(String outerGroup, String group,
			final int position, final String fieldName) {
		JSONObject obj = getJSONObject(outerGroup, group, position);
		if(obj != null) {
			if(obj.has(fieldName)) {
				try {
					return obj.getString(fieldName);
				} catch (JSONException e) {
					LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
				}
			}
		}
		return null;
	}

	/**
 	 * Retrieves a json array at outerGroup.group.position.fieldName, or at the
 	 * top-level fieldName when outerGroup is null
	 */
	private JSONArray getJSONArray(String outerGroup, String group,
			final int position, final String fieldName) {
		// With a null outerGroup, group and position are ignored and the array is read from the
		// top level.
		JSONObject outer = 
			(outerGroup == null) ? mObj :
				getJSONObject(outerGroup, group, position);
		if(outer != null) {
			if(outer.has(fieldName)) {
				try {
					return outer.getJSONArray(fieldName);
				} catch (JSONException e) {
					LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
				}
			}
		}
		
		return null;
	}

	protected JSONObject[] getObjectArray(String outerGroup, String group, final int position, final String fieldName) {
		JSONArray fieldArray = getJSONArray(outerGroup, group, position,
				fieldName);
		if(fieldArray != null) {
			try {
				// One element that is not an object throws, and the whole result is then null, not
				// a partial array.
				JSONObject[] objects = new JSONObject[fieldArray.length()];
				for(int i=0; i<fieldArray.length(); i++) {
					objects[i] = fieldArray.getJSONObject(i);
				}
				return objects;
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}
		
		return null;
	}

	protected String[] getStringArray(String outerGroup, String group, final int position, final String fieldName) {
		JSONArray fieldArray = getJSONArray(outerGroup, group, position,
				fieldName);
		if(fieldArray != null) {
			try {
				// A failure on any element discards the whole array, and the method returns null.
				String[] strings = new String[fieldArray.length()];
				for(int i=0; i<fieldArray.length(); i++) {
					strings[i] = fieldArray.getString(i);
				}
				return strings;
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}
		
		return null;
	}

	protected String[] getStringArray(String fieldName) {
		try {
			if(mObj.has(fieldName)) {
				// A field that holds a non-array value throws, is logged, and gives null.
				JSONArray fieldArray = mObj.getJSONArray(fieldName);
				if(fieldArray != null) {
					String[] strings = new String[fieldArray.length()];
					for(int i=0; i<fieldArray.length(); i++) {
						strings[i] = fieldArray.getString(i);
					}
					return strings;
				}
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}

		return null;
	}

	protected void setStringArray(String fieldName, String[] values) {
		markChanged();
		// Removing the field first makes getOrCreateChildArray attach a fresh array instead of
		// appending to the old one. With null values the field ends up as an empty array.
		mObj.remove(fieldName);
		JSONArray array = getOrCreateChildArray(fieldName);
		if(values != null) {
			for (int i = 0; i < values.length; i++) {
				array.put(values[i]);
			}
		}
	}

	protected void setObjectArray(String fieldName, Object[] values) {
		markChanged();
		// Same replace-then-fill order as setStringArray. Values are put as given, so each must be
		// a type JSONArray accepts.
		mObj.remove(fieldName);
		JSONArray array = getOrCreateChildArray(fieldName);
		if(values != null) {
			for (int i = 0; i < values.length; i++) {
				array.put(values[i]);
			}
		}
	}

	protected int[] getIntArray(String outerGroup, String group, final int position, final String fieldName) {
		JSONArray fieldArray = getJSONArray(outerGroup, group, position,
				fieldName);
		if(fieldArray != null) {
			try {
				// A non-numeric element aborts the whole read, so the result is null.
				int[] ints = new int[fieldArray.length()];
				for(int i=0; i<fieldArray.length(); i++) {
					ints[i] = fieldArray.getInt(i);
				}
				return ints;
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}
		
		return null;
	}

	protected void clearField(String group, String fieldName) {
		markChanged();
		try {
			// A missing group throws and is logged; nothing is removed, but the changed flag is
			// already set.
			JSONObject obj = mObj.getJSONObject(group);
			obj.remove(fieldName);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void clearField(String fieldName) {
		markChanged();
		mObj.remove(fieldName);
	}

	protected void set(String outerGroup, String group, final String fieldName, final int value) {
		markChanged();
		try {
			JSONObject outer = getOrCreateGroup(outerGroup);
			// Creates both the outer group and the inner group if missing. An inner value that is
			// not an object makes the write fail and be logged.
			if (!outer.has(group)) {
				outer.put(group, new JSONObject());
			}
			JSONObject obj = outer.getJSONObject(group);
			obj.put(fieldName, value);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void set(String outerGroup, String group, final int position, final String objName, final String fieldName, final String value) {
		markChanged();
		try {
			JSONObject outer = getOrCreateGroup(outerGroup);
			if(!outer.has(group)) {
				outer.put(group, new JSONArray());
			}
			JSONArray array = outer.getJSONArray(group);
			// Pads the array with empty objects up to position. With length 1 and position 3,
			// three objects are appended so that index 3 exists; that object then gets objName
			// created inside it.
			while(array.length() <= position) {
				array.put(new JSONObject());
			}
			JSONObject groupObj = array.getJSONObject(position);
			JSONObject obj;
			if(groupObj.has(objName)) {
				obj = groupObj.getJSONObject(objName);
			} else {
				obj = new JSONObject();
				groupObj.put(objName, obj);
			}
			obj.put(fieldName, value);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	private void set(String outerGroup, String group, final int position, final String fieldName, final Object value) {
		markChanged();
		try {
			// A null outerGroup writes the array directly under group at the top level, which
			// pairs with getJSONArray's top-level mode.
			JSONObject outer = 
				(outerGroup==null) ? mObj :
					getOrCreateGroup(outerGroup);
			if(!outer.has(group)) {
				outer.put(group, new JSONArray());
			}
			JSONArray array = outer.getJSONArray(group);
			while(array.length() <= position) {
				array.put(new JSONObject());
			}
			JSONObject obj = array.getJSONObject(position);
			obj.put(fieldName, value);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void set(String outerGroup, String group, final int position, final String fieldName, final int value) {
		set(outerGroup, group, position, fieldName, (Integer)value);
	}

	protected void set(String outerGroup, String group, final int position, final String fieldName, final String[] values) {
		markChanged();
		// Wraps the values in a new array, which replaces the field's old value. A null values
		// argument stores an empty array.
		JSONArray valArray = new JSONArray();
		if(values != null) {
			for(String val : values) {
				valArray.put(val);
			}
		}
		set(outerGroup, group, position, fieldName, valArray);
	}

	protected void set(String outerGroup, String group, final int position, final String fieldName, final int[] values) {
		markChanged();
		// Same as the String[] overload, with ints copied into a new JSONArray.
		JSONArray valArray = new JSONArray();
		if(values != null) {
			for(int val : values) {
				valArray.put(val);
			}
		}
		set(outerGroup, group, position, fieldName, valArray);
	}

	protected void set(String outerGroup, String group, final int position, final String fieldName, final String value) {
		set(outerGroup, group, position, fieldName, (Object)value);
	}

	protected boolean getBoolean(String fieldName) {
		return getBoolean(fieldName, false);
	}

	protected boolean getBoolean(String fieldName, boolean defaultValue) {
		if (mObj.has(fieldName)) {
			try {
				// A JSON null value yields the default instead of going to getBoolean, where it
				// would throw.
				if(!JSONObject.NULL.equals(mObj.get(fieldName))) {
					defaultValue = mObj.getBoolean(fieldName);
				}
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}

		return defaultValue;
	}

	protected boolean getBoolean(String group, String fieldName) {
		boolean value = false;
		try {
			// A missing group throws and is logged, and the result is false.
			JSONObject obj = mObj.getJSONObject(group);
			if (obj.has(fieldName)) {
				value = obj.getBoolean(fieldName);
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}

		return value;
	}

	protected boolean getBoolean(String outerGroup, String group,
			String fieldName) {
		try {
			// A missing outer group is logged here, while the two-level hasValue returns false
			// silently.
			JSONObject outer = mObj.getJSONObject(outerGroup);
			if (outer.has(group)) {
				JSONObject obj = outer.getJSONObject(group);
				if (obj.has(fieldName)) {
					return obj.getBoolean(fieldName);
				}
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
		return false;
	}

	protected boolean hasValue(String outerGroup, String group,
			String fieldName) {
		try {
			JSONObject outer = mObj.getJSONObject(outerGroup);
			if (outer.has(group)) {
				JSONObject obj = outer.getJSONObject(group);
				if (obj.has(fieldName)) {
					return true;
				}
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
		return false;
	}

	protected JSONArray getOrCreateChildArray(final String fieldName) {
		JSONArray jsonArray = null;
		try {
			// isNull is true both for a missing field and for JSON null, and either case stores a
			// fresh empty array. A non-array value is logged and gives null.
			if (!mObj.isNull(fieldName)) {
				jsonArray = mObj.getJSONArray(fieldName);
			} else {
				jsonArray = new JSONArray();
				mObj.put(fieldName, jsonArray);
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}

		return jsonArray;
	}

	/**
	 * A missing group is created as an empty object. A JSON null at the field counts as present
	 * here, unlike the top-level overload.
	 */
	protected JSONArray getOrCreateChildArray(final String group, final String fieldName) {
		JSONArray jsonArray = null;
		try {
			JSONObject grpObj = getOrCreateGroup(group);
			// has is true for a JSON null, so such a field goes to getJSONArray, which throws and
			// is logged, and the method returns null.
			if (grpObj.has(fieldName)) {
				jsonArray = grpObj.getJSONArray(fieldName);
			} else {
				jsonArray = new JSONArray();
				grpObj.put(fieldName, jsonArray);
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}

		return jsonArray;
	}

	protected void addChildToArray(final String group, final String fieldName, final Model child) {
		markChanged();
		JSONArray ids = getOrCreateChildArray(group, fieldName);
		// Appends the child's id string, not its JSON, with no duplicate check. Adding the same
		// child twice stores its id twice; belongsInParentArray reads such id lists.
		ids.put(child.getId());
	}

	protected void clearChildArray(final String group, final String fieldName) {
		markChanged();
		try {
			// A missing group throws and is logged, and nothing is written.
			JSONObject grpObj = mObj.getJSONObject(group);
			JSONArray array = new JSONArray();
			grpObj.put(fieldName, array);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void clearChildArray(final String fieldName) {
		markChanged();
		try {
			JSONArray array = new JSONArray();
			// Replaces whatever the field held with an empty array.
			mObj.put(fieldName, array);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected List<Model> getChildren(final String fieldName, final Class<? extends Model> model) {
		ArrayList<Model> children = new ArrayList<Model>();

		// Reading can add an empty array under fieldName when it is missing, and it does so
		// without marking the model changed.
		JSONArray array = getOrCreateChildArray(fieldName);

		for (int i = 0; i < array.length(); i++) {

			try {
				// Each element must be a JSONObject; other element types raise ClassCastException,
				// which none of the catches below handle.
				JSONObject obj = (JSONObject) array.get(i);
				Constructor<? extends Model> constructor = model
						.getConstructor(Model.class, JSONObject.class);
				// getConstructor finds only a public constructor whose parameters are exactly
				// (Model, JSONObject). Each child gets this model as parent and the live element
				// object. An element that fails is logged and skipped, so later children move to
				// lower indexes.
				Model instance = constructor.newInstance(this, obj);
				children.add(instance);
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
			} catch (SecurityException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
			} catch (NoSuchMethodException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
			} catch (InstantiationException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
			} catch (IllegalAccessException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
			} catch (InvocationTargetException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
			}
		}

		return children;
	}

	protected Map<String, Model> getChildMap(final String fieldName, final Class<? extends Model> model, String keyFieldName) {
		Map<String, Model> children = new HashMap<String, Model>();

		try {
			// Creates an empty group when it is missing, so reading can add a field.
			JSONObject map = getOrCreateGroup(fieldName);
			JSONObject obj;
			
			Iterator<String> itr = map.keys();
			while(itr.hasNext()) {
				String key = itr.next();
				Object raw = map.get(key);
				// For a value {"x": [1,2]}, the child is built around {"array": [1,2]} plus the
				// key. Object values are used directly, so the key is written into this model's
				// own JSON.
				if(raw.getClass().equals(JSONObject.class)) {
					obj = (JSONObject)raw;
				} else {
					obj = new JSONObject();
					obj.put(Model.ARRAY, raw);
				}

				// add the key into the object
				obj.put(keyFieldName, key);

				Constructor<? extends Model> constructor = model.getConstructor(
						Model.class, JSONObject.class);
				Model instance = constructor.newInstance(this, obj);
				// A failure on any entry ends the loop, and the map returned holds only the
				// entries built before it.
				children.put(key, instance);
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
		} catch (SecurityException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
		} catch (NoSuchMethodException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
		} catch (InstantiationException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
		} catch (IllegalAccessException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
		} catch (InvocationTargetException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
		}

		return children;
	}
	
	protected Model getChild(final String fieldName, final Class<? extends Model> model, final int position) {
		// Builds every child and then indexes the list. A position out of range throws
		// IndexOutOfBoundsException, and positions count only the children that were built.
		return getChildren(fieldName, model).get(position);
	}
	
	protected Model getChild(final String fieldName, final Class<? extends Model> model, final String id) {
		Model candidate;
		
		// Linear scan over freshly built children; it returns the first child whose id equals the
		// argument, or null.
		Iterator<Model> iterator = getChildren(fieldName, model).iterator();
		while (iterator.hasNext()) {
			candidate = iterator.next();
			if (candidate.getId().equals(id)) {
				return candidate;
			}
		}
		
		return null;		
	}	
	
	protected Model getModel(final String fieldName, final Class<? extends Model> model) {
		try {
			// The field must hold an object; a missing field or a non-object value is logged, and
			// null is returned. The result wraps the live nested object, so its edits reach this
			// model.
			JSONObject obj = mObj.getJSONObject(fieldName);
			Constructor<? extends Model> constructor = model.getConstructor(
					Model.class, JSONObject.class);
			return constructor.newInstance(this, obj);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		} catch (SecurityException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		} catch (NoSuchMethodException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		} catch (IllegalArgumentException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		} catch (InstantiationException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		} catch (IllegalAccessException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		} catch (InvocationTargetException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
		return null;
	}

	protected void addModel(String fieldName, Model model) {
		markChanged();
		try {
			if (model != null) {
				// Stores the child's backing object itself. A null model goes through org.json's
				// put with a null value, which removes the key.
				mObj.put(fieldName, model.getJSONObject());
			} else {
				mObj.put(fieldName, null);
			}
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem creating JSON", e);
		}
	}

	protected void set(String fieldName, int value) {
		markChanged();
		try {
			mObj.put(fieldName, value);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void set(String fieldName, String value) {
		markChanged();
		try {
			// With org.json, a null value removes the key instead of storing JSON null.
			mObj.put(fieldName, value);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void set(String fieldName, boolean value) {
		markChanged();
		try {
			mObj.put(fieldName, value);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void addChild(final String fieldName, final Model child) {
		// Appends the child's JSON object, not its id; compare addChildToArray.
		addChild(fieldName, child.getJSONObject());
	}

	protected void addChild(final String fieldName, final JSONObject child) {
		markChanged();
		JSONArray array = getOrCreateChildArray(fieldName);
		array.put(child);
	}

	protected void addChild(final String fieldName, final Model child, final int position) {
		markChanged();
		JSONArray array = getOrCreateChildArray(fieldName);
		int length = array.length();
		// A position at or past the end appends. Otherwise the array is rebuilt: [A,B,C] with
		// position 1 becomes [A,child,B,C] and replaces the old array.
		if(position >= length) {
			addChild(fieldName, child);
		} else {
			try {
				JSONArray newArray = new JSONArray();
				int i;
				for(i=0; i<position; i++) {
					newArray.put(array.opt(i));
				}
				newArray.put(child.getJSONObject());
				for(i=position; i<length; i++) {
					newArray.put(array.opt(i));
				}
				mObj.put(fieldName, newArray);
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}
	}

	protected void addChildAtStart(final String fieldName, final Model child) {
		addChild(fieldName, child, 0);
	}

	protected void addChild(String group, String key, final Model child) {
		markChanged();
		try {
			JSONObject map = getOrCreateGroup(group);
			// Keyed insert into a map group; an existing entry under the same key is replaced.
			map.put(key, child.getJSONObject());
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void removeChild(String fieldName, String objName) {
		try {
			// Removes one key from a map group. A missing group throws and is logged.
			JSONObject map = mObj.getJSONObject(fieldName);
			map.remove(objName);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	protected void removeChild(String fieldName, Model child) {
		markChanged();
		try {
			JSONArray existing = getOrCreateChildArray(fieldName);
			JSONArray newArray = new JSONArray();
			for (int i = 0; i < existing.length(); i++) {
				JSONObject obj = existing.getJSONObject(i);
				// Keeps every element whose id field differs from the child's id. An element
				// without that field makes get throw, which aborts the loop and leaves the stored
				// array unchanged.
				if (!obj.get(child.getIdFieldName()).equals(child.getId())) {
					newArray.put(existing.get(i));
				}
			}
			mObj.put(fieldName, newArray);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}

	}

	protected void removeChild(String fieldName, int position) {
		markChanged();
		try {
			JSONArray existing = getOrCreateChildArray(fieldName);
			JSONArray newArray = new JSONArray();
			for (int i=0; i<existing.length(); i++) {
				// A position out of range keeps every element, but a new array still replaces the
				// old one.
				if(i != position) {
					newArray.put(existing.get(i));
				}
			}
			mObj.put(fieldName, newArray);
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}

	}

	protected void clearChildren(String fieldName) {
		try {
			// Replaces the field with an empty array, whatever it held before.
			mObj.put(fieldName, new JSONArray());
		} catch (JSONException e) {
			LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
		}
	}

	public boolean belongsInParentArray(final JSONArray ids) {
		for (int i = 0; i < ids.length(); i++) {
			try {
				// Returns true at the first element equal to this model's id.
				if (ids.getString(i).equals(getId())) {
					return true;
				}
			} catch (JSONException e) {
				LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
			}
		}

		return false;
	}
	
	/**
	 * Sets the dirty flag, whether or not the write that calls it succeeds.
	 */
	public void markChanged() {
		this.mFieldChanged = true;
	}
	
	public void clearChanged() {
		this.mFieldChanged = false;
	}
	
	public boolean fieldChanged() {
		return this.mFieldChanged;
	}

	/**
	 * Adds a parent reference. Its (Model, JSONObject) constructor matches the shape that
	 * getChildren, getChildMap and getModel look up, so subclasses can delegate to it from their
	 * public constructors.
	 */
	static abstract class Child extends Model {

		private Model mParent;

		protected Child(Model parent, JSONObject obj) {
			super(obj);
			// The parent is set after super(obj), so the parent is still null while Model's
			// constructor runs.
			setParent(parent);
		}

		protected Child(JSONObject obj) {
			super(obj);
		}

		protected Child(Model parent) {
			// The implicit super() first creates an empty object and a random id, and only then is
			// the parent set.
			setParent(parent);
		}

		protected Child(String json) {
			super(json);
		}

		/**
		 * Like the other constructors that take no parent, this leaves mParent null until
		 * setParent is called. Until then, getParentId throws a NullPointerException.
		 */
		protected Child() {
		}

		public String getParentId() {
			return mParent.getId();
		}

		public Model getParent() {
			return mParent;
		}

		public void setParent(Model parent) {
			mParent = parent;
		}
	}

}
