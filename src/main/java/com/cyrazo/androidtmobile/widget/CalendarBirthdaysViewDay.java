package com.cyrazo.androidtmobile.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.NotifyFamily;
import com.cyrazo.androidtmobile.activity.ViewCalendarItemList;
import com.cyrazo.androidtmobile.model.BirthdayDetails;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.model.Household;
import com.cyrazo.androidtmobile.model.HouseholdMember;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A single day in the birthdays list: an optional month header, an optional top shadow, then one
 * CalendarItemRow per calendar item, or at most one placeholder or loading-dots row when the day
 * has no items.
 */
public class CalendarBirthdaysViewDay extends LinearLayout
{
    private ViewCalendarItemList mActivity;
    private LayoutInflater mInflater;

    private LinearLayout    mAppts;
    private TextView        mBirthdayMonthView;
    private FrameLayout     mDateDayContainer;
    private View            mShadow;
    private View            mLoadingDotsView = null;
    private boolean         mIsActive;
    private LinkedList<CalendarItemRow> mReusableAppointments;
    private int             mBirthdayViewLeftWidth;

    public CalendarBirthdaysViewDay(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The context must be a ViewCalendarItemList. Inflating this view anywhere else fails on
        // this cast.
        mActivity = (ViewCalendarItemList)context;
        mInflater = mActivity.getLayoutInflater();
        mBirthdayViewLeftWidth = getContext().getResources().getDimensionPixelSize(R.dimen.birthday_left_column_width);
    }

    @Override
    protected void onFinishInflate()
    {
        mAppts = (LinearLayout) findViewById(R.id.appointments);
        mBirthdayMonthView  = (TextView)    findViewById(R.id.birthday_month);
        mDateDayContainer   = (FrameLayout) findViewById(R.id.date_day_container);
        mShadow             = findViewById(R.id.shadow);
    }

    /**
     * Released rows go onto this list and new rows come from it, which saves inflation. With no
     * cache set, every row is inflated.
     */
    public void setReusableAppointmentsCache(LinkedList<CalendarItemRow> appointmentsCache)
    {
        mReusableAppointments = appointmentsCache;
    }

    /**
     * Reuses the same dots view so we don't have to keep inflating.
     * @return the dots view
     */
    private View getLoadingDotsView()
    {
        if(mLoadingDotsView == null)
        {
            mLoadingDotsView = mInflater.inflate(R.layout.appointment_loading_dots, mAppts, false);
        }

        return mLoadingDotsView;
    }

    /**
     * Rebinds this view to a day from scratch. nextDay may be null. position 0 is the top of the
     * list, where no shadow is drawn.
     */
    public void setDay(Day day, Day nextDay, int position, boolean isActive,
        CalendarAdapter adapter)
    {
        // Update the active state
        if (mIsActive != isActive)
        {
            mIsActive = isActive;
        }

        // The month header is labelled from the next day in the list, if there is one
        Day displayDay = (nextDay != null) ? nextDay : day;

        CalendarAdapterBirthdays birthdaysAdapter = (CalendarAdapterBirthdays)adapter;

        // First cache the rows so we can reuse them
        if(mReusableAppointments != null)
        {
            for(int i=0; i<mAppts.getChildCount(); i++)
            {
                View v = mAppts.getChildAt(i);
                if(v instanceof CalendarItemRow)
                {
                    mReusableAppointments.add((CalendarItemRow)v);
                }
            }
        }

        // Clear the view of any appointments before we add the ones for this date
        mAppts.removeAllViews();


        Date dayDate = day.getDate();
        boolean dayIsPast = day.isPast();
        boolean dayIsToday = day.isToday();
        Date now = new Date();

        // Since the last row of the month is different than any other row, we've got to know
        // that we're displaying that last row. Similarly, first row of month. In an expanded
        // list every day has a row, so the day of month decides it.
        boolean isExpanded = mActivity.listIsExpanded();
        boolean lastDOM = DateUtils.isLastDayOfMonth(dayDate);
        boolean lastRowOfMonth = lastDOM;
        int     dom = DateUtils.getDayOfMonth(dayDate);
        boolean firstRowOfMonth = (dom == 1);

        // A collapsed list may skip days, so first and last row of the month are asked of the
        // adapter instead of being taken from the date.
        if(!isExpanded)
        {
            // So we decide as a function of whether there are rows after or before us
            lastRowOfMonth  = !birthdaysAdapter.moreVisibleRowsInMonth(dayDate);
            firstRowOfMonth = !birthdaysAdapter.previousVisibleRowsInMonth(dayDate);
        }

        // If we're the last day of a month which is *NOT* December,
        // then add in the header which names the month and allows the user to click
        if( (DateUtils.getMonth(dayDate) != Calendar.DECEMBER) &&
                lastDOM &&
                    (isExpanded ||
                          !birthdaysAdapter.nextMonthIsHidden(dayDate))
                      )
        {
            // Reached only for the last day of January to November. In a collapsed list the next
            // month must also not be hidden. With nextDay set, 31 March shows the April header,
            // and a click opens 1 April.
            mBirthdayMonthView.setText(displayDay.getMonthDisplay(false, true));
            mBirthdayMonthView.setVisibility(View.VISIBLE);
            mBirthdayMonthView.setOnClickListener(new CalendarListViewBirthdays.DateHeaderListener(mActivity, DateUtils.getFirstOfMonth(displayDay.getDate())));
            setHeaderVisible(true);
        }
        else
        {
            setHeaderVisible(false);
        }

        // Show the top shadow on the first row of a visible month, except at the top of the list
        if(position != 0 &&
           firstRowOfMonth   &&
           !birthdaysAdapter.monthIsHidden(dayDate))
        {
            setShadowVisible(true);
        }
        else
        {
            setShadowVisible(false);
        }


        List<CalendarItem> calendarItems = day.getCalendarItems();

        // Check if appointments are loaded or not
        boolean isLoading = calendarItems == null;

        // If the list is collapsed, check if we're at the end of a loading month
        // Because if the month is loading, then the day is still loading
        if(!isExpanded)
        {
            // In a collapsed list this replaces the null check. Only the last day of a month that
            // is still loading counts as loading, so a day with null items on any other date gets
            // isLoading false and shows no row.
            isLoading = lastDOM && birthdaysAdapter.monthIsLoading(dayDate);
        }

        // If we are still loading, or have no appointments, show an empty row or the loading dots
        if (isLoading ||
            (calendarItems == null) ||
            calendarItems.isEmpty())
        {
            // If this stays null nothing is added. A collapsed day with no items therefore shows
            // nothing at all, unless it is the last loading row of its month.
            View row = null;

            // If list is collapsed, only show the loading dots, and only on the last
            // loading row of the month.
            if(!isExpanded)
            {
                if(isLoading && !birthdaysAdapter.moreLoadingRowsInMonth(dayDate) )
                {
                    // This is always the same dots instance. removeAllViews above detached it, so
                    // it can be added again.
                    row = getLoadingDotsView();
                }
            }
            else
            {
                // Use the cached row
                if(mReusableAppointments == null || mReusableAppointments.isEmpty())
                {
                    row = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
                }
                else
                {
                    // Rows are appended to the tail when released, so the most recently released
                    // row is reused first.
                    row = mReusableAppointments.removeLast();
                }
                // The cast holds only while calendaritem_row has a CalendarItemRow as its root.
                setEmptyBirthdayRow((CalendarItemRow) row, dayDate, lastRowOfMonth, isLoading, dom);
            }

            if(row != null)
            {
                mAppts.addView(row);
            }
        }
        else
        {
            for (int index = 0; index < calendarItems.size(); index++)
            {
                CalendarItem calendarItem = calendarItems.get(index);

                // Make sure we have a Today and a Later date so we know when to start drawing in the grey color
                final boolean calendarItemIsPast = dayIsPast || (dayIsToday && !calendarItem.isAllDay() && now.after(calendarItem.getEndDate()));

                View row = null;
                if(mReusableAppointments == null || mReusableAppointments.isEmpty())
                {
                    row = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
                }
                else
                {
                    row = mReusableAppointments.removeLast();
                }

                // The index and count decide the day-number cell and the border. With 3 items,
                // index 0 shows the day number, indexes 0 and 1 get the partial border, and index
                // 2 gets the complete one.
                setAppointmentRow((CalendarItemRow) row, calendarItem, calendarItemIsPast,
                    dayDate, index, calendarItems.size(), position, day, lastRowOfMonth, dom);

                // Add the appointment to the view
                mAppts.addView(row);
            }
        }
    }

    /**
     * A reused row may still show another item or a placeholder. Every field, visibility and
     * listener must be reset or overwritten here.
     */
    private View setAppointmentRow(CalendarItemRow row, CalendarItem calendarItem, boolean isPast,
        Date displayDate, int whichCalItem, int numCalItems, int position, Day day,
        boolean lastRowOfMonth, int dom)
    {
        boolean isRoutine       = calendarItem.isRoutine();
        String myDesc           = calendarItem.getDescription();
        boolean isBday          = calendarItem.isBirthday();
        HouseholdMember householdMember = null;

        // Set some fields to null first, then we need to override...
        row.setLocation(null);
        row.setNotes(null);

        LinearLayout attIcon    = (LinearLayout)row.findViewById(R.id.birthday_attendee_icon);
        FrameLayout bdayRightIcon = (FrameLayout)row.findViewById(R.id.birthday_icon);
        boolean attIconVisible = false;
        boolean bdayRightIconVisible = false;

        // Birthday
        if(isBday)
        {
            BirthdayDetails bdd = calendarItem.getBirthdayDetails();
            if(bdd != null)
            {
                // Description
                myDesc = calendarItem.getBirthdayDetails().getBirthdayName();

                Household household = mActivity.getHousehold();
                if(household != null)
                {
                    // The member icon shows only when the birthday matches a member of the loaded
                    // household.
                    householdMember = household.getMember(bdd.getBirthdayHouseholdMemberID());
                    if(householdMember != null)
                    {
                        attIconVisible = true;
                    }
                }

                // A null turn string leaves the location hidden, as reset above.
                String turnStringFullTurn = bdd.getTurnString(getResources(), true, mActivity.shouldShowCoolDateDiffs());
                if(turnStringFullTurn != null)
                {
                    row.setLocation(turnStringFullTurn);
                }

                row.setNotes(bdd.getNotes());
            }
        }

        if(attIcon != null)
        {
          attIcon.setVisibility(attIconVisible ? View.VISIBLE : View.GONE);
        }

        if(bdayRightIcon != null)
        {
            bdayRightIcon.setVisibility(bdayRightIconVisible ? View.VISIBLE : View.GONE);
        }

        // Birthday description or RoutineSubject
        row.setSubject(myDesc, isRoutine);

        // The start time column always shows the day of the month.
        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
        // The 7th of a month shows "7".
        String onlyDayOfMonth = String.valueOf(dom);
        String allDayOrEndDate = calendarItem.getEndTimeDisplay(displayDate, is24HourFormat, false);

        row.setStartTime(onlyDayOfMonth, isRoutine);
        row.setEndTime(allDayOrEndDate);

        // Set whether the item is in the past
        row.setIsPast(false);

        // Update the active state
        row.setActive(mIsActive);

        // Attendees
        if(householdMember != null)
        {
            List<HouseholdMember> hmList = new ArrayList<HouseholdMember>();
            hmList.add(householdMember);
            row.setAttendees(hmList, true);
        }

        // Make sure we hide the dots and empty views
        row.findViewById(R.id.loading_dots).setVisibility(GONE);
        row.findViewById(R.id.no_appts).setVisibility(GONE);
        row.findViewById(R.id.appointment_text).setVisibility(VISIBLE);

        // Only the first item of the day shows the day of month
        if(whichCalItem != 0)
        {
            // This must follow setStartTime, which makes the cell visible again whenever its text
            // is not blank.
            row.findViewById(R.id.start_time).setVisibility(View.GONE);
        }

        // Make sure we hide this
        row.findViewById(R.id.btm_row).setVisibility(GONE);
        row.findViewById(R.id.btm_spacer).setVisibility(VISIBLE);

        // Birthdays are annoying. The minimum width of the left is massively different than
        // the regular. So we have to set this here, just for ouselves.
        row.findViewById(R.id.start_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
        row.findViewById(R.id.end_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
        row.findViewById(R.id.partial_border_spacer).setMinimumWidth(mBirthdayViewLeftWidth);

        // Make sure we're properly drawing things
        if(whichCalItem == (numCalItems - 1) )
        {
            // The last item of the day gets a complete border, unless it is the last
            // row of the month. Other items get a partial border.
            if(!lastRowOfMonth)
            {
                row.findViewById(R.id.complete_border).setVisibility(VISIBLE);
            }
            else
            {
                row.findViewById(R.id.complete_border).setVisibility(GONE);
            }
            row.findViewById(R.id.partial_border).setVisibility(GONE);
        }
        else
        {
            row.findViewById(R.id.complete_border).setVisibility(GONE);
            row.findViewById(R.id.partial_border).setVisibility(VISIBLE);
        }

        CalendarItemClickListener listener = new CalendarItemClickListener(calendarItem, day);
        row.setOnClickListener(listener);
        row.setOnLongClickListener(listener);

        // The tag is {position in the list, index of the item within the day}.
        row.setTag(new Integer[] {position, whichCalItem});

        return row;
    }


    /**
     * Placeholder row for a day with no items or still loading. A click opens the day's date;
     * there is no long-click menu.
     */
    private View setEmptyBirthdayRow(CalendarItemRow row, Date displayDate, boolean lastRowOfMonth,
        boolean loading, int dom)
    {
        // Birthdays are annoying. The minimum width of the left is massively different than
        // the regular. So we have to set this here, just for ouselves.
        row.findViewById(R.id.start_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
        row.findViewById(R.id.end_time_container).setMinimumWidth(mBirthdayViewLeftWidth);
        row.findViewById(R.id.partial_border_spacer).setMinimumWidth(mBirthdayViewLeftWidth);
        row.findViewById(R.id.appointment_text).setVisibility(VISIBLE);

        // Override the look of the row
        row.findViewById(R.id.btm_row).setVisibility(GONE);
        row.findViewById(R.id.btm_spacer).setVisibility(VISIBLE);

        if(lastRowOfMonth)
        {
            row.findViewById(R.id.complete_border).setVisibility(GONE);
        }
        else
        {
            row.findViewById(R.id.complete_border).setVisibility(VISIBLE);
        }

        String onlyDayOfMonth = String.valueOf(dom);
        // The start time column always shows the day of the month.
        row.setStartTime(onlyDayOfMonth, false);

        // Remove everything else from it
        row.setLocation(null);
        // These icons may be left visible by a birthday that used this row before.
        row.findViewById(R.id.birthday_attendee_icon).setVisibility(GONE);
        row.findViewById(R.id.birthday_icon).setVisibility(GONE);
        row.setNotes(null);
        row.setSubject(null, false); // Null description
        row.setIsPast(false);

        // Update the active state
        row.setActive(mIsActive);

        // Attendees
        row.setAttendees(null, true);
        row.setAttendees(null, false);

        row.findViewById(R.id.partial_border).setVisibility(GONE);

        row.setOnClickListener(new CalendarListViewBirthdays.DateHeaderListener(mActivity, displayDate));
        row.setOnLongClickListener(null);

        if(loading)
        {
            // Show the loading dots
            row.findViewById(R.id.loading_dots).setVisibility(VISIBLE);
        }
        else
        {
            row.findViewById(R.id.loading_dots).setVisibility(GONE);

            // If we're in a condensed list, only show the date text
            if(!mActivity.listIsExpanded())
            {
                row.findViewById(R.id.appointment_text).setVisibility(GONE);
                row.findViewById(R.id.complete_border).setVisibility(GONE);
                row.findViewById(R.id.btm_spacer).setVisibility(GONE);
            }
        }
        row.findViewById(R.id.no_appts).setVisibility(GONE);

        return row;
    }

    /**
     * Sets if this View is active or not
     */
    public void setActive(boolean isActive)
    {
        // Children are updated before the field, and only on a real change.
        if (mIsActive != isActive)
        {
            // Make sure we update all the children
            setAppointmentsActive(isActive);
            mIsActive = isActive;
        }
    }
    public boolean getIsActive()
    {
        return mIsActive;
    }

    /**
     * Sets if appointments in this day are active (i.e. shown as selected items)
     *
     * @param isActive boolean that indicates if the item is selected or not
     */
    private void setAppointmentsActive(boolean isActive)
    {
        for (int j = 0; j < mAppts.getChildCount(); j++)
        {
            View cpv = mAppts.getChildAt(j);
            if(cpv instanceof CalendarItemRow)
            {
                ((CalendarItemRow)cpv).setActive(isActive);
            }
        }
    }

    /**
     * Sets if the day header is visible or not.
     */
    public void setHeaderVisible(boolean visible)
    {
        mDateDayContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * If the list should be bracketed by a top shadow or not
     */
    public void setShadowVisible(boolean visible)
    {
        mShadow.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A short click opens the item. A long click opens a menu: View always, Notify only for
     * appointments, Edit and Delete only when the item is not read-only.
     */
    public class CalendarItemClickListener implements OnClickListener, OnLongClickListener
    {
        private CalendarItem mCalendarItem;
        private Day mDay;

        public CalendarItemClickListener(CalendarItem appt, Day day)
        {
            mCalendarItem = appt;
            mDay = day;
        }

        @Override
        public boolean onLongClick(View v)
        {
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

            if (mCalendarItem.isAppointment())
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
            if (!mCalendarItem.isReadOnly())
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
            // Returning true consumes the long press, so onClick does not also fire.
            return true;
        }

        @Override
        public void onClick(View v)
        {
            mActivity.viewAppointment(mCalendarItem, mDay);
        }
    }
}
