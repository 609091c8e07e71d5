/*
 * Records one request that could not be sent (its HTTP method, path and optional JSON body) as
 * keyed fields on the Model base. The method is stored as an Apache HttpClient request class name,
 * and the isHttp checks compare it with the class names of HttpPut, HttpPost or HttpDelete.
 */
package com.cyrazo.androidsony.model;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONObject;

/**
 * A model for holding a change during a network outage
 *
 */
public class OfflineChange extends Model {
	
	private static final String ID = "id";
    private static final String PATH = "path";
    private static final String JSON = "json";
    private static final String HTTP_METHOD = "httpMethod";

    public OfflineChange(String method, String path, String json) {
        setHTTPMethod(method);
        setPath(path);
        // A null body is not written, so a change without a body leaves the json field unset.
        if (json != null) {
            setJSON(json);
        }
    }

    public OfflineChange(JSONObject obj) {
        super(obj);
    }

    @Override
    public String getIdFieldName() {
        return ID;
    }
    
    public void setPath(String path) {
    	set(OfflineChange.PATH, path);
    }
    
    public void setJSON(String json) {
    	set(OfflineChange.JSON, json);
    }
    
    public void setHTTPMethod(String method) {
        set(OfflineChange.HTTP_METHOD, method);
    }
    
    public String getPath() {
    	return getString(OfflineChange.PATH);
    }
    
    public String getJSON() {
    	return getString(OfflineChange.JSON);
    }

    public String getHTTPMethod() {
        return getString(OfflineChange.HTTP_METHOD);
    }
    
    /**
     * Expects the full class name, e.g. org.apache.http.client.methods.HttpPut; a short name such
     * as PUT matches none of the three checks.
     */
    public boolean isHttpPut() {
        return getHTTPMethod().equals(HttpPut.class.getName());
    }

    public boolean isHttpPost() {
        return getHTTPMethod().equals(HttpPost.class.getName());
    }

    public boolean isHttpDelete() {
        return getHTTPMethod().equals(HttpDelete.class.getName());
    }
}
