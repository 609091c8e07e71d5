/*
 * Holds one log record (a message, an optional stack trace and a creation time) as keyed fields on
 * the Model base, read back through typed getters.
 */
package com.cyrazo.android.model;

import java.util.Date;

import org.json.JSONObject;

public class LogEntry extends Model {

    private static final String ID = "id";
    private static final String MESSAGE = "message";
    private static final String TIMESTAMP = "timestamp";
    private static final String STACKTRACE = "stacktrace";

    /**
     * Stamps the current time before storing either text, so the timestamp marks when the entry
     * was built, not when it is later read; the JSONObject constructor takes the timestamp from
     * the object instead.
     */
    public LogEntry(String message, String stacktrace) {
        setCurrentTimestamp();
        setMessage(message);
        setStacktrace(stacktrace);
    }

    public LogEntry(JSONObject obj) {
        super(obj);
    }

    @Override
    public String getIdFieldName() {
        return ID;
    }
    
    public void setMessage(String message) {
        set(MESSAGE, message);
    }
    
    public void setStacktrace(String stacktrace) {
        set(STACKTRACE, stacktrace);
    }
    
    private void setCurrentTimestamp() {
        setDateTime(TIMESTAMP, new Date());
    }
    
    public String getMessage() {
        return getString(MESSAGE);
    }
    
    public String getStacktrace() {
        return getString(STACKTRACE);
    }
    
    public Date getTimestamp() {
        return getDateTime(TIMESTAMP);
    }

}
