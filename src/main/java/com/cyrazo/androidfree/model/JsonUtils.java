/*
 * Turns JSON into model objects by reflection; each target class needs a public constructor that
 * takes a single JSONObject. Parse and construction failures are logged rather than thrown, and
 * give null.
 */
package com.cyrazo.androidfree.model;

import android.content.Context;

import com.cyrazo.androidfree.util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils
{

    private static final String LOG = "data";

    private JsonUtils()
    {
    }

    /**
     * Elements that cannot be read are logged and skipped. An element whose construction fails
     * adds null to the list instead.
     */
    @SuppressWarnings("unchecked")
    public static List<ListModel<?>> jsonToModel(
            JSONArray array,
            Class< ? extends ListModel<?>> model)
    {
        List<ListModel<?>> all = new ArrayList<ListModel<?>>();
        JSONObject obj;
        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                obj = (JSONObject) array.get(i);
                all.add(jsonToModel(obj, model));
            }
            catch (JSONException e)
            {
                LogUtils.log(LOG, "problem converting JSON", e);
            }
        }
        return all;
    }

    public static <T> T jsonStringToModel(
            String jsonString,
            Class<T> model)
    {
        return jsonStringToModel(null, jsonString, model, false);
    }

    /**
     * When uploadJsonErrors is true, the parse error is also uploaded through LogUtils with
     * context. The two-argument form passes a null context with uploading off.
     */
    public static <T> T jsonStringToModel(Context context,
            String jsonString,
            Class<T> model,
            boolean uploadJsonErrors)
    {
        JSONObject jo = null;
        try
        {
            jo = new JSONObject(jsonString);
        }
        catch (JSONException e)
        {
            if (uploadJsonErrors)
                LogUtils.logAndUpload(context, LOG, "Error generating json object",e);
            else
                LogUtils.log(LOG, "Error generating json object",e);
        }
        return jo != null ? jsonToModel(jo, model) : null;
    }

    /**
     * getConstructor finds only public constructors, so a missing or non-public JSONObject
     * constructor leads to NoSuchMethodException and null. Exceptions thrown inside the
     * constructor arrive wrapped in InvocationTargetException and are only logged.
     */
    public static <T> T jsonToModel(
            JSONObject json,
            Class<T> model)
    {
        try
        {
            Constructor<T> constructor = model.getConstructor(new Class[]
            { JSONObject.class });
            return constructor.newInstance(json);
        }
        catch (SecurityException e)
        {
            LogUtils.log(LOG, "problem converting JSON", e);
        }
        catch (NoSuchMethodException e)
        {
            LogUtils.log(LOG, "problem converting JSON", e);
        }
        catch (InstantiationException e)
        {
            LogUtils.log(LOG, "problem converting JSON", e);
        }
        catch (IllegalAccessException e)
        {
            LogUtils.log(LOG, "problem converting JSON", e);
        }
        catch (InvocationTargetException e)
        {
            LogUtils.log(LOG, "problem converting JSON", e);
        }
        return null;
    }
}
