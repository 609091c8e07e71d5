package com.cyrazo.androidsony.model;

import android.content.Context;

import com.cyrazo.androidsony.util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions to convert JSON strings to model objects.
 */
public final class JsonUtils {

    /**
     * Tag passed to LogUtils for every conversion failure in this class.
     */
    private static final String LOG = "data";

    private JsonUtils() {
        // prevent instantiation
    }

    /**
     * Create a list of model objects from a JSONArray
     */
    public static List<ListModel<?>> jsonToModel(JSONArray aryItem, Class<? extends ListModel<?>> itemClass) {
        List<ListModel<?>> all = new ArrayList<ListModel<?>>();
        for (int i = 0; i < aryItem.length(); i++) {
            try {
                JSONObject obj = (JSONObject) aryItem.get(i);
                all.add(jsonToModel(obj, itemClass));
            } catch (JSONException e) {
                LogUtils.log(LOG, "problem converting JSON",
                        e);
            }
        }
        return all;
    }
    
    /**
     * Creates a model of the specified type by first parsing the string into
     * JSONObject, and then parsing the JSONObject
     * 
     * @param <T>
     * @param jsonStr
     * @param itemClass
     * @return A model of type T
     */
    public static <T> T jsonStringToModel(String jsonStr, Class<T> itemClass) {
        // No context and no upload, so failures are only logged locally.
        return jsonStringToModel(null, jsonStr, itemClass, false);
    }

    /**
     * Returns null when jsonStr cannot be parsed. With uploadJsonErrors set, the parse error is
     * also uploaded, which needs the context.
     */
    public static <T> T jsonStringToModel(Context context, String jsonStr, Class<T> itemClass, boolean uploadJsonErrors) {

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            if (uploadJsonErrors) {
                LogUtils.logAndUpload(context, LOG, "Error generating json object", e);
            } else {
                LogUtils.log(LOG, "Error generating json object", e);
            }
        }

        // Only a parsed object reaches the reflective step.
        return (jsonObj != null) ? jsonToModel(jsonObj, itemClass) : null;
    }
    
    /**
     * Creates a model of the specified type from a JSONObject
     * 
     * @param <T>
     * @param obj
     * @param itemClass
     * @return A model of the specified type
     */
    public static <T> T jsonToModel(JSONObject obj, Class<T> itemClass) {
        try {
            // getConstructor finds public constructors only.
            Constructor<T> cons = itemClass.getConstructor(JSONObject.class);
            return cons.newInstance(obj);
        } catch (SecurityException e) {
            LogUtils.log(LOG, "problem converting JSON", e);
        } catch (NoSuchMethodException e) {
            LogUtils.log(LOG, "problem converting JSON", e);
        } catch (InstantiationException e) {
            LogUtils.log(LOG, "problem converting JSON", e);
        } catch (IllegalAccessException e) {
            LogUtils.log(LOG, "problem converting JSON", e);
        } catch (InvocationTargetException e) {
            LogUtils.log(LOG, "problem converting JSON", e);
        }
        return null;
    }
    
}
