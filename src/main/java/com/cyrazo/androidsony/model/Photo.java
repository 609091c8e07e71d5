/*
 * Represents one photo as a child model with an id and a URL. Each constructor that takes JSON
 * strips the EXIF date, thumbnail size and MD5 fields right after parsing, so those values do not
 * survive in this object. The no-argument constructor has nothing to strip.
 */
package com.cyrazo.androidsony.model;

import org.json.JSONObject;

/**
 * One photo and its metadata
 */
public class Photo extends Model.Child {

    private static final String MD5 = "md5";
    private static final String THUMB_SIZE = "thumbSize";
    private static final String EXIF_DATE_TIME = "exifDateTimeOriginal";
    private static final String URL = "url";
    private static final String PHOTO_ID = "id";

    public Photo(JSONObject obj) {
        super(obj);
        hackRemoveFields();
    }

    public Photo(Model parent, JSONObject json) {
        super(parent, json);
        hackRemoveFields();
    }

    public Photo(String json) {
        super(json);
        hackRemoveFields();
    }

    public Photo() {
        super();
    }

    /**
     * Each field is checked with hasValue before clearField, so absent fields are left untouched.
     */
    private void hackRemoveFields() {
        // if the json has any of these fields, make sure we do not keep them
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
