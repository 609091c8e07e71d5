/*
 * Fills one row of a birthday calendar list: a month header, a shadow, and one item row per
 * birthday. Rows can be empty or loading. setDay does all the work on each bind. It first moves
 * the current item rows into a shared reuse cache, and then pulls rows back out of it. It picks
 * the header, shadow and loading state from the day and from the birthdays adapter, which matters
 * most when the list is collapsed. setAppointmentRow and setEmptyBirthdayRow reset every part of a
 * row that a reused row may still carry. The inner listener opens an item on click and shows a
 * quick-action menu on long click.
 */
package com.cyrazo.android.widget;

import android.content.Context;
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
import com.cyrazo.android.model.BirthdayDetails;
import com.cyrazo.android.model.CalendarItem;
import com.cyrazo.android.model.Day;
import com.cyrazo.android.model.Household;
import com.cyrazo.android.model.HouseholdMember;
import com.cyrazo.android.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The surrounding context must be a ViewCalendarItemList, because the constructor casts it. The
 * child views are looked up in onFinishInflate, so setDay must not run before inflation is done.
 */
public class CalendarBirthdaysViewDay extends LinearLayout
{
	private ViewCalendarItemList mActivity;
	private LayoutInflater mInflater;
	private LinearLayout mAppts;
	private TextView mBirthdayMonthView;
	private FrameLayout mDateDayContainer;
	private View mShadow;
	private View mLoadingDotsView = null;
	private boolean mIsActive;
	/**
	 * This cache is given by the caller through setReusableAppointmentsCache and may be shared by
	 * many day views. When it is null, rows are not recycled and each bind inflates new ones.
	 */
	private LinkedList<CalendarItemRow> mReusableAppointments;
	
	/**
	 * Minimum width, in pixels, of the left column of each row, so the day numbers line up from
	 * row to row.
	 */
	private int mBirthdayViewLeftWidth;
	
	public CalendarBirthdaysViewDay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mActivity = (ViewCalendarItemList) context;
		mInflater = mActivity.getLayoutInflater();
		mBirthdayViewLeftWidth = getContext().getResources().getDimensionPixelSize(R.dimen.birthday_left_column_width);
	}
	
	@Override
	protected void onFinishInflate()
	{
		mAppts = findViewById(R.id.appointments);
		mBirthdayMonthView = findViewById(R.id.birthday_month);
		mDateDayContainer = findViewById(R.id.date_day_container);
		mShadow = findViewById(R.id.shadow);
	}
	
	public void setReusableAppointmentsCache(LinkedList<CalendarItemRow> appointmentsCache)
	{
		mReusableAppointments = appointmentsCache;
	}
	
	/**
	 * The loading-dots view is inflated once and kept. It is not a CalendarItemRow, so setDay
	 * never puts it into the row cache.
	 */
	private View getLoadingDotsView()
	{
		if(mLoadingDotsView == null)
			mLoadingDotsView = mInflater.inflate(R.layout.appointment_loading_dots, mAppts, false);
		
		return mLoadingDotsView;
	}
	
	/**
	 * nextDay only changes which month the header names. Every other choice, such as items,
	 * borders and loading, comes from day.
	 */
	public void setDay(Day day, Day nextDay, int position, boolean isActive, CalendarAdapter adapter)
	{
		// This sets the flag without calling setAppointmentsActive, because the old rows are about
		// to be removed. Each new row takes mIsActive through its own setActive call.
		if(mIsActive != isActive)
			mIsActive = isActive;
		
		Day displayDay;
		if(nextDay != null)
			displayDay = nextDay;
		else
			displayDay = day;
		
		CalendarAdapterBirthdays birthdaysAdapter = (CalendarAdapterBirthdays) adapter;
		
		// Child rows must be collected before removeAllViews, or the cache would lose them. The
		// cache is used last-in, first-out through removeLast.
		if(mReusableAppointments != null)
		{
			for(int i=0; i<mAppts.getChildCount(); i++)
			{	
				View child = mAppts.getChildAt(i);
				if(child instanceof CalendarItemRow)
				{
					mReusableAppointments.add((CalendarItemRow)child);
				}
			}
		}
		mAppts.removeAllViews();
		
		Date dayDate = day.getDate();
		boolean dayIsPast = day.isPast();
		boolean dayIsToday = day.isToday();
		Date now = new Date();
		boolean isExpanded = mActivity.listIsExpanded();
		
		boolean lastDOM = DateUtils.isLastDayOfMonth(dayDate);
		boolean lastRowOfMonth = lastDOM;
		int dayOfMonth = DateUtils.getDayOfMonth(dayDate);
		boolean firstRowOfMonth = dayOfMonth == 1;
		
		// When the list is collapsed, the month's first and last rows are the first and last rows
		// still visible, as the adapter reports them, not days 1 and the last day of the month.
		if(!isExpanded)
		{		
			lastRowOfMonth = !birthdaysAdapter.moreVisibleRowsInMonth(dayDate);
			firstRowOfMonth = !birthdaysAdapter.previousVisibleRowsInMonth(dayDate);
		}
		
		//Header visibility
		boolean headerVisible;
		// December rows never show a header. Otherwise only the last day of a month can show one.
		// For example, with a nextDay of February 1, January 31 shows February's header whenever
		// the list is expanded or the adapter reports February as not hidden.
		if(DateUtils.getMonth(dayDate) == Calendar.DECEMBER)
			headerVisible = false;
		else if(lastDOM)
		{
			if(isExpanded)
				headerVisible = true;
			else
				headerVisible = !birthdaysAdapter.nextMonthIsHidden(dayDate);
		}
		else 
			headerVisible = false;
		
		if(headerVisible)
		{
			mBirthdayMonthView.setText(displayDay.getMonthDisplay(false, true));
			mBirthdayMonthView.setVisibility(VISIBLE);
			mBirthdayMonthView.setOnClickListener(new CalendarListViewBirthdays.DateHeaderListener(mActivity, DateUtils.getFirstOfMonth(displayDay.getDate())));
			setHeaderVisible(true);
		}
		else
		{
			setHeaderVisible(false);
		}
		
		//Shadow visibility
		boolean shadowVisible;
		// The shadow marks the first row of a month that is not hidden. It is never shown on the
		// list's first position.
		if(position != 0 && firstRowOfMonth && !birthdaysAdapter.monthIsHidden(dayDate))
			shadowVisible = true;
		else
			shadowVisible = false;
		
		setShadowVisible(shadowVisible);
		
		List<CalendarItem> calendarItems = day.getCalendarItems();
		boolean isLoading = calendarItems == null;
		// When the list is collapsed, a missing item list does not count as loading. Only the
		// month's last day can show loading, and then only as monthIsLoading reports it.
		if(!isExpanded)
		{
			if(lastDOM)
				isLoading = birthdaysAdapter.monthIsLoading(dayDate);
			else
				isLoading = false;
		}
		
		if(isLoading || calendarItems == null || calendarItems.isEmpty())
		{
			View viewToAdd;
			// In a collapsed list, an empty day that is not loading gets no child at all. A
			// loading day gets the dots only when moreLoadingRowsInMonth reports no more loading
			// rows in the month.
			if(!isExpanded)
			{
				if(isLoading && !birthdaysAdapter.moreLoadingRowsInMonth(dayDate))
					viewToAdd = getLoadingDotsView();
				else
					viewToAdd = null;
			}
			else
			{
				if(mReusableAppointments != null && !mReusableAppointments.isEmpty())
					viewToAdd = mReusableAppointments.removeLast();
				else
					viewToAdd = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
				setEmptyBirthdayRow((CalendarItemRow)viewToAdd, dayDate, lastRowOfMonth, isLoading, dayOfMonth);
			}
				
			if(viewToAdd != null)
				mAppts.addView(viewToAdd);
		}
		else
		{
			for(int i=0; i<calendarItems.size(); i++)
			{
				CalendarItem calendarItem = calendarItems.get(i);
			 	// A past flag is worked out for each item: the whole day is past, or the day is
			 	// today and a timed item has already ended. setAppointmentRow then receives it.
			 	boolean calendarItemIsPast = dayIsPast || (dayIsToday && 
			 			!calendarItem.isAllDay() && now.after(calendarItem.getEndDate()));
			 	
			 	View calendarItemView; 
			 	if(mReusableAppointments != null && !mReusableAppointments.isEmpty())
					calendarItemView = mReusableAppointments.removeLast();
				else
					calendarItemView = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
			 	
			 	setAppointmentRow((CalendarItemRow)calendarItemView, calendarItem, calendarItemIsPast, dayDate, i, 
			 			calendarItems.size(), position, day, lastRowOfMonth, dayOfMonth);
			 	mAppts.addView(calendarItemView);
			}//for calendar items
		}//is not loading
	}
	
	/**
	 * Fills a recycled or new row for item whichCalItem of numCalItems. The start column shows the
	 * day of the month, and the end column shows the item's end-time text.
	 */
	private View setAppointmentRow(CalendarItemRow row, CalendarItem calendarItem, boolean isPast, Date displayDate, int whichCalItem, int numCalItems, 
								   int position, Day day, boolean lastRowOfMonth, int dayOfMonth)
	{
		boolean isRoutine = calendarItem.isRoutine();
		String myDesc = calendarItem.getDescription();
		boolean isBday = calendarItem.isBirthday();
		HouseholdMember birthdayHouseholdMember = null;
		// These are cleared first, so a reused row does not keep the location or notes of an
		// earlier birthday.
		row.setLocation(null);
		row.setNotes(null);
		
		LinearLayout attendeeIconFrame = (LinearLayout)row.findViewById(R.id.birthday_attendee_icon);
		FrameLayout birthdayIconFrame = (FrameLayout)row.findViewById(R.id.birthday_icon);
		boolean attendeeShown = false;
		boolean birthdayShown = false;
		
		if(isBday)
		{
			BirthdayDetails birthDetails = calendarItem.getBirthdayDetails();
			if(birthDetails != null)
			{
				// Get name of birthday person.
				myDesc = calendarItem.getBirthdayDetails().getBirthdayName();

				// Get household member corresponding to birthday person and use it as attendee on display.
				Household currentHousehold = mActivity.getHousehold();
				if(currentHousehold != null)
				{
					birthdayHouseholdMember = currentHousehold.getMember(birthDetails.getBirthdayHouseholdMemberID());
					
					if(birthdayHouseholdMember != null)
						attendeeShown = true;
				}

				// The turn text shows in the location field, wrapped in parentheses by the row. If
				// it is null, the field stays hidden.
				String turn = birthDetails.getTurnString(getResources(), true, mActivity.shouldShowCoolDateDiffs());
				if(turn != null)
					row.setLocation(turn);
				
				row.setNotes(birthDetails.getNotes());
			}
		}
		
		if(attendeeIconFrame != null)
		{
			if(attendeeShown)
			{
				attendeeIconFrame.setVisibility(View.VISIBLE);
			}				
			else
			{
				attendeeIconFrame.setVisibility(View.GONE);
			}
		}
		
		if(birthdayIconFrame != null)
		{
			if(birthdayShown)
			{
				birthdayIconFrame.setVisibility(View.VISIBLE);
			}
			else
			{
				birthdayIconFrame.setVisibility(View.GONE);
			}
		}
		
		row.setSubject(myDesc, isRoutine);
		
		boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
		String startTimeStr = String.valueOf(dayOfMonth);
		String endTimeStr = calendarItem.getEndTimeDisplay(displayDate, is24HourFormat, false);
		// This must come before the start_time hide below. setStartTime makes the field visible
		// again, which resets recycled rows. Later items then hide it, so only the first item of a
		// day shows the day number.
		row.setStartTime(startTimeStr, isRoutine);
		row.setEndTime(endTimeStr);
		
		row.setIsPast(false);
		row.setActive(mIsActive);
		
		if(birthdayHouseholdMember != null)
		{
			List<HouseholdMember> attendees = new ArrayList<HouseholdMember>();
			attendees.add(birthdayHouseholdMember);
			row.setAttendees(attendees, true);
		}
		
		row.findViewById(R.id.loading_dots).setVisibility(View.GONE);
		row.findViewById(R.id.no_appts).setVisibility(View.GONE);
		row.findViewById(R.id.appointment_text).setVisibility(View.VISIBLE);
		if(whichCalItem != 0)
			row.findViewById(R.id.start_time).setVisibility(View.GONE);
		row.findViewById(R.id.btm_row).setVisibility(View.GONE);
		row.findViewById(R.id.btm_spacer).setVisibility(View.VISIBLE);
		
		row.findViewById(R.id.start_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
		row.findViewById(R.id.end_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
		row.findViewById(R.id.partial_border_spacer).setMinimumWidth(mBirthdayViewLeftWidth);
		
		// Only the last item of a day gets the full-width border, and not when it is the month's
		// last row. Items above it get the partial border.
		if(whichCalItem == numCalItems-1)
		{
			if(!lastRowOfMonth)
				row.findViewById(R.id.complete_border).setVisibility(View.VISIBLE);
			else
				row.findViewById(R.id.complete_border).setVisibility(View.GONE);
			row.findViewById(R.id.partial_border).setVisibility(View.GONE);
		}
		else
		{
			row.findViewById(R.id.complete_border).setVisibility(View.GONE);
			row.findViewById(R.id.partial_border).setVisibility(View.VISIBLE);
		}
		
		CalendarItemClickListener clickListener = new CalendarItemClickListener(calendarItem, day);
		row.setOnClickListener(clickListener);
		row.setOnLongClickListener(clickListener);
		
		// The tag holds the list position and the item index as {position, whichCalItem}. For
		// example, {12, 0} marks the first item at position 12.
		row.setTag(new Integer[]{position, whichCalItem});
		
		return row;
	}
	
	/**
	 * Turns a row into the placeholder for a day with no items. Every field an appointment row may
	 * have set is reset here, because the row may come out of the shared cache.
	 */
	private View setEmptyBirthdayRow(CalendarItemRow row, Date displayDate, boolean lastRowOfMonth, boolean loading, int dayOfMonth)
	{
		row.findViewById(R.id.start_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
		row.findViewById(R.id.end_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
		row.findViewById(R.id.partial_border_spacer).setMinimumWidth(mBirthdayViewLeftWidth);
		
		row.findViewById(R.id.appointment_text).setVisibility(View.VISIBLE);
		row.findViewById(R.id.btm_row).setVisibility(View.GONE);
		row.findViewById(R.id.btm_spacer).setVisibility(View.VISIBLE);
		if(lastRowOfMonth)
			row.findViewById(R.id.complete_border).setVisibility(View.GONE);
		else
			row.findViewById(R.id.complete_border).setVisibility(View.VISIBLE);
		
		String startTimeStr = String.valueOf(dayOfMonth);
		row.setStartTime(startTimeStr, false);
		row.setLocation(null);
		row.findViewById(R.id.birthday_attendee_icon).setVisibility(View.GONE);
		row.findViewById(R.id.birthday_icon).setVisibility(View.GONE);
		row.setNotes(null);
		row.setSubject(null, false);
		row.setIsPast(false);
		row.setActive(mIsActive);
		row.setAttendees(null, true);
		row.setAttendees(null, false);
		row.findViewById(R.id.partial_border).setVisibility(View.GONE);
		
		// Clicking the placeholder opens the date itself, and the long-click menu is removed.
		row.setOnClickListener(new CalendarListViewBirthdays.DateHeaderListener(mActivity, displayDate));
		row.setOnLongClickListener(null);
		
		if(loading)
			row.findViewById(R.id.loading_dots).setVisibility(View.VISIBLE);
		else
		{
			row.findViewById(R.id.loading_dots).setVisibility(View.GONE);
			// If the day is not loading and the list is collapsed, the text, border and spacer are
			// hidden, so only the start column is left.
			if(!mActivity.listIsExpanded())
			{
				row.findViewById(R.id.appointment_text).setVisibility(View.GONE);
				row.findViewById(R.id.complete_border).setVisibility(View.GONE);
				row.findViewById(R.id.btm_spacer).setVisibility(View.GONE);
			}
		}
		
		row.findViewById(R.id.no_appts).setVisibility(View.GONE);
		
		return row;
	}

	/**
	 * The children are updated before the field changes. The check means repeated calls with the
	 * same value do nothing.
	 */
	public void setActive(boolean active)
	{
		if(mIsActive != active)
		{
			setAppointmentsActive(active);
			mIsActive = active;
		}
	}
	
	public boolean getIsActive()
	{
		return mIsActive;
	}
	
	/**
	 * Only CalendarItemRow children are changed, so the loading-dots view is skipped.
	 */
	private void setAppointmentsActive(boolean active)
	{
		View calendarItemRow;
		for(int j=0; j<mAppts.getChildCount(); j++)
		{	
			calendarItemRow = mAppts.getChildAt(j);
			if(calendarItemRow instanceof CalendarItemRow)
				((CalendarItemRow)calendarItemRow).setActive(active);
		}
	}
	
	public void setHeaderVisible(boolean visible)
	{
		mDateDayContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setShadowVisible(boolean visible)
	{
		mShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * One listener is made for each row and holds the item and day for its callbacks.
	 */
	public class CalendarItemClickListener implements OnClickListener, OnLongClickListener
	{
		private CalendarItem mCalendarItem;
		private Day mDay;
		
		public CalendarItemClickListener(CalendarItem calendarItem, Day day)
		{
			super();
			mCalendarItem = calendarItem;
			mDay = day;
		}
		
		@Override
		public boolean onLongClick(View v)
		{
			// The menu always has a view action. Notify is added only for appointments, and edit
			// and delete only for items that are not read-only. Each action dismisses the window
			// after a delay, 500 ms or 200 ms for delete. Returning true uses up the long press,
			// so no click follows.
			final QuickActionWindow qa = new QuickActionWindow(mActivity, v, false);
			qa.addViewItem(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mActivity.viewAppointment(mCalendarItem, mDay);
					qa.delayedDismiss(500);
				}
			});
			if(mCalendarItem.isAppointment())
			{
				qa.addNotifyItem(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						NotifyFamily.startNotifyFamilyActivity(mActivity, mCalendarItem, mDay.getDate());
						qa.delayedDismiss(500);
					}
				});	
			}
			if(!mCalendarItem.isReadOnly())
			{
				qa.addEditItem(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.editAppointment(mCalendarItem, mDay);
						qa.delayedDismiss(500);
					}
				});
				qa.addDeleteItem(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.deleteAppointment(mCalendarItem, mDay);
						qa.delayedDismiss(200);
					}
				});
			}
			
			qa.show();
			return true;
		}
		
		@Override
		public void onClick(View v)
		{
			mActivity.viewAppointment(mCalendarItem, mDay);
		}
	}
}
