/*
 * Wraps one org.json JSONObject per instance and gives subclasses typed getters and setters that
 * read and write fields by name. Fields can sit at the top level, inside nested groups, in arrays
 * of objects at a position, or in sub-objects. Every setter calls markChanged first, so
 * fieldChanged reports whether any write was attempted since the last clearChanged. Getters never
 * set that flag and never throw: a missing path or a JSON error is logged through LogUtils and
 * becomes null, -1 or false. Child models are built by reflection from a (Model, JSONObject)
 * constructor on the stored sub-objects. Arrays hold either whole child objects or only child ids,
 * matched through getIdFieldName.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.Time;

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
 * Subclasses supply only getIdFieldName; all field data lives in mObj, so getJSONString serializes
 * the whole model.
 */
public abstract class Model {
    protected static final String MODEL_LOG_TAG = "model";
    /**
     * Key under which getChildMap stores a map entry whose value is not a JSON object, so the
     * child still receives that value inside an object.
     */
    protected static final String ARRAY = "array";
    /**
     * The backing tree. It is the object passed in or parsed, so edits made through getJSONObject
     * change it without calling markChanged.
     */
    private JSONObject mObj;
    
    public static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";
    
    /**
     * Date-only pattern used by the Date setters and the getDate overloads; any time of day is
     * dropped when formatting.
     */
    protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Local date-time pattern with a literal T and no zone, used by setDateTime and both
     * getDateTime overloads.
     */
    protected static final DateFormat sDtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Same layout as sDtf with a trailing numeric zone offset; shared with subclasses.
     */
    protected static final DateFormat sDtZf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    
    /**
     * Called from the no-argument constructor before subclass fields are initialized, so it must
     * return a value that does not depend on instance fields.
     */
    protected abstract String getIdFieldName();
    
    /**
     * Keeps the given object itself, so the caller and this model share one tree, and no id is
     * generated.
     */
    protected Model(JSONObject obj) {
        mObj = obj;
    }
    
    /**
     * Text that fails to parse is logged and replaced by an empty object with no id, so getId then
     * returns null.
     */
    protected Model(String json) {
        try {
            mObj = new JSONObject(json);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            mObj = new JSONObject();
        }
    }
    
    /**
     * Starts with an empty tree and a fresh random UUID string in the id field; going through set
     * also turns on the changed flag.
     */
    protected Model() {
        mObj = new JSONObject();
        setRandomId();
    }
    
    /**
     * Returns null when the id field is absent.
     */
    public String getId() {
        return getString(getIdFieldName());
    }
    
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
     * A group that exists but is not an object makes getJSONObject throw; that is swallowed
     * without logging and false is returned.
     */
    public boolean hasValue(String group, String fieldName) {
        boolean found = false;
        try {
            if (mObj.has(group) && mObj.getJSONObject(group).has(fieldName)) {
                found = true;
            }
        }
        catch (JSONException e) {
            // Do nothing.
        }
        return found;
    }
    
    /**
     * Returns the id, which can be null for a model built from JSON without one.
     */
    @Override
    public String toString() {
        return getId();
    }
    
    public String getJSONString() {
        return mObj.toString();
    }
    
    /**
     * Returns the live backing object; changes made to it are not tracked by the changed flag.
     */
    public JSONObject getJSONObject() {
        return mObj;
    }
    
    /**
     * Builds a new object holding only the id under the same field name, leaving mObj untouched.
     */
    public JSONObject getIdJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(getIdFieldName(), getId());
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return obj;
    }

    /**
     * Checks has first, so a missing field returns null silently; only a value that cannot be read
     * as a string is logged.
     */
    protected String getString(String fieldName) {
        if (mObj.has(fieldName)) {
            try {
                return mObj.getString(fieldName);
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    /**
     * A missing group or field returns null without logging; a group that is not an object is
     * logged and also gives null.
     */
    protected String getString(String group, String fieldName) {
        if (mObj.has(group)) {
            try {
                JSONObject obj = mObj.getJSONObject(group);
                if (obj.has(fieldName)) {
                    return obj.getString(fieldName);
                }
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    /**
     * Unlike the two-level form, a missing outerGroup is not checked first, so getJSONObject
     * throws and the miss is logged before null is returned.
     */
    protected String getString(String outerGroup, String group, String fieldName) {
        try {
            JSONObject outer = mObj.getJSONObject(outerGroup);
            if (outer.has(group)) {
                JSONObject obj = outer.getJSONObject(group);
                if (obj.has(fieldName)) {
                    return obj.getString(fieldName); 
                }
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return null;
    }
    
    /**
     * Walks every name but the last as a nested object and reads the last as a string; for levels
     * {"a","b","c"} it reads field c of object b of object a. An empty array, or a missing
     * intermediate level, returns null without logging.
     */
    protected String getString(String[] levels) {
        String value = null;
        try {
            if (levels.length != 0) {
                JSONObject currentJson = mObj;
                
                int currentLevel;
                for (currentLevel = 0; currentLevel < levels.length - 1; ++currentLevel) {
                    if (currentJson.has(levels[currentLevel])) {
                        currentJson = currentJson.getJSONObject(levels[currentLevel]);
                    }
                    else {
                        // Returns the still-null value as soon as a level is absent.
                        return value;
                    }
                }
                
                // After the loop currentLevel equals levels.length - 1, so this reads the last
                // name.
                if (currentJson.has(levels[currentLevel])) {
                    value = currentJson.getString(levels[currentLevel]);
                }
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        
        return value;
    }
    
    /**
     * Four-level form of the same lookup; as in the three-level form, a missing superGroup is
     * reported through the log.
     */
    protected String getString(String superGroup, String outerGroup, String group, String fieldName) {
        try {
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
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return null;
    }

    /**
     * Creates the group when it is absent; the changed flag is set even if the write then fails.
     */
    protected void set(String group, String fieldName, String value) {
        markChanged();
        try {
            JSONObject obj = getOrCreateGroup(group);
            obj.put(fieldName, value);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Builds a Time from the stored string; null when the field is absent.
     */
    protected Time getTime(String fieldName) {
        try {
            if (mObj.has(fieldName)) {
                return new Time(mObj.getString(fieldName));
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return null;
    }
    
    /**
     * A missing group makes getJSONObject throw, so it is logged and null is returned.
     */
    protected Time getTime(String group, String fieldName) {
        try {
            JSONObject obj = mObj.getJSONObject(group);
            if (obj.has(fieldName)) {
                return new Time(obj.getString(fieldName));
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return null;
    }
    
    /**
     * Stores the value's getStorableString result under fieldName, creating the group if needed.
     */
    protected void set(String group, String fieldName, Time value) {
        markChanged();
        try {
            JSONObject obj = getOrCreateGroup(group);
            obj.put(fieldName, value.getStorableString());
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    protected void set(String fieldName, Time value) {
        markChanged();
        try {
            mObj.put(fieldName, value.getStorableString());
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    protected void set(String group, String fieldName, int value) {
        markChanged();
        try {
            JSONObject obj = getOrCreateGroup(group);
            obj.put(fieldName, value);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Formats with sDf before delegating, so only year, month and day are kept; markChanged runs
     * again inside the string setter.
     */
    protected void set(String group, String fieldName, Date value) {
        markChanged();
        String dateStr = sDf.format(value);
        set(group, fieldName, dateStr);
    }

    /**
     * Returns the object stored under group, or adds an empty one to mObj and returns it; a
     * non-object value under group makes getJSONObject throw, which the callers log.
     */
    private JSONObject getOrCreateGroup(String group) throws JSONException {
        JSONObject obj;
        if (mObj.has(group)) {
            obj = mObj.getJSONObject(group);
        }
        else {
            obj = new JSONObject();
            mObj.put(group, obj);
        }
        return obj;
    }

    /**
     * Parses with the date-only pattern; a missing field and an unparseable string both give null,
     * but only the parse failure is logged.
     */
    protected Date getDate(String fieldName) {
        Date date;
        String dateStr = getString(fieldName);
        if (dateStr == null) {
            return null;
        }
        try {
            date = sDf.parse(dateStr);
        }
        catch (ParseException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
            date = null;
        }
        return date;
    }

    protected Date getDate(String group, String fieldName) {
        String dateStr = getString(group, fieldName);
        if (dateStr != null) {
            try {
                return sDf.parse(dateStr);
            }
            catch (ParseException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
            }
        }
        return null;
    }
    
    /**
     * Reads outerGroup, then the array group, then the element at position, then the object
     * objName, then fieldName, the same path the six-argument set writes. A position past the end
     * of the array returns null without logging.
     */
    protected Date getDate(String outerGroup, String group, int position, String objName, String fieldName) {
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
                                }
                                catch (ParseException e) {
                                    LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }

    /**
     * Top-level counterpart of the grouped Date setter.
     */
    protected void set(String fieldName, Date value) {
        markChanged();
        String dateStr = sDf.format(value);
        set(fieldName, dateStr);
    }
    
    /**
     * Stores the string as given with no parsing, so it must already match the sDf pattern for
     * getDate to read it back.
     */
    protected void setDate(String fieldName, String value) {
        set(fieldName, value);
    }
    
    /**
     * Relies on set(String, String) to mark the model changed.
     */
    protected void setDateTime(String fieldName, Date value) {
        String dateStr = sDtf.format(value);
        set(fieldName, dateStr);
    }
    
    /**
     * Expects the sDtf layout; a missing field gives null quietly and a string that fails to parse
     * is logged and gives null.
     */
    protected Date getDateTime(String fieldName) {
        Date date;
        String dateStr = getString(fieldName);
        if (dateStr == null) {
            return null;
        }
        try {
            date = sDtf.parse(dateStr);
        }
        catch (ParseException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
            date = null;
        }
        return date;        
    }
    
    /**
     * Joins the two parts with the literal T that sDtf expects, so dateStr must be yyyy-MM-dd and
     * timeStr HH:mm:ss; it reads no fields of the model.
     */
    protected Date getDateTime(String dateStr, String timeStr) {
        Date date;
        
        String dateTimeStr = dateStr + "T" + timeStr;
        try {
            date = sDtf.parse(dateTimeStr);
        }
        catch (ParseException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
            date = null;
        }
        return date;        
    }
    
    /**
     * Returns -1 when the field is missing or unreadable, so a stored -1 cannot be told apart from
     * an absent value.
     */
    protected int getInt(String fieldName) {
        if (mObj.has(fieldName)) {
            try {
                return mObj.getInt(fieldName);
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return -1;
    }
    
    /**
     * Same -1 rule inside one group.
     */
    protected int getInt(String group, String fieldName) {
        if (mObj.has(group)) {
            try {
                JSONObject obj = mObj.getJSONObject(group);
                if (obj.has(fieldName)) {
                    return obj.getInt(fieldName);
                }
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return -1;
    }
    
    /**
     * A missing outerGroup throws from getJSONObject and is logged; missing inner levels return -1
     * quietly.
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
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return -1;
    }

    /**
     * Reads an int from the element at position of the array group inside outerGroup, the path the
     * private positional set writes.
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
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return -1;
    }
    
    /**
     * Returns the element object at position, or null when any level is missing or position is
     * past the end.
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
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    protected String getString(String outerGroup, String group, int position, String fieldName) {
        JSONObject obj = getJSONObject(outerGroup, group, position);
        if (obj != null && obj.has(fieldName)) {
            try {
                return obj.getString(fieldName);
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    /**
     * With a null outerGroup the array is read from the top level and group and position are
     * ignored; otherwise it comes from the positional element.
     */
    private JSONArray getJSONArray(String outerGroup, String group, int position, String fieldName) {
        JSONObject outer;
        if (outerGroup == null) {
            outer = mObj;
        }
        else {
            outer = getJSONObject(outerGroup, group, position);
        }
        
        if (outer != null && outer.has(fieldName)) {
            try {
                return outer.getJSONArray(fieldName);
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    /**
     * Copies each element into a Java array; if any element is not an object the whole call is
     * logged and returns null.
     */
    protected JSONObject[] getObjectArray(String outerGroup, String group, int position, String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                JSONObject[] objects = new JSONObject[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); ++i) {
                    objects[i] = fieldArray.getJSONObject(i);
                }
                return objects;
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;        
    }
    
    /**
     * Same shape as getObjectArray for strings; null when the field or any level above it is
     * absent.
     */
    protected String[] getStringArray(String outerGroup, String group, int position, String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                String[] strings = new String[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); ++i) {
                    strings[i] = fieldArray.getString(i);
                }
                return strings;
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;        
    }
    
    /**
     * Top-level form; a field holding a non-array value is logged and gives null.
     */
    protected String[] getStringArray(String fieldName) {
        try {
            if (mObj.has(fieldName)) {
                JSONArray fieldArray = mObj.getJSONArray(fieldName);
                if (fieldArray != null) {
                    String[] strings = new String[fieldArray.length()];
                    for (int i = 0; i < fieldArray.length(); ++i) {
                        strings[i] = fieldArray.getString(i);
                    }
                    return strings;
                }
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return null;        
    }
    
    /**
     * Removing the field first makes getOrCreateChildArray create a fresh array, so old items are
     * replaced rather than appended to; null values leave an empty array.
     */
    protected void setStringArray(String fieldName, String[] values) {
        markChanged();
        mObj.remove(fieldName);
        JSONArray array = getOrCreateChildArray(fieldName);
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                array.put(values[i]);
            }
        }
    }
    
    /**
     * Same replacement as setStringArray for arbitrary values, each passed to JSONArray.put as
     * given.
     */
    protected void setObjectArray(String fieldName, Object[] values) {
        markChanged();
        mObj.remove(fieldName);
        JSONArray array = getOrCreateChildArray(fieldName);
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                array.put(values[i]);
            }
        }
    }
    
    /**
     * Each element is read with getInt; the first one that cannot be read aborts the whole call
     * with null.
     */
    protected int[] getIntArray(String outerGroup, String group, int position, String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                int[] ints = new int[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); ++i) {
                    ints[i] = fieldArray.getInt(i);
                }
                return ints;
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    /**
     * A missing group is logged and nothing is removed; the changed flag is still set.
     */
    protected void clearField(String group, String fieldName) {
        markChanged();
        try {
            JSONObject obj = mObj.getJSONObject(group);
            obj.remove(fieldName);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    protected void clearField(String fieldName) {
        markChanged();
        mObj.remove(fieldName);
    }


    /**
     * Creates outerGroup and the inner group as needed, then writes the int.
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
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Builds any missing part of the path outerGroup, array group, element at position, object
     * objName. The array is padded with empty objects up to position, e.g. length 1 and position 3
     * appends three objects so indices 1 to 3 exist.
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
            while (array.length() <= position) {
                array.put(new JSONObject());
            }
            
            JSONObject groupObj = array.getJSONObject(position);
            JSONObject obj;
            if (groupObj.has(objName)) {
                obj = groupObj.getJSONObject(objName);
            }
            else {
                obj = new JSONObject();
                groupObj.put(objName, obj);
            }
            obj.put(fieldName, value);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Shared writer for the positional setters; a null outerGroup puts the array at the top level.
     * Padding works as in the six-argument set.
     */
    private void set(String outerGroup, String group, int position, String fieldName, Object value) {
        markChanged();
        try {
            JSONObject outer;
            if (outerGroup == null) {
                outer = mObj;
            }
            else {
                outer = getOrCreateGroup(outerGroup);
            }
            if (!outer.has(group)) {
                outer.put(group, new JSONArray());
            }
            
            JSONArray array = outer.getJSONArray(group);
            while (array.length() <= position) {
                array.put(new JSONObject());
            }
            
            JSONObject obj = array.getJSONObject(position);
            obj.put(fieldName, value);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Boxes the int so the call resolves to the Object overload rather than back to this one.
     */
    protected void set(String outerGroup, String group, int position, String fieldName, int value) {
        set(outerGroup, group, position, fieldName, Integer.valueOf(value));
    }
    
    /**
     * Builds a new array from the values and stores it, replacing any existing field at that
     * element; null gives an empty array.
     */
    protected void set(String outerGroup, String group, int position, String fieldName, String[] values) {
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
     * int form of the same replacement.
     */
    protected void set(String outerGroup, String group, int position, String fieldName, int[] values) {
        markChanged();
        JSONArray valArray = new JSONArray();
        if (values != null) {
            for (int val: values) {
                valArray.put(val);
            }
        }
        set(outerGroup, group, position, fieldName, valArray);
    }
    
    /**
     * The cast selects the private Object overload instead of recursing into this one.
     */
    protected void set(String outerGroup, String group, int position, String fieldName, String value) {
        set(outerGroup, group, position, fieldName, (Object)value);
    }
    
    /**
     * false when the field is absent.
     */
    protected boolean getBoolean(String fieldName) {
        return getBoolean(fieldName, false);
    }
    
    /**
     * A key holding JSON null gives defaultValue instead of reaching getBoolean; a value
     * getBoolean cannot read is logged and also gives defaultValue.
     */
    protected boolean getBoolean(String fieldName, boolean defaultValue) {
        boolean result = defaultValue;
        if (mObj.has(fieldName)) {
            try {
                if (!JSONObject.NULL.equals(mObj.get(fieldName))) {
                    result = mObj.getBoolean(fieldName);
                }
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return result;
    }
    
    /**
     * A missing group throws and is logged, giving false; JSON null is not special-cased here as
     * it is in the top-level form.
     */
    protected boolean getBoolean(String group, String fieldName) {
        boolean result = false;
        try {
            JSONObject obj = mObj.getJSONObject(group);
            if (obj.has(fieldName)) {
                result = obj.getBoolean(fieldName);
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return result;
    }
    
    /**
     * false for any missing level; only a missing outerGroup or a non-object level is logged.
     */
    protected boolean getBoolean(String outerGroup, String group, String fieldName) {
        try {
            JSONObject outer = mObj.getJSONObject(outerGroup);
            if (outer.has(group)) {
                JSONObject obj = outer.getJSONObject(group);
                if (obj.has(fieldName)) {
                    return obj.getBoolean(fieldName); 
                }
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return false;
    }
    
    /**
     * Three-level presence check; unlike the two-level hasValue, a missing outerGroup is logged.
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
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return false;
    }
    
    /**
     * isNull is true both for a missing key and for JSON null, so either is replaced by a new
     * empty array stored in mObj; a non-array value is logged and null returned. Readers such as
     * getChildren therefore add an empty array here without marking the model changed.
     */
    protected JSONArray getOrCreateChildArray(String fieldName) {
        JSONArray jsonArray= null;

        try {
            if (!mObj.isNull(fieldName)) {
                jsonArray = mObj.getJSONArray(fieldName);
            } 
            else {
                jsonArray = new JSONArray();
                mObj.put(fieldName, jsonArray);
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return jsonArray;
    }
    
    /**
     * A missing group is created as an empty object. If the group is not an object, the error is
     * logged and null is returned.
     */
    protected JSONArray getOrCreateChildArray(String group, String fieldName) {
        JSONArray jsonArray = null;
        try {
            JSONObject grpObj = getOrCreateGroup(group);
            // An existing non-array value makes getJSONArray throw, so that case is logged and
            // also returns null.
            if (grpObj.has(fieldName)) {
                jsonArray = grpObj.getJSONArray(fieldName);
            }
            else {
                jsonArray = new JSONArray();
                grpObj.put(fieldName, jsonArray);
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return jsonArray;
    }

    /**
     * Stores only the child's id, not its JSON; belongsInParentArray checks membership in arrays
     * built this way.
     */
    protected void addChildToArray(String group, String fieldName, Model child) {
        markChanged();
        JSONArray ids = getOrCreateChildArray(group, fieldName);
        ids.put(child.getId());
    }
    
    /**
     * Replaces the field with an empty array; unlike the creating helpers, a missing group is
     * logged and left missing.
     */
    protected void clearChildArray(String group, String fieldName) {
        markChanged();
        try {
            JSONObject grpObj = mObj.getJSONObject(group);
            JSONArray array = new JSONArray();
            grpObj.put(fieldName, array);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Same effect as clearChildren: the field becomes a new empty array.
     */
    protected void clearChildArray(String fieldName) {
        markChanged();
        try {
            JSONArray array = new JSONArray();
            mObj.put(fieldName, array);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Each element must be a JSON object, and model must declare a public constructor taking
     * (Model, JSONObject), since getConstructor only finds public ones. Each child is built on the
     * stored object with this model as parent. A failing element is logged and skipped, so the
     * list may be shorter than the array.
     */
    protected List<Model> getChildren(String fieldName, Class<? extends Model> model) {
        ArrayList<Model> children = new ArrayList<Model>();
        JSONArray array = getOrCreateChildArray(fieldName);
        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject obj = (JSONObject) array.get(i);
                Constructor<? extends Model> constructor = model.getConstructor(new Class[] { Model.class, JSONObject.class });
                Model instance = constructor.newInstance(this, obj);
                children.add(instance);
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
            }
            catch (SecurityException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
            }
            catch (NoSuchMethodException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
            }
            catch (InstantiationException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
            }
            catch (IllegalAccessException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
            }
            catch (InvocationTargetException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
            }
        }
        return children;
    }
    
    /**
     * Treats fieldName as an object map, creating it if absent: each key becomes a child built
     * from its value, with the key written into that value under keyFieldName. A non-object value
     * is wrapped as an object holding it under ARRAY. The single try spans the loop, so the first
     * failure stops it and the map holds only the children built so far.
     */
    protected Map<String, Model> getChildMap(String fieldName, Class<? extends Model> model, String keyFieldName) {
        Map<String, Model> children = new HashMap<String, Model>();
        try {
            JSONObject map = getOrCreateGroup(fieldName);
            Iterator<String> itr = map.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                JSONObject obj;
                Object raw = map.get(key);
                // An object value is used directly, so writing keyFieldName below also changes the
                // entry stored in this tree.
                if (raw.getClass().equals(JSONObject.class)) {
                    obj = (JSONObject) raw;
                }
                else {
                    obj = new JSONObject();
                    obj.put(ARRAY, raw);
                }
                
                // Since these are children, let's set the child's key to its ID.
                obj.put(keyFieldName, key);
                Constructor<? extends Model> constructor = model.getConstructor(new Class[] { Model.class, JSONObject.class });
                
                Model instance = constructor.newInstance(this, obj);
                children.put(key, instance);
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
        }
        catch (SecurityException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
        }
        catch (NoSuchMethodException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
        }
        catch (InstantiationException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
        }
        catch (IllegalAccessException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
        }
        catch (InvocationTargetException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem retrieving children", e);
        }
        return children;
    }
    
    /**
     * Rebuilds the whole list on each call; because failed elements are skipped, position counts
     * built children, and an out-of-range position throws IndexOutOfBoundsException from the list.
     */
    protected Model getChild(String fieldName, Class<? extends Model> model, int position) {
        return getChildren(fieldName, model).get(position);
    }
    
    /**
     * Linear scan comparing each child's id with id by equals; null when none matches.
     */
    protected Model getChild(String fieldName, Class<? extends Model> model, String id) {
        for (Model candidate : getChildren(fieldName, model)) {
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return null;
    }
    
    /**
     * Builds one child model on the object stored under fieldName with this model as parent; a
     * missing field or any reflection failure is logged and null returned.
     */
    protected Model getModel(String fieldName, Class<? extends Model> model) {
        try {
            JSONObject obj = mObj.getJSONObject(fieldName);
            Constructor<? extends Model> constructor = model.getConstructor(new Class[] { Model.class, JSONObject.class });
            return constructor.newInstance(this, obj);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        catch (SecurityException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        catch (NoSuchMethodException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        catch (IllegalArgumentException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        catch (InstantiationException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        catch (IllegalAccessException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        catch (InvocationTargetException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return null;
    }
    
    /**
     * Stores the model's own JSONObject, so later writes through that model appear in this tree.
     */
    protected void addModel(String fieldName, Model model) {
        markChanged();
        try {
            if (model != null) {
                mObj.put(fieldName, model.getJSONObject());
            }
            else {
                mObj.put(fieldName, null);
            }
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem creating JSON", e);
        }
    }
    
    protected void set(String fieldName, int value) {
        markChanged();
        try {
            mObj.put(fieldName, value);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    protected void set(String fieldName, String value) {
        markChanged();
        try {
            mObj.put(fieldName, value);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    protected void set(String fieldName, boolean value) {
        markChanged();
        try {
            mObj.put(fieldName, value);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Appends the child's full JSON object, unlike addChildToArray, which appends only the id.
     */
    protected void addChild(String fieldName, Model child) {
        addChild(fieldName, child.getJSONObject());
    }
    
    protected void addChild(String fieldName, JSONObject child) {
        markChanged();
        JSONArray array = getOrCreateChildArray(fieldName);
        array.put(child);
    }
    
    /**
     * A position at or past the end appends; otherwise the array is rebuilt with the child
     * inserted, e.g. [A,B,C] with position 1 becomes [A,X,B,C]. The rebuilt array replaces the
     * field, so references to the old array no longer see later changes.
     */
    protected void addChild(String fieldName, Model child, int position) {
        markChanged();
        JSONArray array = getOrCreateChildArray(fieldName);
        int length = array.length();
        if (position >= length) {
            addChild(fieldName, child);
        } 
        else {
            try {
                JSONArray newArray = new JSONArray();
                int i;
                for (i = 0; i < position; ++i) {
                    newArray.put(array.opt(i));
                }
                newArray.put(child.getJSONObject());
                for (i = position; i < length; ++i) {
                    newArray.put(array.opt(i));
                }
                mObj.put(fieldName, newArray);
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
    }
    
    /**
     * Position 0 takes the rebuild path unless the array is empty, in which case the child is
     * simply appended.
     */
    protected void addChildAtStart(String fieldName, Model child) {
        addChild(fieldName, child, 0);
    }
    
    /**
     * Map-style counterpart of getChildMap: the child's JSON is stored under key inside group,
     * replacing any child with the same key.
     */
    protected void addChild(String group, String key, Model child) {
        markChanged();
        try {
            JSONObject map = getOrCreateGroup(group);
            map.put(key, child.getJSONObject());
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Removes the key objName from the object map fieldName; a missing map is logged and nothing
     * changes.
     */
    protected void removeChild(String fieldName, String objName) {
        markChanged();
        try {
            JSONObject map = mObj.getJSONObject(fieldName);
            map.remove(objName);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Keeps every entry whose id field differs from the child's id and writes the filtered copy
     * back. The comparison uses equals on the raw stored value against a String, so a numeric
     * stored id never matches. An entry without the id field throws, which is logged and leaves
     * the field unchanged.
     */
    protected void removeChild(String fieldName, Model child) {
        markChanged();
        try {
            JSONArray existing = getOrCreateChildArray(fieldName);
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < existing.length(); ++i) {
                JSONObject obj = existing.getJSONObject(i);
                // Assumes every entry is an object carrying the child's id field
                if (!obj.get(child.getIdFieldName()).equals(child.getId())) {
                    newArray.put(existing.get(i));
                }
            }
            mObj.put(fieldName, newArray);
        } 
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Copies every entry except the one at position; a position outside the array keeps all
     * entries, though the field is still replaced with a new array.
     */
    protected void removeChild(String fieldName, int position) {
        markChanged();
        try {
            JSONArray existing = getOrCreateChildArray(fieldName);
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < existing.length(); ++i) {
                if (i != position) {
                    newArray.put(existing.get(i));
                }
            }
            mObj.put(fieldName, newArray);
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Replaces the field with a new empty array whatever it held.
     */
    protected void clearChildren(String fieldName) {
        markChanged();
        try {
            mObj.put(fieldName, new JSONArray());
        }
        catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Scans the id-only arrays that addChildToArray builds for this model's id; an entry that
     * cannot be read is logged and the scan continues.
     */
    public boolean belongsInParentArray(JSONArray ids) {
        for (int i = 0; i < ids.length(); ++i) {
            try {
                // For now assume all arrays contain ids.
                String id = ids.getString(i);
                if (id.equals(getId())) {
                    return true;
                }
            }
            catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return false;
    }
    
    /**
     * Dirty flag set by every setter through markChanged; only clearChanged resets it.
     */
    private boolean mFieldChanged;
    
    /**
     * Public, so code that edits the tree obtained from getJSONObject can set the flag too.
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
     * Model with a link to the model that built it; getChildren, getChildMap and getModel pass the
     * parent through the (Model, JSONObject) constructor.
     */
    abstract static class Child extends Model {
        private Model mParent;

        /**
         * Matches the parameter types reflection looks up; because this one is protected, concrete
         * subclasses need their own public constructor with the same parameters.
         */
        protected Child(Model parent, JSONObject obj) {
            super(obj);
            setParent(parent);
        }
        
        protected Child(JSONObject obj) {
            super(obj);
        }
        
        /**
         * Runs the implicit no-argument Model constructor, so the child gets a new empty tree and
         * a random id.
         */
        protected Child(Model parent) {
            setParent(parent);
        }
        
        protected Child(String json) {
            super(json);
        }
        
        protected Child() {
            super();
        }

        /**
         * Needs a parent; the constructors without a parent argument leave it null until setParent
         * is called.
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
