package com.cyrazo.androidtmobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrazo.androidtmobile.data.rest.RestCaller;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.model.LogEntry;
import com.cyrazo.androidtmobile.model.Model;
import com.cyrazo.androidtmobile.util.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps a local log of messages and errors, and sends uncaught errors to
 * the server.
 */

public class LogDataProvider {
	/**
	 * Entries are stored in the preference file named after LogEntry. A JSON "sequence" array
	 * keeps their ids in insertion order.
	 */
	protected static final String LOG = "logProvider";

	protected static final String FIELD_SEQUENCE = "sequence";

	/**
	 * Once the sequence exceeds this many ids, the oldest entry is dropped.
	 */
	protected static final int MAX_LOG_ENTRIES = 30;

	private static LogDataProvider sInstance = new LogDataProvider();

	/**
	 * Private constructor for the LogDataProvider.
	 */
	private LogDataProvider() {
	}

	/**
	 * Get the instance of the LogDataProvider
	 */
	public static LogDataProvider getInstance() {
		return sInstance;
	}

	/**
	 * Log an exception locally, and send it to the server if it was uncaught.
	 * @param context
	 * @param message
	 * @param tr
	 * @param isUncaught -- should this be uploaded immediately to the server.
	 */
	public void log(Context context, String message, Throwable tr, boolean isUncaught) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		// tr must not be null.
		tr.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		LogEntry le = new LogEntry(message, stacktrace);
		cacheObject(context, LogEntry.class.getName(), le);
		if (isUncaught) {
			try {
				// The upload runs on the calling thread. The entry is already cached, so an
				// IOException is only logged.
				RestCaller.logError(context, message, stacktrace);
			} catch (IOException e) {
				LogUtils.log("LogDataProvider", "Error sending error", e);
			}
		}
	}

	/**
	 * Log a message to the local log.
	 * @param context
	 * @param message
	 */
	public void log(Context context, String message) {
		// A plain message is stored as both message and stack text.
		LogEntry le = new LogEntry(message, message);
		cacheObject(context, LogEntry.class.getName(), le);
	}

	/**
	 * Get a list of local log entries
	 * @param context
	 * @return
	 */
	public List<Model> getLogEntries(Context context) {
		return getLocalCollection(context, LogEntry.class);
	}

	/**
	 * Clear the log entries.
	 * @param context
	 */
	public void clearLogEntries(Context context) {
		clearCache(context, LogEntry.class);
	}

	/**
	 * Put the object in the local cache and update the sequence of the
	 * identifiers for the collection
	 */
	protected void cacheObject(Context context, String prefs, Model model) {
		// Always writes to the LogEntry file. prefs is only passed on to cacheSequence.
		SharedPreferences sharedPreferences = context.getSharedPreferences(LogEntry.class.getName(), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		
		// Normally there are at most 31 keys: 30 entries plus the sequence. More than 32 clears
		// the whole file before this entry is added.
		if (sharedPreferences.getAll().size() > 32) {
			edit.clear();
		}
		
		edit.putString(model.getId(), model.getJSONString());
		cacheSequence(context, prefs, model, edit);
		edit.commit();
	}

	/**
	 * Clear all objects of the given type from the local cache
	 */
	protected void clearCache(Context context, Class<? extends Model> model) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(model.getName(), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.clear();
		edit.commit();
	}

	/*
	 * Update the sequence index for the collection that the model is part of.
	 */
	private void cacheSequence(Context context, String prefs, Model model, Editor edit) {
		SharedPreferences sharedPreferences;
		String sequence;
		// The sequence is read from the stored file, not from the pending edits in the editor.
		sharedPreferences = context.getSharedPreferences(model.getClass().getName(), Context.MODE_PRIVATE);
		sequence = sharedPreferences.getString(FIELD_SEQUENCE, null);
		try {
			List<String> ids = new ArrayList<String>();
			JSONArray array;
			if (sequence != null) {
				array = new JSONArray(sequence);
			} else {
				array = new JSONArray();
			}
			for (int i = 0; i < array.length(); i++) {
				String id = array.getString(i);
				if (id.equals(model.getId())) {
					// An id already in the sequence keeps its position; only its entry text is
					// rewritten.
					return;
				} else {
					ids.add(id);
				}
			}
			ids.add(model.getId());
			// For example, 30 ids plus a new one make 31. The first id and its entry are then
			// removed.
			if (ids.size() > MAX_LOG_ENTRIES) {
				edit.remove(ids.get(0));
				ids.remove(0);
			}
			edit.putString(FIELD_SEQUENCE, new JSONArray(ids).toString());
		} catch (JSONException e) {
			LogUtils.log(context, LOG, "Problem parsing result", e);
		}
	}

	/**
	 * Generic method for returning all of the objects available for a particular
	 * type.
	 */
	protected List<Model> getLocalCollection(Context context, Class<? extends Model> model) {
		// Entries are returned in sequence order. Ids whose entry is missing or unparseable are
		// skipped, and there is no error when nothing is stored.
		List<Model> objects = new ArrayList<Model>();
		SharedPreferences sp = context.getSharedPreferences(model.getName(), Context.MODE_PRIVATE);
		String sequence = sp.getString(FIELD_SEQUENCE, null);
		if (sequence != null) {
			try {
				JSONArray array = new JSONArray(sequence);
				for (int i = 0; i < array.length(); i++) {
					String id = array.getString(i);
					Model obj = (Model) JsonUtils.jsonStringToModel(sp.getString(id, null), model);
					if (obj != null) {
						objects.add((Model) obj);
					}
				}
			} catch (JSONException e) {
				LogUtils.log(context, LOG, "Problem parsing result", e);
			}
		}
		return objects;
	}
}
