package com.cyrazo.androidfree.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyrazo.androidfree.cache.ResourceState;
import com.cyrazo.androidfree.cache.ResourceState.ChangeType;
import com.cyrazo.androidfree.cache.ResourceState.CoziDataType;
import com.cyrazo.androidfree.cache.TransactionCache;
import com.cyrazo.androidfree.data.rest.ResponseStatus;
import com.cyrazo.androidfree.data.rest.RestCaller;
import com.cyrazo.androidfree.data.rest.RestResponse;
import com.cyrazo.androidfree.data.rest.RestUtils;
import com.cyrazo.androidfree.model.BirthdaysDay;
import com.cyrazo.androidfree.model.CalendarDay;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.model.JsonUtils;
import com.cyrazo.androidfree.service.CoziRestService;
import com.cyrazo.androidfree.util.LogUtils;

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

public class CalendarProvider {
    public static final String CALENDARITEM_ID = "id";
    public static final String START_DAY = "startDay";
    public static final String MULTI_DAY = "multiday";
    /**
     * Parameter key holding the occurrence day for queued updates and deletes; getCalendarItem
     * reads it back for forward deletes.
     */
    public static final String COMMAND_SELECTED_DAY = "selectedDay";
    
    private static final String NATURAL_APPOINTMENT_CREATED = "AppointmentCreated";
    private static final String NATURAL_PARSED_DATE = "ParsedDate";
    
    /**
     * These formats produce the cache keys: "2012-03-05" for days, "2012-03" for the month update
     * throttle and "03 05" for birthdays.
     */
    private static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat sDmonth = new SimpleDateFormat("yyyy-MM");
    private static final DateFormat sDtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //cache key format for birthdays (month and day only)
    private static final DateFormat sDmonthDay = new SimpleDateFormat("MM dd");

    private static final String LOG_TAG = "CalendarProvider";
	
    private static CalendarProvider sInstance = null;
    private final Context mContext;
    private Map<String, Long> mUpdates;

    public enum UpdateExtent {
        ALL {
            public String getRestValue() {
                return "all";
            }
        },
        DAY {
            public String getRestValue() {
                return "day";
            }
        },
        FORWARD {
            public String getRestValue() {
                return "forward";
            }
        };

        /**
         * Every extent is sent under the same parameter name, with getRestValue as its value.
         */
        public String getCommand() {
            return "extent";
        }

        public abstract String getRestValue();
    }
    
    public enum SelectedCalendarAPI {
    	ALL_ITEMS_API,  //API to get all calendar items (birthdays and everything else)
    	BIRTHDAYS_API  //API to get BIRTHDAYS ONLY (no birthday recurring items, just birthday items)
    }
    /**
     * Get singleton instance of the calendar provider
     */
    public static CalendarProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarProvider(context);
        }
        return sInstance;
    }
    
    private CalendarProvider(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        mUpdates = new HashMap<String, Long>();
    }
    
    /**
     * Gets all calendar items (CalendarItem) for a given day 'date'.  
     * 
     * These include recurring items, multi day items, and normal items.  It learns about the
     * calendar items available based on the state in the cache.  If updates (creates, updates
     * or deletes are pending, the changes are reflected in a day's items.
     * It uses the cache to retrieve the data if it is available.  If the data is not available,
     * it will still return a Day object, but with no items..
     * 
     * If the day's date is not reflective of the current month/week being viewed, a day's 
     * date can be viewed as stale, and an asynchronous request is made to update the 
     * calendar in the cache.
     * 
     */
    public Day getDay(Date date, SelectedCalendarAPI calendarApi) {
        return getDay(date, null, calendarApi);
    }
    
    /**
     * Gets all calendar items (CalendarItem) for a given day date for a given member.

     * If you only want to show a single household member's calendar items, call this
     * method, and any items that don't apply to the user (by attendee) will not be 
     * returned.
     * 
     * This calendar getDay call takes an individual member of the family, which if provided, we'll
     * filter down the calendar items for the day to remove:
     * 
     * 1) Recurring items where the member is not involved
     * 2) Normal calendar items where the member is not involved.
     * 
     * If the day's date is not reflective of the current month/week being viewed, a day's 
     * date can be viewed as stale, and an asynchronous request is made to update the 
     * calendar in the cache.
     * 
     */

    public Day getDay(Date date, HouseholdMember householdMember, SelectedCalendarAPI calendarApi) {
        Day d = null;
        boolean birthdaysOnlyCalendarApi = SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi);
        long interval = 30 * 1000;
        
        //first grab birthdays appointments
        List<CalendarItem> l = getCalendarItems(date, householdMember, ResourceState.CoziDataType.BIRTHDAYS_DAY);
        
        // When all items are requested and the calendar day is not cached, the result is null even
        // if birthdays were found. The day is then shown as having no information.
        if (!birthdaysOnlyCalendarApi) { //if they only call for birthdays, don't get calendar days
	        //grab general calendar info to combine
	        List<CalendarItem> calendarItems = getCalendarItems(date, householdMember, ResourceState.CoziDataType.CALENDAR_DAY);
	        if (calendarItems != null) {
	            if (l == null) {
	                //somehow, birthdays are null, but we have calendar items, so init l
	                l = new LinkedList<CalendarItem>();
	            }
	            l.addAll(calendarItems);
	        } else {
	            //if calendar items are null, then return a null list.
	            l = null;
	        }
        }
        
        // Days with cached data are rechecked after 2 minutes; days with no data are rechecked
        // after 20 seconds.
        if (l != null) {
            d = new Day(date, l);
            interval = 2 * 60 * 1000;
        }
        
        if (d == null) {
            //no data in the cache for the date, so just return a null one (no info)
            d = new Day(date, null);
            interval = 20 * 1000;
        }

        checkForUpdate(date, interval, calendarApi);
        
        return d;
    }
    
    private List<CalendarItem> getCalendarItems(Date date, HouseholdMember householdMember, ResourceState.CoziDataType calDayType) {
        String key = sDf.format(date);
        String itemKey = key;
        Class<? extends CalendarDay> calDayModel = CalendarDay.class;

        //set the key to use, and the class to use (birthdays or calendar) based on the 
        // calendar day type passed in
        if (ResourceState.CoziDataType.BIRTHDAYS_DAY.equals(calDayType)) {
            // Birthday days are keyed by month and day only, so "03 05" serves March 5 of every
            // year. Calendar days use the full "2012-03-05" form.
            key = sDmonthDay.format(date);
            calDayModel = BirthdaysDay.class;
        }

        //get transactual cache
        TransactionCache tcache = TransactionCache.getInstance(mContext);
        ResourceState cacheState = tcache.getResource(key);

        if (cacheState != null) {
            //if there is a cache of calendar data- CalendarDay
            CalendarDay calDay = cacheState.getModel(calDayModel);

            if (calDay != null) {
                //if calday is not null, then parse out the appointments for the day using the itemKey
                JSONArray ary = calDay.getAppointmentDayInfo();
                List<CalendarItem> calendarItems = new LinkedList<CalendarItem>();

                //for each item in the array, get the actual calendar item, and add it to the list
                if (ary != null) {
                    for (int i=0; i<ary.length(); i++) {
                        try {
                            JSONObject obj = ary.getJSONObject(i);
                            
    						String id = obj.getString("id");

    						String dateKey = itemKey;
                            //if there is a multiday object, then take the start day, since
                            // information can be inaccurate on the daily node
                            if (obj.has("multiday")) {
                                JSONObject multiday = obj.getJSONObject("multiday");
                                dateKey = multiday.getString("startDay");
                            }

                            //otherwise if there is no multiday object, then don't change the key
                            //from the passed in key- it'll be date formatted (for cal items).
                            CalendarItem calItem = getCalendarItem(id, dateKey);
                            
                            //if no household member, or household member has the calendar item,
                            //then show it in the UI...otherwise exclude it from the result
                            if (calItem != null) {
                                // An item is kept when no member is given, when the member attends
                                // it, or when it includes the household's all-members entry.
                                if (householdMember == null ||
                                		(calItem.hasAttendee(householdMember)) ||
                                		(calItem.hasAttendee(((Household)householdMember.getParent()).getAllHouseholdMember()))) {
                                    calendarItems.add(calItem);
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.log(LOG_TAG, "problem with JSON", e);
                        }
                    }
                }

                return calendarItems;
            }
        }

        // Null means nothing is cached for the day, or its model could not be read. A cached day
        // with no appointment array yields an empty list instead.
        return null;
    }
    
    /**
     * Checks for an update if the cache date is older than the threshold passed in.
     */
	private void checkForUpdate(Date date, long interval, SelectedCalendarAPI calendarApi) {
        //birthdays API keeps a single update time; the normal calendar API keeps one per month

		String key;
        // The birthdays API shares one throttle key for every date, while the full calendar uses
        // one key per month; for example, any day in March 2012 maps to "2012-03".
        if (SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
			//if birthday api, then it only acts off of birthdays
			key = "lastBirthdayUpdate";
		} else {
			//otherwise if this is not birthdays api, i.e. normal calendar api
			//then use the month key for the date
			key = sDmonth.format(date);
		}
		
        Long last = mUpdates.get(key);

        // Only sends an update when no request has been recorded for this key or the last one is
        // older than the interval. The time is stored when the request is sent, not when it
        // completes.
        if (last == null || last + interval < System.currentTimeMillis()) {
            Intent intent = new Intent();
            switch (calendarApi) {
	            case BIRTHDAYS_API:
	                intent.setAction("com.cyrazo.androidfree.actions.UPDATE_CALENDAR_BIRTHDAYS");
	            	break;
	            case ALL_ITEMS_API:
	            default:
	                intent.setAction("com.cyrazo.androidfree.actions.UPDATE_CALENDAR");
	            	break;
            }
            intent.putExtra("calDate", date.getTime());
            intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
            
            this.mContext.startService(intent);

            mUpdates.put(key, System.currentTimeMillis());
        }
    }

	/**
	 * clears all the update times for calendar updates
	 */
    public void clearLastUpdateTimes() {
        mUpdates.clear();
    }

    /**
     * Clears the cache of update times, which will force a day to be considered stale,
     * and kick off an asynchronous update for the day's calendar
     */
    public void refresh(Date date, SelectedCalendarAPI calendarApi) {
        mUpdates.clear();
        // The times were just cleared, so this request is always sent.
        this.checkForUpdate(date, 0L, calendarApi);
    }

    private void addToCalendarDay(Date date, CalendarItem calItem) {
        String key = sDf.format(date);
        
        if (calItem.isBirthday()) {
        	key = sDmonthDay.format(date);
        }
        
        TransactionCache tcache = TransactionCache.getInstance(mContext);
        ResourceState cacheState = tcache.getResource(key);
        CalendarDay calDay = null;

        // An existing entry is always read as CalendarDay, even for a birthday key.
        if (cacheState != null) {
            calDay = JsonUtils.jsonStringToModel(cacheState.getJson(), CalendarDay.class);
        } else {
            // A day not yet cached is created locally with change type NONE. It only indexes the
            // item and is not itself queued as a change.
            calDay = new CalendarDay(date);
            cacheState = new ResourceState(key);
            if (calItem.isBirthday()) {
            	cacheState.setDataType(ResourceState.CoziDataType.BIRTHDAYS_DAY);
            } else {
            	cacheState.setDataType(ResourceState.CoziDataType.CALENDAR_DAY);
            }
            cacheState.setJson(calDay.getJSONString());
            cacheState.setChangeType(ResourceState.ChangeType.NONE);
        }

        // If the cached JSON cannot be parsed into a day, nothing is written.
        if (calDay != null) {
            try {
                calDay.addItem(calItem);
            } catch (JSONException e) {
                LogUtils.d(mContext, LOG_TAG, e.getMessage(), e);
            }

            cacheState.setJson(calDay.getJSONString());
            tcache.updateResource(cacheState);
        }
    }

    private void removeFromCalendarDay(Date date, CalendarItem calItem) {
        String key = sDf.format(date);
        
        if (calItem.isBirthday()) {
        	key = sDmonthDay.format(date);
        }

        TransactionCache tcache = TransactionCache.getInstance(mContext);
        ResourceState cacheState = tcache.getResource(key);
        CalendarDay calDay;

        if (cacheState != null) {
            calDay = JsonUtils.jsonStringToModel(cacheState.getJson(), CalendarDay.class);
            if (calDay != null) {
                calDay.removeItem(calItem);

                cacheState.setJson(calDay.getJSONString());
                tcache.updateResource(cacheState);
            }
        }
    }
    
    private CalendarItem getCalendarItem(String key, String dateKey) {
        TransactionCache tcache = TransactionCache.getInstance(mContext);
        ResourceState cacheState = tcache.getResource(key);

        CalendarItem calItem = null;

        if (cacheState != null) {
			if (ResourceState.ChangeType.DELETE.equals(cacheState.getChangeType())) {
				//if this occurrence and all following ones were deleted, and the 
				//startDate is on or after the selected day - then return null
				Map<String, String> params = cacheState.getParams();
				// A pending DELETE stored with extent "forward" hides this occurrence when it
				// starts on or after the selected day. With selectedDay 2012-03-10, an occurrence
				// on 2012-03-12 returns null, but one on 2012-03-08 is still built.
				if (params != null && params.size() > 0) {
					String extent = params.get(UpdateExtent.FORWARD.getCommand());
					if (UpdateExtent.FORWARD.getRestValue().equals(extent)) {
						
						String selectedDate = params.get(COMMAND_SELECTED_DAY);
						
						try {
							Date selectedDateObj = sDf.parse(selectedDate);
							Date startDate = sDf.parse(dateKey);
							
							if (!startDate.before(selectedDateObj)) {
								//the selected date is before or on this occurrence, so we
								//can just return a null occurrence
								return null;
							}
						} catch (ParseException e) {
							LogUtils.d(mContext, LOG_TAG, e.getMessage(), e);
						}
					}
				}
			}
            
            calItem = cacheState.getModel(CalendarItem.class);
            
            //if calendar item is recurring, make a copy of the event, separate from the cache
            //otherwise, just return the cache directly
            if (calItem != null && calItem.isRecurring()) {
            	JSONObject calItemJsonObj = calItem.getJSONObject();
            	JSONObject newItemJsonObj = new JSONObject();
            	Iterator<String> recurNames = calItemJsonObj.keys();
            	while (recurNames.hasNext()) {
            		String name = recurNames.next();
            		try {
                		newItemJsonObj.put(name, calItemJsonObj.get(name));
            		} catch (JSONException e) {
            			LogUtils.log("data", "Error copying json object", e);
            		}
            	}
            	calItem = new CalendarItem(newItemJsonObj);
            }
            
            // Stamps the occurrence with the day it is being shown on, then resets its changed
            // flag after that edit.
            if (calItem != null) {
                calItem.setStartDay(dateKey);
                calItem.clearChanged();
            }
        }

        return calItem;
    }

    /**
     * Gets a calendar item by its ID, looking on a given day to start to 
     * build the calendar item.
     */
    public CalendarItem getCalendarItem(String id, Date selectedDate, SelectedCalendarAPI calendarApi) {
        Day d= this.getDay(selectedDate, calendarApi);
        CalendarItem item = null;
        if (d != null) {
            item = d.getCalendarItemById(id);
        }
        return item;
    }
    
    public List<UpdateError> getFailedCalendarItemUpdates() {
    	TransactionCache tcache = TransactionCache.getInstance(mContext);
    	ResourceState.CoziDataType[] dataTypes = new ResourceState.CoziDataType[] {
    			CoziDataType.CALENDAR_ITEM, CoziDataType.BIRTHDAY_ITEM    			
    	};
    	return tcache.getUpdateErrors(dataTypes);
    }
    
    public void clearFailedCalendarItemUpdates() {
    	TransactionCache tcache = TransactionCache.getInstance(mContext);
    	ResourceState.CoziDataType[] dataTypes = new ResourceState.CoziDataType[] {
    			CoziDataType.CALENDAR_ITEM, CoziDataType.BIRTHDAY_ITEM    			
    	};
    	tcache.clearFailedErrorStatus(dataTypes);
    }
    
    /**
     * CREATES a new calendar item. The create is kept in the cache, added to each day it spans,
     * and the local changes are then processed.
     */
    public void createCalendarItem(CalendarItem item, SelectedCalendarAPI calendarApi) {
        ResourceState state = new ResourceState(item.getId());
        state.setChangeType(ChangeType.CREATE);
        if (item.isBirthday()) {
        	state.setDataType(CoziDataType.BIRTHDAY_ITEM);
        } else {
        	state.setDataType(CoziDataType.CALENDAR_ITEM);
        }
        state.setJson(item.getJSONString());
        // Sorting uses the start time in milliseconds.
        state.setSort(item.getStartDay().getTime());
        TransactionCache tcache = TransactionCache.getInstance(mContext);
        // The item resource is stored before the days are indexed, so getCalendarItem can find it
        // by id from any of those days.
        tcache.updateResource(state);
        Date dateIter = item.getStartDay();
        int dateSpan = item.getDateSpan();
        // A span below 1 still lists the item on its start day.
        if (dateSpan < 1) {
        	dateSpan = 1;
        }
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTime(dateIter);
        for (int i=0; i<dateSpan; i++) {
        	addToCalendarDay(tempCal.getTime(), item);
        	tempCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Local changes clear the update throttle, so the next getDay asks the service for fresh
        // data.
        this.processLocalChanges(calendarApi);
    }

    /**
     * updates a calendar item
     * 
     * @param item the item to update
     * @param selectedDate the date looked for the item
     * @param extent the extent to update the recurring item (just the day, from an instance forward, all occurrences).
     * If null, no extent is sent.
     * @param calendarApi determines if we should process birthday changes only (vs all calendar items)
     */
    public void updateCalendarItem(CalendarItem item, Date selectedDate, UpdateExtent extent, SelectedCalendarAPI calendarApi) {
        // The occurrence start day is sent as selectedDay. For a DELETE with extent "forward",
        // getCalendarItem later compares occurrences against it.
        String date = item.getOccurrenceStartDay();

        // This lookup goes through getDay, so it may also start a background calendar update. If
        // the item is not found on that day, its day entries are left as they are, but the UPDATE
        // is still queued.
        CalendarItem existingItem = this.getCalendarItem(item.getId(), selectedDate, calendarApi);
        if (existingItem != null) {
        	Date oldDate = existingItem.getStartDay();
        	int oldSpan = existingItem.getDateSpan();
        	Date newDate = item.getStartDay();
        	int newSpan = item.getDateSpan();
        	// Days are only re-indexed when the start day or span changed.
        	if (!oldDate.equals(newDate) || oldSpan != newSpan) {
        		if (newSpan < 1) {
        			newSpan = 1;
        		}
        		Calendar cal = Calendar.getInstance();
        		cal.setTime(oldDate);
        		for (int i=0; i<=oldSpan; i++) {
        			removeFromCalendarDay(cal.getTime(), existingItem);
        			cal.add(Calendar.DAY_OF_MONTH, 1);
        		}
        		
        		cal.setTime(newDate);
        		for (int i=0; i<newSpan; i++) {
        			addToCalendarDay(cal.getTime(), item);
        			cal.add(Calendar.DAY_OF_MONTH, 1);
        		}
        	}
        }
        ResourceState state = new ResourceState(item.getId());
        state.setChangeType(ChangeType.UPDATE);
        if (item.isBirthday()) {
        	state.setDataType(CoziDataType.BIRTHDAY_ITEM);
        } else {
        	state.setDataType(CoziDataType.CALENDAR_ITEM);
        }
        state.setJson(item.getJSONString());
        // The params map is filled in place, so getParams must return a non-null map here. A null
        // extent sends no extent value.
        Map<String, String> paramsToSend = state.getParams();
        paramsToSend.put(COMMAND_SELECTED_DAY, date);
        if (extent != null) {
            paramsToSend.put(extent.getCommand(), extent.getRestValue());
        }
        TransactionCache tcache = TransactionCache.getInstance(mContext);
        tcache.updateResource(state);
        this.processLocalChanges(calendarApi);
    }

    /**
     * Removes a calendar item from the days it spans and queues the DELETE for it
     */
    public void deleteCalendarItem(CalendarItem item, UpdateExtent extent, SelectedCalendarAPI calendarApi) {
        String date = item.getOccurrenceStartDay();
        
        Date startDate = item.getStartDay();
        int dateSpan = item.getDateSpan();
    	if (dateSpan < 1) {
    		dateSpan = 1;
    	}
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(startDate);
    	// The item is removed from every day it spans before the DELETE is queued, so those days
    	// stop listing it at once.
    	for (int i=0; i<dateSpan; i++) {
    		removeFromCalendarDay(cal.getTime(), item);
    		cal.add(Calendar.DAY_OF_MONTH, 1);
    	}
        
        ResourceState state = new ResourceState(item.getId());
        state.setChangeType(ChangeType.DELETE);
        if (item.isBirthday()) {
        	state.setDataType(CoziDataType.BIRTHDAY_ITEM);
        } else {
        	state.setDataType(CoziDataType.CALENDAR_ITEM);
        }        
        state.setJson(item.getJSONString());
        Map<String, String> paramsToSend = state.getParams();
        paramsToSend.put(COMMAND_SELECTED_DAY, date);
        if (extent != null) {
            paramsToSend.put(extent.getCommand(), extent.getRestValue());
        }
        TransactionCache tcache = TransactionCache.getInstance(mContext);
        tcache.updateResource(state);
        this.processLocalChanges(calendarApi);    
    }

    /**
     * Clears the update times and the pending reminders etag, then asks the rest service
     * to process the local changes (birthdays only, or all items)
     */
    private void processLocalChanges(SelectedCalendarAPI calendarApi) {
        clearLastUpdateTimes();
        PendingRemindersProvider.deletePendingRemindersEtagFromPreferences(mContext);
        Intent intent = new Intent();
        // The birthdays API only asks for birthday changes to be processed; any other value
        // processes all local changes.
        if (SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarApi)) {
            intent.setAction("com.cyrazo.androidfree.actions.PROCESS_LOCAL_BIRTHDAYS_CHANGES");
        } else {
            intent.setAction("com.cyrazo.androidfree.actions.PROCESS_LOCAL_CHANGES");
        }
        intent.setClassName("com.cyrazo.androidfree", CoziRestService.class.getName());
        this.mContext.startService(intent);
    }
	
	public void naturalLanguage(Handler handler, String date, Date selectedDate) {
	    NaturalLanguageTask task = new NaturalLanguageTask();
	    task.execute(mContext, date, selectedDate, handler);
    }
	
	private class NaturalLanguageTask extends AsyncTask<Object, Object, ResponseStatus> {
	    private Handler mHandler;
	    
        @Override
        protected ResponseStatus doInBackground(Object... params) {
            // The params must be given in the order context, text, selected date, handler,
            // matching the casts here and the execute call in naturalLanguage.
            mHandler = (Handler) params[3];
		    ResponseStatus rs;
		    // Both JSON and IO failures become a FAILED status rather than escaping the task.
		    try {
		        RestResponse response = RestCaller.naturalLanguage((Context) params[0], (String) params[1], (Date)params[2]);
		        rs = RestUtils.processResponseStatus(response);
            } catch (JSONException e) {
                rs = new ResponseStatus();
                rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);
                rs.setErrorMessage(e.getMessage()); 
                LogUtils.d((Context) params[0], LOG_TAG, e.getMessage(), e);
            } catch (IOException e) {
                rs = new ResponseStatus();
                rs.setErrorStatus(ResourceState.ErrorStatus.FAILED);
                rs.setErrorMessage(e.getMessage()); 
                LogUtils.d((Context) params[0], LOG_TAG, e.getMessage(), e);
            }
		    return rs;
        }
        
        @Override
        protected void onPostExecute(ResponseStatus result) {
            if (mHandler != null) {
                Message message = new Message();
                // A failed request, or a date that fails to parse, sends a message whose obj is
                // null.
                if (ResourceState.ErrorStatus.SUCCESS.equals(result.getErrorStatus())) {
                    boolean create = false;
                    Date d = null;
                    
                    try {
                        JSONObject o = new JSONObject(result.getRestResponse().getOutput());
                        String date = o.getString(NATURAL_PARSED_DATE);
                        d = sDtf.parse(date);
                    
                        // create is read only after the date parsed, so refresh is never called
                        // with a null date.
                        create = o.getBoolean(NATURAL_APPOINTMENT_CREATED);
                    } catch (JSONException e) {
                        LogUtils.log(LOG_TAG, "Error generating json object", e);
                    } catch (ParseException e) {
                        LogUtils.log(LOG_TAG, "Error parsing date", e);
                    }
                    
                    if (create) {
                        // A created appointment forces a refresh of the parsed date's month.
                        refresh(d, SelectedCalendarAPI.ALL_ITEMS_API);
                    }
                    
                    message.obj = d;
                }
                mHandler.sendMessage(message);
            }
        }
	}

}
