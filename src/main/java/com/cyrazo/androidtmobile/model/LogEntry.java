/*
 * Records a log message and stack trace for sending, together with a timestamp. The message
 * constructor stamps the current time; the JSON constructor keeps whatever timestamp the stored
 * record holds.
 */
package com.cyrazo.androidtmobile.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * Model class to represent a message and stacktrace to send
 *
 */
public class LogEntry extends Model {
	private static final String ID = "id";
	private static final String MESSAGE = "message";
	private static final String STACKTRACE = "stacktrace";
	private static final String TIMESTAMP = "timestamp";
	
	public LogEntry(String message, String stacktrace) {
		// The timestamp is set only here and has no public setter, so it always reflects when the
		// entry was built.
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
