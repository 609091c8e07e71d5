/*
 * Photo child model holding a URL under an id field. Each constructor that takes JSON strips the
 * EXIF date, thumbnail size and md5 fields, so those values do not survive loading. The
 * no-argument constructor starts empty and strips nothing.
 */
package com.cyrazo.androidtmobile.model;

import org.json.JSONObject;

/**
 * Child object to store photos
 *
 */
public class Photo extends Model.Child {
	
	private static final String URL = "url";
	private static final String PHOTO_ID = "id";
	
	private static final String EXIF_DATE_TIME = "exifDateTimeOriginal";
	private static final String THUMB_SIZE = "thumbSize";
	private static final String MD5 = "md5";

	public Photo(JSONObject obj) {
		super(obj);
		hackRemoveFields();
	}
	public Photo(Model parent, JSONObject obj) {
		super(parent, obj);
		hackRemoveFields();
	}
	public Photo(String json) {
		super(json);
		hackRemoveFields();
	}
	public Photo() {
		
	}
	
	/**
	 * Drops the EXIF date, thumbnail size and md5 fields if present.
	 */
	private void hackRemoveFields() {
		if (hasValue(EXIF_DATE_TIME)) {
			clearField(EXIF_DATE_TIME);
		}
		if (hasValue(THUMB_SIZE)) {
			clearField(THUMB_SIZE);
		}
		if (hasValue(MD5)) {
			clearField(MD5);
		}
	}
	/**
	 * Photos use "id" as their id field.
	 */
	@Override
	protected String getIdFieldName() {
		return PHOTO_ID;
	}
	public void setUrl(String url) {
		set(URL, url);
	}
	public String getUrl() {
		return getString(URL);
	}
}
