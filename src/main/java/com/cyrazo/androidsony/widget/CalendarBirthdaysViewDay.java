/*
 * Renders one day of a birthday list as a stack of rows inside the appointments container. setDay
 * first returns the container's old CalendarItemRow children to the pool given by
 * setReusableAppointmentsCache and clears the container. It then sets the month header and the top
 * shadow, and adds one row per calendar item, an empty-day row, or a single loading-dots view.
 * Pooled rows are taken before new ones are inflated, so setAppointmentRow and setEmptyBirthdayRow
 * must reset every field a previous use may have set. The hosting activity's expanded/collapsed
 * state changes how first day, last day and loading are judged, using queries on
 * CalendarAdapterBirthdays.
 */
package com.cyrazo.androidsony.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.NotifyFamily;
import com.cyrazo.androidsony.activity.ViewCalendarItemList;
import com.cyrazo.androidsony.model.BirthdayDetails;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.model.Household;
import com.cyrazo.androidsony.model.HouseholdMember;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that displays the current day. A day is either past/present/future. It
 * displays a list of birthdays or an empty row for the day.
 */

public class CalendarBirthdaysViewDay extends LinearLayout {
	/**
	 * Row container rebuilt on each setDay call; it is found in onFinishInflate, so setDay must
	 * not run before inflation finishes.
	 */
	private LinearLayout mAppts;

	private ViewCalendarItemList mActivity;

	private LayoutInflater mInflater;

	/**
	 * Pool of rows for reuse; while it is null, nothing is pooled and every row is inflated fresh.
	 */
	private LinkedList<CalendarItemRow> mReusableAppointments;

	private FrameLayout mDateDayContainer;
	private TextView mBirthdayMonthView;
	private View mShadow;

	/**
	 * Active flag that is handed to each row as it is configured.
	 */
	private boolean mIsActive;
	
	/**
	 * Pixel width applied as the minimum width of each row's left columns, so the day numbers line
	 * up across rows.
	 */
	private int mBirthdayViewLeftWidth; 

	/**
	 * The context must be a ViewCalendarItemList, or the cast throws ClassCastException.
	 */
	public CalendarBirthdaysViewDay(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (ViewCalendarItemList) context;
		mInflater = mActivity.getLayoutInflater();
		mBirthdayViewLeftWidth = getContext().getResources().getDimensionPixelSize(
				R.dimen.birthday_left_column_width);
	}

	/**
	 * Looks up the child views that setDay, setHeaderVisible and setShadowVisible use without null
	 * checks.
	 */
	@Override
	protected void onFinishInflate() {
		mAppts = (LinearLayout) findViewById(R.id.appointments);
		mBirthdayMonthView = (TextView) findViewById(R.id.birthday_month);
		mDateDayContainer = (FrameLayout) findViewById(R.id.date_day_container);
		mShadow = findViewById(R.id.shadow);
	}

	/**
	 * The list is kept by reference, so rows added here can be taken by any other holder of the
	 * same list.
	 */
	public void setReusableAppointmentsCache(
			LinkedList<CalendarItemRow> appointmentsCache) {
		mReusableAppointments = appointmentsCache;
	}

	// The view displayed when not all events have been loaded.
	private View mLoadingDotsView = null;
	
	/**
	 * Inflated once and then cached; it is not attached here, and setDay adds it to the container
	 * when it is needed.
	 */
	private View getLoadingDotsView() {
		if (mLoadingDotsView == null) {
			mLoadingDotsView = mInflater.inflate(R.layout.appointment_loading_dots,
					mAppts, false);
		}
		return mLoadingDotsView;
	}

	/**
	 * Rebuilds this day's rows. The adapter must be a CalendarAdapterBirthdays, or the cast
	 * throws. A non-null nextDay is used only for the month header text and its click target.
	 */
	public void setDay(Day day, Day nextDay, int position, boolean isActive, CalendarAdapter adapter) {
		// Only stores the flag; unlike setActive, it does not update the current children, because
		// they are replaced below and each new row gets the flag while it is configured.
		if (mIsActive != isActive) {
			mIsActive = isActive;
		}

		Day displayDay = day;
		if (nextDay != null) {
			displayDay = nextDay;
		}
		CalendarAdapterBirthdays birthdaysAdapter = ((CalendarAdapterBirthdays) adapter);
		
		
		// make any appointment rows available for reuse
		if (mReusableAppointments != null) {
			// Pooling must happen before removeAllViews. The loading-dots view is not a
			// CalendarItemRow, so it is kept in its own cache rather than in the pool.
			for (int i=0;i<mAppts.getChildCount();i++) {
				View r = mAppts.getChildAt(i);
				if (r instanceof CalendarItemRow) {
					mReusableAppointments.add((CalendarItemRow)r);
				}
			}
		}
		
		mAppts.removeAllViews();
		
		Date dayDate = day.getDate();
		boolean dayIsPast = day.isPast();
		boolean dayIsToday = day.isToday();
		Date now = new Date();
		
		final boolean isExpanded = mActivity.listIsExpanded();
		
		// trueLastOfMonth keeps the calendar fact, while isLastOfMonth may be replaced below for a
		// collapsed list.
		boolean trueLastOfMonth = DateUtils.isLastDayOfMonth(dayDate);
		boolean isLastOfMonth = trueLastOfMonth;
		int dayOfMonth = DateUtils.getDayOfMonth(dayDate);
		boolean isFirstOfMonth = (dayOfMonth==1);

		// when collapsed, first/last depend on which rows of the month are visible
		if (!isExpanded) {
			// For example, in a collapsed list where the 28th is the last visible row of its
			// month, isLastOfMonth becomes true even though the month runs longer.
			isLastOfMonth = !birthdaysAdapter.moreVisibleRowsInMonth(dayDate);
			isFirstOfMonth = !birthdaysAdapter.previousVisibleRowsInMonth(dayDate);
		} 
		
		// The header appears only on the calendar last day of a month whose month value is not 11,
		// and in a collapsed list only when the following month is not hidden.
		if ((DateUtils.getMonth(dayDate) != 11) && trueLastOfMonth && (isExpanded || !birthdaysAdapter.nextMonthIsHidden(dayDate))) {
			mBirthdayMonthView.setText(displayDay.getMonthDisplay(false, true));
			mBirthdayMonthView.setVisibility(VISIBLE);
			mBirthdayMonthView.setOnClickListener(new CalendarListViewBirthdays.DateHeaderListener(mActivity, DateUtils.getFirstOfMonth(displayDay.getDate())));
			setHeaderVisible(true);
		} else {
			setHeaderVisible(false);
		}

		// The shadow marks the first visible day of a month that is not hidden, except at list
		// position 0.
		if (position != 0 && isFirstOfMonth && !birthdaysAdapter.monthIsHidden(dayDate)) {
			setShadowVisible(true);
		} else {
			setShadowVisible(false);
		}
		
		
		List<CalendarItem> calendarItems = day.getCalendarItems();

		// Null items mean the day has not loaded. When collapsed, only the calendar last day can
		// report loading, based on the whole month.
		boolean dataIsLoading = (calendarItems == null);
		if (!isExpanded) {
			dataIsLoading = trueLastOfMonth && birthdaysAdapter.monthIsLoading(dayDate);
		}
		
		// The null check is still needed, because a collapsed day with null items has
		// dataIsLoading false.
		if (!dataIsLoading && calendarItems != null && !calendarItems.isEmpty()) {
			
			for (int i = 0; i < calendarItems.size(); i++) {
				CalendarItem calendarItem = calendarItems.get(i);
				
				boolean calendarItemIsPast = false;
				if (dayIsPast || (dayIsToday && !calendarItem.isAllDay() && now.after(calendarItem.getEndDate()))) {
					calendarItemIsPast = true;
				}
				
				View calendarItemView;
				// removeLast takes the row pooled most recently.
				if (mReusableAppointments != null && !mReusableAppointments.isEmpty()) {
					calendarItemView = mReusableAppointments.removeLast();
				} else {
					calendarItemView = mInflater.inflate(R.layout.calendaritem_row,
							mAppts, false);
				}
				
				// The item index and item count let the row hide a repeated day number and choose
				// its border.
				setAppointmentRow((CalendarItemRow) calendarItemView, calendarItem, calendarItemIsPast, dayDate, i,
						calendarItems.size(),  position, day, isLastOfMonth, dayOfMonth);
				
				mAppts.addView(calendarItemView);
			}
		} else {
			View viewToAdd = null;
			// Collapsed: an empty day adds nothing unless it carries the month's loading dots.
			if (!isExpanded) {
				// only add loading dots once for the whole month
				if (dataIsLoading && !birthdaysAdapter.moreLoadingRowsInMonth(dayDate)) {
					viewToAdd = getLoadingDotsView();
				}
			} else {
				// reuse a pooled row for the empty day if one is available
				if (mReusableAppointments != null && !mReusableAppointments.isEmpty()) {
					viewToAdd = mReusableAppointments.removeLast();
				} else {
					viewToAdd = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
				}
				// Expanded: every empty day still gets a row showing its day number, with dots
				// when its items are null.
				setEmptyBirthdayRow((CalendarItemRow) viewToAdd, dayDate, isLastOfMonth, dataIsLoading, dayOfMonth);
			}

			if (viewToAdd != null) {
				mAppts.addView(viewToAdd);
			}
		}
	}



	/**
	 * Fills a row for one calendar item. For a birthday with details, the subject becomes the
	 * birthday name, the location shows the turn string, the notes come from the details, and the
	 * attendee icon appears only if the household has that member.
	 */
	private View setAppointmentRow(CalendarItemRow calendarItemRow,
			CalendarItem calendarItem, boolean isPast, Date displayDate, int whichCalItem, int numCalItems, int position, Day day, boolean isLastOfMonth, int dayOfMonth) {
		boolean isRoutine = calendarItem.isRoutine();
		String myDesc = calendarItem.getDescription();
		boolean isOverflow = false;
		boolean isBday = calendarItem.isBirthday();

		// Set all the elements to start with 
		calendarItemRow.setLocation(null);
		calendarItemRow.setNotes(null);

		// birthday rows differ from appointment rows in that they have attendee icons even
		// when there is no attendee, and have a left field for date and attendee icon 
		HouseholdMember birthdayHouseholdMember = null;
		
		LinearLayout attendeeIconFrame = (LinearLayout)calendarItemRow.findViewById(R.id.birthday_attendee_icon);
		FrameLayout birthdayIconFrame = (FrameLayout)calendarItemRow.findViewById(R.id.birthday_icon);

		boolean attendeeShown = false;
		boolean birthdayShown = false;
		if (isBday) {
			BirthdayDetails birthDetails = calendarItem.getBirthdayDetails();
			if (birthDetails != null) {
				myDesc = calendarItem.getBirthdayDetails().getBirthdayName();

				Household household = mActivity.getHousehold();
				if (household != null) {
					birthdayHouseholdMember = household.getMember(birthDetails.getBirthdayHouseholdMemberID());
					if (birthdayHouseholdMember != null) {
						attendeeShown = true;
					}
				}
				
				String turnString = birthDetails.getTurnString(getResources(),
						true, mActivity.shouldShowCoolDateDiffs());

				if (turnString != null) {
					calendarItemRow.setLocation(turnString);
				}
				
				calendarItemRow.setNotes(birthDetails.getNotes());
				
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
		
		
		
		
		calendarItemRow.setSubject(myDesc, isRoutine);

		final boolean is24Hours = DateFormat.is24HourFormat(getContext());

		// The start column shows the day of the month, for example "14", rather than a time.
		final String startTimeStr = String.valueOf(dayOfMonth);
		final String endTimeStr = calendarItem.getEndTimeDisplay(displayDate,
				is24Hours, isOverflow);
		
		// A non-empty string makes setStartTime show the start column again, which restores it on
		// a pooled row that had it hidden.
		calendarItemRow.setStartTime(startTimeStr, isRoutine);
		calendarItemRow.setEndTime(endTimeStr);
		calendarItemRow.setIsPast(false);
		calendarItemRow.setActive(mIsActive);
		if (birthdayHouseholdMember != null) {
			List<HouseholdMember> list = new ArrayList<HouseholdMember>();
			list.add(birthdayHouseholdMember);
			calendarItemRow.setAttendees(list, true);
		} 
		
		calendarItemRow.findViewById(R.id.loading_dots).setVisibility(View.GONE);
		calendarItemRow.findViewById(R.id.no_appts).setVisibility(View.GONE);
		calendarItemRow.findViewById(R.id.appointment_text).setVisibility(View.VISIBLE);
		
		// Only the day's first item shows the date; with three birthdays on the 14th, only index 0
		// shows "14".
		if (whichCalItem != 0) {
			calendarItemRow.findViewById(R.id.start_time).setVisibility(View.GONE);
		} 
		
		calendarItemRow.findViewById(R.id.btm_row).setVisibility(View.GONE);
		calendarItemRow.findViewById(R.id.btm_spacer).setVisibility(View.VISIBLE);
		
		calendarItemRow.findViewById(R.id.start_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
		calendarItemRow.findViewById(R.id.end_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
		calendarItemRow.findViewById(R.id.partial_border_spacer).setMinimumWidth(mBirthdayViewLeftWidth);
		
		// With three items, indexes 0 and 1 get the partial border and index 2 gets the complete
		// border, unless the day is the last of its month.
		if (whichCalItem == numCalItems - 1) {
			if (!isLastOfMonth) {
				calendarItemRow.findViewById(R.id.complete_border).setVisibility(View.VISIBLE);
			} else {
				calendarItemRow.findViewById(R.id.complete_border).setVisibility(View.GONE);
			}
			calendarItemRow.findViewById(R.id.partial_border).setVisibility(View.GONE);

			
		} else {
			calendarItemRow.findViewById(R.id.complete_border).setVisibility(View.GONE);
			calendarItemRow.findViewById(R.id.partial_border).setVisibility(View.VISIBLE);
		}
		

		// One listener object handles both the tap and the long press for this item and day.
		CalendarItemClickListener clickListener = new CalendarItemClickListener(calendarItem, day);
		calendarItemRow.setOnClickListener(clickListener);
		calendarItemRow.setOnLongClickListener(clickListener);

		// Records the adapter position and the item index within the day on the row.
		calendarItemRow.setTag(new Integer[] {
			Integer.valueOf(position), Integer.valueOf(whichCalItem)
		});
		
		
		return (View) calendarItemRow;
	}

	
	
	
	
/**
 * Turns a fresh or pooled row into an empty-day row: it shows the day number, clears the subject,
 * location, notes and attendees, and makes a tap open the date through DateHeaderListener.
 */
private View setEmptyBirthdayRow(CalendarItemRow calendarItemRow,
							   Date displayDate,
							   boolean isLastOfMonth, 
							   boolean loading, 
							   int dayOfMonth) {
	
		// force the left column width
		calendarItemRow.findViewById(R.id.start_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
		calendarItemRow.findViewById(R.id.end_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
		calendarItemRow.findViewById(R.id.partial_border_spacer).setMinimumWidth(mBirthdayViewLeftWidth);
	
		// reset visibility in case it was changed while the row was pooled
		calendarItemRow.findViewById(R.id.appointment_text).setVisibility(View.VISIBLE);
		calendarItemRow.findViewById(R.id.btm_row).setVisibility(View.GONE);
		calendarItemRow.findViewById(R.id.btm_spacer).setVisibility(View.VISIBLE);
		
		// Same bottom-border rule as the last item of an appointment day.
		if (isLastOfMonth) {
			calendarItemRow.findViewById(R.id.complete_border).setVisibility(View.GONE);
		} else {
			calendarItemRow.findViewById(R.id.complete_border).setVisibility(View.VISIBLE);
		}
		
		// set the date for this row
		final String startTimeStr = String.valueOf(dayOfMonth);
	
		calendarItemRow.setStartTime(startTimeStr, false);
		
		calendarItemRow.setLocation(null);
		calendarItemRow.findViewById(R.id.birthday_attendee_icon).setVisibility(View.GONE);
		calendarItemRow.findViewById(R.id.birthday_icon).setVisibility(View.GONE);
		calendarItemRow.setNotes(null);

		calendarItemRow.setSubject(null, false);
		calendarItemRow.setIsPast(false);
		calendarItemRow.setActive(mIsActive);
		calendarItemRow.setAttendees(null, true);
		calendarItemRow.setAttendees(null, false);
		
		// partial border always hidden
		calendarItemRow.findViewById(R.id.partial_border).setVisibility(View.GONE);
		
		calendarItemRow.setOnClickListener(new CalendarListViewBirthdays.DateHeaderListener(mActivity, displayDate));
		// Cleared because a pooled row may still hold an item's long-click listener.
		calendarItemRow.setOnLongClickListener(null);
		
		// show/hide "loading"
		if (loading) {
			calendarItemRow.findViewById(R.id.loading_dots).setVisibility(View.VISIBLE);
		} else { 
			calendarItemRow.findViewById(R.id.loading_dots).setVisibility(View.GONE);
			// collapsed list: hide the empty row's content
			if (!mActivity.listIsExpanded()) {
				calendarItemRow.findViewById(R.id.appointment_text).setVisibility(View.GONE);
				calendarItemRow.findViewById(R.id.complete_border).setVisibility(View.GONE);
				calendarItemRow.findViewById(R.id.btm_spacer).setVisibility(View.GONE);
			}
		}

		// The no-appointments text stays hidden in every case.
		calendarItemRow.findViewById(R.id.no_appts).setVisibility(View.GONE);
		
		return (View) calendarItemRow;
	}
	
	/**
	 * A tap views the item. A long press opens a quick-action window with a view action, a notify
	 * action only for appointments, and edit and delete actions unless the item is read-only.
	 * Returning true consumes the long press.
	 */
	public class CalendarItemClickListener implements OnClickListener,
			OnLongClickListener {
		private CalendarItem mCalendarItem;
		private Day mDay;

		public CalendarItemClickListener(CalendarItem item, Day day) {
			mCalendarItem = item;
			mDay = day;
		}

		public boolean onLongClick(View v) {
			final QuickActionWindow qa = new QuickActionWindow(mActivity, v,
					false);
			
			qa.addViewItem(new OnClickListener() {

				public void onClick(View v) {
					mActivity.viewAppointment(mCalendarItem, mDay);
					qa.delayedDismiss(500);
				}

			});
			if (mCalendarItem.isAppointment()) {
				qa.addNotifyItem(new OnClickListener() {

					public void onClick(View v) {
						NotifyFamily.startNotifyFamilyActivity(mActivity, mCalendarItem, mDay.getDate());
						qa.delayedDismiss(500);
					}

				});
			}
			
			if (!mCalendarItem.isReadOnly()) {
				qa.addEditItem(new OnClickListener() {

					public void onClick(View v) {
						mActivity.editAppointment(mCalendarItem, mDay);
						qa.delayedDismiss(500);
					}

				});
				qa.addDeleteItem(new OnClickListener() {

					public void onClick(View v) {
						mActivity.deleteAppointment(mCalendarItem, mDay);
						qa.delayedDismiss(200);
					}

				});
			}
			qa.show();
			return true;
		}

		public void onClick(View v) {
			mActivity.viewAppointment(mCalendarItem, mDay);
		}
	}

	/**
	 * Updates the existing rows only when the flag changes, then stores the new value.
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

	/**
	 * Children that are not rows, such as the loading dots, are skipped.
	 */
	private void setAppointmentsActive(boolean isActive) {
		for (int j = 0; j < mAppts.getChildCount(); j++) {
			View calendarItemRow = mAppts.getChildAt(j);

			if (calendarItemRow instanceof CalendarItemRow) {
				((CalendarItemRow) calendarItemRow).setActive(isActive);
			}
		}
	}

	public void setHeaderVisible(boolean isVisible) {
		mDateDayContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setShadowVisible(boolean isVisible) {
		mShadow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
}
