package com.cyrazo.android.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.cache.ResourceState.ChangeType;
import com.cyrazo.android.cache.ResourceState.CoziDataType;
import com.cyrazo.android.cache.ResourceState.ErrorStatus;
import com.cyrazo.android.cache.TransactionCache;
import com.cyrazo.android.data.rest.ResponseStatus;
import com.cyrazo.android.data.rest.RestCaller;
import com.cyrazo.android.data.rest.RestResponse;
import com.cyrazo.android.data.rest.RestUtils;
import com.cyrazo.android.model.BirthdaysDay;
import com.cyrazo.android.model.CalendarDay;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.model.JsonUtils;
import com.cyrazo.android.service.CoziRestService;
import com.cyrazo.android.util.LogUtils;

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
 * Data provider for calendar items.
 */
public class CalendarProvider {
	/**
	 * Enumeration of supported APIs.
	 */
	public enum SelectedCalendarAPI { ALL_ITEMS_API, BIRTHDAYS_API }

	/**
	 * Parameter key under which the selected day is stored.
	 */
	public static final String COMMAND_SELECTED_DAY = "selectedDay";
	
	public static final String START_DAY = "startDay";
	public static final String CALENDARITEM_ID = "id";
	public static final String MULTI_DAY = "multiday";
	/**
	 * The extent is saved in an update's params under the shared key "extent", with the lowercase
	 * REST value, and later read back when hiding items.
	 */
	public static enum UpdateExtent {
		ALL {
			public String getRestValue() { return "all"; }
		},
		DAY {
			public String getRestValue() { return "day"; }
		},
		FORWARD {
			public String getRestValue() { return "forward"; }
		};

		public String getCommand() { return "extent"; }
		public abstract String getRestValue();
	}

	private static final String LOG_TAG = "CalendarProvider";
        /**
         * Keys read from the natural-language JSON response.
         */
        private static final String NATURAL_PARSED_DATE = "ParsedDate";
        private static final String NATURAL_APPOINTMENT_CREATED = "AppointmentCreated";
	private static final DateFormat sDf = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat sDmonth = new SimpleDateFormat("yyyy-MM");
        private static final DateFormat sDtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Birthday day entries are keyed by month and day only, with no year, so the same key matches
	 * the birthday every year.
	 */
	private static final DateFormat sDmonthDay = new SimpleDateFormat("MM dd");
	private static CalendarProvider sInstance = null;
   
	/**
	 * Gets a singleton of this class.
	 * @param context The context for use.
	 * @return The singleton of this class.
	 */
	public static CalendarProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CalendarProvider(context);
		}
		return sInstance;
	}

	private final Context mContext;
	private Map<String, Long> mUpdates;

	private CalendarProvider(Context context) {
		// Holding the application context keeps this process-wide singleton from keeping an
		// Activity alive.
		mContext = context.getApplicationContext();
		mUpdates = new HashMap<String, Long>();
	}
	
	/**
	 * Returns distinct Calendar Items for the date requested.
	 * @param date The date to use.
	 * @return Calendar Items for the date requested.
	 */
	public Day getDay(Date date, SelectedCalendarAPI calendarMode) {
		return getDay(date, null, calendarMode);
	}

	/**
	 * Returns distinct Calendar Items for the date requested.
	 * @param date The date to use.
	 * @param member Filter to show items related to a specific member only
	 * @return Calendar Items for the date requested.
	 */
	public Day getDay(Date date, HouseholdMember member, SelectedCalendarAPI calendarMode) {
		long refreshFreq = 30000; //30 seconds
		Day day = null;
		
		//Get all the items to be displayed subject to various restrictions
		boolean bdaysOnly = SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarMode);
		// In all-items mode a missing calendar-day entry makes the whole list null even when
		// birthdays are cached, so the day is treated as not yet loaded.
		List<CalendarItem> list = getCalendarItems(date, member, CoziDataType.BIRTHDAYS_DAY);
		if (!bdaysOnly) {
			List<CalendarItem> listOfCalItems = getCalendarItems(date, member, CoziDataType.CALENDAR_DAY);			
		
			//Merge Birthdays and Calendar items if not in Birthday Only mode
			if (listOfCalItems != null) {
				if (list == null) {
					list = new LinkedList<CalendarItem>();
				}
				list.addAll(listOfCalItems);
			}
			else { //CalendarItems not found for this day in cache
				list = null;
			}				
		}
		// With cached data the update check waits 2 minutes (120000 ms); with nothing cached it
		// retries after 20 seconds (20000 ms).
		if (list != null) {
			day = new Day(date, list);
			refreshFreq = 120000; //Have data, reduce refresh to 2 minutes	
		}
	
		if (day == null) {
			day = new Day(date, null);
			refreshFreq = 20000;	
		}
		
		checkForUpdate(date, refreshFreq, calendarMode);
		return day;
	}
	
	
	/**
	 * Returns null when the day is not in the cache at all, and an empty list when it is cached
	 * but has no matching items; getDay relies on that difference.
	 */
	private List<CalendarItem> getCalendarItems(Date date, HouseholdMember member, CoziDataType coziDataType) {
		//Set up id and class for cache retrieval
		String id = sDf.format(date);
		String adjId = id;
		Class<? extends CalendarDay> calClass = CalendarDay.class;
		if (CoziDataType.BIRTHDAYS_DAY.equals(coziDataType)) {
			adjId = sDmonthDay.format(date);
			calClass = BirthdaysDay.class;
		}
		
		//Get cache instance and resource from cache
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState r = cache.getResource(adjId);		
		if (r != null) {
			CalendarDay calDay = r.getModel(calClass);
			if (calDay != null) {
				JSONArray info = calDay.getAppointmentDayInfo();
				List<CalendarItem> list = new LinkedList<CalendarItem>();
				if (info != null) {
					for (int i = 0; i < info.length(); i++) {
						try {
							JSONObject o = info.getJSONObject(i);
							String calId = o.getString(CALENDARITEM_ID);
							// A multi-day item is looked up with its own first day rather than the
							// requested day, so a forward delete is judged against where the item
							// starts.
							String start = id;
							if(o.has(MULTI_DAY)) {
							  JSONObject mul = o.getJSONObject(MULTI_DAY);
							  start = mul.getString(START_DAY);
							}
							CalendarItem calItem = getCalendarItem(calId,  start);
							if (calItem != null) {
								// With a member filter, an item is kept if that member attends or
								// if the whole household is listed as attending.
								if (member == null || calItem.hasAttendee(member) || calItem.hasAttendee(((Household)member.getParent()).getAllHouseholdMember())) {
									list.add(calItem);						
								}
							}
						}
						catch (JSONException ex) {
							// A malformed entry is skipped and the rest of the day is still
							// returned.
							LogUtils.log(LOG_TAG, "problem with JSON", ex);
						}
					}
				}
				
				return list;
			}	
		}
		return null;		
	}
	
	/**
	 * Throttles service requests with one timestamp per month in all-items mode and a single
	 * shared key for birthdays. For example, a request at time t with refreshFreq 120000 blocks
	 * further requests for that month until t + 120000 ms.
	 */
	private void checkForUpdate(Date date, long refreshFreq, SelectedCalendarAPI calendarMode) {
		String cacheKey;
		if (SelectedCalendarAPI.BIRTHDAYS_API.equals(calendarMode)) {
			cacheKey = "lastBirthdayUpdate";
		}
		else {
			cacheKey = sDmonth.format(date);
		}
		Long lastUpdate = mUpdates.get(cacheKey);
		if (lastUpdate == null || lastUpdate + refreshFreq < System.currentTimeMillis()) {
			Intent intent = new Intent();
			switch (calendarMode) {
				case BIRTHDAYS_API:
					intent.setAction("com.cyrazo.android.actions.UPDATE_CALENDAR_BIRTHDAYS");
					break;
					
				default:
					intent.setAction("com.cyrazo.android.actions.UPDATE_CALENDAR");
					break;
			}
			
			intent.putExtra("calDate", date.getTime());
			intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());
			mContext.startService(intent);
			// The time is recorded when the intent is sent, not when the service finishes, so
			// repeated getDay calls don't queue duplicate requests while one is running.
			mUpdates.put(cacheKey, System.currentTimeMillis());
		}
	}
	
	public void clearLastUpdateTimes() {
		mUpdates.clear();
	}
	
	/**
	 * Tells the calendar provider to update its data given a specific date. 
	 * @param date The date to use.
	 */
	public void refresh(Date date, SelectedCalendarAPI calendarMode) {		
		// Clearing every key and passing a frequency of 0 means a request is always sent, and
		// other months are refetched on their next view.
		mUpdates.clear();
		checkForUpdate(date, 0, calendarMode);
	}
	
	/**
	 * Adds the item to a day's cached index, creating the day entry with no pending change if it
	 * is not cached yet.
	 */
	private void addToCalendarDay(Date date, CalendarItem calendarItem) {
		String id = sDf.format(date);
		if (calendarItem.isBirthday()) {
			id = sDmonthDay.format(date);
		}
		
		//Get cache instance and resource from cache, if it exists
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState r = cache.getResource(id);		
		CalendarDay day;
		if (r != null) {
			day = JsonUtils.jsonStringToModel(r.getJson(), CalendarDay.class);
		}
		else {
			day = new CalendarDay(date);
			r = new ResourceState(id);
			if (calendarItem.isBirthday()) {
				r.setDataType(CoziDataType.BIRTHDAYS_DAY);
			}
			else {
				r.setDataType(CoziDataType.CALENDAR_DAY);
			}
			r.setJson(day.getJSONString());
			r.setChangeType(ChangeType.NONE);
		}

		if (day != null) {
			try {
				day.addItem(calendarItem);
			}
			catch (JSONException ex) {
				LogUtils.d(mContext, LOG_TAG, ex.getMessage(), ex);
			}
			r.setJson(day.getJSONString());
			cache.updateResource(r);
		}
	}
	
	/**
	 * Does nothing when the day is not cached.
	 */
	private void removeFromCalendarDay(Date date, CalendarItem calendarItem) {
		String id = sDf.format(date);
		if (calendarItem.isBirthday()) {
			id = sDmonthDay.format(date);
		}
		
		//Get cache instance and resource from cache
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState r = cache.getResource(id);		

		if (r != null) {
			CalendarDay day = JsonUtils.jsonStringToModel(r.getJson(), CalendarDay.class);
			if (day != null) {
				day.removeItem(calendarItem);
				r.setJson(day.getJSONString());
				cache.updateResource(r);
			}
		}
	}
	
	private CalendarItem getCalendarItem(String id, String start) {
		//Get resource from cache
		TransactionCache cache = TransactionCache.getInstance(mContext);
		ResourceState r = cache.getResource(id);		

		if (r != null) {
			//If item exists but we are deleting just from this day forward
			//and the day we are requesting is before this day, then don't return
			//the item
			if (ChangeType.DELETE.equals(r.getChangeType())) {
				Map<String, String> params = r.getParams();
				if (params != null && params.size() > 0) {
					String update = params.get(UpdateExtent.FORWARD.getCommand());
					if (UpdateExtent.FORWARD.getRestValue().equals(update)) {
						String selectedDayStr = params.get(COMMAND_SELECTED_DAY);
						try {
							Date selectedDay = sDf.parse(selectedDayStr);
							Date itemStart = sDf.parse(start);
							if (!itemStart.before(selectedDay)) {
								return null;
							}
						} catch (ParseException ex) {
							LogUtils.d(mContext, LOG_TAG, ex.getMessage(), ex);
						}
					}
				}
			}
			CalendarItem item = r.getModel(CalendarItem.class);
		       	if (item != null && item.isRecurring()) {
				//Work on a copy so the cached item keeps its own start day
				JSONObject jo = item.getJSONObject();
				JSONObject no = new JSONObject();
				Iterator<String> keys = jo.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						// This is a top-level copy only; nested JSON values stay shared with the
						// cached item.
						no.put(key, jo.get(key));
					} catch (JSONException e) {
						LogUtils.log("data", "Error copying json object", e);
					}
				}
				item = new CalendarItem(no);
			}
			if (item != null) {
				// The start day is set to the day being shown, and clearChanged keeps this per-day
				// copy from counting as a user edit.
				item.setStartDay(start);
				item.clearChanged();
			}
			return item;
		}

		return null;
	}
	
	/**
	 * Returns the requested Calendar Item on the selected date
	 * @param id Calendar item id
	 * @param selectedDay Selected day
	 * @param calendarMode API mode
	 * @return Calendar Item
	 */
	public CalendarItem getCalendarItem(String id, Date selectedDay, SelectedCalendarAPI calendarMode) {
		// Goes through getDay, so it may also start a background update, and it returns null when
		// the day is not cached.
		Day d = getDay(selectedDay, calendarMode);
		if (d != null) {
			return d.getCalendarItemById(id);
		}
		
		return null;
	}
	
	/**
	 * Returns a list of update errors for recently failed resource updates.
	 * @return A list of update errors for recently failed resource updates.
	 */
	public List<UpdateError> getFailedCalendarItemUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		return cache.getUpdateErrors(new CoziDataType[] { CoziDataType.CALENDAR_ITEM, CoziDataType.BIRTHDAY_ITEM });
	}
	
	/**
	 * Clears the list of failed calendar item updates.
	 */
	public void clearFailedCalendarItemUpdates() {
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.clearFailedErrorStatus(new CoziDataType[] { CoziDataType.CALENDAR_ITEM, CoziDataType.BIRTHDAY_ITEM });
	}
	
	/**
	 * Creates a calendar item in this Cozi account. This method will queue up the change to be pushed to the server.
	 * @param calendarItem The calendar item to create.
	 * @param api Which calendar mode are we in
	 */
	public void createCalendarItem(CalendarItem calendarItem, SelectedCalendarAPI api) {
		ResourceState update = new ResourceState(calendarItem.getId());
		update.setChangeType(ChangeType.CREATE);
		if (calendarItem.isBirthday()) {
			update.setDataType(CoziDataType.BIRTHDAY_ITEM);
		}
		else {
			update.setDataType(CoziDataType.CALENDAR_ITEM);
		}
		update.setJson(calendarItem.getJSONString());
		
		// Pending changes are sorted by the item's start time.
		update.setSort(calendarItem.getStartDay().getTime());
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.updateResource(update);
		// update the entry on all applicable days
		Date day = calendarItem.getStartDay();
		// A span below 1 still covers the start day. A span of 3 starting on day D indexes D, D+1
		// and D+2.
		int span = calendarItem.getDateSpan();
		if(span < 1) {
		  span = 1;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
                for(int i = 0; i < span; ++i) {
		  addToCalendarDay(cal.getTime(), calendarItem);
		  cal.add(Calendar.DATE, 1);
		}
		// The item resource and the day indexes are both written before the service is told to
		// push.
		processLocalChanges(api);
	}
	
	/**
	 * Updates a calendar item in this Cozi account. This method will queue up the change to be pushed to the server.
	 * @param calendarItem The calendar item to update.
	 * @param selectedDay The day we were on when this update operation was created.
	 * @param extent The extent of the update.
	 * @param api Which calendar mode are we in
	 */
	public void updateCalendarItem(CalendarItem calendarItem, Date selectedDay, UpdateExtent extent, SelectedCalendarAPI api) {
                // The selected day stored with the update comes from the item's occurrence, while
                // the selectedDay argument is only used to find the old version.
                String selectedDayStr = calendarItem.getOccurrenceStartDay();
		CalendarItem old = getCalendarItem(calendarItem.getId(), selectedDay, api);
		if (old != null) {
		  Date day = old.getStartDay();
		  int oldSpan = old.getDateSpan();
		  Date newDay = calendarItem.getStartDay();
		  int newSpan = calendarItem.getDateSpan();
		  // Day indexes are rebuilt only when the start day or the span changed; otherwise the
		  // existing entries already point at this item id.
		  if(!day.equals(newDay) || oldSpan !=  newSpan) {
                    //Remove existing entries first
		    if(newSpan < 1) {
		      newSpan = 1;
		    }

                    Calendar cal = Calendar.getInstance();
		    cal.setTime(day);
                    for(int i = 0; i <= oldSpan; ++i) {
		      removeFromCalendarDay(cal.getTime(), old);
		      cal.add(Calendar.DATE, 1);
		    }

                    cal.setTime(newDay);
                    for(int i = 0; i < newSpan; ++i) {
		      addToCalendarDay(cal.getTime(), calendarItem);
		      cal.add(Calendar.DATE, 1);
		    }
		  }
		}
		
		ResourceState update = new ResourceState(calendarItem.getId());
		update.setChangeType(ChangeType.UPDATE);
		if (calendarItem.isBirthday()) {
			update.setDataType(CoziDataType.BIRTHDAY_ITEM);
		}
		else {
			update.setDataType(CoziDataType.CALENDAR_ITEM);
		}
		update.setJson(calendarItem.getJSONString());
		
		Map<String, String> params = update.getParams();
		// Save the currently selected day.
		params.put(COMMAND_SELECTED_DAY, selectedDayStr);
		
		// With a null extent no extent param is stored, so the forward-delete filtering never
		// applies to this change.
		if (extent != null) {
			params.put(extent.getCommand(), extent.getRestValue());
		}
		
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.updateResource(update);
		processLocalChanges(api);
	}
	
	/**
	 * Deletes a calendar item in this Cozi account. This method will queue up the change to be pushed to the server.
	 * @param calendarItem The calendar item to delete.
	 * @param extent The extent of the delete.
	 * @param api Which calendar mode are we in
	 */
	public void deleteCalendarItem(CalendarItem calendarItem, UpdateExtent extent, SelectedCalendarAPI api) {
                // Save the currently selected day.
                String selectedDayStr = calendarItem.getOccurrenceStartDay();
		Date day = calendarItem.getStartDay();
		int span = calendarItem.getDateSpan();
		if(span < 1) {
		  span = 1;
		}
		Calendar cal = Calendar.getInstance();
                cal.setTime(day);
		// The item is removed from every day it spans before the delete is queued, so the UI stops
		// showing it right away.
		for(int i = 0; i < span; ++i) {
		  removeFromCalendarDay(cal.getTime(), calendarItem);
		  cal.add(Calendar.DATE, 1);
		}

		ResourceState update = new ResourceState(calendarItem.getId());
		update.setChangeType(ChangeType.DELETE);
		if (calendarItem.isBirthday()) {
			update.setDataType(CoziDataType.BIRTHDAY_ITEM);
		}
		else {
			update.setDataType(CoziDataType.CALENDAR_ITEM);
		}
		update.setJson(calendarItem.getJSONString());
		
		Map<String, String> params = update.getParams();
		// Save the currently selected day.
                params.put(COMMAND_SELECTED_DAY, selectedDayStr);
		
		if (extent != null) {
			params.put(extent.getCommand(), extent.getRestValue());
		}
		
		TransactionCache cache = TransactionCache.getInstance(mContext);
		cache.updateResource(update);
		processLocalChanges(api);
	}
		/**
		 * Clears the throttle times so the next getDay fetches server results after the push, and
		 * drops the stored pending-reminders etag.
		 */
		private void processLocalChanges(SelectedCalendarAPI api) {
		clearLastUpdateTimes();
		PendingRemindersProvider.deletePendingRemindersEtagFromPreferences(mContext);
		Intent intent = new Intent();
		if (SelectedCalendarAPI.BIRTHDAYS_API.equals(api)) {
			intent.setAction("com.cyrazo.android.actions.PROCESS_LOCAL_BIRTHDAYS_CHANGES");
		}
		else {
			intent.setAction("com.cyrazo.android.actions.PROCESS_LOCAL_CHANGES");
		}
			
		intent.setClassName("com.cyrazo.android", CoziRestService.class.getName());
		mContext.startService(intent);
	}

	public void naturalLanguage(Handler handler, String date, Date currentDay) {
		// Send the natural language request to Cozi!
		NaturalLanguageTask nlt = new NaturalLanguageTask();
		nlt.execute(mContext, date, currentDay, handler);
	}

	/**
	 * Params must be, in order: Context, request text, current day and Handler.
	 */
	private class NaturalLanguageTask extends AsyncTask<Object, Object, ResponseStatus> {
		private Handler mHandler;

		@Override
		protected ResponseStatus doInBackground(Object... params) {
			ResponseStatus responseStatus;
			mHandler = (Handler) params[3];
			try {
				RestResponse response = RestCaller.naturalLanguage((Context) params[0], (String) params[1], (Date) params[2]);
				responseStatus = RestUtils.processResponseStatus(response);
			} catch (JSONException ex) {
				responseStatus = new ResponseStatus();
				responseStatus.setErrorStatus(ErrorStatus.FAILED);
				responseStatus.setErrorMessage(ex.getMessage());
				LogUtils.d((Context) params[0], LOG_TAG, ex.getMessage(), ex);
			} catch (IOException ex) {
				responseStatus = new ResponseStatus();
				responseStatus.setErrorStatus(ErrorStatus.FAILED);
				responseStatus.setErrorMessage(ex.getMessage());
				LogUtils.d((Context) params[0], LOG_TAG, ex.getMessage(), ex);
			}

			return responseStatus;
		}
		
		@Override
		protected void onPostExecute(ResponseStatus responseStatus) {
			if (mHandler != null) {
				Message msg = new Message();
				if (ErrorStatus.SUCCESS.equals(responseStatus.getErrorStatus())) {
				    boolean appointmentCreated = false;
				    Date startDate = null;
					
					try {
						JSONObject jo = new JSONObject(responseStatus.getRestResponse().getOutput());
						String date = jo.getString(NATURAL_PARSED_DATE);
						startDate = sDtf.parse(date);
						// This is read after the date parse, so a parse failure leaves it false
						// and refresh never receives a null date.
						appointmentCreated = jo.getBoolean(NATURAL_APPOINTMENT_CREATED);
					}
					catch (JSONException ex) {
						LogUtils.log(LOG_TAG, "Error generating json object", ex);
					}
					catch (ParseException ex) {
						LogUtils.log(LOG_TAG, "Error parsing date", ex);
					}
					if (appointmentCreated) {
						CalendarProvider.this.refresh(startDate, SelectedCalendarAPI.ALL_ITEMS_API);
					}
				    
				    msg.obj = startDate;
				}
				
				// The handler always gets a message; obj is null when the request or parsing
				// failed.
				mHandler.sendMessage(msg);
			}
		}
	}
}
