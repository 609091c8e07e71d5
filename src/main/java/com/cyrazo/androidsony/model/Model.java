/*
 * Base for JSON-backed model objects: each instance wraps one JSONObject, and subclasses read and
 * write its fields through typed protected getters and setters. These address a value by top-level
 * name, by one to three levels of nested groups, or by an index into an array nested in a group.
 * Most getters return null, -1 or false when a path is missing and log any JSONException instead
 * of throwing. Setters create missing groups, pad arrays as needed and raise the changed flag.
 * Child models are built by reflection from nested objects or arrays and are handed this instance
 * as their parent, while dates are stored as text through shared formatters.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.Time;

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
 * Subclasses supply the id field name; classes built by getChildren, getChildMap or getModel need
 * a (Model, JSONObject) constructor that Class.getConstructor can find.
 */
public abstract class Model {
    public static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Key under which getChildMap stores a map entry that is not a JSON object, so that the entry
     * can still be wrapped in an object and handed to a child constructor.
     */
    protected static final String ARRAY = "array";

    /**
     * sDf keeps only the calendar day, sDtf adds local time of day after a literal T, and sDtZf
     * also appends a numeric zone offset. The date methods below pair sDf with sDf and sDtf with
     * sDtf, so text written with one pattern must be read back with the same one.
     */
    protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    protected static final DateFormat sDtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    protected static final DateFormat sDtZf = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ");
    protected static final String MODEL_LOG_TAG = "model";

    /**
     * The whole state of the model: every accessor reads or mutates this object in place, and
     * getJSONObject hands out this same reference, so changes made through the returned object
     * show up here too.
     */
    private JSONObject mObj;
    /**
     * Dirty flag raised by setters through markChanged and lowered only by clearChanged.
     * Constructing from JSON leaves it false, while the no-arg constructor raises it through
     * setRandomId.
     */
    private boolean mFieldChanged;

    /**
     * Keeps the given object as the backing state without parsing it again, and does not mark the
     * model changed.
     */
    protected Model(JSONObject obj) {
        mObj = obj;
    }

    /**
     * If parsing fails, the error is logged and mObj starts empty.
     */
    protected Model(String json) {
        try {
            mObj = new JSONObject(json);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            // Keeps mObj non-null so that later accessors do not fail on it; the id and every
            // field then read as missing.
            mObj = new JSONObject();
        }
    }

    /**
     * A new model starts empty and gets a random UUID id; that id is written through set, so the
     * model starts out marked changed.
     */
    protected Model() {
        mObj = new JSONObject();
        setRandomId();
    }

    /**
     * Null when the id field is absent, because getString returns null in that case.
     */
    public String getId() {
        return getString(getIdFieldName());
    }

    /**
     * Name of the JSON field holding this model's id. getId, setId, setRandomId and
     * getIdJSONObject use it, and removeChild uses it to match children.
     */
    protected abstract String getIdFieldName();

    /**
     * Overwrites any existing id with a new random UUID string.
     */
    public void setRandomId() {
        set(getIdFieldName(), UUID.randomUUID().toString());
    }

    protected void setId(String id) {
        set(getIdFieldName(), id);
    }

    public boolean hasValue(String fieldName) {
        return mObj.has(fieldName);
    }

    /**
     * A missing group and a group that is not an object both give false; in the second case the
     * exception is swallowed without logging, unlike the other lookups here.
     */
    public boolean hasValue(String group, String fieldName) {
        boolean result = false;

        try {
            if (mObj.has(group)) {
                JSONObject obj = mObj.getJSONObject(group);
                if (obj.has(fieldName)) {
                    result = true;
                }
            }
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Returns the id, so the result is null for a model whose id field is missing.
     */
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

    /**
     * Builds a new object holding only the id field, so this model can be referred to without its
     * other fields.
     */
    public JSONObject getIdJSONObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put(getIdFieldName(), getId());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }

        return obj;
    }

    /**
     * Returns null when the field is missing. When the field exists but cannot be read as a
     * string, the error is logged and null is returned as well.
     */
    protected String getString(String fieldName) {
        String result = null;

        if (mObj.has(fieldName)) {
            try {
                result = mObj.getString(fieldName);
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return result;
    }

    /**
     * The group is checked with has first, so a missing group returns null silently; a group that
     * is not an object makes getJSONObject throw, and that error is logged.
     */
    protected String getString(String group, String fieldName) {
        String result = null;

        if (mObj.has(group)) {
            try {
                JSONObject obj = mObj.getJSONObject(group);
                if (obj.has(fieldName)) {
                    result = obj.getString(fieldName);
                }
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return result;
    }

    /**
     * Unlike the two-level form, the outer group is fetched without a has check, so a missing
     * outer group is logged as a JSON problem before null is returned.
     */
    protected String getString(String outerGroup, String group, String fieldName) {
        String result = null;

        try {
            JSONObject outer = mObj.getJSONObject(outerGroup);
            if (outer.has(group)) {
                JSONObject obj = outer.getJSONObject(group);
                if (obj.has(fieldName)) {
                    result = obj.getString(fieldName);
                }
            }
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }

        return result;
    }

    /**
     * Walks a path of any length: every entry except the last names a nested object, and the last
     * names the string field. For levels {"a","b","c"} it descends into a, then b, and reads c. If
     * a middle level is missing, the loop stops on it, the final has check fails on that same
     * name, and the result is null.
     */
    protected String getString(String[] levels) {
        String result = null;
        try {
            // An empty path has no field to read.
            if (levels.length == 0)
                return null;

            JSONObject currentJson = mObj;
            int currentLevel = 0;
            for (; currentLevel < levels.length - 1; currentLevel++) {
                if (!currentJson.has(levels[currentLevel]))
                    break;
                currentJson = currentJson.getJSONObject(levels[currentLevel]);
            }

            // currentLevel is now either the last index or the index at which the walk stopped.
            if (currentJson.has(levels[currentLevel]))
                result = currentJson.getString(levels[currentLevel]);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }

        return result;
    }

    /**
     * Four-level lookup. Only the outermost group is fetched without a has check, so its absence
     * is logged; the deeper levels that are missing give null without logging.
     */
    protected String getString(String superGroup, String outerGroup, String group,
                               String fieldName) {
        String result = null;

        try {
            JSONObject superG = mObj.getJSONObject(superGroup);
            if (superG.has(outerGroup)) {
                JSONObject outer = superG.getJSONObject(outerGroup);
                if (outer.has(group)) {
                    JSONObject obj = outer.getJSONObject(group);
                    if (obj.has(fieldName)) {
                        result = obj.getString(fieldName);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }

        return result;
    }

    /**
     * The model is marked changed before the write, so the flag is raised even when the write then
     * fails.
     */
    protected void set(String group, String fieldName, String value) {
        markChanged();

        try {
            // Creates the group as an empty object when it is absent. If a non-object value
            // already sits under that name, getJSONObject throws and nothing is written.
            JSONObject obj = getOrCreateGroup(group);
            obj.put(fieldName, value);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Builds a Time from the stored text through Time's string constructor; a missing field gives
     * null.
     */
    protected Time getTime(String fieldName) {
        Time result = null;

        try {
            if (mObj.has(fieldName)) {
                result = new Time(mObj.getString(fieldName));
            }
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }

        return result;
    }

    /**
     * The group is not checked with has, so a missing group is logged before null is returned.
     */
    protected Time getTime(String group, String fieldName) {
        Time result = null;

        try {
            JSONObject obj = mObj.getJSONObject(group);
            if (obj.has(fieldName)) {
                result = new Time(obj.getString(fieldName));
            }
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }

        return result;
    }

    /**
     * Stores the text returned by value.getStorableString(), which getTime later reads back
     * through the Time string constructor.
     */
    protected void set(String group, String fieldName, Time value) {
        markChanged();

        try {
            JSONObject obj = getOrCreateGroup(group);
            obj.put(fieldName, value.getStorableString());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    protected void set(String fieldName, Time value) {
        markChanged();

        try {
            mObj.put(fieldName, value.getStorableString());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    protected void set(String group, String fieldName, int value) {
        markChanged();

        try {
            JSONObject obj = getOrCreateGroup(group);
            obj.put(fieldName, value);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Only the calendar day survives, because sDf drops the time of day. The call then goes
     * through the String setter, which marks the model changed again.
     */
    protected void set(String group, String fieldName, Date value) {
        markChanged();
        String dateStr = sDf.format(value);
        set(group, fieldName, dateStr);
    }

    /**
     * Shared by the grouped setters: returns the existing nested object or inserts an empty one,
     * so a setter can write into a group that did not exist yet. Throws when the name holds a
     * non-object value.
     */
    private JSONObject getOrCreateGroup(String group) throws JSONException {
        JSONObject obj;
        if (mObj.has(group)) {
            obj = mObj.getJSONObject(group);
        } else {
            obj = new JSONObject();
            mObj.put(group, obj);
        }
        return obj;
    }

    /**
     * Returns null for a missing field or for text that does not parse with the date-only pattern.
     * DateFormat.parse reads from the start of the text, so a longer date-time string still yields
     * its date part.
     */
    protected Date getDate(String fieldName) {
        Date result = null;
        String dateStr = getString(fieldName);
        if (dateStr != null) {
            try {
                result = sDf.parse(dateStr);
            } catch (ParseException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
            }
        }

        return result;
    }

    protected Date getDate(String group, String fieldName) {
        Date result = null;
        String dateStr = getString(group, fieldName);
        if (dateStr != null) {
            try {
                result = sDf.parse(dateStr);
            } catch (ParseException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
            }
        }

        return result;
    }

    /**
     * Reads a date from mObj[outerGroup][group][position][objName][fieldName], where group is an
     * array. Each step checks that the piece exists first, so a missing piece or a position at or
     * past the array end gives null without logging; wrong types and text that will not parse are
     * logged.
     */
    protected Date getDate(String outerGroup, String group, int position, String objName,
                           String fieldName) {

        if (mObj.has(outerGroup)) {
            try {
                JSONObject outer = mObj.getJSONObject(outerGroup);
                if (outer.has(group)) {
                    JSONArray array = outer.getJSONArray(group);
                    if (array.length() > position) {
                        JSONObject obj = array.getJSONObject(position);
                        if (obj.has(objName)) {
                            JSONObject subObj = obj.getJSONObject(objName);
                            if (subObj.has(fieldName)) {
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

    /**
     * Stores date-only text at the top level, matching what getDate(fieldName) parses.
     */
    protected void set(String fieldName, Date value) {
        markChanged();
        String dateStr = sDf.format(value);
        set(fieldName, dateStr);
    }

    /**
     * Stores the text as given, without checking that it matches the pattern getDate expects.
     */
    protected void setDate(String fieldName, String value) {
        set(fieldName, value);
    }

    /**
     * Writes local date and time to the second with sDtf, matching getDateTime(fieldName);
     * milliseconds and the zone are not kept.
     */
    protected void setDateTime(String fieldName, Date value) {
        String dateStr = sDtf.format(value);
        set(fieldName, dateStr);
    }

    /**
     * Reads text written by setDateTime; a missing field returns null before any parse is tried.
     */
    protected Date getDateTime(String fieldName) {
        Date result = null;
        String dateStr = getString(fieldName);
        if (dateStr == null) {
            return null;
        }
        try {
            result = sDtf.parse(dateStr);
        } catch (ParseException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
        }

        return result;
    }

    /**
     * Does not read the model. It joins a separate date string and time string with T, so a time
     * of "10:30:00" becomes "<date>T10:30:00", and parses the result with sDtf. A null or
     * malformed part ends in a logged ParseException and a null result.
     */
    protected Date getDateTime(String dateStr, String timeStr) {
        Date result = null;
        String dateTimeStr = dateStr + "T" + timeStr;
        try {
            result = sDtf.parse(dateTimeStr);
        } catch (ParseException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
        }

        return result;
    }

    /**
     * Returns -1 for a missing field or one that cannot be read as an int, so callers cannot tell
     * either case apart from a stored -1.
     */
    protected int getInt(String fieldName) {
        if (mObj.has(fieldName)) {
            try {
                return mObj.getInt(fieldName);
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return -1;
    }

    protected int getInt(String group, String fieldName) {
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

    /**
     * The outer group is not checked with has, so its absence is logged; a missing group or field
     * below it gives -1 without logging.
     */
    protected int getInt(String outerGroup, String group, String fieldName) {
        try {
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

    /**
     * Reads mObj[outerGroup][group][position][fieldName], where group is an array of objects. A
     * position at or beyond the array length returns -1 without indexing the array.
     */
    protected int getInt(String outerGroup, String group, int position, String fieldName) {
        if (mObj.has(outerGroup)) {
            try {
                JSONObject outer = mObj.getJSONObject(outerGroup);
                if (outer.has(group)) {
                    JSONArray array = outer.getJSONArray(group);
                    if (array.length() > position) {
                        JSONObject obj = array.getJSONObject(position);
                        if (obj.has(fieldName)) {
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
     * Finds the object at position inside the array mObj[outerGroup][group], or null when any step
     * is missing; used by the positional string getter and by getJSONArray.
     */
    private JSONObject getJSONObject(String outerGroup, String group, int position) {
        if (mObj.has(outerGroup)) {
            try {
                JSONObject outer = mObj.getJSONObject(outerGroup);
                if (outer.has(group)) {
                    JSONArray array = outer.getJSONArray(group);
                    if (array.length() > position) {
                        return array.getJSONObject(position);
                    }
                }
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return null;
    }

    protected String getString(String outerGroup, String group, int position, String fieldName) {
        JSONObject obj = getJSONObject(outerGroup, group, position);
        if (obj != null) {
            if (obj.has(fieldName)) {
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
     * With a null outerGroup, the array is read straight from mObj by fieldName, and group and
     * position are ignored. Otherwise it is read from the element that getJSONObject(outerGroup,
     * group, position) finds.
     */
    private JSONArray getJSONArray(String outerGroup, String group, int position, String fieldName) {

        JSONObject outer;

        if (outerGroup == null) {
            outer = mObj;
        } else {
            outer = getJSONObject(outerGroup, group, position);
        }

        if (outer != null) {
            if (outer.has(fieldName)) {
                try {
                    return outer.getJSONArray(fieldName);
                } catch (JSONException e) {
                    LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
                }
            }
        }

        return null;
    }

    /**
     * Converts every element. A single element that is not an object makes the whole call log the
     * error and return null, not a partial array.
     */
    protected JSONObject[] getObjectArray(String outerGroup, String group, int position,
                                          String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                JSONObject[] objects = new JSONObject[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); i++) {
                    objects[i] = fieldArray.getJSONObject(i);
                }
                return objects;
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return null;
    }

    protected String[] getStringArray(String outerGroup, String group, int position,
                                      String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                String[] strings = new String[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); i++) {
                    strings[i] = fieldArray.getString(i);
                }
                return strings;
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return null;
    }

    /**
     * Reads a top-level string array. If the field holds something other than an array,
     * getJSONArray throws, the error is logged and null is returned.
     */
    protected String[] getStringArray(String fieldName) {
        try {
            if (mObj.has(fieldName)) {
                JSONArray fieldArray = mObj.getJSONArray(fieldName);
                if (fieldArray != null) {
                    String[] strings = new String[fieldArray.length()];
                    for (int i = 0; i < fieldArray.length(); i++) {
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

    /**
     * Replaces the array rather than appending to it: removing the field first makes
     * getOrCreateChildArray build a fresh one. A null values argument leaves an empty array under
     * the name.
     */
    protected void setStringArray(String fieldName, String[] values) {
        markChanged();
        mObj.remove(fieldName);
        JSONArray array = getOrCreateChildArray(fieldName);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                array.put(values[i]);
            }
        }
    }

    /**
     * Replaces the array in the same way as setStringArray, but puts each element as given.
     */
    protected void setObjectArray(String fieldName, Object[] values) {
        markChanged();
        mObj.remove(fieldName);
        JSONArray array = getOrCreateChildArray(fieldName);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                array.put(values[i]);
            }
        }
    }

    /**
     * A single element that cannot be read as an int makes the whole result null.
     */
    protected int[] getIntArray(String outerGroup, String group, int position, String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                int[] ints = new int[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); i++) {
                    ints[i] = fieldArray.getInt(i);
                }
                return ints;
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return null;
    }

    /**
     * The group must already exist as an object, otherwise the failure is logged; the model is
     * marked changed either way.
     */
    protected void clearField(String group, String fieldName) {
        markChanged();

        try {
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

    /**
     * Writes mObj[outerGroup][group][fieldName], creating both levels as empty objects when they
     * are missing.
     */
    protected void set(String outerGroup, String group, String fieldName, int value) {
        markChanged();

        try {
            JSONObject outer = getOrCreateGroup(outerGroup);
            if (!outer.has(group)) {
                outer.put(group, new JSONObject());
            }
            JSONObject obj = outer.getJSONObject(group);
            obj.put(fieldName, value);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Writes text to mObj[outerGroup][group][position][objName][fieldName], which the positional
     * getDate reads. Missing groups are created, the array is padded, and the objName object is
     * added when it is absent.
     */
    protected void set(String outerGroup, String group, int position, String objName,
                       String fieldName, String value) {
        markChanged();

        try {
            JSONObject outer = getOrCreateGroup(outerGroup);
            if (!outer.has(group)) {
                outer.put(group, new JSONArray());
            }
            JSONArray array = outer.getJSONArray(group);
            // Pads with empty objects until index position exists. For an array of length 1 and
            // position 3, objects are added at indexes 1, 2 and 3, so getJSONObject(position)
            // below always finds an object.
            while (array.length() <= position) {
                array.put(new JSONObject());
            }

            JSONObject groupObj = array.getJSONObject(position);
            JSONObject obj;
            if (groupObj.has(objName)) {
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

    /**
     * Common body of the positional setters. A null outerGroup makes group a top-level array in
     * mObj; otherwise the array sits inside the existing or newly created outerGroup object. The
     * element at position then gets fieldName set to value.
     */
    private void set(String outerGroup, String group, int position, String fieldName,
                     Object value) {
        markChanged();

        try {
            JSONObject outer;
            if (outerGroup == null) {
                outer = mObj;
            } else {
                outer = getOrCreateGroup(outerGroup);
            }

            if (!outer.has(group)) {
                outer.put(group, new JSONArray());
            }
            JSONArray array = outer.getJSONArray(group);

            // Same padding as in the objName setter above: indexes up to position are filled with
            // empty objects.
            while (array.length() <= position) {
                array.put(new JSONObject());
            }

            JSONObject obj = array.getJSONObject(position);
            obj.put(fieldName, value);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    protected void set(String outerGroup, String group, int position, String fieldName, int value) {
        set(outerGroup, group, position, fieldName, Integer.valueOf(value));
    }

    /**
     * Packs the values into a new JSONArray and stores it in the array element; a null values
     * argument stores an empty array. With a non-null outerGroup, getStringArray called with the
     * same arguments reads this array back.
     */
    protected void set(String outerGroup, String group, int position, String fieldName,
                       String[] values) {
        markChanged();
        JSONArray valArray = new JSONArray();
        if (values != null) {
            for (String val : values) {
                valArray.put(val);
            }
        }
        set(outerGroup, group, position, fieldName, valArray);
    }

    /**
     * Same as the String[] form, but the packed values are ints; they are read back by
     * getIntArray.
     */
    protected void set(String outerGroup, String group, int position, String fieldName,
                       int[] values) {
        markChanged();
        JSONArray valArray = new JSONArray();
        if (values != null) {
            for (int val : values) {
                valArray.put(val);
            }
        }
        set(outerGroup, group, position, fieldName, valArray);
    }

    protected void set(String outerGroup, String group, int position, String fieldName,
                       String value) {
        set(outerGroup, group, position, fieldName, (Object) value);
    }

    /**
     * A missing field reads as false.
     */
    protected boolean getBoolean(String fieldName) {
        return getBoolean(fieldName, false);
    }

    /**
     * A missing field and an explicit JSON null both give defaultValue. A value that cannot be
     * read as a boolean is logged and also yields defaultValue.
     */
    protected boolean getBoolean(String fieldName, boolean defaultValue) {
        boolean result = defaultValue;

        if (mObj.has(fieldName)) {
            try {
                Object obj = mObj.get(fieldName);
                if (!JSONObject.NULL.equals(obj)) {
                    result = mObj.getBoolean(fieldName);
                }
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return result;
    }

    /**
     * The group is fetched without a has check, so a missing group is logged and gives false.
     */
    protected boolean getBoolean(String group, String fieldName) {
        boolean result = false;

        try {
            JSONObject obj = mObj.getJSONObject(group);
            if (obj.has(fieldName)) {
                result = obj.getBoolean(fieldName);
            }
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }

        return result;
    }

    protected boolean getBoolean(String outerGroup, String group, String fieldName) {
        try {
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

    /**
     * Works like the two-name hasValue, one level deeper, except that a missing outer group is
     * logged rather than ignored.
     */
    protected boolean hasValue(String outerGroup, String group, String fieldName) {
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

    /**
     * isNull is true both for an absent key and for a JSON null, so either case gets a new empty
     * array stored under the name. The stored array is the one returned, so callers append to it
     * in place. A non-array value makes this log the error and return null.
     */
    protected JSONArray getOrCreateChildArray(String fieldName) {
        JSONArray jsonArray = null;
        try {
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
     * A missing group is created as an empty object.
     */
    protected JSONArray getOrCreateChildArray(String group, String fieldName) {
        JSONArray jsonArray = null;
        try {
            JSONObject grpObj = getOrCreateGroup(group);
            // Checks with has rather than isNull, so a field holding JSON null reaches
            // getJSONArray, which throws; the error is logged and null is returned.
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

    /**
     * Stores only the child's id, not its object, which builds an id list of the kind
     * belongsInParentArray checks against.
     */
    protected void addChildToArray(String group, String fieldName, Model child) {
        markChanged();
        JSONArray ids = getOrCreateChildArray(group, fieldName);
        ids.put(child.getId());
    }

    /**
     * Replaces the array with an empty one. The group must already exist, otherwise the failure is
     * logged and nothing is stored.
     */
    protected void clearChildArray(String group, String fieldName) {
        markChanged();
        try {
            JSONObject grpObj = mObj.getJSONObject(group);
            JSONArray array = new JSONArray();
            grpObj.put(fieldName, array);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Stores a new empty array under the name whether or not the field existed.
     */
    protected void clearChildArray(String fieldName) {
        markChanged();
        try {
            JSONArray array = new JSONArray();
            mObj.put(fieldName, array);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Builds one child for each element of the array at fieldName, creating an empty array when
     * the field is absent. Each element must be an object, and it is passed with this model to the
     * class's public (Model, JSONObject) constructor, the only kind Class.getConstructor finds. A
     * failing element is logged and skipped, so the list can be shorter than the array.
     */
    protected List<Model> getChildren(String fieldName, Class<? extends Model> model) {
        ArrayList<Model> children = new ArrayList<Model>();
        JSONArray array = getOrCreateChildArray(fieldName);
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = (JSONObject) array.get(i);
                Constructor<? extends Model> constructor =
                        model.getConstructor(Model.class, JSONObject.class);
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

    /**
     * Treats the group at fieldName as a map from key to child, creating it empty when absent.
     * Object values are used directly, and any other value, such as an array, is wrapped as
     * {ARRAY: value}. The key is written into the object under keyFieldName; for an object value
     * this writes into the stored object itself without marking the model changed. The first
     * failure stops the loop, and the entries built so far are returned.
     */
    protected Map<String, Model> getChildMap(String fieldName, Class<? extends Model> model,
                                             String keyFieldName) {
        Map<String, Model> children = new HashMap<String, Model>();
        try {
            JSONObject map = getOrCreateGroup(fieldName);
            Iterator<String> itr = map.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object raw = map.get(key);
                JSONObject obj;
                // The check is on the exact class, so only a plain JSONObject is used without
                // wrapping.
                if (raw.getClass().equals(JSONObject.class)) {
                    obj = (JSONObject) raw;
                } else {
                    obj = new JSONObject();
                    obj.put(ARRAY, raw);
                }
                obj.put(keyFieldName, key);
                Constructor<? extends Model> constructor =
                        model.getConstructor(Model.class, JSONObject.class);
                Model instance = constructor.newInstance(this, obj);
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

    /**
     * Rebuilds every child and picks one by its index in the built list. Failed elements are
     * skipped, so that index can differ from the array index, and an index outside the list
     * throws.
     */
    protected Model getChild(String fieldName, Class<? extends Model> model, int position) {
        return getChildren(fieldName, model).get(position);
    }

    /**
     * Linear search by id over freshly built children; null when none matches.
     */
    protected Model getChild(String fieldName, Class<? extends Model> model, String id) {
        Model child;
        Iterator<Model> iterator = getChildren(fieldName, model).iterator();
        while (iterator.hasNext()) {
            child = iterator.next();
            if (child.getId().equals(id)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Builds one child from the object stored at fieldName. A missing field, a wrong type or a
     * constructor that cannot be used is logged and gives null.
     */
    protected Model getModel(String fieldName, Class<? extends Model> model) {
        try {
            JSONObject obj = mObj.getJSONObject(fieldName);
            Constructor<? extends Model> constructor =
                    model.getConstructor(Model.class, JSONObject.class);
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

    /**
     * Stores the child model's backing JSONObject under fieldName. For a null model,
     * JSONObject.put with a null value removes the key.
     */
    protected void addModel(String fieldName, Model model) {
        markChanged();
        try {
            if (model != null)
                mObj.put(fieldName, model.getJSONObject());
            else
                mObj.put(fieldName, null);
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

    protected void addChild(String fieldName, Model child) {
        addChild(fieldName, child.getJSONObject());
    }

    /**
     * Appends to the array at fieldName, creating the array when it is absent or null.
     */
    protected void addChild(String fieldName, JSONObject child) {
        markChanged();
        JSONArray array = getOrCreateChildArray(fieldName);
        array.put(child);
    }

    /**
     * Inserts the child at position by rebuilding the array: for [A,B,C] and position 1 the result
     * is [A,child,B,C]. A position at or past the end appends through addChild instead. The
     * rebuilt array replaces the old one under fieldName.
     */
    protected void addChild(String fieldName, Model child, int position) {
        markChanged();
        JSONArray array = getOrCreateChildArray(fieldName);
        int length = array.length();
        if (position >= length) {
            addChild(fieldName, child);
        } else {
            try {
                JSONArray newArray = new JSONArray();
                int i;
                for (i = 0; i < position; i++) {
                    newArray.put(array.opt(i));
                }

                newArray.put(child.getJSONObject());

                // Elements from position onward move one place to the right.
                for (i = position; i < length; i++) {
                    newArray.put(array.opt(i));
                }

                mObj.put(fieldName, newArray);
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
    }

    /**
     * On an empty array, position 0 equals the length, so the call falls through to a plain
     * append.
     */
    protected void addChildAtStart(String fieldName, Model child) {
        addChild(fieldName, child, 0);
    }

    /**
     * Map form: stores the child's object under key inside the group, replacing any entry with
     * that key; this is the shape getChildMap reads.
     */
    protected void addChild(String group, String key, Model child) {
        markChanged();
        try {
            JSONObject map = getOrCreateGroup(group);
            map.put(key, child.getJSONObject());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Removes one key from the map group. The group must already exist, otherwise the failure is
     * logged.
     */
    protected void removeChild(String fieldName, String objName) {
        markChanged();
        try {
            JSONObject map = mObj.getJSONObject(fieldName);
            map.remove(objName);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Rebuilds the array without any element whose id field equals the child's id, so every
     * duplicate with that id is removed. If an element is not an object or lacks the id field, the
     * exception is logged and the stored array stays as it was, because the new array is stored
     * only after the whole loop.
     */
    protected void removeChild(String fieldName, Model child) {
        markChanged();

        try {
            JSONArray existing = getOrCreateChildArray(fieldName);
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < existing.length(); i++) {
                JSONObject obj = existing.getJSONObject(i);
                if (!(obj.get(child.getIdFieldName()).equals(child.getId()))) {
                    newArray.put(existing.get(i));
                }
            }
            mObj.put(fieldName, newArray);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Drops the element at position by copying all the others. A position outside the array leaves
     * the contents the same but still stores a new array instance.
     */
    protected void removeChild(String fieldName, int position) {
        markChanged();

        try {
            JSONArray existing = getOrCreateChildArray(fieldName);
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < existing.length(); i++) {
                if (i != position) {
                    newArray.put(existing.get(i));
                }
            }
            mObj.put(fieldName, newArray);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Has the same effect as clearChildArray(fieldName).
     */
    protected void clearChildren(String fieldName) {
        markChanged();
        try {
            mObj.put(fieldName, new JSONArray());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * True when any entry in ids equals this model's id, so this is the check that matches
     * addChildToArray. Entries that cannot be read as strings are logged and skipped.
     */
    public boolean belongsInParentArray(JSONArray ids) {
        for (int i = 0; i < ids.length(); i++) {
            try {
                if (ids.getString(i).equals(getId()))
                    return true;
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }

        return false;
    }

    /**
     * Called by the setters; nothing in this class clears the flag except clearChanged.
     */
    public void markChanged() {
        mFieldChanged = true;
    }

    public void clearChanged() {
        mFieldChanged = false;
    }

    public boolean fieldChanged() {
        return mFieldChanged;
    }

    /**
     * Model that keeps a reference to the model containing it. The (Model, JSONObject) constructor
     * has the signature the reflective builders call, and the constructors that take no parent
     * leave it null until setParent is called.
     */
    abstract static class Child extends Model {
        private Model mParent;

        protected Child(Model parent, JSONObject obj) {
            super(obj);
            setParent(parent);
        }

        protected Child(JSONObject obj) {
            super(obj);
        }

        protected Child(Model parent) {
            super();
            setParent(parent);
        }

        protected Child(String json) {
            super(json);
        }

        protected Child() {
            super();
        }

        /**
         * Reads the id through the stored parent, so a parent must have been set first.
         */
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
