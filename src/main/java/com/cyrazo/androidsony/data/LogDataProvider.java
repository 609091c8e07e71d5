package com.cyrazo.androidsony.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrazo.androidsony.data.rest.RestCaller;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.model.LogEntry;
import com.cyrazo.androidsony.model.Model;
import com.cyrazo.androidsony.util.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps recent log entries in the SharedPreferences file named after LogEntry. Each entry is
 * stored under its id, and a "sequence" key lists the ids in arrival order.
 */
public class LogDataProvider {

    protected static final String FIELD_SEQUENCE = "sequence";
    protected static final String LOG = "logProvider";
    protected static final int MAX_LOG_ENTRIES = 30;

    /**
     * Created eagerly and holds no state. Every call supplies its own Context.
     */
    private static LogDataProvider sInstance = new LogDataProvider();

    private LogDataProvider() {}

    public static LogDataProvider getInstance() {
        return sInstance;
    }

    public void log(Context context, String message, Throwable tr, boolean uncaught) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // tr must not be null, because its stack trace is written out here.
        tr.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        LogEntry le = new LogEntry(message, stacktrace);
        cacheObject(context, LogEntry.class.getName(), le);
        // The entry is cached locally first. Only uncaught errors are also sent to the server, and
        // a failed send is just logged.
        if (uncaught) {
            try {
                RestCaller.logError(context, message, stacktrace);
            } catch (IOException e) {
                LogUtils.log("LogDataProvider", "Error sending error", e);
            }
        }
    }

    public void log(Context context, String message) {
        // With no throwable, the message fills both the message and stack trace fields.
        LogEntry le = new LogEntry(message, message);
        cacheObject(context, LogEntry.class.getName(), le);
    }

    public List<Model> getLogEntries(Context context) {
        return getLocalCollection(context, LogEntry.class);
    }

    public void clearLogEntries(Context context) {
        clearCache(context, LogEntry.class);
    }

    /**
     * Store the Model in a <id,data> string in it's own preference file. We
     * also want to store the id in the proper place in the sequence cache.
     * 
     * @param context
     * @param type
     * @param model
     */
    protected void cacheObject(Context context, String type, Model model) {
        // The file is always the LogEntry one, whatever type is passed.
        SharedPreferences sharedPreferences = context.getSharedPreferences(LogEntry.class.getName(), Context.MODE_PRIVATE);
        Editor edit = sharedPreferences.edit();
        // Normally the file holds at most 30 entries plus the sequence key. Past 32 keys it is
        // wiped. An Editor applies clear before the puts of the same commit, so the new entry
        // survives.
        if (sharedPreferences.getAll().size() > MAX_LOG_ENTRIES + 2) {
            edit.clear();
        }
        // Logging an id again overwrites its stored data.
        edit.putString(model.getId(), model.getJSONString());
        // now we have stored the actual data we need to store the sequence of
        // the data
        cacheSequence(context, type, model, edit);
        edit.commit();
    }

    /**
     * @param context
     * @param classType
     */
    protected void clearCache(Context context, Class<? extends Model> classType) {
        Editor edit = context.getSharedPreferences(classType.getName(), Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Store the sequence of the data. This will be used later on when the UI
     * needs to display the data in the order it was received.
     * 
     * @param context
     * @param type
     * @param model
     * @param edit
     */
    private void cacheSequence(Context context, String type, Model model, Editor edit) {
        // save the sequence of this object.
        String sequence = context.getSharedPreferences(model.getClass().getName(), Context.MODE_PRIVATE).getString(FIELD_SEQUENCE, null);
        try {
            List<String> sequenceArray = new ArrayList<String>();
            JSONArray array;
            if (sequence != null) {
                array = new JSONArray(sequence);
            } else {
                array = new JSONArray();
            }
            for (int i = 0; i < array.length(); i++) {
                String id = array.getString(i);
                // An id already in the sequence leaves the order unchanged, though its data was
                // rewritten above.
                if (id.equals(model.getId())) {
                    // it looks like we already have this item. Don't update the
                    // sequence
                    return;
                }
                sequenceArray.add(id);
            }
            // we have not found this item. add it to the sequence array
            sequenceArray.add(model.getId());
            // now give the sequence array a size limit
            if (sequenceArray.size() > MAX_LOG_ENTRIES) {
                edit.remove(sequenceArray.get(0));
                sequenceArray.remove(0);
            }
            array = new JSONArray(sequenceArray);
            edit.putString(FIELD_SEQUENCE, array.toString());
        } catch (JSONException e) {
            LogUtils.log(context, "logProvider", "Problem parsing result", e);
        }
    }

    protected List<Model> getLocalCollection(Context context, Class<? extends Model> classType) {
        List<Model> resp = new ArrayList<Model>();
        SharedPreferences sp = context.getSharedPreferences(classType.getName(), Context.MODE_PRIVATE);
        // Without a sequence key the result is empty. A JSON error returns only the entries read
        // before it.
        String sequence = sp.getString(FIELD_SEQUENCE, null);
        if (sequence != null) {
            try {
                JSONArray array = new JSONArray(sequence);
                for (int i = 0; i < array.length(); i++) {
                    String id = array.getString(i);
                    Model obj = JsonUtils.jsonStringToModel(sp.getString(id, null), classType);
                    // Ids whose stored data yields no model are skipped.
                    if (obj != null) {
                        resp.add(obj);
                    }
                }
            } catch (JSONException e) {
                LogUtils.log(context, "logProvider", "Problem parsing result", e);
            }
        }
        return resp;
    }
}
