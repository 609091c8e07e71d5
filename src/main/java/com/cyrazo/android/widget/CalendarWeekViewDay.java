/*
 * A LinearLayout that draws one day of a week calendar: a date and weekday header, an optional
 * shadow, and a column holding either appointment rows or one placeholder. The placeholder is
 * loading dots while the day's item list is null, or a "no appointments" view when the list is
 * empty. setDay is the entry point: it moves the old rows into a shared cache, then builds new
 * rows through setAppointmentRow, taking rows from that cache before inflating new ones. The
 * hosting Context must be a ViewCalendarItemList, which supplies the inflater, the household and
 * the view, edit, delete and notify actions behind each row's listeners.
 */
package com.cyrazo.android.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.android.R;
import com.cyrazo.android.activity.NotifyFamily;
import com.cyrazo.android.activity.ViewCalendarItemList;
import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.model.AppointmentDetails;
import com.cyrazo.android.model.BirthdayDetails;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.model.ToDoDetails;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.DateUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CalendarWeekViewDay extends LinearLayout {
	private LinearLayout mAppts;
	private TextView mDayView;
	private TextView mDateView;
	private ViewCalendarItemList mActivity;
	private LayoutInflater mInflater;
	private View mLoadingDotsView = null;
	private View mNoApptsView = null;
	/**
	 * Read by getNoApptsView only when it first inflates its view, and passed to each bound row.
	 */
	private boolean mIsActive;
	/**
	 * Owned by the caller and possibly shared with other day views; rows are appended here and
	 * taken back with removeLast. A null cache turns recycling off.
	 */
	private LinkedList<CalendarItemRow> mReusableAppointments;
	private FrameLayout mDateDayContainer;
	private View mShadow;
	/**
	 * Pixel width read once here and used as the minimum width of each row's time columns.
	 */
	private int mWeekViewLeftWidth;
	
	public CalendarWeekViewDay(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast throws ClassCastException unless this view is inflated inside a
		// ViewCalendarItemList.
		mActivity = (ViewCalendarItemList)context;
		mInflater = mActivity.getLayoutInflater();
		mWeekViewLeftWidth = getContext().getResources().getDimensionPixelSize(R.dimen.weekview_left_column_width);
	}
	
	@Override
	protected void onFinishInflate() {
		// Later methods such as setDay, setHeaderVisible and setShadowVisible dereference these
		// views without null checks, so the layout must contain all five ids.
		mAppts = (LinearLayout)findViewById(R.id.appointments);
		mDayView = (TextView)findViewById(R.id.day);
		mDateView = (TextView)findViewById(R.id.date);
		mDateDayContainer = (FrameLayout) findViewById(R.id.date_day_container);
		mShadow = findViewById(R.id.shadow);
	}
	
	public void setReusableAppointmentsCache(LinkedList<CalendarItemRow> appointmentsCache) {
		mReusableAppointments = appointmentsCache;
	}
	
	private View getLoadingDotsView() {
		// Inflated once and reused on every setDay call. attachToRoot is false because setDay adds
		// the view itself.
		if (mLoadingDotsView == null) {
			mLoadingDotsView = mInflater.inflate(R.layout.appointment_loading_dots, mAppts, false);
		}
		return mLoadingDotsView;
	}
	
	private View getNoApptsView() {
		// The background is built only on first inflation, so the mIsActive value at that moment
		// stays in effect even if the day later changes state.
		if (mNoApptsView == null)  {
			mNoApptsView = mInflater.inflate(R.layout.no_appointments, mAppts, false);
			
			// Dynamically set the background colors
			CobrandProvider cp = CobrandProvider.getInstance(getContext());
			View text = mNoApptsView.findViewById(R.id.no_appts);
			if(cp.useGrayNavIcons()) {
				int currentDayBackground;
				if (mIsActive) {
					currentDayBackground = cp.getCurrentDayBackground();
				} else {
					currentDayBackground = getContext().getResources().getColor(R.color.white);
				}
				
				StateListDrawable sld = new StateListDrawable();
				sld.addState(new int[] {android.R.attr.state_empty}, new ColorDrawable(currentDayBackground));
				sld.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(cp.getHighlightColor()));
				sld.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(cp.getHighlightColor()));
				sld.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(cp.getHighlightColor()));
				// The empty state set matches any state, so it is the fallback color when no
				// earlier entry applies.
				sld.addState(new int[] {}, new ColorDrawable(currentDayBackground));
				text.setBackgroundDrawable(sld);
			}
		}
		
		return mNoApptsView;
	}
	
	public void setDay(Day day, Day nextDay, int position, boolean isActive, CalendarAdapter adapter) {
		if (mIsActive != isActive) {
			mIsActive = isActive;
		}
		
		// The header shows nextDay when one is given, but the items, past checks and
		// no-appointments click target all still come from day.
		Day displayDay = day;
		if (nextDay != null) {
			displayDay = nextDay;
		}
		
		// Every CalendarItemRow child goes into the cache before the container is cleared.
		// Placeholder views are not rows, so they stay in their own lazy fields instead.
		if (mReusableAppointments != null) {
			for (int i=0; i<mAppts.getChildCount(); i++) {
				View r =  mAppts.getChildAt(i);
				if (r instanceof CalendarItemRow) {
					mReusableAppointments.add((CalendarItemRow)r);
				}
			}
		}
		// Clearing detaches recycled rows and the cached placeholders, so they can be added again
		// without already having a parent.
		mAppts.removeAllViews();
		
		Date dayDate = day.getDate();
		boolean dayIsPast = day.isPast();
		boolean dayIsToday = day.isToday();
		Date now = new Date();
		boolean lastRowOfMonth = DateUtils.isLastDayOfMonth(dayDate);
		int dayOfMonth = DateUtils.getDayOfMonth(dayDate);
		
		mDateView.setText(displayDay.getDateDisplay(getContext()));
		mDayView.setText(displayDay.getDayDisplay().toUpperCase());
		mDateView.setOnClickListener(new CalendarListViewWeek.DateHeaderListener(mActivity, displayDay.getDate()));
		
		setHeaderVisible(true);
		// Only the day at position 0 is drawn without its shadow.
		if (position == 0) {
			setShadowVisible(false);
		} else {
			setShadowVisible(true);
		}
		
		List<CalendarItem> calendarItems = day.getCalendarItems();
		// A null list means the items are still loading, while an empty list means the day has no
		// appointments.
		boolean isLoading = (calendarItems == null);
		if (isLoading || calendarItems == null || calendarItems.isEmpty()) {
			View viewToAdd;
			if (isLoading) {
				viewToAdd = getLoadingDotsView();
			} else {
				viewToAdd = getNoApptsView();
				
				// Tapping the empty column, or pressing a key on its text, opens this date through
				// DateHeaderListener.
				mAppts.setOnClickListener(new CalendarListViewWeek.DateHeaderListener(mActivity, dayDate));
				View text = viewToAdd.findViewById(R.id.no_appts);
				if(text != null) {
					text.setOnKeyListener(new CalendarListViewWeek.DateHeaderListener(mActivity, dayDate));
				}
			}
			if (viewToAdd != null) {
				mAppts.addView(viewToAdd);
			}
		} else {
			for ( int i=0; i < calendarItems.size(); i++ ) {
				CalendarItem calendarItem = calendarItems.get(i);
				
				boolean calendarItemIsPast;
				// An item is past when the whole day is past, or when the day is today and a timed
				// item has already ended. For example, at 3pm a 1pm to 2pm meeting is past, but an
				// all-day item is not.
				if (dayIsPast || (dayIsToday && !calendarItem.isAllDay() && now.after(calendarItem.getEndDate()))) {
					calendarItemIsPast = true;
				} else {
					calendarItemIsPast = false;
				}
				
				View calendarItemView;
				if(mReusableAppointments != null && !mReusableAppointments.isEmpty()) {
					// Takes the most recently cached row first.
					calendarItemView = mReusableAppointments.removeLast();
				} else {
					calendarItemView = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
				}
				// The cast assumes the root of the calendaritem_row layout is a CalendarItemRow.
				calendarItemView = setAppointmentRow((CalendarItemRow)calendarItemView, calendarItem, calendarItemIsPast, dayDate, i, calendarItems.size(), position, day, lastRowOfMonth, dayOfMonth);
				
				mAppts.addView(calendarItemView);
			}
		}
	}
	
	/**
	 * The row may be recycled from another item. Every field an earlier item could have set is
	 * reset here: location and notes are cleared first, and the icon frames and the row's own
	 * visibility are set in both directions.
	 */
	private View setAppointmentRow(CalendarItemRow row, CalendarItem calendarItem, boolean isPast, Date displayDate, int whichCalItem, int numCalItems, int position, Day day, boolean lastRowOfMonth, int dayOfMonth) {
		boolean isRoutine = calendarItem.isRoutine();
		String myDesc = calendarItem.getDescription();
		boolean isBday = calendarItem.isBirthday();
		row.setLocation(null);
		row.setNotes(null);
		
		LinearLayout attendeeIconFrame = (LinearLayout)row.findViewById(R.id.birthday_attendee_icon);
		FrameLayout birthdayIconFrame = (FrameLayout)row.findViewById(R.id.birthday_icon);
		boolean attendeeShown = false;
		boolean birthdayShown = false;
		boolean hideRow = false;
		if (isBday) {
			BirthdayDetails birthDetails = calendarItem.getBirthdayDetails(); 			
			if (birthDetails != null) {
				// Let's try and set that member's birthday icon
				if (birthdayIconFrame != null) { 
				    ActivityUtils.setupMemberBirthdayIcon(birthdayIconFrame, 
	                         mActivity.getHousehold(), 
	                         mActivity,
	                         birthDetails.getBirthdayHouseholdMemberID());
				    birthdayShown = true;
				}
	
				String turnString = birthDetails.getTurnString(getResources(), false, mActivity.shouldShowCoolDateDiffs());
				if (turnString != null) {
					row.setLocation(turnString);
				}
				
				row.setNotes(birthDetails.getNotes());
				
				if (birthDetails.getBirthYear() > 0 && birthDetails.getBirthdayAge() < 0) {
					// The birth year is known but the age is negative, so hide the row
					hideRow = true;
				}
			}
		} else if (calendarItem.isAppointment()) {
			AppointmentDetails apptDetails = calendarItem.getAppointmentDetails();
			if (apptDetails != null) {
				// A recurring appointment that is still saving shows a saved-offline message in
				// the location slot instead of its location.
				if (apptDetails.isRecurringAndSaving()) {
					row.setLocation(getResources().getString(R.string.message_saved_offline));
				} else {
					row.setLocation(apptDetails.getLocation());
				}
				
				row.setNotes(apptDetails.getNotes());
			}
		} else if (calendarItem.isTodo()) {
			ToDoDetails todoDetails = calendarItem.getTodoListItemDetails();
			if (todoDetails != null) {
				// For to-dos, completion replaces the time-based past flag. A completed to-do on a
				// future day is styled as past, and an open one on a past day is not.
				isPast = todoDetails.isCompleted();
			}
		}
		
		
		if (attendeeIconFrame != null) {
			if (attendeeShown) {
				attendeeIconFrame.setVisibility(View.VISIBLE);
			} else {
				attendeeIconFrame.setVisibility(View.GONE);
			}
		}
		if (birthdayIconFrame != null) {
			if (birthdayShown) {
				birthdayIconFrame.setVisibility(View.VISIBLE);
			} else {
				birthdayIconFrame.setVisibility(View.GONE);
			}
		}
		row.setSubject(myDesc, isRoutine);
		
		boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
		// Times are formatted relative to the displayed day and follow the device's 24-hour
		// setting.
		String startTimeStr = calendarItem.getStartTimeDisplay(getResources(), displayDate, is24HourFormat, false);
		String endTimeStr = calendarItem.getEndTimeDisplay(displayDate, is24HourFormat, false);
		
		row.setStartTime(startTimeStr, isRoutine);
		row.setEndTime(endTimeStr);
		row.setIsPast(isPast);
		row.setActive(mIsActive);
		row.setAttendees(calendarItem.getAttendeeSet(mActivity.getHousehold(), true), false);
		
		// The row layout also contains loading and no-appointment parts, and they are hidden so
		// only the item content shows.
		row.findViewById(R.id.loading_dots).setVisibility(View.GONE);
		row.findViewById(R.id.no_appts).setVisibility(View.GONE);
		row.findViewById(R.id.appointment_text).setVisibility(View.VISIBLE);
		row.findViewById(R.id.btm_row).setVisibility(View.VISIBLE);
		row.findViewById(R.id.btm_spacer).setVisibility(View.GONE);
		
		View startTimeContainer = row.findViewById(R.id.start_time_container);
		startTimeContainer.setVisibility(View.VISIBLE);
		
		// Giving all three columns the same minimum width keeps the time columns aligned from row
		// to row.
		row.findViewById(R.id.start_time_container).setMinimumWidth(mWeekViewLeftWidth);
		row.findViewById(R.id.end_time_container).setMinimumWidth(mWeekViewLeftWidth);
		row.findViewById(R.id.partial_border_spacer).setMinimumWidth(mWeekViewLeftWidth);
		
		// The full border separates items and is left off the last one. With 3 items, indices 0
		// and 1 get it and index 2 does not.
		if ( whichCalItem == numCalItems - 1 ) {
			row.findViewById(R.id.complete_border).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.complete_border).setVisibility(View.VISIBLE);
		}
		row.findViewById(R.id.partial_border).setVisibility(View.GONE);
		
		CalendarItemClickListener clickListener = new CalendarItemClickListener(calendarItem, day);
		row.setOnClickListener(clickListener);
		row.setOnLongClickListener(clickListener);
		// The tag pairs the day position with the item index, for example {2, 0} for the first
		// item of the day at position 2.
		row.setTag(new Integer[] {position, whichCalItem});
		
		// A hidden row stays in the container as GONE, so it still counts among the children that
		// setActive walks.
		if (hideRow) {
			row.setVisibility(View.GONE);
		} else {
			row.setVisibility(View.VISIBLE);
		}
		
		return row;
	}

	/**
	 * Rows are updated only when the state actually changes. setDay, by contrast, just stores the
	 * flag and applies it as it binds each row.
	 */
	public void setActive(boolean isActive) {
		if (mIsActive != isActive) {
			setAppointmentsActive(isActive);
			mIsActive = isActive;
		}
	}
	
	public boolean getIsActive() {
		return mIsActive;
	}
	
	private void setAppointmentsActive(boolean isActive) {
		for (int j=0; j<mAppts.getChildCount(); j++) {
			View calendarItemRow = mAppts.getChildAt(j);
			if (calendarItemRow instanceof CalendarItemRow) {
				((CalendarItemRow)calendarItemRow).setActive(isActive);
			}
		}
	}
	
	public void setHeaderVisible(boolean isVisible) {	
		mDateDayContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	public void setShadowVisible(boolean isVisible) {
		mShadow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * One listener per row: a tap opens the item, and a long press opens a quick-action window for
	 * that item and day.
	 */
	public class CalendarItemClickListener implements OnClickListener, OnLongClickListener {
		private CalendarItem mCalendarItem;
		private Day mDay;
		
		public CalendarItemClickListener(CalendarItem calendarItem, Day day) {
			mCalendarItem = calendarItem;
			mDay = day;
		}
		
		public boolean onLongClick(View v) {
			final QuickActionWindow qa = new QuickActionWindow(mActivity, v, false);
			
			qa.addViewItem(new View.OnClickListener() {
				public void onClick(View v) {
					mActivity.viewAppointment(mCalendarItem, mDay);
					qa.delayedDismiss(500);
				}
			});
			// View is always offered, Notify only for appointments, and Edit and Delete only for
			// items that are not read-only. Each action closes the window after a delay in
			// milliseconds.
			if (mCalendarItem.isAppointment()) {
				qa.addNotifyItem(new View.OnClickListener() {
					public void onClick(View v) {
						NotifyFamily.startNotifyFamilyActivity(mActivity, mCalendarItem, mDay.getDate());
						qa.delayedDismiss(500);
					}
				});
			}
			if (!mCalendarItem.isReadOnly()) {
                qa.addEditItem(new View.OnClickListener() {
    				public void onClick(View v) {
    					mActivity.editAppointment(mCalendarItem, mDay);
    					qa.delayedDismiss(500);
    				}
    			});
    			qa.addDeleteItem(new View.OnClickListener() {
    				public void onClick(View v) {
    					mActivity.deleteAppointment(mCalendarItem, mDay);
    					qa.delayedDismiss(200);
    				}
    			});
			}
			qa.show();
			
			// Returning true consumes the long press.
			return true;
		}

		public void onClick(View v) {
			mActivity.viewAppointment(mCalendarItem, mDay);
		}
	}
}
