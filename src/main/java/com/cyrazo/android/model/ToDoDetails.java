/*
 * Wraps the JSON details of a to-do together with a CalendarItem parent that is held in memory
 * rather than in JSON. It exposes the completion flag, the HTML text and the id of the first
 * parent list.
 */
package com.cyrazo.android.model;

import com.cyrazo.android.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDoDetails extends Model
{
  private static final String ID = "id";
  private static final String PARENTS = "parents";
  private static final String TEXT_HTML = "textHtml";
  private static final String COMPLETED = "completed";
  /**
   * Set only by the constructor and never written to the JSON.
   */
  private CalendarItem mParent;

  public ToDoDetails(JSONObject json, CalendarItem parent)
  {
    super(json);
    mParent = parent;
  }

  @Override
  protected String getIdFieldName()
  {
    return ID;
  }
  
  public CalendarItem getParent()
  {
    return mParent;
  }

  public boolean isCompleted()
  {
    return getBoolean(COMPLETED);
  }
  
  public String getTextHTML()
  {
    return getString(TEXT_HTML);
  }

  
  public String getListId()
  {
    JSONArray parents;
    try
    {
      parents = getJSONObject().getJSONArray(PARENTS);
      if (parents != null && parents.length() > 0)
      {
        // Only the first parent's "id" is used. An empty array yields null, and a missing
        // "parents" key or id is logged and also yields null.
        return parents.getJSONObject(0).getString("id");
      }
    }
    catch (JSONException e)
    {
      LogUtils.log("JSON", e.getMessage(), e);
    }
    return null;
  }

}
