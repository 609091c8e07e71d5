/*
 * Holds the server's status for this client as a JSON document with a fixed id. It carries a
 * status string to compare against the STATUS constants, an optional update link, and an optional
 * update title and text nested under one messaging object. Each optional getter checks hasValue
 * first and returns null when the value is absent.
 */
package com.cyrazo.android.model;

import org.json.JSONObject;

public class ClientStatus extends Model {

	private static final String ID_CLIENT_STATUS = "clientStatusId";
	private static final String APP_STATUS = "appStatus";
	private static final String UPDATE_URL = "updateUrl";
	private static final String UPDATE_MESSAGING = "updateMessaging";
	private static final String TITLE = "title";
	private static final String TEXT = "text";

	public static final String STATUS_SUPPORTED = "supported";
	public static final String STATUS_CLIENT_DEPRECATED = "clientDeprecated";
	public static final String STATUS_UNSUPPORTED = "unsupported";
	public static final String STATUS_UPDATE = "update";
	public static final String STATUS_IMPORTANT_UPDATE = "importantUpdate";
	public static final String STATUS_CRITICAL_UPDATE = "criticalUpdate";
	
	public ClientStatus(JSONObject obj) {
		super(obj);
	}
	
	public ClientStatus(String json) {
		super(json);
	}

	/**
	 * The id cannot change: both setters are no-ops and getId returns a constant.
	 */
	@Override
	public void setRandomId() {
		// We don't change the id.
	}
	
	@Override
	public void setId(String id) {
		// We don't change the id.
	}
	
	@Override
	public String getId() { 
		return ID_CLIENT_STATUS;
	}

	@Override
	protected String getIdFieldName() {
		return null;
	}

	public String getStatus() {
		return getString(APP_STATUS);
	}
	
	public String getupdateUrl() {
		return hasValue(UPDATE_URL) ? getString(UPDATE_URL) : null;
	}
	
	public String getUpdateTitle() {
		// Title and text are read by key path from inside the updateMessaging object.
		return hasValue(UPDATE_MESSAGING, TITLE) ? getString(UPDATE_MESSAGING, TITLE) : null;
	}
	
	public String getUpdateMessage() {
		return hasValue(UPDATE_MESSAGING, TEXT) ? getString(UPDATE_MESSAGING, TEXT) : null;
	}
}
