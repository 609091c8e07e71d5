/*
 * Shows one day of a week view: a header with the date and weekday, and below it a vertical list
 * of calendar item rows. Each call to setDay rebuilds the list. Rows already shown go into a
 * shared reuse pool, the container is cleared, and each item then takes a row popped from the pool
 * (or newly inflated) that setAppointmentRow fills in. A null item list shows a loading
 * placeholder and an empty list shows a no-appointments placeholder. The active flag is stored
 * here and copied to each row, and setActive later pushes changes to rows already shown.
 */
package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.NotifyFamily;
import com.cyrazo.androidsony.activity.ViewCalendarItemList;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.AppointmentDetails;
import com.cyrazo.androidsony.model.BirthdayDetails;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.model.Day;
import com.cyrazo.androidsony.model.ToDoDetails;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.DateUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CalendarWeekViewDay extends LinearLayout
{
    /**
     * Taken from the constructor's Context by a cast, so this view can only be created inside a
     * ViewCalendarItemList. It supplies the inflater, the household used for icons and attendees,
     * and the view, edit and delete actions.
     */
    private ViewCalendarItemList mActivity;
    private LayoutInflater mInflater;
    private boolean mIsActive;
    /**
     * Pool of detached rows supplied from outside. setDay appends the current rows to its tail and
     * pops rows from the same tail. When it is null, no row is ever recycled and every setDay
     * inflates fresh rows.
     */
    private LinkedList<CalendarItemRow> mReusableAppointments;
    private LinearLayout mAppts;
    private TextView mDayView;
    private TextView mDateView;
    private FrameLayout mDateDayContainer;
    private View mShadow;
    /**
     * Both placeholders are inflated lazily, once per instance, and then reused on every later
     * setDay.
     */
    private View mLoadingDotsView = null;
    private View mNoApptsView = null;
    /**
     * Read once in pixels and applied as the minimum width of the time and border columns of every
     * row, so their left columns line up.
     */
    private int mWeekViewLeftWidth;

    public CalendarWeekViewDay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mActivity = (ViewCalendarItemList) context;
        mInflater = mActivity.getLayoutInflater();
        mWeekViewLeftWidth = getContext().getResources().getDimensionPixelSize(R.dimen.weekview_left_column_width);
    }

    @Override
    protected void onFinishInflate()
    {
        // Children exist only after inflation, so they are looked up here. setDay,
        // setHeaderVisible and setShadowVisible use these fields without null checks, so this must
        // run before them.
        mAppts = (LinearLayout) findViewById(R.id.appointments);
        mDayView = (TextView) findViewById(R.id.day);
        mDateView = (TextView) findViewById(R.id.date);
        mDateDayContainer = (FrameLayout) findViewById(R.id.date_day_container);
        mShadow = findViewById(R.id.shadow);
    }

    public void setReusableAppointmentsCache(LinkedList<CalendarItemRow> appointmentsCache)
    {
        mReusableAppointments = appointmentsCache;
    }

    private View getLoadingDotsView()
    {
        if (mLoadingDotsView == null)
        {
            // Passing mAppts with attachToRoot false gives the view the container's layout params
            // without adding it. setDay adds it later.
            mLoadingDotsView = mInflater.inflate(R.layout.appointment_loading_dots, mAppts, false);
        }
        return mLoadingDotsView;
    }

    private View getNoApptsView()
    {
        if (mNoApptsView == null)
        {
            mNoApptsView = mInflater.inflate(R.layout.no_appointments, mAppts, false);
            CobrandProvider cp = CobrandProvider.getInstance(getContext());
            View text = mNoApptsView.findViewById(R.id.no_appts);
            // The colours are chosen once, from mIsActive at the moment of first inflation. Later
            // setActive or setDay calls do not rebuild this drawable.
            if (cp.useGrayNavIcons())
            {
                int currentDayBackground;
                if (mIsActive)
                {
                    currentDayBackground = cp.getCurrentDayBackground();
                }
                else
                {
                    currentDayBackground = getContext().getResources().getColor(R.color.white);
                }
                StateListDrawable sld = new StateListDrawable();
                sld.addState(new int[] { android.R.attr.state_empty }, new ColorDrawable(currentDayBackground));
                sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(cp.getHighlightColor()));
                // The empty state array is added last, so it matches any state the earlier entries
                // did not catch and acts as the default background.
                sld.addState(new int[] {}, new ColorDrawable(currentDayBackground));
                text.setBackgroundDrawable(sld);
            }
        }
        return mNoApptsView;
    }

    /**
     * The item list, past/today checks and the placeholder click target all come from day. When
     * nextDay is not null, it replaces day only for the header text and the header's click target.
     * Position 0 hides the top shadow.
     */
    public void setDay(Day day, Day nextDay, int position, boolean isActive, CalendarAdapter adapter)
    {
        Day displayDay;

        if (mIsActive != isActive)
        {
            mIsActive = isActive;
        }
        if (nextDay != null)
        {
            displayDay = nextDay;
        }
        else
        {
            displayDay = day;
        }

        // Rows must be moved into the pool before removeAllViews, or the references would be lost.
        // Placeholder views are not CalendarItemRow instances, so they are skipped and stay in
        // their own cached fields.
        if (mReusableAppointments != null)
        {
            // Re-add all the rows in the layout to our list of reusable rows
            for (int i = 0; i < mAppts.getChildCount(); i++)
            {
                View r = mAppts.getChildAt(i);
                if (r instanceof CalendarItemRow)
                {
                    mReusableAppointments.add((CalendarItemRow) r);
                }
            }
        }
        // Then clear the layout
        mAppts.removeAllViews();

        Date dayDate = day.getDate();
        final boolean dayIsPast = day.isPast();
        final boolean dayIsToday = day.isToday();
        final Date now = new Date();
        final boolean lastDOM = DateUtils.isLastDayOfMonth(dayDate);
        final boolean lastRowOfMonth = lastDOM;
        final int dayOfMonth = DateUtils.getDayOfMonth(dayDate);

        mDateView.setText(displayDay.getDateDisplay(getContext()));
        mDayView.setText(displayDay.getDayDisplay().toUpperCase());
        mDateView.setOnClickListener(new CalendarListViewWeek.DateHeaderListener(mActivity, displayDay.getDate()));
        setHeaderVisible(true);

        if (position == 0)
        {
            setShadowVisible(false);
        }
        else
        {
            setShadowVisible(true);
        }

        List<CalendarItem> calendarItems = day.getCalendarItems();
        // A null list means the items are not loaded yet and shows the loading dots. An empty list
        // means there are no items and shows the no-appointments view.
        boolean isLoading = calendarItems == null;

        if (!isLoading && calendarItems != null && !calendarItems.isEmpty())
        {
            for (int i = 0; i < calendarItems.size(); i++)
            {
                View calendarItemView;
                CalendarItem calendarItem = calendarItems.get(i);

                // An item counts as past if its whole day is past, or if the day is today, it is
                // timed, and it has already ended. For example, at 11:00 today an item ending at
                // 10:00 is past. An all-day item today is never past.
                final boolean calendarItemIsPast = dayIsPast || (dayIsToday && !calendarItem.isAllDay() && now.after(calendarItem.getEndDate()));

                // grab a previously inflated row view
                if (mReusableAppointments != null && !mReusableAppointments.isEmpty())
                {
                    // Rows are taken from the tail, where the recycling loop above appended them.
                    calendarItemView = mReusableAppointments.removeLast();
                }
                else
                // if there are none, inflate a new one
                {
                    calendarItemView = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
                }

                // The cast requires the root of calendaritem_row to be a CalendarItemRow. Rows
                // from the pool were checked with instanceof before they were added.
                setAppointmentRow((CalendarItemRow) calendarItemView, calendarItem, calendarItemIsPast, dayDate, i, calendarItems.size(), position,
                        day, lastRowOfMonth, dayOfMonth);
                mAppts.addView(calendarItemView);
            }
        }
        else
        {
            View viewToAdd;
            if (isLoading)
            {
                viewToAdd = getLoadingDotsView();
            }
            else
            {
                viewToAdd = getNoApptsView();
                // With no items, a click anywhere on the container goes to the same header
                // listener, but for the item day rather than the header day.
                mAppts.setOnClickListener(new CalendarListViewWeek.DateHeaderListener(mActivity, dayDate));
                View text = viewToAdd.findViewById(R.id.no_appts);
                if (text != null)
                {
                    // The key listener lets the placeholder text trigger the same action from a
                    // keyboard or D-pad.
                    text.setOnKeyListener(new CalendarListViewWeek.DateHeaderListener(mActivity, dayDate));
                }
            }

            if (viewToAdd != null)
            {
                mAppts.addView(viewToAdd);
            }
        }
    }

    /**
     * Fills a row that may be recycled, so every field that varies by item is set or reset here,
     * not only the fields this item uses. The row is returned unchanged in identity.
     */
    private View setAppointmentRow(CalendarItemRow row, CalendarItem calendarItem, boolean isPast, Date displayDate, int whichCalItem, int numCalItems, int position, Day day, boolean lastRowOfMonth, int dayOfMonth)
    {
        boolean isRoutine = calendarItem.isRoutine();
        String myDesc = calendarItem.getDescription();
        boolean isBday = calendarItem.isBirthday();

        // Location and notes are cleared first so a recycled row does not keep text from its
        // previous item when this item type sets neither.
        row.setLocation(null);
        row.setNotes(null);
        LinearLayout attendeeIconFrame = (LinearLayout) row.findViewById(R.id.birthday_attendee_icon);
        FrameLayout birthdayIconFrame = (FrameLayout) row.findViewById(R.id.birthday_icon);

        boolean attendeeShown = false;
        boolean birthdayShown = false;
        boolean hideRow = false;

        if (isBday)
        {
            BirthdayDetails birthDetails = calendarItem.getBirthdayDetails();
            if (birthDetails != null)
            {
                if (birthdayIconFrame != null)
                {
                    ActivityUtils.setupMemberBirthdayIcon(birthdayIconFrame, mActivity.getHousehold(), mActivity, birthDetails.getBirthdayHouseholdMemberID());
                    birthdayShown = true;
                }

                String turnString = birthDetails.getTurnString(getResources(), false, mActivity.shouldShowCoolDateDiffs());
                if (turnString != null)
                {
                    row.setLocation(turnString);
                }

                row.setNotes(birthDetails.getNotes());

                // The age check only applies when a birth year is known, meaning it is greater
                // than zero.
                if (birthDetails.getBirthYear() > 0)
                {
                    if (birthDetails.getBirthdayAge() < 0)
                    {
                        // This would be a "this happens when you're dead"
                        // birthday
                        // Hide this row
                        hideRow = true;
                    }
                }
            }
        }
        else if (calendarItem.isAppointment())
        {
            AppointmentDetails apptDetails = calendarItem.getAppointmentDetails();
            if (apptDetails != null)
            {
                if (apptDetails.isRecurringAndSaving())
                {
                    row.setLocation(getResources().getString(R.string.message_saved_offline));
                }
                else
                {
                    row.setLocation(apptDetails.getLocation());
                }

                row.setNotes(apptDetails.getNotes());
            }
        }
        else if (calendarItem.isTodo())
        {
            ToDoDetails todoDetails = calendarItem.getTodoListItemDetails();
            if (todoDetails != null)
            {
                // For to-dos, greying follows completion instead of time and replaces the value
                // computed by the caller.
                isPast = todoDetails.isCompleted();
            }
        }

        if (attendeeIconFrame != null)
        {
            if (attendeeShown)
            {
                attendeeIconFrame.setVisibility(View.VISIBLE);
            }
            else
            {
                attendeeIconFrame.setVisibility(View.GONE);
            }
        }

        // Visibility is set in both branches because a recycled row may have shown a birthday icon
        // for an earlier item.
        if (birthdayIconFrame != null)
        {
            if (birthdayShown)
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
        String startTimeStr = calendarItem.getStartTimeDisplay(getResources(), displayDate, is24HourFormat, false);
        String endTimeStr = calendarItem.getEndTimeDisplay(displayDate, is24HourFormat, false);
        row.setStartTime(startTimeStr, isRoutine);
        row.setEndTime(endTimeStr);

        row.setIsPast(isPast);
        row.setActive(mIsActive);
        row.setAttendees(calendarItem.getAttendeeSet(mActivity.getHousehold(), true), false);

        // Each sub-view's visibility and width is reset explicitly, because a pooled row may carry
        // state from its last use.
        row.findViewById(R.id.loading_dots).setVisibility(View.GONE);
        row.findViewById(R.id.no_appts).setVisibility(View.GONE);
        row.findViewById(R.id.appointment_text).setVisibility(View.VISIBLE);
        row.findViewById(R.id.btm_row).setVisibility(View.VISIBLE);
        row.findViewById(R.id.btm_spacer).setVisibility(View.GONE);
        row.findViewById(R.id.start_time_container).setVisibility(View.VISIBLE);
        row.findViewById(R.id.start_time_container).setMinimumWidth(mWeekViewLeftWidth);
        row.findViewById(R.id.end_time_container).setMinimumWidth(mWeekViewLeftWidth);
        row.findViewById(R.id.partial_border_spacer).setMinimumWidth(mWeekViewLeftWidth);
        // if this is the last row, set the complete border to be invisible
        if (whichCalItem == numCalItems - 1)
        {
            row.findViewById(R.id.complete_border).setVisibility(View.GONE);
        }
        else
        {
            row.findViewById(R.id.complete_border).setVisibility(View.VISIBLE);
        }
        row.findViewById(R.id.partial_border).setVisibility(View.GONE);

        // One listener object serves both the tap, which opens the item, and the long press, which
        // opens the quick-action menu.
        CalendarItemClickListener clickListener = new CalendarItemClickListener(calendarItem, day);
        row.setOnClickListener(clickListener);
        row.setOnLongClickListener(clickListener);

        // The tag holds {position, index of item within the day}. For example, the third item on
        // the day at position 2 gets {2, 2}.
        row.setTag(new Integer[] {Integer.valueOf(position), Integer.valueOf(whichCalItem)});

        // A hidden row is still added to the container, so it still counts toward numCalItems and
        // the last-row border check.
        if (hideRow)
        {
            row.setVisibility(View.GONE);
        }
        else
        {
            row.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * Only acts on a real change. It updates rows already in the container, so the list does not
     * have to be rebuilt. Placeholder views are not affected.
     */
    public void setActive(boolean isActive)
    {
        if (mIsActive != isActive)
        {
            setAppointmentsActive(isActive);
            mIsActive = isActive;
        }
    }

    public boolean getIsActive()
    {
        return mIsActive;
    }

    private void setAppointmentsActive(boolean isActive)
    {
        for (int j = 0; j < mAppts.getChildCount(); j++)
        {
            View calendarItemRow = mAppts.getChildAt(j);
            if (calendarItemRow instanceof CalendarItemRow)
            {
                ((CalendarItemRow) calendarItemRow).setActive(isActive);
            }
        }
    }

    public void setHeaderVisible(boolean isVisible)
    {
        mDateDayContainer.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setShadowVisible(boolean isVisible)
    {
        mShadow.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * An inner class, so its actions run through the enclosing view's mActivity. It keeps the item
     * and day it was created for, so later setDay calls on a recycled row replace it rather than
     * change it.
     */
    public class CalendarItemClickListener implements OnClickListener, OnLongClickListener
    {
        private CalendarItem mCalendarItem;
        private Day mDay;

        public CalendarItemClickListener(CalendarItem item, Day day)
        {
            mCalendarItem = item;
            mDay = day;
        }

        @Override
        public boolean onLongClick(final View v)
        {
            // The quick-action window is anchored to the long-pressed row. Viewing is always
            // offered, notify only for appointments, and edit and delete only for items that are
            // not read-only.
            final QuickActionWindow qa = new QuickActionWindow(mActivity, v, false);
            qa.addViewItem(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mActivity.viewAppointment(mCalendarItem, mDay);
                    // The window is dismissed with a delay after the action starts. Delete uses a
                    // shorter delay than the other entries.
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

            // Returning true consumes the long press, so Android does not also deliver a normal
            // click to onClick.
            return true;
        }

        @Override
        public void onClick(View v)
        {
            mActivity.viewAppointment(mCalendarItem, mDay);
        }
    }
}
