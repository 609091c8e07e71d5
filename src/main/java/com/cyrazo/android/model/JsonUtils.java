/*
 * Converts JSON into model objects by reflection, so each target class needs a public constructor
 * taking a JSONObject. The string and array entry points parse or pick out objects and then
 * delegate to jsonToModel(JSONObject, Class). Each caught failure is logged and turned into null,
 * or into a skipped element, instead of an exception.
 */
package com.cyrazo.android.model;

import android.content.Context;

import com.cyrazo.android.util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Utility methods for converting between JSON and client model objects */
public final class JsonUtils {
	
	private static final String LOG = "data";

	private JsonUtils() {
	}

	/**
	 * Elements whose get throws JSONException are logged and skipped. A failed construction still
	 * adds null to the list.
	 */
	public static List<ListModel<?>> jsonToModel(JSONArray array, Class<? extends ListModel<?>> model) {
		List<ListModel<?>> all = new ArrayList<ListModel<?>>();
		for (int i=0; i<array.length(); i++) {
			try {
				JSONObject obj = (JSONObject) array.get(i);
				all.add(jsonToModel(obj, model));
			} catch (JSONException e) {
				LogUtils.log(LOG, "problem converting JSON", e);
			}
		}
		return all;
	}

	public static <T> T jsonStringToModel(String json, Class<T> model) {
		return jsonStringToModel(null, json, model, false);
	}

	/**
	 * uploadJsonErrors chooses log-and-upload over plain logging for parse errors. Context is used
	 * only in that branch, which is why the two-argument form can pass null.
	 */
	public static <T> T jsonStringToModel(Context context, String json, Class<T> model, boolean uploadJsonErrors) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e) {
			if (uploadJsonErrors)
				LogUtils.logAndUpload(context, LOG, "Error generating json object", e);
			else
				LogUtils.log(LOG, "Error generating json object", e);
		}
		return jo != null ? jsonToModel(jo, model) : null;
	}

	public static <T> T jsonToModel(JSONObject obj, Class<T> model) {
		try {
			// getConstructor finds only public constructors. Exceptions thrown inside the
			// constructor arrive wrapped as InvocationTargetException and are logged like the
			// rest.
			Constructor<T> constructor = model.getConstructor(JSONObject.class);
			return constructor.newInstance(obj);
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
