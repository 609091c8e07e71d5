package com.cyrazo.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrazo.android.data.rest.RestCaller;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.model.LogEntry;
import com.cyrazo.android.model.Model;
import com.cyrazo.android.util.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages log entries stored on the local device.
 */
public class LogDataProvider {

	/**
	 * Preference key holding a JSON array of entry ids in the order they were cached. It sits in
	 * the same file as the entries.
	 */
	protected static final String FIELD_SEQUENCE = "sequence";
	/**
	 * Max number of messages to store in the local device cache.
	 */
	protected static final int MAX_LOG_ENTRIES = 30;

	protected static final String LOG = "logProvider";

	private static LogDataProvider sInstance = new LogDataProvider();

	private LogDataProvider() {
	}

	public static LogDataProvider getInstance() {
		return sInstance;
	}

	/**
	 * Insures logged exception insert includes both message and exception
	 * information (stack trace) to help determine if similar errors occur.
	 */
	public void log(Context context, String message, Throwable tr,
			boolean isUncaught) {
		// Log the error quickly to the device
		final Writer result = new StringWriter();
		// tr must be non-null. The entry is cached locally before any network call. Only uncaught
		// errors are sent, and a send failure is only logged.
		final PrintWriter printWriter = new PrintWriter(result);
		tr.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();

		LogEntry le = new LogEntry(message, stacktrace);
		cacheObject(context, LogEntry.class.getName(), le);
		if (isUncaught) {
			try {
				RestCaller.logError(context, message, stacktrace);
			} catch (IOException e) {
				LogUtils.log("LogDataProvider", "Error sending error", e);
			}
		}
	}

	/**
	 * Logs a message without stack trace.
	 * 
	 * @param context the android platform provided context
	 * @param message the message to log
	 */
	public void log(Context context, String message) {
		// With no stack trace, the message fills both fields of the entry.
		LogEntry le = new LogEntry(message, message);
		cacheObject(context, LogEntry.class.getName(), le);
	}

	/**
	 * Get all cached log entries.
	 * 
	 * @param ctx the android platform provided context
	 * @return the collection of log entries
	 */
	public List<Model> getLogEntries(Context ctx) {
		return getLocalCollection(ctx, LogEntry.class);
	}

	/**
	 * Clear all cached log entries.
	 * 
	 * @param ctx the android platform provided context
	 */
	public void clearLogEntries(Context ctx) {
		clearCache(ctx, LogEntry.class);
	}

	/**
	 * Stored the given object in the cache.
	 * 
	 * @param ctx the android platform provided context
	 * @param id the preferences name
	 * @param o the object to store
	 */
	protected void cacheObject(Context ctx, String id, Model o) {
		// Always writes to the LogEntry preference file; id is only passed on. The file holds up
		// to 30 entries plus the sequence key. Once it holds more than 32 keys, it is wiped before
		// this write is applied.
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(LogEntry.class.getName(),
				Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();

		// Lets prevent from bloating the device
		if (sharedPreferences.getAll().size() > MAX_LOG_ENTRIES + 2) {
			edit.clear();
		}
		edit.putString(o.getId(), o.getJSONString());
		cacheSequence(ctx, id, o, edit);
		edit.commit();
	}

	protected void clearCache(Context ctx, Class<? extends Model> oClass) {
		SharedPreferences sharedPreferences = ctx
				.getSharedPreferences(oClass.getName(), Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.clear();
		edit.commit();
	}

	/**
	 * Adds the given object's id to the cached sequence maintained by the
	 * device cache. This allows recovery of the cached objects in the order
	 * they were cached (chronologically)
	 * 
	 * @param ctx the android platform provided context
	 * @param id the preferences name
	 * @param o the cached object
	 * @param edit the editor receiving the changes
	 */
	private void cacheSequence(Context ctx, String id, Model o, Editor edit) {
		// An id already in the sequence leaves the sequence unchanged, though its entry was still
		// rewritten. Past 30 ids the oldest is dropped: a 31st id removes id 0 from the sequence
		// and deletes its stored entry.
		String sequence = ctx.getSharedPreferences(o.getClass().getName(), Context.MODE_PRIVATE)
				.getString(FIELD_SEQUENCE, null);

		try {
			List<String> ids = new ArrayList<String>();
			JSONArray array;
			if (sequence != null) {
				array = new JSONArray(sequence);
			} else {
				array = new JSONArray();
			}
			for (int i = 0; i < array.length(); i++) {
				String tid = array.getString(i);
				if (tid.equals(o.getId())) {
					return; // Already added
				}
				ids.add(tid);
			}
			ids.add(o.getId());
			if (ids.size() > MAX_LOG_ENTRIES) {
				String deleteid = ids.get(0);
				edit.remove(deleteid);
				ids.remove(0);
			}
			edit.putString(FIELD_SEQUENCE, new JSONArray(ids).toString());

		} catch (JSONException e) {
			LogUtils.log(ctx, LOG, "Problem parsing result", e);
		}
	}

	/**
	 * Returns the locally-cached objects of the given type in the order they
	 * were cached.
	 * 
	 * @return the collection of cached objects
	 */
	protected List<Model> getLocalCollection(Context ctx, Class<? extends Model> type) {
		// Ids whose entry is missing or does not parse are skipped. A malformed sequence is logged
		// and returns whatever was read before the error; it never returns null.
		List<Model> retval = new ArrayList<Model>();

		SharedPreferences sp = ctx.getSharedPreferences(type.getName(), Context.MODE_PRIVATE);
		String sequence = sp.getString(FIELD_SEQUENCE, null);
		if (sequence != null) {
			try {
				JSONArray array = new JSONArray(sequence);
				for (int i = 0; i < array.length(); i++) {
					String id = array.getString(i);
					Model o = JsonUtils.jsonStringToModel(sp.getString(id, null), type);
					if (o != null) {
						retval.add(o);
					}
				}
			} catch (JSONException e) {
				LogUtils.log(ctx, LOG, "Problem parsing result", e);
			}
		}
		return retval;
	}

}
