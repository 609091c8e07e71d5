/*
 * Wraps a photo's id and URL. Each JSON-based constructor drops the EXIF date, thumbnail size and
 * MD5 fields, so they do not stay in the model's JSON.
 */
package com.cyrazo.android.model;

import org.json.JSONObject;

public class Photo extends Model.Child
{
  private static final String PHOTO_ID = "id";
  private static final String URL = "url";
  private static final String THUMB_SIZE = "thumbSize";
  private static final String EXIF_DATE_TIME = "exifDateTimeOriginal";
  private static final String MD5 = "md5";

  public Photo()
  {
    super();
  }

  public Photo(JSONObject json)
  {
    super(json);

    hackRemoveFields();
  }

  public Photo(Model parent, JSONObject json)
  {
    super(parent, json);

    hackRemoveFields();
  }

  public Photo(String json)
  {
    super(json);

    hackRemoveFields();
  }

  /**
   * A field is cleared only when hasValue reports that it is present.
   */
  private void hackRemoveFields()
  {
    if (hasValue(EXIF_DATE_TIME))
    {
      clearField(EXIF_DATE_TIME);
    }

    if (hasValue(THUMB_SIZE))
    {
      clearField(THUMB_SIZE);
    }

    if (hasValue(MD5))
    {
      clearField(MD5);
    }
  }

  @Override
  protected String getIdFieldName()
  {
    return PHOTO_ID;
  }

  public void setUrl(String url)
  {
    set(URL, url);
  }

  public String getUrl()
  {
    return getString(URL);
  }
}
