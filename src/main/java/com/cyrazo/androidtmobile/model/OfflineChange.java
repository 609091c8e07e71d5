/*
 * Describes a queued HTTP request as a model so it can be stored and replayed: a method, a path
 * and an optional JSON body. The method is held as an Apache HTTP client class name, and the
 * isHttp checks compare it against those names.
 */
package com.cyrazo.androidtmobile.model;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONObject;

public class OfflineChange extends Model {

	private final static String ID = "id";
	private final static String PATH = "path";
	private final static String JSON = "json";
	private final static String HTTP_METHOD = "httpMethod";
	
	public OfflineChange(String httpMethod, String path, String json) {
		setHTTPMethod(httpMethod);
		setPath(path);
		// A null body leaves the json field absent instead of storing a value.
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
		set(PATH, path);
	}
	public void setJSON(String json) {
		set(JSON, json);
	}
	public void setHTTPMethod(String httpMethod) {
		set(HTTP_METHOD, httpMethod);
	}
	public String getPath() {
		return getString(PATH);
	}
	public String getJSON() {
		return getString(JSON);
	}	
	public String getHTTPMethod() {
		return getString(HTTP_METHOD);
	}
	public boolean isHttpPut() {
		// The stored value must match the full class name, e.g.
		// "org.apache.http.client.methods.HttpPut". The method must be set, since equals is called
		// on it.
		return getHTTPMethod().equals(HttpPut.class.getName());
	}
	public boolean isHttpPost() {
		return getHTTPMethod().equals(HttpPost.class.getName());
	}
	public boolean isHttpDelete() {
		return getHTTPMethod().equals(HttpDelete.class.getName());
	}
}
