/*
 * Renders one day's row in the birthdays calendar list. Each setDay call first returns the current
 * CalendarItemRow children to a row pool that callers share, then clears the row. It then decides
 * whether to show the month header and the shadow, either from the date when the list is expanded
 * or from the adapter's visibility queries when it is collapsed. Finally it fills the row with one
 * configured row per calendar item, or with an empty or loading placeholder. setAppointmentRow and
 * setEmptyBirthdayRow do the per-row setup, and CalendarItemClickListener sends taps and long
 * presses back to the hosting activity.
 */
package com.cyrazo.androidfree.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.NotifyFamily;
import com.cyrazo.androidfree.activity.ViewCalendarItemList;
import com.cyrazo.androidfree.model.BirthdayDetails;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.model.Household;
import com.cyrazo.androidfree.model.HouseholdMember;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A LinearLayout that encapsulates viewing appointments for a day on the calendar birthdays screen.
 */
public class CalendarBirthdaysViewDay extends LinearLayout
{

	private LayoutInflater mInflater;
	private LinearLayout mAppts;
	private FrameLayout mDateDayContainer;
	private TextView mBirthdayMonthView;
	/**
	 * Pool shared across day views: setDay fills it from this view's children and drains it with
	 * removeLast when it needs rows; when it is null, every row is inflated fresh.
	 */
	private LinkedList<CalendarItemRow> mReusableAppointments;
	/**
	 * Inflated once on first use and then reused for every later loading state of this day view.
	 */
	private View mLoadingDotsView = null;
	private ViewCalendarItemList mActivity;
	private boolean mIsActive;
	private int mBirthdayViewLeftWidth;
	private View mShadow;

	/**
	 * The context must be a ViewCalendarItemList, because the cast throws ClassCastException for
	 * any other context.
	 */
	public CalendarBirthdaysViewDay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mActivity = (ViewCalendarItemList) context;
		mInflater = mActivity.getLayoutInflater();
		
		//cache this pixel size
		mBirthdayViewLeftWidth = getContext().getResources().getDimensionPixelSize(R.dimen.birthday_left_column_width);
	}


	/**
	 * Binds the child views that setDay, setHeaderVisible and setShadowVisible dereference, so
	 * inflation must finish before any of them is called.
	 */
	@Override
	protected void onFinishInflate()
	{
		mAppts = (LinearLayout) this.findViewById(R.id.appointments);
		mBirthdayMonthView = (TextView) this.findViewById(R.id.birthday_month);
		mDateDayContainer =  (FrameLayout) this.findViewById(R.id.date_day_container);
		mShadow = (View) this.findViewById(R.id.shadow);
	}

	public void setReusableAppointmentsCache(LinkedList<CalendarItemRow> appointmentsCache)
	{
		mReusableAppointments = appointmentsCache;
	}

	private View getLoadingDotsView()
	{
		if (mLoadingDotsView == null)
		{
			// Passing mAppts with attachToRoot false gives the view mAppts' layout params without
			// adding it; setDay adds it when needed.
			mLoadingDotsView = mInflater.inflate(R.layout.appointment_loading_dots, mAppts, false);
		}

		return mLoadingDotsView;
	}

	public void setDay(Day day, Day currentDay, int position, boolean isActive, CalendarAdapter adapter)
	{
		// Existing children are not updated here, since they are removed below and the new rows
		// read mIsActive through setActive.
		if (mIsActive != isActive)
		{
			mIsActive = isActive;
		}
		
		//get the current Day
		Day displayDay;
		// currentDay only changes the header text and the header's click target; the rows, dates
		// and loading flags below always come from day.
		if(currentDay != null){
			displayDay = currentDay;
		}else{
			displayDay = day;
		}
		
		CalendarAdapterBirthdays adapterBirthdays = (CalendarAdapterBirthdays)adapter;
		// Collecting the rows must happen before removeAllViews, or detached rows would be lost
		// from the pool; the loading-dots view is not a CalendarItemRow, so it stays out of the
		// pool.
		if (mReusableAppointments != null)
		{
			for (int i = 0; i < mAppts.getChildCount(); i++)
			{
				View v = mAppts.getChildAt(i);
				if (v instanceof CalendarItemRow)
				{
					mReusableAppointments.add((CalendarItemRow) v);
				}
			}
		}

		mAppts.removeAllViews();

		// Set up for the day
		Date dateToDisplay = day.getDate();
		boolean past = day.isPast();
		boolean today = day.isToday();
		Date now = new Date();
		
		//determine whether this is the last visible row of the month
		boolean expanded = mActivity.listIsExpanded();
		boolean lastDayOfMonth = DateUtils.isLastDayOfMonth(dateToDisplay);
		boolean showBirthdayMonth = lastDayOfMonth;
		int day_of_month = DateUtils.getDayOfMonth(dateToDisplay);
		boolean firstRowOfMonth = day_of_month == 1;
		// When collapsed, hidden days are skipped, so the adapter decides the month edges instead.
		// For example, if only the 10th and 20th are visible, the 10th counts as the first row and
		// the 20th gets showBirthdayMonth.
		if(!expanded){
			//not expanded
			showBirthdayMonth = (!adapterBirthdays.moreVisibleRowsInMonth(dateToDisplay));
			firstRowOfMonth = (!adapterBirthdays.previousVisibleRowsInMonth(dateToDisplay));			
		}
		//don't show header on december
		int birthdayMonth = DateUtils.getMonth(dateToDisplay);
		// The header appears only on the last calendar day of the month. When the list is
		// collapsed, that day also needs the following month to be visible; for example, Jan 31
		// with February hidden gets no header.
		if(birthdayMonth != 11 && lastDayOfMonth && (expanded || !adapterBirthdays.nextMonthIsHidden(dateToDisplay))){
			//set the birthday header text
			mBirthdayMonthView.setText(displayDay.getMonthDisplay(false,true));
			mBirthdayMonthView.setVisibility(View.VISIBLE);
			mBirthdayMonthView.setOnClickListener(new CalendarListViewBirthdays.DateHeaderListener(mActivity, DateUtils.getFirstOfMonth(displayDay.getDate())));
			
			setHeaderVisible(true);
		}else{
			setHeaderVisible(false);
		}
		
		//show the shadow?
		if(position != 0 && firstRowOfMonth && !adapterBirthdays.monthIsHidden(dateToDisplay)){
			setShadowVisible(true);
		}else{
			setShadowVisible(false);
		}
		
		// Get the calendar items for the day and set up the "loading" view if the CalendarItems list is null
		List<CalendarItem> calendarItems = day.getCalendarItems();
		
		boolean calendarItemsLoading = calendarItems == null;
		
		
		// When collapsed, a null list on a day other than the month's last is treated as empty
		// rather than loading; only the last day reflects the month's loading state.
		if(!expanded){
			calendarItemsLoading = lastDayOfMonth && adapterBirthdays.monthIsLoading(dateToDisplay);
		}

		// Expanded mode always adds one placeholder row. Collapsed mode adds only the dots view,
		// and only when no later row of the month is loading, so one set of dots appears per
		// month; otherwise the day has no children.
		if (calendarItemsLoading || (calendarItems == null || calendarItems.isEmpty()))
		{
			// show a dot dot dot view if more loading and not expanded. If not expanded, this might be a fetching view (not a single view).
			// Set a "no appts" message

			View viewToAdd = null;
			if (expanded)
			{
				if (mReusableAppointments != null && !mReusableAppointments.isEmpty())
				{
					viewToAdd = mReusableAppointments.removeLast();
				}
				else
				{
					viewToAdd = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
				}

				// Set a "no appts" message
				setEmptyBirthdayRow((CalendarItemRow) viewToAdd,
									dateToDisplay,
									showBirthdayMonth,
									calendarItemsLoading,
									day_of_month);
			}
			else
			{
				if (calendarItemsLoading && !adapterBirthdays.moreLoadingRowsInMonth(dateToDisplay))
				{
					viewToAdd = getLoadingDotsView();
				}
			}

			if (viewToAdd != null)
			{
				mAppts.addView(viewToAdd);
			}
		}
		else
		{
			// Loop through the calendar items in the list and create a CalendarItemRow for each one.  Reuse the views if possible.
			for(int i = 0; i < calendarItems.size(); i++){
				CalendarItem calItem = calendarItems.get(i);
				
				// Determine if this item happened in the past
				boolean pastThisItem;
				// A timed item on today is past once its end has gone by; for example, at 3 PM an
				// item ending at 2 PM counts as past, but an all-day item does not.
				if (past || (today && !calItem.isAllDay() && now.after(calItem.getEndDate())))
				{
					pastThisItem = true;
				}
				else
				{
					pastThisItem = false;
				}
				
				CalendarItemRow apptView;
				// Rows are taken from the end of the pool, the same end that add appends to.
				if (mReusableAppointments != null && !mReusableAppointments.isEmpty())
				{
					apptView = mReusableAppointments.removeLast();
				}
				else
				{
					apptView = (CalendarItemRow) mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
				}

				//set the row
				setAppointmentRow(apptView,
										calItem,
										pastThisItem,
										dateToDisplay,
										i,
										calendarItems.size(),
										position,
										day,
										showBirthdayMonth,
										day_of_month);
				
				mAppts.addView(apptView);
			}
		}
	}

	/*
	 * Given a CalendarItem, sets its values on a CalendarItemRow layout.
	 */
	private View setAppointmentRow(CalendarItemRow calItemRow, final CalendarItem calendarItem, boolean past, final Date dateDisplayed, int apptNum, int numAppts, int position, Day day, boolean showBirthdayMonth, int day_of_month){

		// Pull data out of the calendarItem;
		boolean isRoutine = calendarItem.isRoutine();
		// The item description is the subject unless birthday details replace it below.
		String myDesc = calendarItem.getDescription();
		boolean isBirthday = calendarItem.isBirthday();
		
		boolean hasBirthdayAttendees = false;
		boolean showAppointmentIcon = false;
		HouseholdMember birthdayHouseholdMember = null;

		// CLear out the old at first
		calItemRow.setLocation(null);
		calItemRow.setNotes(null);
		LinearLayout birthdayHouseholdIcon =  (LinearLayout) calItemRow.findViewById(R.id.birthday_attendee_icon);
		FrameLayout appointmentIcon =  (FrameLayout) calItemRow.findViewById(R.id.birthday_icon);

		if (isBirthday)
		{
			BirthdayDetails birthdayDetails = calendarItem.getBirthdayDetails();
			if (birthdayDetails != null)
			{
				// The birthday name replaces the description as the subject.
				myDesc = calendarItem.getBirthdayDetails().getBirthdayName();
				
				// set the birthday household attendees
				Household household = mActivity.getHousehold();
				if (household != null)
				{
					// The household icon and attendee list are shown only when the birthday's
					// member ID resolves to a member of the current household.
					birthdayHouseholdMember = household.getMember(birthdayDetails.getBirthdayHouseholdMemberID());
					if (birthdayHouseholdMember != null)
					{
						hasBirthdayAttendees = true;						
					}
				}

				// set location
				String age = birthdayDetails.getTurnString(getResources(), true, mActivity.shouldShowCoolDateDiffs());
				// The age text goes into the location field, which CalendarItemRow wraps in
				// parentheses.
				if (age != null)
				{
					calItemRow.setLocation(age);
				}

				// set notes
				calItemRow.setNotes(birthdayDetails.getNotes());
			}
		}
		
		if(birthdayHouseholdIcon != null){
			if(hasBirthdayAttendees){
				birthdayHouseholdIcon.setVisibility(View.VISIBLE);
			}else{
				birthdayHouseholdIcon.setVisibility(View.GONE);
			}
		}
		
		//hide this view
		if(appointmentIcon != null){
			if(showAppointmentIcon){
				appointmentIcon.setVisibility(View.VISIBLE);
			}else{
				appointmentIcon.setVisibility(View.GONE);
			}
		}

		// Set the subject
		calItemRow.setSubject(myDesc, isRoutine);

		// Set the date time text
		boolean use24HourFmt = DateFormat.is24HourFormat(getContext());
		// The left column shows the day of the month, for example "14", instead of a start time.
		String timeStr = String.valueOf(day_of_month);

		String endTimeStr = calendarItem.getEndTimeDisplay(dateDisplayed, use24HourFmt, false);
		// setStartTime makes start_time visible for a non-empty string, so a recycled row that had
		// it hidden shows it again; the later hiding for apptNum != 0 must therefore come after
		// this call.
		calItemRow.setStartTime(timeStr, isRoutine);
		calItemRow.setEndTime(endTimeStr);
		calItemRow.setIsPast(false);

		// Set the background color for the row
		calItemRow.setActive(mIsActive);

		//set birthday attendees
		if(birthdayHouseholdMember != null){
			List<HouseholdMember> birthdayHouseholdMembers = new ArrayList<HouseholdMember>();
			birthdayHouseholdMembers.add(birthdayHouseholdMember);
			calItemRow.setAttendees(birthdayHouseholdMembers, true);
		}

		// Set the visibility of the appointment text and the no appts text
		((View) calItemRow.findViewById(R.id.loading_dots)).setVisibility(View.GONE);
		((View) calItemRow.findViewById(R.id.no_appts)).setVisibility(View.GONE);
		((View) calItemRow.findViewById(R.id.appointment_text)).setVisibility(View.VISIBLE);
		
		// only the first item of the day shows the date; hide bottom row with attendees
		if(apptNum != 0){
			((View) calItemRow.findViewById(R.id.start_time)).setVisibility(View.GONE);
		}
		((View) calItemRow.findViewById(R.id.btm_row)).setVisibility(View.GONE);
		((View) calItemRow.findViewById(R.id.btm_spacer)).setVisibility(View.VISIBLE);

		// set the left column widths
		((View) calItemRow.findViewById(R.id.start_time_container)).setMinimumWidth(mBirthdayViewLeftWidth);
		((View) calItemRow.findViewById(R.id.end_time_container)).setMinimumWidth(mBirthdayViewLeftWidth);
		((View) calItemRow.findViewById(R.id.partial_border_spacer)).setMinimumWidth(mBirthdayViewLeftWidth);
		
		// The last item of the day gets the full border, unless the month header follows it; the
		// earlier items get the partial border.
		if (apptNum == numAppts - 1)
		{
			((View) calItemRow.findViewById(R.id.complete_border)).setVisibility(showBirthdayMonth ? View.GONE : View.VISIBLE );
			((View) calItemRow.findViewById(R.id.partial_border)).setVisibility(View.GONE);
		}
		else
		{
			((View) calItemRow.findViewById(R.id.complete_border)).setVisibility(View.GONE);
			((View) calItemRow.findViewById(R.id.partial_border)).setVisibility(View.VISIBLE);
		}

		// One listener instance serves both the tap and the long press.
		CalendarItemClickListener clickListener = new CalendarItemClickListener(calendarItem, day);
		calItemRow.setOnClickListener(clickListener);
		calItemRow.setOnLongClickListener(clickListener);
		// The tag records this row's list position and its index within the day.
		calItemRow.setTag(new Integer[]{position, apptNum});

		return calItemRow;
	}

	/**
	 * Resets every field that a recycled row may carry from an earlier item, then shows either
	 * loading dots or a blank row. A tap opens the given date, and a long press does nothing.
	 */
	private View setEmptyBirthdayRow(CalendarItemRow calItemRow, Date date, boolean showBirthdayMonth, boolean loading, int day_of_month)
	{
		// set the left column widths
		((View) calItemRow.findViewById(R.id.start_time_container)).setMinimumWidth(mBirthdayViewLeftWidth);
		((View) calItemRow.findViewById(R.id.end_time_container)).setMinimumWidth(mBirthdayViewLeftWidth);
		((View) calItemRow.findViewById(R.id.partial_border_spacer)).setMinimumWidth(mBirthdayViewLeftWidth);
		
		//appointment text
		((View) calItemRow.findViewById(R.id.appointment_text)).setVisibility(View.VISIBLE);

		// hide bottom row, keep the spacer
		((View) calItemRow.findViewById(R.id.btm_row)).setVisibility(View.GONE);
		((View) calItemRow.findViewById(R.id.btm_spacer)).setVisibility(View.VISIBLE);

		((View) calItemRow.findViewById(R.id.complete_border)).setVisibility(showBirthdayMonth ? View.GONE : View.VISIBLE );

		//date
		String timeStr = String.valueOf(day_of_month);
		calItemRow.setStartTime(timeStr, false);
		calItemRow.setLocation(null);
		((View) calItemRow.findViewById(R.id.birthday_attendee_icon)).setVisibility(View.GONE);
		((View) calItemRow.findViewById(R.id.birthday_icon)).setVisibility(View.GONE);
		calItemRow.setNotes(null);
		calItemRow.setSubject(null, false);
		calItemRow.setIsPast(false);
		calItemRow.setActive(mIsActive);
		calItemRow.setAttendees(null, true);
		calItemRow.setAttendees(null, false);
		((View) calItemRow.findViewById(R.id.partial_border)).setVisibility(View.GONE);

		// Set the click listener for the empty row
		calItemRow.setOnClickListener(new CalendarListViewBirthdays.DateHeaderListener(mActivity, date));
		// Clearing this stops a recycled row from opening the previous item's quick-action window.
		calItemRow.setOnLongClickListener(null);

		// Set up the "no appointments" or "loading" indicators
		if (loading)
		{
			((View) calItemRow.findViewById(R.id.loading_dots)).setVisibility(View.VISIBLE);
		}
		else
		{
			((View) calItemRow.findViewById(R.id.loading_dots)).setVisibility(View.GONE);
			// In collapsed mode a non-loading empty row also hides its text, border and spacer.
			if(!mActivity.listIsExpanded()){	
				((View) calItemRow.findViewById(R.id.appointment_text)).setVisibility(View.GONE);
				((View) calItemRow.findViewById(R.id.complete_border)).setVisibility(View.GONE);
				((View) calItemRow.findViewById(R.id.btm_spacer)).setVisibility(View.GONE);
			}
		}
		((View) calItemRow.findViewById(R.id.no_appts)).setVisibility(View.GONE);

		return calItemRow;
	}

	/**
	 * The children are updated before the field changes; each row's setActive only acts when its
	 * own state changes.
	 */
	public void setActive(boolean active)
	{
		if (mIsActive != active)
		{
			setAppointmentsActive(active);
			mIsActive = active;
		}
	}

	public boolean getIsActive()
	{
		return mIsActive;
	}

	private void setAppointmentsActive(boolean active)
	{
		for (int i = 0; i < mAppts.getChildCount(); i++)
		{
			View v = mAppts.getChildAt(i);
			if (v instanceof CalendarItemRow)
			{
				((CalendarItemRow) v).setActive(active);
			}
		}
	}

	/**
	 * Show or hide the month header for this row
	 */
	public void setHeaderVisible(boolean visible){
		mDateDayContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		
	}
	
	/**
	 * Handle the shadow for this row
	 */
	public void setShadowVisible(boolean visible){
		mShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	
	/**
	 * Holds the item and day a row was built for, so that taps act on that item.
	 */
	public class CalendarItemClickListener implements View.OnClickListener, View.OnLongClickListener
	{

		private CalendarItem mCalendarItem;
		private Day mDay;
		
		
		public CalendarItemClickListener(CalendarItem calItem, Day day)
		{
			mCalendarItem = calItem;
			mDay = day;
		}

		/**
		 * Builds a quick-action window: the view action is always present, notify only for
		 * appointments, and edit and delete only for items that are not read-only.
		 */
		public boolean onLongClick(View v)
		{
			// quick action window
			final QuickActionWindow qa = new QuickActionWindow(mActivity, v, false);
			qa.addViewItem(new OnClickListener(){

				public void onClick(View v)
				{
					mActivity.viewAppointment(mCalendarItem, mDay);
					qa.delayedDismiss(500L);
				}
				
			});
			if(mCalendarItem.isAppointment()){
				qa.addNotifyItem(new OnClickListener(){
	
					public void onClick(View v)
					{
						NotifyFamily.startNotifyFamilyActivity(mActivity, mCalendarItem, mDay.getDate());
						qa.delayedDismiss(500L);
					}
					
				});
			}
			if(!mCalendarItem.isReadOnly()){
				qa.addEditItem(new OnClickListener(){
	
					public void onClick(View v)
					{
						mActivity.editAppointment(mCalendarItem, mDay);
						qa.delayedDismiss(500L);
					}
					
				});
				qa.addDeleteItem(new OnClickListener(){
	
					public void onClick(View v)
					{
						mActivity.deleteAppointment(mCalendarItem, mDay);
						qa.delayedDismiss(200L);
					}
	
				});
			}

			qa.show();
			// Returning true consumes the long press, so the release does not also fire onClick.
			return true;
		}

		public void onClick(View v)
		{
			mActivity.viewAppointment(mCalendarItem, mDay);
		}
	}
}
