/*
 * Serves calendar days from the local TransactionCache and queues calendar edits for the
 * background service. A day is assembled from per-day index entries, which are year-less for
 * birthdays and dated for other items. Each appointment id in an entry is resolved to a cached
 * CalendarItem resource. Every getDay read also asks CoziRestService for a server update,
 * throttled through the in-memory mUpdates map. Create, update and delete write a change-typed
 * resource for the item, adjust the day entries it spans, then call processLocalChanges to start
 * the service. Natural-language entries are sent on an AsyncTask whose result goes to the caller's
 * Handler.
 */
package com.cyrazo.androidtmobile.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyrazo.androidtmobile.cache.ResourceState;
import com.cyrazo.androidtmobile.cache.TransactionCache;
import com.cyrazo.androidtmobile.data.rest.ResponseStatus;
import com.cyrazo.androidtmobile.data.rest.RestCaller;
import com.cyrazo.androidtmobile.data.rest.RestResponse;
import com.cyrazo.androidtmobile.data.rest.RestUtils;
import com.cyrazo.androidtmobile.model.BirthdaysDay;
import com.cyrazo.androidtmobile.model.CalendarDay;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.model.JsonUtils;
import com.cyrazo.androidtmobile.service.CoziRestService;
import com.cyrazo.androidtmobile.util.LogUtils;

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
 * Provides calendar days and calendar items from the local cache and
 * requests updates of the calendar data from the server.
 */
public class CalendarProvider {
    private static final String LOG_TAG = "CalendarProvider";

    /**
     * Params key under which queued updates and deletes store the start day of the occurrence the
     * user selected.
     */
    public static final String COMMAND_SELECTED_DAY = "selectedDay";
    public static final String CALENDARITEM_ID = "id";
    private static final String NATURAL_APPOINTMENT_CREATED = "AppointmentCreated";
    private static final String NATURAL_PARSED_DATE = "ParsedDate";

    /**
     * Cache keys: sDf gives the dated key for regular items, while sDmonthDay drops the year so
     * one birthday entry serves that day in every year. sDmonth keys the update throttle per
     * month, and sDtf parses the natural-language reply date.
     */
    private static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat sDmonth = new SimpleDateFormat("yyyy-MM");
    private static final DateFormat sDtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat sDmonthDay = new SimpleDateFormat("MM dd");

    private final Context mContext;
    /**
     * Throttle map from a month key, or the single birthday key, to the System.currentTimeMillis()
     * of the last update request sent to the service; it lives only in memory.
     */
    private Map<String,Long> mUpdates;

    private static CalendarProvider sInstance = null;

    /**
     * Lazily creates the singleton; only the first call's context is used and later arguments are
     * ignored.
     */
    public static CalendarProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarProvider(context);
        }
        return sInstance;
    }

    private CalendarProvider(Context context) {
        // Keeps the application context so the process-wide singleton holds no reference to a
        // caller's Activity.
        mContext = context.getApplicationContext();
        mUpdates = new HashMap<String,Long>();
    }

    /**
     * Return the data for a calendar day using all available data
     * @param date the day to return with the calendar items
     * @param calendarApi The type of the dataset to return
     * @return the day with its calendar items; never null.
     */
    public Day getDay(Date date, SelectedCalendarAPI calendarApi) {
        return getDay(date, null, calendarApi);
    }

    /**
     * Return the events for a calendar day filtered using an attendee
     * @param date the day to return with the calendar items
     * @param member if not null, event items are filtered to the member
     * @param calendarApi The type of the dataset to return
     * @return the day with its calendar items; never null.
     */
    public Day getDay(Date date, HouseholdMember member, SelectedCalendarAPI calendarApi) {
        Day day = null;
        // Birthday items are always read; other items are added unless only birthdays were asked
        // for.
        boolean birthdaysOnly = SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi);
        long refreshFreq = 30000l;
        List<CalendarItem> 
            calendarItems = getCalendarItems(date, member, ResourceState.CoziDataType.BIRTHDAYS_DAY);
        if (!birthdaysOnly) {
            List<CalendarItem> 
                genCalItems = getCalendarItems(date, member, ResourceState.CoziDataType.CALENDAR_DAY);
            if (genCalItems != null) {
                if (calendarItems == null) {
                    calendarItems = new LinkedList<CalendarItem>();
                }
                calendarItems.addAll(genCalItems);
            } else {
                // When the dated entry for the day is not cached, any birthdays found are dropped
                // too, so the day counts as not loaded and gets the shorter refresh interval
                // below.
                calendarItems = null;
            }
        }
        if (calendarItems != null) {
            day = new Day(date, calendarItems);
            // Loaded days ask for a server update at most every 120 seconds, unloaded ones every
            // 20. For example, a loaded day read at t=0 sends a request; another loaded day of the
            // same month read at t=60s sends none, one read at t=121s does, and an unloaded day
            // read at t=60s would send one since 20s had passed.
            refreshFreq = 120000l;
        }
        if (day == null) {
            // getDay never returns null; an empty Day with null items stands for data not yet
            // cached.
            day = new Day(date, null);
            refreshFreq = 20000l;
        }
        checkForUpdate(date, refreshFreq, calendarApi);
        return day;
    }

    /**
     * Returns null when the day's index entry or its model is not in the cache, and an empty list
     * when the entry exists with no matching items; getDay relies on this difference.
     */
    private List<CalendarItem> getCalendarItems(Date date, HouseholdMember member, ResourceState.CoziDataType calendarDayType) {
        String dateKey = sDf.format(date);
        String itemDateKeyWithYear = dateKey;

        Class<? extends CalendarDay> calendarDayClass = CalendarDay.class;
        if (ResourceState.CoziDataType.BIRTHDAYS_DAY.equals(calendarDayType)) {
            // Birthday entries are looked up by month and day only, but itemDateKeyWithYear keeps
            // the requested year as the occurrence start day.
            dateKey = sDmonthDay.format(date);
            calendarDayClass = BirthdaysDay.class;
        }

        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState r = cache.getResource(dateKey);
        if (r != null) {
            CalendarDay
                calDay = r.getModel(calendarDayClass);
            if (calDay != null) {
                JSONArray dayInfo = calDay.getAppointmentDayInfo();
                List<CalendarItem> list = new LinkedList<CalendarItem>();
                if (dayInfo != null) {
                    for (int i = 0; i < dayInfo.length(); i++) {
                        try {
                            JSONObject itemObj = dayInfo.getJSONObject(i);
                            String itemId = itemObj.getString(CALENDARITEM_ID);
                            String itemDateKey = itemDateKeyWithYear;
                            // An item spanning several days is listed on each of them, but its
                            // occurrence starts on the multiday start day, so that key is used
                            // instead of the day being read.
                            if (itemObj.has(MULTI_DAY)) {
                                JSONObject multiday = itemObj.getJSONObject(MULTI_DAY);
                                itemDateKey = multiday.getString(START_DAY);
                            }
                            CalendarItem calendarItem = getCalendarItem(itemId, itemDateKey);
                            if (calendarItem != null) {
                                // With a member given, the item is kept if that member attends or
                                // if it has as attendee what the member's parent Household returns
                                // from getAllHouseholdMember; the parent must be a Household or
                                // the cast throws.
                                if (member == null || 
                                    calendarItem.hasAttendee(member) || 
                                    calendarItem.hasAttendee(
                                        ((Household)member.getParent()).getAllHouseholdMember())) {
                                    list.add(calendarItem);
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.log("CalendarProvider", "problem with JSON", e);
                        }
                    }
                }
                return list;
            }
        }
        return null;
    }

    private void checkForUpdate(Date date, long refreshFreq, SelectedCalendarAPI calendarApi) {
        // Birthdays share one throttle key for all dates, while other items are throttled per
        // month, so every day of a month shares one request time.
        String lastTimeKey;
        if (SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
            lastTimeKey = "lastBirthdayUpdate";
        } else {
            lastTimeKey = sDmonth.format(date);
        }
        Long l = mUpdates.get(lastTimeKey);
        // Fires when no request was recorded for the key or the last one is more than refreshFreq
        // milliseconds old.
        if (l == null || (l + refreshFreq) < System.currentTimeMillis()) {
            Intent intent = new Intent();
            switch(calendarApi) {
               case BIRTHDAYS_API:
                   intent.setAction("com.cyrazo.androidtmobile.actions.UPDATE_CALENDAR_BIRTHDAYS");
                   break;
                default:
                    intent.setAction("com.cyrazo.androidtmobile.actions.UPDATE_CALENDAR");
                    break;
            }
            // Sends the requested day as epoch milliseconds; the service is addressed by explicit
            // class name within the app's package.
            intent.putExtra("calDate", date.getTime());
            intent.setClassName(
                "com.cyrazo.androidtmobile", 
                CoziRestService.class.getName());
            mContext.startService(intent);
            // The time is stored when the request is sent, not when the service finishes, so reads
            // during a slow fetch do not send another.
            mUpdates.put(lastTimeKey, System.currentTimeMillis());
        }
    }

    /**
     * Clear the refresh flags for the data.
     */
    public void clearLastUpdateTimes() {
        mUpdates.clear();
    }

    /**
     * Force a remote refresh of the data.
     * @param date the month to refresh
     */
    public void refresh(Date date, SelectedCalendarAPI calendarApi) {
        // Clearing every key makes the check below fire regardless of timing, and also lets the
        // next read of any other month fetch again.
        mUpdates.clear();
        checkForUpdate(date, 0l, calendarApi);
    }

    /**
     * Adds the item to the cached index entry of one day, creating the entry with change type NONE
     * when it is missing; birthdays go to the year-less key. If the stored JSON cannot be turned
     * into a CalendarDay, nothing is written.
     */
    private void addToCalendarDay(Date date, CalendarItem item) {

        String id = sDf.format(date);
        if (item.isBirthday()) {
            id = sDmonthDay.format(date);
        }

        TransactionCache cache = TransactionCache.getInstance(mContext);
        CalendarDay day;
        ResourceState r = cache.getResource(id);
        if (r != null) {
            day = JsonUtils.jsonStringToModel(r.getJson(), CalendarDay.class);
        } else {
            day = new CalendarDay(date);
            r = new ResourceState(id);
            if (item.isBirthday()) {
                r.setDataType(ResourceState.CoziDataType.BIRTHDAYS_DAY);
            } else {
                r.setDataType(ResourceState.CoziDataType.CALENDAR_DAY);
            }
            r.setJson(day.getJSONString());
            r.setChangeType(ResourceState.ChangeType.NONE);
        }
        if (day != null) {
            try {
                day.addItem(item);
            } catch (JSONException e) {
                LogUtils.d(mContext, "CalendarProvider", e.getMessage(), e);
            }
            r.setJson(day.getJSONString());
            cache.updateResource(r);
        }        
    }

    /**
     * Removes the item from an existing day entry; a day with no cached entry is left alone.
     */
    private void removeFromCalendarDay(Date date, CalendarItem item) {

        String id = sDf.format(date);
        if (item.isBirthday()) {
            id = sDmonthDay.format(date);
        }

        TransactionCache cache = TransactionCache.getInstance(mContext);
        ResourceState r = cache.getResource(id);
        if (r != null) {
            CalendarDay day = JsonUtils.jsonStringToModel(r.getJson(), CalendarDay.class);
            if (day != null) {
                day.removeItem(item);
                r.setJson(day.getJSONString());
                cache.updateResource(r);
            }
        }        
    }

    /**
     * Resolves a cached item and stamps it with the start day of the occurrence being shown. An
     * item queued for DELETE with the FORWARD extent is compared against the params
     * deleteCalendarItem stored; other deletes fall through to the model.
     */
    private CalendarItem getCalendarItem(String id, String startDayStr) {
        CalendarItem model = null;
        ResourceState r = TransactionCache.getInstance(mContext).getResource(id);
        if (r != null) {
            if (ResourceState.ChangeType.DELETE.equals(r.getChangeType())) {
                Map<String,String> params = r.getParams();
                if (params != null && params.size() > 0) {
                    String extent = params.get(UpdateExtent.FORWARD.getCommand());
                    if (UpdateExtent.FORWARD.getRestValue().equals(extent)) {
                        String selectedDay = params.get(COMMAND_SELECTED_DAY);
                        try {
                            Date selDate = sDf.parse(selectedDay);
                            Date startDate = sDf.parse(startDayStr);
                            // deleted from the selected day forward: hide occurrences on or after that day
                            if (!startDate.before(selDate)) {
                                return null;
                            }
                        } catch (ParseException e1) {
                            LogUtils.d(mContext, "CalendarProvider", e1.getMessage(), e1);
                        }
                    }
                }
            }
            model = r.getModel(CalendarItem.class);
            // A recurring item has one cached resource for all occurrences, so its top-level keys
            // are copied into a new JSONObject before setStartDay; nested values are still shared
            // with the cached object.
            if (model != null && model.isRecurring()) {
                JSONObject calItemJsonObj = model.getJSONObject();
                JSONObject newItemJsonObj = new JSONObject();
                Iterator<String> names = calItemJsonObj.keys();
                while (names.hasNext()) {
                    String key = names.next();
                    try {
                        newItemJsonObj.put(key, calItemJsonObj.get(key));
                    } catch (JSONException e) {
                        LogUtils.log("data", "Error copying json object", e);
                    }
                }
                model = new CalendarItem(newItemJsonObj);
            }
            if (model != null) {
                model.setStartDay(startDayStr);
                model.clearChanged();
            }
        }
        return model;
    }

    /**
     * Return a single calendar item
     * @param id The unique id of the item to return
     * @param selectedDay the day for recurring items with populated calendar data
     * @param calendarApi The type of the dataset to return
     * @return a calendar item or null if the item does not exist
     */
    public CalendarItem getCalendarItem(String id, Date selectedDay, SelectedCalendarAPI calendarApi) {
        // Builds the whole day, which may also send an update request, and picks the item by id,
        // so a recurring item carries the selected occurrence's start day.
        Day d = getDay(selectedDay, calendarApi);
        return d != null ? d.getCalendarItemById(id) : null;
    }

    /**
     * Returns the items that have failed to sync with the server.
     * @return a list of UpdateError objects.
     */
    public List<UpdateError> getFailedCalendarItemUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        return cache.getUpdateErrors(new ResourceState.CoziDataType [] {
                ResourceState.CoziDataType.CALENDAR_ITEM,
                ResourceState.CoziDataType.BIRTHDAY_ITEM
            });
    }

    /**
     * Clears the list of failed updates.
     * 
     * Use the getFailedCalendarItemUpdates method to return the failed changes.
     */
    public void clearFailedCalendarItemUpdates() {
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.clearFailedErrorStatus(new ResourceState.CoziDataType [] {
                ResourceState.CoziDataType.CALENDAR_ITEM,
                ResourceState.CoziDataType.BIRTHDAY_ITEM
            });
    }

    /**
     * Creates a new calendar item. 
     * @param calendarItem the populated calendar item.
     * @param calendarApi The type of the dataset to process.
     */
    public void createCalendarItem(CalendarItem calendarItem, SelectedCalendarAPI calendarApi) {

        // Queues the new item as a CREATE resource keyed by its id and sorted by start time,
        // before listing it in the day entries.
        ResourceState update = new ResourceState(calendarItem.getId());
        update.setChangeType(ResourceState.ChangeType.CREATE);
        if (calendarItem.isBirthday()) {
            update.setDataType(ResourceState.CoziDataType.BIRTHDAY_ITEM);
        } else {
            update.setDataType(ResourceState.CoziDataType.CALENDAR_ITEM);
        }
        update.setJson(calendarItem.getJSONString());
        update.setSort(calendarItem.getStartDay().getTime());
        
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);

        Date day = calendarItem.getStartDay();
        int origDaySpan = calendarItem.getDateSpan();
        int daySpan = origDaySpan;
        // A span below one still places the item on its start day; a span of 3 adds it to the
        // start day and the two days after.
        if (daySpan < 1) daySpan = 1;

        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        for (int i=0;i<daySpan;i++) {
            addToCalendarDay(cal.getTime(), calendarItem);
            cal.add(Calendar.DATE, 1);
        }

        processLocalChanges(calendarApi);
    }

    /**
     * Update a calendar item
     * @param calendarItem the item to be updates
     * @param selectedDay the current day for editing recurring days successors
     * @param extent the range of days to update. The daySpan is always updated.
     * @param calendarApi The type of the dataset to return
     */
    public void updateCalendarItem(CalendarItem calendarItem, Date selectedDay, UpdateExtent extent, 
            SelectedCalendarAPI calendarApi) {

        String selectedDayStr = calendarItem.getOccurrenceStartDay();

        // Looks up the stored version on the selected day; if it is not listed there, the day
        // entries are not touched but the update is still queued.
        CalendarItem old = getCalendarItem(calendarItem.getId(), selectedDay, calendarApi);
        if (old != null) {
            Date oldStartDay = old.getStartDay();
            int oldDaySpan = old.getDateSpan();
    
            Date day = calendarItem.getStartDay();
            int origDaySpan = calendarItem.getDateSpan();
            int daySpan = origDaySpan;
    
            // Day entries are rebuilt only when the start day or span changed: the old version is
            // removed from its days starting at its old start, then the new version is added to
            // each of its days.
            if (! (oldStartDay.equals(day) && oldDaySpan == daySpan)) {
    
                if (daySpan < 1) daySpan = 1;
    
                Calendar cal = Calendar.getInstance();
                cal.setTime(oldStartDay);
                for (int i=0;i<=oldDaySpan;i++) {
                    removeFromCalendarDay(cal.getTime(), old);
                    cal.add(Calendar.DATE, 1);
                }
                cal.setTime(day);
                for (int i=0;i<daySpan;i++) {
                    addToCalendarDay(cal.getTime(), calendarItem);
                    cal.add(Calendar.DATE, 1);
                }
            }
        }

        ResourceState update = new ResourceState(calendarItem.getId());
        update.setChangeType(ResourceState.ChangeType.UPDATE);
        if (calendarItem.isBirthday()) {
            update.setDataType(ResourceState.CoziDataType.BIRTHDAY_ITEM);
        } else {
            update.setDataType(ResourceState.CoziDataType.CALENDAR_ITEM);
        }
        update.setJson(calendarItem.getJSONString());
        // getParams must return a writable map here. The occurrence day and extent are stored with
        // the queued change.
        Map<String,String> params = update.getParams();
        params.put(COMMAND_SELECTED_DAY, selectedDayStr);
        if (extent != null) {
            params.put(extent.getCommand(), extent.getRestValue());
        }
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);

        processLocalChanges(calendarApi);
    }

    /**
     * Delete a calendar item
     * @param calendarItem the item to be deleted
     * @param extent the range of occurrences to delete
     * @param calendarApi The type of the dataset to return
     */
    public void deleteCalendarItem(CalendarItem calendarItem, UpdateExtent extent, 
            SelectedCalendarAPI calendarApi) {

        // The occurrence being deleted becomes the selected day, which getCalendarItem compares
        // with each occurrence's start day when the extent is FORWARD.
        String selectedDayStr = calendarItem.getOccurrenceStartDay();

        Date day = calendarItem.getStartDay();
        int origDaySpan = calendarItem.getDateSpan();
        int daySpan = origDaySpan;
        if (daySpan < 1) daySpan = 1;

        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        // Removes the item from every day it spans, starting at its start day and covering at
        // least one day.
        for (int i=0;i<daySpan;i++) {
            removeFromCalendarDay(cal.getTime(), calendarItem);
            cal.add(Calendar.DATE, 1);
        }

        ResourceState update = new ResourceState(calendarItem.getId());
        update.setChangeType(ResourceState.ChangeType.DELETE);
        if (calendarItem.isBirthday()) {
            update.setDataType(ResourceState.CoziDataType.BIRTHDAY_ITEM);
        } else {
            update.setDataType(ResourceState.CoziDataType.CALENDAR_ITEM);
        }
        update.setJson(calendarItem.getJSONString());
        Map<String,String> params = update.getParams();
        params.put(COMMAND_SELECTED_DAY, selectedDayStr);
        if (extent != null) {
            params.put(extent.getCommand(), extent.getRestValue());
        }
        TransactionCache cache = TransactionCache.getInstance(mContext);
        cache.updateResource(update);

        processLocalChanges(calendarApi);
    }

    /**
     * Clearing the throttle times makes the next getDay of any month request fresh data after the
     * change. The birthday action is used only for BIRTHDAYS_API.
     */
    private void processLocalChanges(SelectedCalendarAPI calendarApi) {
        clearLastUpdateTimes();
        PendingRemindersProvider.deletePendingRemindersEtagFromPreferences(mContext);
        Intent intent = new Intent();
        if (SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
            intent.setAction("com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_BIRTHDAYS_CHANGES");
        } else {
            intent.setAction("com.cyrazo.androidtmobile.actions.PROCESS_LOCAL_CHANGES");
        }
        intent.setClassName(
            "com.cyrazo.androidtmobile", 
            CoziRestService.class.getName());
        mContext.startService(intent);
    }

    /**
     * Sends the natural language string to the server and returns the results
     * in the handler.
     *
     * @param entry the natural language string
     * @param handler the object to receive the results of the operation.
     */
    public void naturalLanguage(Handler handler, String entry, Date selectedDate) {
        // Returns at once; the request runs off the main thread and the handler gets a Message
        // when it ends.
        NaturalLanguageTask task = new NaturalLanguageTask();
        task.execute(mContext, entry, selectedDate, handler);
    }

    private class NaturalLanguageTask extends AsyncTask<Object,Object,ResponseStatus> {

        private Handler mHandler;

        @Override
        protected ResponseStatus doInBackground(Object... args) {

            // Arguments are cast by position (context, entry, date, handler), so naturalLanguage
            // must pass them in that order or a ClassCastException follows.
            mHandler = (Handler) args[3];

            ResponseStatus rs;

            try {
                RestResponse response = RestCaller.naturalLanguage(
                    (Context)args[0], (String)args[1], (Date)args[2]);
                rs = RestUtils.processResponseStatus(response);
            } catch (JSONException e) {
                rs = new ResponseStatus();
                rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);
                rs.setErrorMessage(e.getMessage());
                LogUtils.d((Context)args[0], LOG_TAG, e.getMessage(), e);
            } catch (IOException e) {
                rs = new ResponseStatus();
                rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);
                rs.setErrorMessage(e.getMessage());
                LogUtils.d((Context)args[0], LOG_TAG, e.getMessage(), e);
            }
            return rs;
        }

        @Override
        protected void onPostExecute(ResponseStatus result) {
            // Nothing is sent without a handler. On any non-success status an empty Message with a
            // null obj is sent.
            if (mHandler != null) {
                Message msg = new Message();
                if (ResourceState.ErrorStatus.SUCCESS.equals(result.getErrorStatus())) {
                    boolean apptCreated = false;
                    Date parsedDate = null;
                    try {
                        // parse the server response
                        RestResponse response = result.getRestResponse();
                        JSONObject jo = new JSONObject(response.getOutput());
                        String dateString = jo.getString(NATURAL_PARSED_DATE);
                        // The date is read before the created flag, so if it fails to parse,
                        // apptCreated stays false and refresh is never called with a null date,
                        // which sDmonth could not format.
                        parsedDate = sDtf.parse(dateString);
                        apptCreated = jo.getBoolean(NATURAL_APPOINTMENT_CREATED);
                    } catch (JSONException e) {
                        LogUtils.log(LOG_TAG, "Error generating json object", e);
                    } catch (ParseException e) {
                        LogUtils.log(LOG_TAG, "Error parsing date", e);
                    }
                    // A created appointment forces a refresh of the month of its parsed date,
                    // bypassing the throttle.
                    if (apptCreated) {
                        refresh(parsedDate, SelectedCalendarAPI.ALL_ITEMS_API);
                    }
                    // obj holds the parsed date, or null when the reply could not be read.
                    msg.obj = parsedDate;
                }
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * JSON keys inside a day's appointment entries that mark an item spanning several days and
     * give its first day.
     */
    public static final String MULTI_DAY = "multiday";
    public static final String START_DAY = "startDay";

    /**
     * Names the extent of update for calendar item changes.
     */
    public enum UpdateExtent {
        /**
         * Each constant's rest value is stored under the shared params key from getCommand;
         * getCalendarItem checks deleted items for the FORWARD pair.
         */
        ALL() { @Override public String getRestValue() { return "all"; }},
        DAY() { @Override public String getRestValue() { return "day"; }},
        FORWARD() { @Override public String getRestValue() { return "forward"; }};

        public abstract String getRestValue();
        public String getCommand() { return "extent"; }
    }

    /**
     * Names a specific calendar apis
     */
    public enum SelectedCalendarAPI {
        /**
         * BIRTHDAYS_API limits getDay to birthday items and picks the birthday service actions;
         * ALL_ITEMS_API reads both kinds.
         */
        ALL_ITEMS_API,
        BIRTHDAYS_API;
    }

}
