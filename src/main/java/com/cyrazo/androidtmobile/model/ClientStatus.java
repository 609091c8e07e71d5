/*
 * Exposes an app status string meant to match one of the STATUS_ constants, plus an optional
 * update URL and a title and text nested under the update-messaging object. Its id is a constant,
 * and the id setters ignore input.
 */
package com.cyrazo.androidtmobile.model;

import org.json.JSONObject;

public class ClientStatus extends Model {

    private static final String ID_CLIENT_STATUS = "clientStatusId";
    private static final String APP_STATUS = "appStatus";
    private static final String UPDATE_URL = "updateUrl";
    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String UPDATE_MESSAGING = "updateMessaging";
    
    public static final String STATUS_SUPPORTED = "supported";
    public static final String STATUS_CLIENT_DEPRECATED = "clientDeprecated";
    public static final String STATUS_CRITICAL_UPDATE = "criticalUpdate";
    public static final String STATUS_IMPORTANT_UPDATE = "importantUpdate";
    public static final String STATUS_UNSUPPORTED = "unsupported";
    public static final String STATUS_UPDATE = "update";
    
    public ClientStatus(JSONObject obj) {
        super(obj);
    }

    public ClientStatus(String json) {
        super(json);
    }

    @Override
    protected String getIdFieldName() {
        return null;
    }

    @Override
    public void setRandomId() {
    }

    @Override
    public void setId(String id) {
    }

    @Override
    public String getId() {
        return ID_CLIENT_STATUS;
    }
    
    public String getStatus() {
        return getString(APP_STATUS);
    }
    
    /**
     * hasValue is checked first so that a missing field comes back as null.
     */
    public String getupdateUrl() {
        return (hasValue(UPDATE_URL)) ? getString(UPDATE_URL) : null; 
    }
    
    public String getUpdateTitle() {
        return (hasValue(UPDATE_MESSAGING, TITLE)) ? getString(UPDATE_MESSAGING, TITLE) : null;
    }
    
    public String getUpdateMessage() {
        return (hasValue(UPDATE_MESSAGING, TEXT)) ? getString(UPDATE_MESSAGING, TEXT) : null;
    }

}
