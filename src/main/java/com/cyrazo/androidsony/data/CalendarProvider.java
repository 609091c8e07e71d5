package com.cyrazo.androidsony.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyrazo.androidsony.cache.ResourceState;
import com.cyrazo.androidsony.cache.ResourceState.ChangeType;
import com.cyrazo.androidsony.cache.ResourceState.CoziDataType;
import com.cyrazo.androidsony.cache.ResourceState.ErrorStatus;
import com.cyrazo.androidsony.cache.TransactionCache;
import com.cyrazo.androidsony.data.rest.ResponseStatus;
import com.cyrazo.androidsony.data.rest.RestCaller;
import com.cyrazo.androidsony.data.rest.RestResponse;
import com.cyrazo.androidsony.data.rest.RestUtils;
import com.cyrazo.androidsony.model.BirthdaysDay;
import com.cyrazo.androidsony.model.CalendarDay;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.model.JsonUtils;
import com.cyrazo.androidsony.util.LogUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * An abstraction over both the calendar info stored on the server and any local changes that may have
 * been made on the device but have not been synced with server.
 * 
 * Data is managed via two intents, UPDATE_CALENDAR and PROCESS_LOCAL_CHANGES
 *
 */
public class CalendarProvider {

    /**
     * Formatters shared by every call. sDf builds full-date day keys and start-day strings.
     * sDmonth builds the per-month throttle key. sDtf parses the date in a natural language
     * response. sDmonthDay builds birthday keys, which have no year so one entry serves every
     * year.
     */
    private static final String LOG_TAG = "CalendarProvider";
    
    public static final String CALENDARITEM_ID = "id";
    
    public static final String MULTI_DAY = "multiday";
    
    public static final String START_DAY = "startDay";

    public static final String COMMAND_SELECTED_DAY = "selectedDay";
    
    private static final String NATURAL_PARSED_DATE = "ParsedDate";
    private static final String NATURAL_APPOINTMENT_CREATED = "AppointmentCreated";
    
    private static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat sDmonth = new SimpleDateFormat("yyyy-MM");
    private static final DateFormat sDtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat sDmonthDay = new SimpleDateFormat("MM dd");

    private static CalendarProvider sInstance = null;

    /**
     * Get's the one and only instance of CalendarProvider.
     * @param context
     *           a Context, its application Context is kept
     * @return
     *           the CalendarProvider
     */
    public static CalendarProvider getInstance(Context context) {
        // Created on first use, and the same instance is returned from then on.
        if (sInstance == null) {
            sInstance = new CalendarProvider(context);
        }
        return sInstance;
    }
    
    /**
     * Use getInstance() method
     * @param context
     */
    private CalendarProvider(Context context) {
        // Only the application context is kept, so this long-lived singleton never holds on to an
        // Activity.
        mContext = context.getApplicationContext();
        mUpdates = new HashMap<String, Long>();
    }
    
    private final Context mContext;
    
    /**
     * Get's the given date from the cache and triggers a refresh of the data
     * from the web API
     * @param day
     *          the date to get
     * @param calendarAPI
     *          which calendar API to call
     * @return
     *          the Day at the given date
     */
    public Day getDay(Date day, SelectedCalendarAPI calendarAPI) {
        return getDay(day, null, calendarAPI);
    }

    /**
     * Get's the given date from the cache and triggers a refresh of the data
     * from the web API, filtering on the given memberToShow
     * @param day
     *          the date to get
     * @param memberToShow
     *          return only calendar items shared by this member
     * @param calendarAPI
     *          which calendar API to call
     * @return
     *          the Day at the given date 
     */
    public Day getDay(Date day, HouseholdMember memberToShow, SelectedCalendarAPI calendarAPI) {
        // The day is always built from the cache and returned at once. A refresh from the web API
        // may be fired as a side effect, and it updates the cache later.
        Day resultDay = null;
        long freqOfCheck = 30 * 1000; // default to 30 seconds in millis
        boolean onlyBirthdays = SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarAPI);

        List<CalendarItem> mergedItems = getCalendarItems(day, memberToShow, CoziDataType.BIRTHDAYS_DAY);

        if (!onlyBirthdays) {
            List<CalendarItem> calItems = getCalendarItems(day, memberToShow, CoziDataType.CALENDAR_DAY);

            if (calItems != null) {
                if (mergedItems == null) {
                    mergedItems = new LinkedList<CalendarItem>();
                }
                mergedItems.addAll(calItems);
            } else {
                // Unless only birthdays are asked for, the day counts as uncached when its
                // calendar entry is missing, even if birthdays for that date are cached.
                mergedItems = null;
            }
        }

        if (mergedItems != null) {
            resultDay = new Day(day, mergedItems);
            // A cached day is rechecked at most every 4 × 30 000 = 120 000 ms (two minutes).
            freqOfCheck = 4 * freqOfCheck;
        }
        
        // if still nothing, then have an empty return object
        if (resultDay == null) {
            resultDay = new Day(day, null);
            // An uncached day is rechecked sooner: 2 × 10 × 1000 = 20 000 ms. The 30-second
            // default above is therefore never used as it stands.
            freqOfCheck = 2 * 10 * 1000; // reduce it a bit
        }

        checkForUpdate(day, freqOfCheck, calendarAPI);
        
        return resultDay;
    }
    
    /**
     * Get's the list of calendar items for the given day.  If a member filter is included
     * then only calendar items to which this member is invited will be returned
     * @param day   
     *              the day to get
     * @param memberToShow 
     *              the member to filter by
     * @param type
     *              calendar type (calendar or birthdays)
     * @return
     *              a list of calendar items.
     */
    private List<CalendarItem> getCalendarItems(Date day, HouseholdMember memberToShow, CoziDataType type) {
        // Calendar days are keyed by full date. Birthday days are keyed by month and day only, so
        // a birthday on any year's same date shares one entry.
        String daykey = sDf.format(day);
        String daykeyForItems = daykey;  // different form of the date for getting the calendar item
        Class<? extends CalendarDay> clazz = CalendarDay.class;
        if (CoziDataType.BIRTHDAYS_DAY.equals(type)) {
            daykey = sDmonthDay.format(day);
            clazz = BirthdaysDay.class;
        }
        
        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState r = cache.getResource(daykey);
        
        // Returns null when the day is not cached and an empty list when it is cached but has no
        // matching items. getDay relies on this difference.
        if (r != null) {
            CalendarDay cDay = r.getModel(clazz);
            if (cDay != null) {
                JSONArray items = cDay.getAppointmentDayInfo();
                List<CalendarItem> filteredCalendarItems = new LinkedList<CalendarItem>();
                
                if (items != null) {
                    for (int i=0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            String id = item.getString(CALENDARITEM_ID);
                            String startDay = daykeyForItems;
                            // Every day of a multi-day item reports the item's first day as its
                            // start day, not the day being read.
                            if (item.has(MULTI_DAY)) {
                                JSONObject multi = item.getJSONObject(MULTI_DAY);
                                startDay = multi.getString(START_DAY);
                            }
                            
                            // without a member filter show all items, otherwise only those
                            // the member or the whole household attends
                            CalendarItem ci = getCalendarItem(id, startDay);
                            if (ci != null) {
                                // With a member filter, the member's parent must be a Household,
                                // or the cast throws.
                                if ((memberToShow == null) || 
                                    (ci.hasAttendee(memberToShow)) ||
                                    (ci.hasAttendee(((Household)memberToShow.getParent()).getAllHouseholdMember()))) {
                                    filteredCalendarItems.add(ci);    
                                }
                                
                            }
                        } catch (JSONException e) {
                            // A malformed entry is logged and skipped, and the rest of the day is
                            // still read.
                            LogUtils.log(LOG_TAG, "problem with JSON", e);
                        }
                    } 
                }
            
                return filteredCalendarItems;
            }
        } 
        
        return null;
    }
    
    private Map<String, Long> mUpdates;

    // sees if we should fire an update intent for the given date
    private void checkForUpdate(Date day, long freqOfCheck, SelectedCalendarAPI calendarAPI) {
        String checkKey;
        if (SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarAPI)) {
            checkKey = "lastBirthdayUpdate";
        } else {
            checkKey = sDmonth.format(day);
        }
        
        // be careful of spawning too many of these
        Long last = mUpdates.get(checkKey);
        // An intent is sent when the key has never fired or its last send is older than
        // freqOfCheck. The time is recorded only after the intent is sent.
        if ((last == null) ||
            ((last + freqOfCheck) < System.currentTimeMillis())) {

            Intent srvIntent = new Intent();
            switch (calendarAPI) {
            case BIRTHDAYS_API: {
                srvIntent.setAction("com.cyrazo.androidsony.actions.UPDATE_CALENDAR_BIRTHDAYS");
                break;
            }
            case ALL_ITEMS_API: 
            default: {
                srvIntent.setAction("com.cyrazo.androidsony.actions.UPDATE_CALENDAR");
                break;
            }
            }
            srvIntent.putExtra("calDate", day.getTime());
            srvIntent.setClassName("com.cyrazo.androidsony",
                com.cyrazo.androidsony.service.CoziRestService.class.getName());
            mContext.startService(srvIntent);
            mUpdates.put(checkKey, System.currentTimeMillis());
        }
    }
    
    public void clearLastUpdateTimes() {
        mUpdates.clear();
    }

    /**
     * Let's the object know that it's okay to check for new data on the web API
     * for the given date. The client may get back old data that is then
     * refreshed.
     * 
     * @param day
     *            the date to check for on the server
     */
    public void refresh(Date day, SelectedCalendarAPI calendarAPI) {
        // Clearing every key first means the request below is always sent, whatever the month's
        // last send time.
        mUpdates.clear();
        checkForUpdate(day, 0, calendarAPI);
    }

    /**
     * Writes the item into its day entry in the cache so it shows before the server confirms it. A
     * missing day entry is created.
     */
    private void addToCalendarDay(Date calendarDate, CalendarItem item) {
        CalendarDay cDay = null;
        // birthday milestones appear on every year so our key is different
        String daykey = sDf.format(calendarDate);
        if (item.isBirthday()) {
            daykey = sDmonthDay.format(calendarDate);
        }

        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState r = cache.getResource(daykey);
        // Birthday day entries are read through CalendarDay here as well. Only their cache key and
        // data type differ.
        if (r != null) {
            cDay = JsonUtils.jsonStringToModel(r.getJson(), CalendarDay.class);
        } else {
            cDay = new CalendarDay(calendarDate);
            r = new ResourceState(daykey);
            if (item.isBirthday()) {
                r.setDataType(ResourceState.CoziDataType.BIRTHDAYS_DAY);
            } else {
                r.setDataType(ResourceState.CoziDataType.CALENDAR_DAY);
            }
            r.setJson(cDay.getJSONString());
            // The day entry itself is never queued as a change. Only the item resource carries
            // CREATE, UPDATE or DELETE.
            r.setChangeType(ChangeType.NONE);
        }

        if (cDay != null) {
            try {
                // If addItem throws, the day entry is still written back unchanged.
                cDay.addItem(item);
            } catch (JSONException e) {
                LogUtils.d(mContext, LOG_TAG, e.getMessage(), e);
            }
            r.setJson(cDay.getJSONString());
            cache.updateResource(r);
        }
    }

    /**
     * Does nothing when the day is not cached. There is nothing to remove from.
     */
    private void removeFromCalendarDay(Date calendarDate, CalendarItem item) {
        CalendarDay cDay = null;
        // birthday milestones appear on every year so our key is different
        String daykey = sDf.format(calendarDate);
        if (item.isBirthday()) {
            daykey = sDmonthDay.format(calendarDate);
        }

        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState r = cache.getResource(daykey);
        if (r != null) {
            cDay = JsonUtils.jsonStringToModel(r.getJson(), CalendarDay.class);

            if (cDay != null) {
                cDay.removeItem(item);
                r.setJson(cDay.getJSONString());
                cache.updateResource(r);
            }
        }
    }
    
    /**
     * Gets the cached calendar item with the given id, set to start on the given day
     * @param id
     *          the id of the calendar item
     * @param startDay
     *          the start day to set on the item
     * @return
     *          the item, or null if it is not cached or deleted from a day on or before startDay forward
     */
    private CalendarItem getCalendarItem(String id, String startDay) {
        // A forward delete hides the item on the selected day and every later day. Earlier days
        // still return it until the cache changes.
        ResourceState r = TransactionCache.getInstance(mContext).getResource(id);
        CalendarItem item = null;
        if (r != null) {
            if (ChangeType.DELETE.equals(r.getChangeType())) {
                Map<String, String> params = r.getParams();
                if ((params != null) && (params.size() > 0)) {
                    String extent = params.get(UpdateExtent.FORWARD
                            .getCommand());
                    if (UpdateExtent.FORWARD.getRestValue().equals(extent)) {
                        String selectedDay = params
                                .get(COMMAND_SELECTED_DAY);
                        try {
                            Date s = sDf.parse(selectedDay);
                            Date st = sDf.parse(startDay);
                            if (!st.before(s)) {
                                return null;
                            }
                        } catch (ParseException e1) {
                            LogUtils.d(mContext, LOG_TAG,
                                    e1.getMessage(), e1);
                        }
                    }
                }
            }
            
            // recurring items are copied before their start day is changed
            item = r.getModel(CalendarItem.class);
            // The copy is shallow. Nested JSON objects and arrays stay shared with the cached
            // model.
            if (item != null && item.isRecurring()) {
                JSONObject jo = item.getJSONObject();
                JSONObject newJo = new JSONObject();
                Iterator<String> keys = jo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        newJo.put(key, jo.get(key));
                    } catch (JSONException e) {
                        LogUtils.log("data", "Error copying json object", e);
                    }
                }
                item = new CalendarItem(newJo);
            }
            
            if (item != null) {
                item.setStartDay(startDay);
                item.clearChanged();
            }
        }

        return item;
    }
    
    /**
     * Gets the calendar item with the given id from the given day
     * @return the item or null if one cannot be found
     */
    public CalendarItem getCalendarItem(String id, Date rawDay, SelectedCalendarAPI calendarAPI) {
        CalendarItem result = null;
        // Goes through getDay, so it may also fire a throttled update request.
        Day d = getDay(rawDay, calendarAPI);
        if (d != null) {
            result = d.getCalendarItemById(id);
        }
        return result;
    }

    /**
     * Get's the list of calendar items that failed to update to the web API 
     * @return
     *      the list of update errors
     */
    public List<UpdateError> getFailedCalendarItemUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        return cache.getUpdateErrors(new ResourceState.CoziDataType[] {
                ResourceState.CoziDataType.CALENDAR_ITEM, 
                ResourceState.CoziDataType.BIRTHDAY_ITEM });
    }

    /**
     * Clear the list of errors due to updates to calendar items
     */
    public void clearFailedCalendarItemUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.clearFailedErrorStatus(new ResourceState.CoziDataType[] {
                ResourceState.CoziDataType.CALENDAR_ITEM, 
                ResourceState.CoziDataType.BIRTHDAY_ITEM });
    }
    
    /**
     * Creates a calendar item.  Eventually it will be pushed to the web API
     * @param item
     *       the calendar item to create
     * @param calendarAPI 
     *      which calendar API the object should belong to   
     */
    public void createCalendarItem(CalendarItem item, SelectedCalendarAPI calendarAPI) {
        // The item resource is queued as CREATE first. The day entries below only serve the local
        // display.
        ResourceState update = new ResourceState(item.getId());
        update.setChangeType(ChangeType.CREATE);
        if (item.isBirthday()) {
            update.setDataType(CoziDataType.BIRTHDAY_ITEM);
        } else {
            update.setDataType(CoziDataType.CALENDAR_ITEM);
        }
        update.setJson(item.getJSONString());
        // Queued items are ordered by start time.
        update.setSort(item.getStartDay().getTime());
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);

        // we need to create the separate calendar day objects here so that we can display immediately
        Date startDay = item.getStartDay();
        int span = item.getDateSpan();
        // A span below 1 is treated as 1, so a zero-span item still appears on its start day. A
        // span of 3 writes the start day and the next two days.
        if (span < 1) {
            span = 1;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDay);
        for (int i=0; i < span; i++) {
            addToCalendarDay(cal.getTime(), item);
            cal.add(Calendar.DATE, 1);
        }
        
        // need to trigger processing of changes
        processLocalChanges(calendarAPI);
    }

    /**
     * Update the calendar item
     * @param item
     *            the item to update
     * @param rawSelectedDay the day from which the pre-existing item is read
     * @param extent
     *            the scope of the change, either forward or the day
     * @param calendarAPI 
     *      which calendar API the object should belong to   
     */
    public void updateCalendarItem(CalendarItem item, Date rawSelectedDay, UpdateExtent extent, SelectedCalendarAPI calendarAPI) {
        // step 1 - get the pre-existing item
        String selectedDay = item.getOccurrenceStartDay();
        // When the old item cannot be found on that day, no day entries are touched, but the
        // update is still queued below.
        CalendarItem oldValue = getCalendarItem(item.getId(), rawSelectedDay, calendarAPI);
        if (oldValue != null) {
            Date oldStart = oldValue.getStartDay();
            int oldSpan = oldValue.getDateSpan();
            Date newStart = item.getStartDay();
            int newSpan = item.getDateSpan();
             
            // need to handle the case where the days changed!
            if ((!oldStart.equals(newStart)) || (oldSpan != newSpan)) {
                // step 2 - remove any old days
                int span = newSpan;
                if (span < 1) {
                    span = 1;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(oldStart);
                for (int i=0; i <= oldSpan; i++) {
                    removeFromCalendarDay(cal.getTime(), oldValue);
                    cal.add(Calendar.DATE, 1);
                }
                
                // step 3 - add any new
                cal.setTime(newStart);
                for (int i=0; i < span; i++) {
                    addToCalendarDay(cal.getTime(), item);
                    cal.add(Calendar.DATE, 1);
                }
            }
        }
        
        // 2) create the new value to start processing
        ResourceState update = new ResourceState(item.getId());
        update.setChangeType(ChangeType.UPDATE);
        if (item.isBirthday()) {
            update.setDataType(CoziDataType.BIRTHDAY_ITEM);
        } else {
            update.setDataType(CoziDataType.CALENDAR_ITEM);
        }
        update.setJson(item.getJSONString());
        Map<String, String> params = update.getParams();
        // The selected occurrence and the extent travel with the update, so the service knows
        // which occurrences the change covers.
        params.put(COMMAND_SELECTED_DAY, selectedDay);
        if (extent != null) {
            params.put(extent.getCommand(), extent.getRestValue());
        }
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);
        processLocalChanges(calendarAPI);
    }

    /**
     * Delete the calendar item
     * @param item
     *            the item to delete
     * @param extent
     *            the scope of the change, either forward or the day
     * @param calendarAPI 
     *      which calendar API the object should belong to   
     */
    public void deleteCalendarItem(CalendarItem item, UpdateExtent extent, SelectedCalendarAPI calendarAPI) {
        // Day entries are cleared only over the item's own start and span. A forward delete of a
        // recurring item is hidden on other days by the params below.
        String selectedDay = item.getOccurrenceStartDay();
        
        // remove the item from its calendar day objects here so that the change displays immediately
        Date startDay = item.getStartDay();
        int span = item.getDateSpan();
        if (span < 1) {
            span = 1;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDay);
        for (int i=0; i < span; i++) {
            removeFromCalendarDay(cal.getTime(), item);
            cal.add(Calendar.DATE, 1);
        }
        
        // need to pass along the selected day in order to know when to actually remove this item from the day
        ResourceState update = new ResourceState(item.getId());
        update.setChangeType(ChangeType.DELETE);
        if (item.isBirthday()) {
            update.setDataType(CoziDataType.BIRTHDAY_ITEM);
        } else {
            update.setDataType(CoziDataType.CALENDAR_ITEM);
        }
        update.setJson(item.getJSONString());
        Map<String, String> params = update.getParams();
        // getCalendarItem reads exactly these two params to hide a forward delete on later days
        // before the server confirms it.
        params.put(COMMAND_SELECTED_DAY, selectedDay);
        if (extent != null) {
            params.put(extent.getCommand(), extent.getRestValue());
        }
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);       
        processLocalChanges(calendarAPI);
    }
    
    /**
     * Each value is sent as the "extent" parameter. getCommand is the same key for all three
     * values, and getRestValue is the value sent.
     */
    public enum UpdateExtent {
        ALL {
            @Override
            public String getRestValue() {
                return "all";
            }
        },
        DAY {
            @Override
            public String getRestValue() {
                return "day";
            }
        },
        FORWARD {
            @Override
            public String getRestValue() {
                return "forward";
            }
        };
        
        public String getCommand() {
            return "extent";
        }
        
        public abstract String getRestValue();
    }
    
    /**
     * Chooses between the birthday and the general intents for both update and local-change
     * processing.
     */
    public enum SelectedCalendarAPI {
        ALL_ITEMS_API,
        BIRTHDAYS_API
    } 
    
    /**
     * Let's the background service handle any changes
     * @param calendarAPI 
     *      which calendar API the object should belong to   
     */
    private void processLocalChanges(SelectedCalendarAPI calendarAPI) {
        // Local edits make cached days stale, so every throttle key is dropped and the next getDay
        // refetches at once.
        clearLastUpdateTimes();
        // The stored reminders etag is dropped, so a cached reminders response is not reused after
        // this change.
        PendingRemindersProvider.deletePendingRemindersEtagFromPreferences(mContext);
        Intent srvIntent = new Intent();
        if (SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarAPI)) {
            srvIntent.setAction("com.cyrazo.androidsony.actions.PROCESS_LOCAL_BIRTHDAYS_CHANGES");
        } else {
            srvIntent.setAction("com.cyrazo.androidsony.actions.PROCESS_LOCAL_CHANGES");    
        }
        // The intent is explicit: it names the service class inside this package.
        srvIntent.setClassName("com.cyrazo.androidsony",
                com.cyrazo.androidsony.service.CoziRestService.class.getName());
        mContext.startService(srvIntent);
    }
    
    /**
     * Runs the natural language call in a background task
     * @param on 
     *        the handler that will handle the natural language update
     * @param text 
     *        the text to pass to the natural language function 
     * @param defaultDay 
     *        the Date that is passed along with the text
     */
    public void naturalLanguage(Handler on, String text, Date defaultDay) {
        // The order of these arguments must match the casts in doInBackground: context, text, day,
        // handler.
        NaturalLanguageTask task = new NaturalLanguageTask();
        task.execute(mContext, text, defaultDay, on);
    }
    
    /**
     * AsyncTask to call naturalLanguage. On post execute, the calendar is refreshed if an
     * appointment was created, and the parsed Date is sent to the handler if processing
     * was successful, otherwise the message carries null.
     */
    private class NaturalLanguageTask extends AsyncTask<Object, Object, ResponseStatus> {
        private Handler mHandler;     

        @Override
        protected ResponseStatus doInBackground(Object... params) {     
            // The handler is kept for onPostExecute. Without one, the result is discarded.
            mHandler = (Handler)params[3];
            ResponseStatus rs;
            try {
                RestResponse response = RestCaller.naturalLanguage((Context)params[0], (String)params[1], (Date)params[2]);
                rs = RestUtils.processResponseStatus(response);
            
            } catch (JSONException e) {
                // JSON and I/O failures become a FAILED status with the exception message. Any
                // other exception is not caught here.
                rs = new ResponseStatus();
                rs.setErrorStatus(ErrorStatus.FAILED);
                rs.setErrorMessage(e.getMessage());
                LogUtils.d((Context)params[0], LOG_TAG, e.getMessage(), e);
            } catch (IOException e) {
                rs = new ResponseStatus();
                rs.setErrorStatus(ErrorStatus.FAILED);
                rs.setErrorMessage(e.getMessage());
                LogUtils.d((Context)params[0], LOG_TAG, e.getMessage(), e);      
            }        
            return rs;
        }

        @Override
        protected void onPostExecute(ResponseStatus result) {           
            if (mHandler != null) {
                Message msg = new Message();
                if (ErrorStatus.SUCCESS.equals(result.getErrorStatus())) {
                    boolean appointmentCreated = false;
                    Date d = null;
                    try {
                        JSONObject ja = new JSONObject(result.getRestResponse().getOutput());
                        String dateString = ja.getString(NATURAL_PARSED_DATE);
                        d = sDtf.parse(dateString);
                        // This is read only after the date parsed. A bad date therefore leaves
                        // appointmentCreated false, and refresh is never called with a null date.
                        appointmentCreated = ja.getBoolean(NATURAL_APPOINTMENT_CREATED);
                    } catch (JSONException e) {
                        LogUtils.log(LOG_TAG, "Error generating json object", e);
                    } catch (ParseException e) {
                        LogUtils.log(LOG_TAG, "Error parsing date", e);
                    }
                    if (appointmentCreated) {
                        refresh(d, SelectedCalendarAPI.ALL_ITEMS_API);
                    }
                    // upon success return parsedDate from response as accepted date 
                    msg.obj = d;
                }                
                // what stays 0. obj holds the parsed date only on success. It is null on failure
                // or when the date could not be read.
                mHandler.sendMessage(msg);
            }
        }
    }
}
