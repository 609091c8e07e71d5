/*
 * Holds one pending-reminders document: a start date, an end date and a "reminders" array, whose
 * elements it turns into Reminder objects on request. The document's id is a constant, so setId
 * and setRandomId do nothing and no id field name is given. Each Reminder wraps one array element
 * and exposes its UTC times and calendar item ids.
 */
package com.cyrazo.android.model;

import com.cyrazo.android.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingReminders extends Model
{
  public static final String ID_PENDING_REMINDERS            = "pendingRemindersId";

  private static final String START_DATE                     = "startDate";
  private static final String END_DATE                       = "endDate";
  private static final String REMINDERS                      = "reminders";

  public PendingReminders()
  {
    super();
  }

  public PendingReminders(JSONObject obj)
  {
    super(obj);
  }

  public PendingReminders(String json)
  {
    super(json);
  }

  /**
   * Every instance reports this same constant id, whatever its JSON contains.
   */
  @Override
  public String getId()
  {
    return ID_PENDING_REMINDERS;
  }

  @Override
  public void setRandomId()
  {
  }

  @Override
  public void setId(String id)
  {
    // ID is already defined
  }

  @Override
  protected String getIdFieldName()
  {
    return null;
  }

  public String getStartDate()
  {
    return getString(START_DATE);
  }

  public String getEndDate()
  {
    return getString(END_DATE);
  }

  public ArrayList<Reminder> getReminders()
  {
    // The null check guards the case where getOrCreateChildArray yields no array; in that case an
    // empty list is returned.
    JSONArray reminderJsonArray = getOrCreateChildArray(REMINDERS);
    ArrayList<Reminder> reminders = new ArrayList<Reminder>();
    if (reminderJsonArray != null)
    {
      for (int i = 0; i < reminderJsonArray.length(); i++)
      {
        JSONObject reminderObj;
        // An element that is not a JSON object is logged and skipped, so the result can be shorter
        // than the array. Each call builds fresh Reminder objects.
        try
        {
          reminderObj = reminderJsonArray.getJSONObject(i);
          reminders.add(new Reminder(reminderObj));
        }
        catch (JSONException e)
        {
          LogUtils.log("CalendarProvider", "problem with JSON", e);
        }
      }
    }
    return reminders;
  }

  /**
   * Reminder is an inner, non-static class, so creating one needs an enclosing PendingReminders
   * instance, as in getReminders.
   */
  public class Reminder extends Model
  {
    private static final String UTC_TIME = "utcTime";
    private static final String UTC_EVENT_TIME = "utcEventTime";
    private static final String CALENDAR_ITEM_ID = "calendarItemId";
    private static final String CALENDAR_ITEM_REMINDER_ID = "calendarItemReminderId";

    public Reminder(JSONObject reminderJson)
    {
      super(reminderJson);
    }

    @Override
    protected String getIdFieldName()
    {
      return null;
    }

    public String getUtcTime()
    {
      return getString(UTC_TIME);
    }

    public String getUtcEventTime()
    {
      return getString(UTC_EVENT_TIME);
    }

    public String getCalendarItemId()
    {
      return getString(CALENDAR_ITEM_ID);
    }

    public String getCalendarItemReminderId()
    {
      return getString(CALENDAR_ITEM_REMINDER_ID);
    }
  }
}
