/*
 * Read-only view of a JSON status document about this client app: a status string plus an optional
 * update link and update message. The id is a constant and the id setters ignore their input. The
 * update getters check that each value is present first and return null when it is absent.
 */
package com.cyrazo.androidsony.model;

import org.json.JSONObject;

public class ClientStatus extends Model {
    private static final String ID_CLIENT_STATUS = "clientStatusId";
    private static final String APP_STATUS = "appStatus";
    private static final String UPDATE_URL = "updateUrl";
    private static final String UPDATE_MESSAGING = "updateMessaging";
    private static final String TITLE = "title";
    private static final String TEXT = "text";

    /**
     * These are the status strings that getStatus is compared with.
     */
    public static final String STATUS_UNSUPPORTED = "unsupported";
    public static final String STATUS_UPDATE = "update";
    public static final String STATUS_CRITICAL_UPDATE = "criticalUpdate";
    public static final String STATUS_IMPORTANT_UPDATE = "importantUpdate";
    public static final String STATUS_CLIENT_DEPRECATED = "clientDeprecated";

    public static final String STATUS_SUPPORTED = "supported";

    public ClientStatus(JSONObject json) {
        super(json);
    }

    public ClientStatus(String json) {
        super(json);
    }

    /**
     * With no id field, getId returns a fixed constant.
     */
    @Override
    protected String getIdFieldName() {
        return null;
    }

    @Override
    public void setRandomId() {
        // no-op
    }

    @Override
    public void setId(String id) {
        // no-op
    }

    @Override
    public String getId() {
        return ID_CLIENT_STATUS;
    }

    public String getStatus() {
        return getString(APP_STATUS);
    }

    public String getupdateUrl() {
        // The hasValue check makes a missing URL come back as null.
        return hasValue(UPDATE_URL) ? getString(UPDATE_URL) : null;
    }

    public String getUpdateTitle() {
        // Reads the nested updateMessaging.title value, and gives null when either level is
        // missing.
        return hasValue(UPDATE_MESSAGING, TITLE) ? getString(UPDATE_MESSAGING, TITLE) : null;
    }

    public String getUpdateMessage() {
        return hasValue(UPDATE_MESSAGING, TEXT) ? getString(UPDATE_MESSAGING, TEXT) : null;
    }
}
