package com.cyrazo.androidfree.model;

import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.Time;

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
 * Base model class.  Constructed from a JSONObject or JSON string.  Subclasses
 * call built in functions to pull items out.
 */
public abstract class Model {
    protected static final String MODEL_LOG_TAG = "model";
    /**
     * Key under which getChildMap wraps map values that are not JSON objects.
     */
    protected static final String ARRAY = "array";
    
    public static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";
    /**
     * All three formats use the default locale and time zone.
     */
    protected static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    protected static final DateFormat sDtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    protected static final DateFormat sDtZf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private JSONObject mObj;
    private boolean mFieldChanged;
    
    protected Model(JSONObject obj) {
        mObj = obj;
    }
    
    protected Model(String json) {
        try {
            mObj = new JSONObject(json);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            mObj = new JSONObject();
        }
    }
    
    /**
     * Constructs a new Model with an empty JSONObject and a random id
     */
    protected Model() {
        mObj = new JSONObject();
        // The id field name comes from the subclass before its own constructor has run, so
        // getIdFieldName must return a constant and not depend on subclass fields. Because this
        // goes through set, every model built here starts out marked as changed.
        setRandomId();
    }
    
    /**
     * Returns the unique ID of this item.
     * 
     * @return  the String for this item's ID
     */
    public String getId() {
        return getString(getIdFieldName());
    }
    
    /**
     * Creates a random Id for this object
     */
    public void setRandomId() {
        set(getIdFieldName(), UUID.randomUUID().toString());
    }
    
    protected void setId(String id) {
        set(getIdFieldName(), id);
    }
    
    /**
     * Returns whether or not a particular field exists
     */
    public boolean hasValue(String fieldName) {
        return mObj.has(fieldName);
    }
    
    /**
     * Returns whether or not a particular field exists within the given subobject
     */
    public boolean hasValue(String group, String fieldName) {
        boolean result = false;
        try {
            // A group that is present but not an object throws here and is treated as absent,
            // without logging.
            if (mObj.has(group) && mObj.getJSONObject(group).has(fieldName)) {
                result = true;
            }
        } catch (JSONException e) {
        }
        return result;
    }
    
    /**
     * Returns the key field name.
     * 
     * @return  the name of the key field
     */
    protected abstract String getIdFieldName();
    
    /**
     * Returns the text description for this object
     */
    @Override
    public String toString() {
        // The id may be null when the id field is absent, and then so is this text.
        return getId();
    }
    
    /**
     * Returns this model represented as a JSONObject string
     * 
     * @return  the string representation
     */
    public String getJSONString() {
        return mObj.toString();
    }
    
    /**
     * Returns the JSONObject that represents this object
     * 
     * @return  the JSONObject
     */
    public JSONObject getJSONObject() {
        // This is the live backing object; writes made through it are not marked as changes.
        return mObj;
    }
    
    /**
     * Returns a JSONObject with just the ID off of this
     * object.
     * 
     * @return  a JSONObject
     */
    public JSONObject getIdJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // Only the id is copied, under the same field name as in this model.
            obj.put(getIdFieldName(), getId());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        
        return obj;
    }
    
    /**
     * Returns a particular string at the top level of the object.
     * 
     * @param fieldName  The name of the field to pull out
     * 
     * @return  The String value of that field
     */
    protected String getString(String fieldName) {
        String result = null;
        if (mObj.has(fieldName)) {
            try {
                // org.json's getString coerces non-string values, such as numbers, to text.
                result = mObj.getString(fieldName);
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return result;
    }

    /**
     * Returns a particular string in the subobject.
     * 
     * @param group  The name of the subobject to traverse
     * @param fieldName  The name of the field within the subobject
     * 
     * @return  The string value of the desired field
     */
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
    
    /**
     * Returns a particular string in two layers of subobject.
     * This means you have a group of a group that ends in a value.
     * 
     * @param outerGroup  The outermost group to search
     * @param group  The inner group
     * @param fieldName   The field to extract
     * 
     * @return  the string value of the field
     */
    protected String getString(String outerGroup, String group, String fieldName) {
        try {
            // The outer group is read without a has check, so its absence is logged before null is
            // returned.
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
     * Returns a particular string by looking through each level in a list in order
     * to find a final string value to return.  If anything along the way fails,
     * null is returned
     * 
     * @param levels  a list of levels of subobjects to search down, ending
     *                in a key whose value is a string to return
     */
    protected String getString(String[] levels) {
    	String result = null;
    	try {
	    	if (levels.length != 0) {
	    		JSONObject currentJson = mObj;
	    		int currentLevel = 0;
	    		// Walks every level but the last as a nested object, e.g. {"a", "b", "c"} reads
	    		// mObj.a.b.c as a string. An empty array or a missing level returns null; a level
	    		// that is not an object is logged and also returns null.
	    		for (; currentLevel < levels.length - 1; ++currentLevel) {
	    			if (!currentJson.has(levels[currentLevel])) {
	    				return result;
	    			}
	    			currentJson = currentJson.getJSONObject(levels[currentLevel]);
	    		}
	    		
                // Here currentLevel equals levels.length - 1, the final key.
                if (currentJson.has(levels[currentLevel])) {
                    result = currentJson.getString(levels[currentLevel]);
                }
	    	}
    	} catch (JSONException e) {
    		LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
    	
    	return result;
    }

    /**
     * Returns a particular string at three levels of the obj.
     * This means going into a subobj within a subobj.
     * 
     * @param superGroup The group with the outer group in it.
     * @param outerGroup The second group
     * @param group  The inner group with the field
     * @param fieldName The name of the field
     * @return  The string within the final subobject
     */
    protected String getString(String superGroup, String outerGroup,
            String group, String fieldName) {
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
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        
        return null;
    }

    /**
     * Sets a particular string within a subobject
     * 
     * @param group  The outer group
     * @param fieldName The field to set
     * @param value The value to set this to
     */
    protected void set(String group, String fieldName, String value) {
        markChanged();
        try {
            JSONObject obj = getOrCreateGroup(group);

            obj.put(fieldName, value);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Gets a time object at the top level
     * 
     * @param fieldName the name of the field
     * 
     * @return  the time
     */
    protected Time getTime(String fieldName) {
        try {
            if (mObj.has(fieldName)) {
                return new Time(mObj.getString(fieldName));
            }
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return null;
    }    
    
    /**
     * Gets a time object from a subobject
     * 
     * @param group  Name of the subobject we are looking in
     * @param fieldName  The field to get our time out of
     * 
     * @return  The time object
     */
    protected Time getTime(String group, String fieldName) {
        try {
            // The group is read without a has check, so a missing group is logged and null is
            // returned.
            JSONObject obj = mObj.getJSONObject(group);
            if (obj.has(fieldName)) {
                return new Time(obj.getString(fieldName));
            }
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        
        return null;
    }
    
    
    /**
     * Sets a time field on a subobject
     * 
     * @param group   The subobject to nest under
     * @param fieldName  The field to set within the subobject
     * @param value  The value to set it to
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
    
    /**
     * Sets a time field at the top level of the structure
     * 
     * @param fieldName  The name of the field
     * @param value  What to set it to
     */
    protected void set(String fieldName, Time value) {
        markChanged();
        try {
            mObj.put(fieldName, value.getStorableString());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }     

    /**
     * Sets an int at a particular group
     * 
     * @param group The subobj name
     * @param fieldName The name of the field to set
     * @param value The value to set it to
     */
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
     * Sets a date to the provided group & field name
     */
    protected void set(String group, String fieldName, Date value) {
        markChanged();
        // Only the calendar day in the default time zone is stored; the time of day is lost.
        String dateStr = sDf.format(value);
        set(group, fieldName, dateStr);
    }
    
    private JSONObject getOrCreateGroup(String group) throws JSONException {
        JSONObject obj;
        // An existing group is reused, so setters add to it rather than replace it. A value there
        // that is not an object throws, and the caller logs it.
        if (mObj.has(group)) {
            obj = mObj.getJSONObject(group);
        } else {
            obj = new JSONObject();
            mObj.put(group, obj);
        }
        return obj;
    }

    
    /**
     * Pulls a date out of a top-level field in this object
     * 
     * @param fieldName  The name of the top-level field
     * @return A Date at that top-level field
     */
    protected Date getDate(String fieldName) {
        Date date = null;
        String dateStr = getString(fieldName);
        if (dateStr != null) {
            try {
                // DateFormat.parse reads from the start of the string and may ignore trailing
                // text, so a stored date-time also parses, with its time part dropped.
                date = sDf.parse(dateStr);
            } catch (ParseException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
            }
        }
        return date;
    }
    

    /**
     * Pulls a date out of the provided subobject
     * 
     * @param group  Name of the subobject to look into
     * @param fieldName   Name of the field to pull our date out of
     * @return    The date object.
     */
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

    protected Date getDate(String outerGroup, String group, int position,
            String objName, String fieldName) {
        if (mObj.has(outerGroup)) {
            try {
                JSONObject outer = mObj.getJSONObject(outerGroup);
                if (outer.has(group)) {
                    JSONArray array = outer.getJSONArray(group);
                    // The position must be below the array length; a larger position gives null.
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
     * Sets a date at the top level of the structure
     */
    protected void set(String fieldName, Date value) {
        markChanged();
        // As with the grouped setter, only the day is kept.
        String dateStr = sDf.format(value);
        set(fieldName, dateStr);
    }
    
    
    /**
     * Sets a date with no time to a field.  If a date object is not
     * passed we can do it this way.
     */
    protected void setDate(String fieldName, String value) {
        set(fieldName, value);
    }
    
    protected void setDateTime(String fieldName, Date value) {
        // Stored without a zone, so getDateTime reads it back in the default time zone.
        String dateStr = sDtf.format(value);
        set(fieldName, dateStr);
    }
    
    protected Date getDateTime(String fieldName) {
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
    
    /**
     * A third function that specifically parses a separate date and time.
     */
    protected Date getDateTime(String date, String time) {
        // The two parts are joined with a T to match sDtf, so date must be yyyy-MM-dd and time
        // HH:mm:ss. A null part becomes the text null, the parse fails and null is returned.
        String dateStr = date + "T" + time;
        Date dateObj = null;
        try {
            dateObj = sDtf.parse(dateStr);
        } catch (ParseException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with date", e);
        }
        return dateObj;
    }
    
    /**
     * Reads an int from the given field.
     * 
     * @param fieldName  The field to read from
     * 
     * @return  The int at that field, or -1 if it wasn't present or invalid
     */
    protected int getInt(String fieldName) {
        if (mObj.has(fieldName)) {
            try {
                return mObj.getInt(fieldName);
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        // -1 doubles as the not-found marker, so a stored -1 cannot be told apart from an absent
        // or invalid value; use hasValue when that matters.
        return -1;
    }
    
    /**
     * Reads an int from a subobject
     * 
     * @param group   The group we are nested under
     * @param fieldName  The field we will read, which must in the subobject.
     * @return   The int at that field, or -1 if it wasn't present or invalid
     */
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
    
    protected int getInt(String outerGroup, String group, String fieldName) {
        try {
            // A missing outerGroup throws here and is logged, unlike the two-level getters, which
            // check has first; the result is still -1.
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
        if (obj != null && obj.has(fieldName)) {
            try {
                return obj.getString(fieldName);
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    private JSONArray getJSONArray(String outerGroup, String group, int position, String fieldName) {
        JSONObject outer;
        // A null outerGroup reads fieldName at the top level and ignores group and position.
        // Otherwise fieldName is read from the object at that array position.
        if (outerGroup == null) {
            outer = mObj;
        } else {
            outer = getJSONObject(outerGroup, group, position);
        }
        if (outer != null && outer.has(fieldName)) {
            try {
                return outer.getJSONArray(fieldName);
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    protected JSONObject[] getObjectArray(String outerGroup, String group, int position, String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                // An element that is not an object throws, and the whole read returns null rather
                // than a partial array.
                JSONObject[] objects = new JSONObject[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); ++i) {
                    objects[i] = fieldArray.getJSONObject(i);
                }
                return objects;
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    protected String[] getStringArray(String outerGroup, String group, int position, String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                String[] ss = new String[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); ++i) {
                    ss[i] = fieldArray.getString(i);
                }
                return ss;
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    protected String[] getStringArray(String fieldName) {
        try {
            if (mObj.has(fieldName)) {
                JSONArray fieldArray = mObj.getJSONArray(fieldName);
                if (fieldArray != null) {
                    String[] ss = new String[fieldArray.length()];
                    for (int i = 0; i < fieldArray.length(); ++i) {
                        ss[i] = fieldArray.getString(i);
                    }
                    return ss;
                }
            }
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
        return null;
    }
    
    protected void setStringArray(String fieldName, String[] values) {
        markChanged();
        // The old field is removed first so that getOrCreateChildArray builds a fresh array
        // instead of appending to the existing one. A null values array leaves the field as an
        // empty array.
        mObj.remove(fieldName);
        JSONArray array = getOrCreateChildArray(fieldName);
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                array.put(values[i]);
            }
        }
    }
    
    protected void setObjectArray(String fieldName, Object[] values) {
        markChanged();
        mObj.remove(fieldName);
        JSONArray array = getOrCreateChildArray(fieldName);
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                // Elements are put as given, without conversion.
                array.put(values[i]);
            }
        }
    }
    
    protected int[] getIntArray(String outerGroup, String group, int position, String fieldName) {
        JSONArray fieldArray = getJSONArray(outerGroup, group, position, fieldName);
        if (fieldArray != null) {
            try {
                // An element that cannot be read as an int makes the whole read return null.
                int[] is = new int[fieldArray.length()];
                for (int i = 0; i < fieldArray.length(); ++i) {
                    is[i] = fieldArray.getInt(i);
                }
                return is;
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return null;
    }
    
    /**
     * Clears the given field within the group
     * 
     * @param group  Subgroup name that we are nested in
     * @param fieldName   Name of the field within the subgroup that we want to clear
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
    

    protected void set(String outerGroup, String group, String fieldName, int value) {
        markChanged();
        try {
            JSONObject outer = getOrCreateGroup(outerGroup);

            // The inner object is created when missing. An existing value that is not an object
            // throws and is logged, leaving the field unset.
            if (!outer.has(group)) {
                outer.put(group, new JSONObject());
            }
            JSONObject obj = outer.getJSONObject(group);
            obj.put(fieldName, value);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    

    protected void set(String outerGroup, String group, int position, String objName, String fieldName, String value) {
        markChanged();
        try {
            JSONObject outer = getOrCreateGroup(outerGroup);

            if (!outer.has(group)) {
                outer.put(group, new JSONArray());
            }
            JSONArray array = outer.getJSONArray(group);
            // Pads the array with empty objects until the position exists, e.g. length 1 and
            // position 3 appends three objects so that indices 1 to 3 are valid; the padding stays
            // in the JSON.
            while (array.length() <= position) {
                array.put(new JSONObject());
            }
            
            JSONObject groupObj = array.getJSONObject(position);
            
            JSONObject obj;
            // The named object at that position is created when missing and reused otherwise, so
            // other fields in it are kept.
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
    
    private void set(String outerGroup, String group, int position, String fieldName, Object value) {
        markChanged();
        try {
            JSONObject outer;
            // A null outerGroup writes the array at the top level of this object.
            if (outerGroup == null) {
                outer = mObj;
            } else {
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
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    protected void set(String outerGroup, String group, int position, String fieldName, int value) {
        set(outerGroup, group, position, fieldName, (Object)value);
    }
    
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
    
    protected void set(String outerGroup, String group, int position, String fieldName, int[] values) {
        markChanged();
        JSONArray valArray = new JSONArray();
        if (values != null) {
            for (int val : values) {
                valArray.put(val);
            }
        }
        set(outerGroup, group, position, fieldName, valArray);
    }


    protected void set(String outerGroup, String group, int position,
            String fieldName, String value) {
        set(outerGroup, group, position, fieldName, (Object)value);
    }
    
    protected boolean getBoolean(String fieldName) {
        return getBoolean(fieldName, false);
    }
    
    protected boolean getBoolean(String fieldName, boolean defaultVal) {
        boolean result = defaultVal;
        if (mObj.has(fieldName)) {
            try {
                // A JSON null value yields defaultVal rather than an error. A value that cannot be
                // read as a boolean is logged and also yields defaultVal.
                if (!JSONObject.NULL.equals(mObj.get(fieldName))) {
                    result = mObj.getBoolean(fieldName);
                }
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
        return result;
    }
    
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
        boolean result = false;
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
        
        return result;
    }
    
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
    
    
    protected JSONArray getOrCreateChildArray(String fieldName) {
        JSONArray jsonArray = null;
        try {
            // isNull is true both for a missing key and for a JSON null value, so a stored null is
            // replaced by a new empty array. A value that is not an array makes getJSONArray
            // throw, and null is returned.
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
    
    protected JSONArray getOrCreateChildArray(String group, String fieldName) {
        JSONArray jsonArray = null;
        try {
            // A missing group is created as an empty object; a group value that is not an object
            // is logged and null is returned.
            JSONObject grpObj = getOrCreateGroup(group);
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
     * Adds an id to the provided child array
     */
    protected void addChildToArray(String group, String fieldName, Model child) {
        markChanged();
        JSONArray ids = getOrCreateChildArray(group, fieldName);
        // Only the child's id is stored, not its JSON; belongsInParentArray reads arrays of this
        // form.
        ids.put(child.getId());
    }
    
    /**
     * Clears the provided children array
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
     * Clears the provided children array at the top level.
     */
    protected void clearChildArray(String fieldName) {
        markChanged();
        try {
            // The field gets a new array rather than an emptied one, so arrays fetched earlier
            // keep their old elements.
            JSONArray array = new JSONArray();
            mObj.put(fieldName, array);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    

    /**
     * Return all the children of a particular array.
     * 
     * @return A list of model objects
     */
    protected List<Model> getChildren(String fieldName, Class<? extends Model> model) {
        List<Model> children = new ArrayList<Model>();
        // Reading creates an empty array when the field is missing or JSON null; that write is not
        // marked as a change.
        JSONArray array = getOrCreateChildArray(fieldName);

        for (int i = 0; i < array.length(); ++i) {
            // Each element is built on its own, so a failing element is logged and skipped; the
            // list can then be shorter than the array, and its indices no longer match the
            // array's.
            try {
            /*
             * Of course, this assumes that each subclass of this class defines
             * exactly the constructor we are about to try.
             */
                JSONObject obj = (JSONObject) array.get(i);
                // getConstructor finds only public constructors, so each child class needs a
                // public (Model, JSONObject) constructor; this model is passed as the parent.
                Constructor<? extends Model> constructor = model.getConstructor(
                        Model.class, JSONObject.class);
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
    * Return all the children of a particular map.
     * 
     * @return A map of model objects keyed by their map key
     */
    protected Map<String, Model> getChildMap(String fieldName,
            Class<? extends Model> model, String keyFieldName) {
        Map<String, Model> children = new HashMap<String, Model>();
        // A single failing entry ends the whole loop, and the map then holds only the entries
        // built before it.
        try {
            // A missing map is created empty here and stays in the JSON, without marking this
            // model changed.
            JSONObject map = getOrCreateGroup(fieldName);
            @SuppressWarnings("unchecked")
            Iterator<String> itr = map.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object raw = map.get(key);
                JSONObject obj;
                // Values that are JSON objects are used directly, so keyFieldName is written into
                // the stored object itself. Any other value (an array, string or number) is
                // wrapped in a new object under the ARRAY key, so the same constructor can take
                // it.
                if (raw.getClass().equals(JSONObject.class)) {
                    obj = (JSONObject) raw;
                } else {
                    obj = new JSONObject();
                    obj.put(ARRAY, raw); // embed value
                }
                // The map key becomes a field of the child, e.g. key "k1" gives the child
                // keyFieldName = "k1"; an existing field of that name is overwritten.
                obj.put(keyFieldName, key);
                Constructor<? extends Model> constructor = model.getConstructor(
                        Model.class, JSONObject.class);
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
     * Return the child at a particular position in the array
     * 
     * @param fieldName   Name of the field containing the children
     * @param atIndex  The index within the list we want to return a child at.
     * @param model  The class of this model item.
     * @return   The model object.
     */
    protected Model getChild(String fieldName, Class<? extends Model> model,
            int atIndex) {
        List<Model> children = getChildren(fieldName, model);
        // The index is into the built list, not the raw array; an index past its end throws
        // IndexOutOfBoundsException.
        return children.get(atIndex);
    }
    
    /**
     * Returns the child with the specific id off of an array
     * 
     * @param fieldName    Name of the field containing the children
     * @param id  The id we are looking for
     * @param model   The class of this model item
     * @return   the model object
     */
    protected Model getChild(String fieldName, Class<? extends Model> model,
            String id) {
        List<Model> children = getChildren(fieldName, model);
        
        for (Model candidate : children) {
            // The first child with a matching id is returned; later duplicates are never reached.
            if (candidate.getId().equals(id)) {
                return candidate;
            }
        }
        return null;
    }
    
    
    /**
     * Return the model object stored in the given field
     * 
     * @param fieldName   Name of the field containing the model
     * @param model    The class of this model item.
     * @return   The model object, or null if it could not be built.
     */
    protected Model getModel(String fieldName, Class<? extends Model> model) {
        try {
            // A missing field or a non-object value is logged and gives null, as does a class
            // without a public (Model, JSONObject) constructor.
            JSONObject obj = mObj.getJSONObject(fieldName);

            Constructor<? extends Model> constructor = model.getConstructor(Model.class, JSONObject.class);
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
                // The child's own JSONObject is stored, not a copy, so later changes to the child
                // appear here too. Putting null removes the field in org.json.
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

    
    /**
     * Adds a model object to the provided child array at the
     * very end.
     * 
     * @param fieldName   the field name of the array
     * @param child  the model object to add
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
     * Adds a model object to the provided child array at a particular
     * index in the array
     * 
     * @param fieldName  The field name of the array
     * @param child    the Model object to add
     * @param position   the index in the array to add this
     */
    protected void addChild(String fieldName, Model child, int position) {
        markChanged();
        JSONArray array = getOrCreateChildArray(fieldName);
        int length = array.length();
        // Positions at or past the end append. Otherwise the array is rebuilt with the child
        // inserted, e.g. [a, b, c] with position 1 becomes [a, child, b, c]. The new array
        // replaces the field, so arrays fetched earlier no longer reflect it.
        if (position >= length) {
            addChild(fieldName, child);
        } else {
            try {
                JSONArray newArray = new JSONArray();
                int i;
                for (i = 0; i < position; ++i) {
                    newArray.put(array.opt(i));
                }
                // The child's JSONObject is inserted by reference, as in the appending overload.
                newArray.put(child.getJSONObject());
                for (i = position; i < length; ++i) {
                    newArray.put(array.opt(i));
                }
                
                this.mObj.put(fieldName, newArray);
            } catch (JSONException e) {
                LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
            }
        }
    }
    
    protected void addChildAtStart(String fieldName, Model child) {
        addChild(fieldName, child, 0);
    }
    
    
    protected void addChild(String group, String key, Model child) {
        markChanged();
        try {
            JSONObject map = getOrCreateGroup(group);
            map.put(key, child.getJSONObject());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    protected void removeChild(String fieldName, String objName) {
        try {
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
            for (int i = 0; i < existing.length(); ++i) {
                JSONObject obj = existing.getJSONObject(i);
                // Every element whose id field equals the child's id is dropped, so duplicates go
                // too. An element without that id field throws; the rebuild is then abandoned and
                // the stored array stays as it was.
                if (!obj.get(child.getIdFieldName()).equals(child.getId())) {
                    newArray.put(existing.get(i));
                }
            }
            mObj.put(fieldName, newArray);
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }

    /**
     * Remove a child of a given array at a particular index.
     * 
     * @param fieldName  the field name of the array
     * @param position   the index to remove the child from.
     */
    protected void removeChild(String fieldName, int position) {
        markChanged();
        try {
            JSONArray existing = getOrCreateChildArray(fieldName);
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < existing.length(); ++i) {
                // A position outside the array drops nothing, but the field is still replaced by a
                // copy and the model is marked changed.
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
     * Clears out all the children of this particular array.
     * 
     * @param fieldName  Name of the children array.
     */
    protected void clearChildren(String fieldName) {
        try {
            mObj.put(fieldName, new JSONArray());
        } catch (JSONException e) {
            LogUtils.log(MODEL_LOG_TAG, "problem with JSON", e);
        }
    }
    
    /**
     * Returns whether or not this item lives in the given parent array, meaning
     * it is rightfully its member.
     * 
     * @param ids
     */
    public boolean belongsInParentArray(
            JSONArray ids) {
        for (int i = 0; i < ids.length(); ++i) {
            try {
                // Each entry is compared with this model's id; an entry that cannot be read is
                // logged and the search goes on.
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
     * Marks this model object as having changed.
     */
    public void markChanged() {
        // Set by every setter in this class and cleared only by clearChanged.
        mFieldChanged = true;
    }
    
    public void clearChanged() {
        mFieldChanged = false;
    }
    
    /**
     * Returns whether this field has changed or not.
     */
    public boolean fieldChanged() {
        return mFieldChanged;
    }

    abstract static class Child extends Model {
        private Model mParent;
        
        protected Child(Model parent, JSONObject obj) {
            super(obj);
            
            setParent(parent);
        }
        
        /**
         * No parent is set here; setParent must be called before getParentId.
         */
        protected Child(JSONObject obj) {
            super(obj);
        }
        
        protected Child(Model parent) {
            // Model() runs first, giving an empty object with a random id, and mParent is still
            // null while it runs.
            setParent(parent);
        }
        
        protected Child(String json) {
            super(json);
        }
        
        protected Child() {
            
        }
        
        public String getParentId() {
            // Requires a parent; with none set, this throws NullPointerException.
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
