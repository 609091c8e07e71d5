/*
 * Renders one day of the week list: a date/day header, an optional shadow line, and either a
 * column of calendar item rows, a loading placeholder or an empty-day placeholder. setDay is the
 * entry point. It returns every CalendarItemRow child to the reuse pool, clears the layout, then
 * either fills one row per item through setAppointmentRow or adds a single placeholder. The pool
 * is a LinkedList handed in by reference through setReusableAppointmentsCache, so whoever owns it
 * sees every row added or taken here. The active flag lives in this view and is pushed into each
 * row. A tap on a row opens the item, and a long press opens a quick action window.
 */
package com.cyrazo.androidtmobile.widget;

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

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.activity.NotifyFamily;
import com.cyrazo.androidtmobile.activity.ViewCalendarItemList;
import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.model.AppointmentDetails;
import com.cyrazo.androidtmobile.model.BirthdayDetails;
import com.cyrazo.androidtmobile.model.CalendarItem;
import com.cyrazo.androidtmobile.model.Day;
import com.cyrazo.androidtmobile.model.ToDoDetails;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Built from XML only. The constructor needs the hosting Context to be a ViewCalendarItemList, and
 * the child views are looked up once inflation has finished.
 */
public class CalendarWeekViewDay extends LinearLayout {

    /**
     * Host activity, taken by casting the constructor's context. It supplies the inflater, the
     * household, and the view, edit and delete actions used by the row listeners.
     */
    private ViewCalendarItemList mActivity;    
    
    private LinearLayout mAppts;
    /**
     * Pool of detached rows. It may stay null, in which case every row is inflated fresh and
     * removed rows are simply dropped.
     */
    private LinkedList<CalendarItemRow> mReusableAppointments;    
    private TextView mDayView;
    private TextView mDateView;
    private FrameLayout mDateDayContainer;
    /**
     * Whether this day is the focused one. It is read while rows are filled and when the empty-day
     * placeholder is first built.
     */
    private boolean mIsActive;
    private View mShadow;
    /**
     * Pixel width given as the minimum to each row's start-time, end-time and spacer columns, so
     * the times line up with the left column.
     */
    private int mWeekViewLeftWidth;
    private LayoutInflater mInflater;
    
    /**
     * The two placeholders are created on first use and then kept for the life of this view.
     */
    private View mLoadingDotsView = null;
    private View mNoApptsView = null;

    public CalendarWeekViewDay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast throws ClassCastException if the view is inflated under any other kind of
        // context.
        mActivity = (ViewCalendarItemList) context;
        mInflater = mActivity.getLayoutInflater();
        mWeekViewLeftWidth = getContext().getResources().getDimensionPixelSize(R.dimen.weekview_left_column_width);
    }

    /**
     * Caches the child views. setDay, setHeaderVisible and setShadowVisible all dereference these
     * fields, so they cannot run before inflation finishes.
     */
    @Override
    protected void onFinishInflate() {
        mAppts = (LinearLayout) findViewById(R.id.appointments);
        mDayView = (TextView) findViewById(R.id.day);
        mDateView = (TextView) findViewById(R.id.date);
        mDateDayContainer = (FrameLayout) findViewById(R.id.date_day_container);
        mShadow = findViewById(R.id.shadow);
    }

    /**
     * Sets the cache for appointments to reuse.
     * 
     * @param appts
     *            The reusable cache of appointments
     */
    public void setReusableAppointmentsCache(LinkedList<CalendarItemRow> appts) {
        // Stored by reference. setDay both appends to this same list and removes from its tail.
        mReusableAppointments = appts;
    }

    /**
     * Create or get the loading dots view for showing the user the week view is only loading.
     * 
     * @return The appointment loading dots view.
     */
    private View getLoadingDotsView() {
        if (mLoadingDotsView == null) {
            // mAppts is passed only so the layout params resolve, and attach is false. setDay adds
            // the view itself.
            mLoadingDotsView = mInflater.inflate(R.layout.appointment_loading_dots, mAppts, false);
        }
        return mLoadingDotsView;
    }

    /**
     * Get or create the no appointments view.
     * 
     * @return Then no appointments view.
     */
    private View getNoApptsView() {
        if (mNoApptsView == null) {
            mNoApptsView = mInflater.inflate(R.layout.no_appointments, mAppts, false);
            CobrandProvider cp = CobrandProvider.getInstance(getContext());
            View text = mNoApptsView.findViewById(R.id.no_appts);
            
            // Only with gray nav icons does the text get a state-dependent background. It uses the
            // highlight color when pressed, selected or focused. Otherwise it uses the current-day
            // background if this day is active, or white if not. Because the view is cached, that
            // choice uses mIsActive at first creation only.
            if (cp.useGrayNavIcons()) {
                int currentDayBackground;
                if (mIsActive) {
                    currentDayBackground = cp.getCurrentDayBackground();
                }
                else {
                    currentDayBackground = getContext().getResources().getColor(R.color.white);
                }
                StateListDrawable sld = new StateListDrawable();
                // States are tried in order and the first match wins. The final empty state array
                // matches any state, so it is the fallback.
                sld.addState(new int[] { android.R.attr.state_empty }, new ColorDrawable(currentDayBackground));
                sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int[] { }, new ColorDrawable(currentDayBackground));
                text.setBackgroundDrawable(sld);
            }
            
        }        
        return mNoApptsView;
    }

    /**
     * Sets the date for this view. Re-uses views from the internal cache of appointments.
     * 
     * @param day
     *            the Day to represent
     * @param nextDay
     *            The next day to represent, null if not applicable
     * @param shadowIndex
     *            The index this child is within the parent view
     * @param isActive
     *            Whether this row is the active focused date
     * @param calendarAdapter
     *            The calendar adapter
     */
    public void setDay(Day day, Day nextDay, int shadowIndex, boolean isActive,
            CalendarAdapter calendarAdapter) {
        // Stored before any rows are built, so setAppointmentRow and a first-time getNoApptsView
        // see the new value. Existing children are not updated here because they are all removed
        // below.
        if (mIsActive != isActive) {
            mIsActive = isActive;
        }
        Day displayDay;
        // The header text and the header click target come from nextDay when it is given. The
        // rows, the past checks and the empty-day click target still come from day.
        if (nextDay != null) {
            displayDay = nextDay;
        } else {
            displayDay = day;
        }

        if (mReusableAppointments != null) {
            // Sanity check...flush any views that are in the layout but weren't
            // removed correctly
            
            for (int i = 0; i < mAppts.getChildCount(); i++) {
                View r = mAppts.getChildAt(i);
                if (r instanceof CalendarItemRow) {
                    mReusableAppointments.add((CalendarItemRow)r);
                }
            }
        }
        // Clearing happens in every case, so a day that goes from items to loading shows only the
        // placeholder.
        mAppts.removeAllViews();

        Date date = day.getDate();        
        boolean isPastDay = day.isPast();
        // True only when the day is today. It feeds the per-item past test in the loop.
        boolean isPastAllDayApt = day.isToday();
        // Captured once, so every item on the day is compared against the same instant.
        Date now = new Date();
        // Both values come from day, not nextDay, and are passed through to every row.
        boolean lastRowOfMonthDefaultIsLastDay = DateUtils.isLastDayOfMonth(date);
        int dayOfMonth = DateUtils.getDayOfMonth(date);        
        mDateView.setText(displayDay.getDateDisplay(getContext()));
        mDayView.setText(displayDay.getDayDisplay().toUpperCase());
        mDateView.setOnClickListener(new CalendarListViewWeek.DateHeaderListener(mActivity, displayDay.getDate()));
        setHeaderVisible(true);
        // The first child in the parent (shadowIndex 0) hides its shadow, and every later child
        // shows it.
        if (shadowIndex == 0) {
            setShadowVisible(false);
        } else {
            setShadowVisible(true);
        }

        List<CalendarItem> dayCalendarItems = day.getCalendarItems();

        // A null item list means the day is still loading; an empty list means no appointments
        boolean isLoading = dayCalendarItems == null;
        
        // Loading and an empty list each show one placeholder instead of rows.
        if (isLoading || dayCalendarItems == null || dayCalendarItems.isEmpty()) {
            View nullView = null;
            if (isLoading) {
                nullView = getLoadingDotsView();
            } else {
                nullView = getNoApptsView();
                // Handle adding a new calendar item, clicking anywhere that there is not an
                // existing calendar item goes here
                mAppts.setOnClickListener(new CalendarListViewWeek.DateHeaderListener(mActivity, date));
                // The same listener type is set for key events on the empty-day text, so key
                // presses there reach the same handler as taps on the layout.
                View t = nullView.findViewById(R.id.no_appts);
                if (t != null) {
                    t.setOnKeyListener(new CalendarListViewWeek.DateHeaderListener(mActivity, date));
                }
            }
            if (nullView != null) {
                mAppts.addView(nullView);
            }
        } else {
            
            for (int i = 0; i < dayCalendarItems.size(); i++) {

                boolean isPastAllDay = false;
                CalendarItem calendarItem = dayCalendarItems.get(i);

                // Past if the whole day is past, or if today's timed item has already ended
                if ((isPastDay) || (isPastAllDayApt && !calendarItem.isAllDay() && now.after(calendarItem.getEndDate()))) {
                    isPastAllDay = true;
                }

                View calendarItemRow = null;
                // Rows come off the tail of the pool, the same end setDay appends to, so the most
                // recently freed row is reused first. When the pool is missing or empty, a new row
                // is inflated.
                if (mReusableAppointments != null && !mReusableAppointments.isEmpty()) {
                    calendarItemRow = mReusableAppointments.removeLast();
                } else {
                    calendarItemRow = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
                }

                // The cast relies on R.layout.calendaritem_row inflating to a CalendarItemRow.
                setAppointmentRow((CalendarItemRow)calendarItemRow, calendarItem,
                            isPastAllDay, date, i, dayCalendarItems.size(), shadowIndex,
                            day, lastRowOfMonthDefaultIsLastDay, dayOfMonth);
                // Rows are added in list order, so i matches the calendarItemIndex stored in the
                // row's tag.
                mAppts.addView(calendarItemRow);
            }
        }
    }

    /**
     * Sets the appointment info to display to the user here.
     * 
     * @param calendarItemRow
     *            The View to stylize and set text into
     * @param appt
     *            The appointment to show
     * @param isDateInThePast
     *            Whether this row should be expressed as a date in the past or not
     * @param apptDateDisplayDate
     *            The calendar date this row will show as
     * @param calendarItemIndex
     *            The index of the calendar item within the list
     * @param numDayCalendarItems
     *            The total number of calendar items on this date
     * @param shadowIndex
     *            The shadow index of the date within the window
     * @param date
     *            The day the item belongs to
     * @param isLastRowOfMonth
     *            Whether this day is the last day of its month
     * @param monthDay
     *            The day of the month
     * @return The populated row
     */
    private View setAppointmentRow(CalendarItemRow calendarItemRow, CalendarItem appt,
            boolean isDateInThePast, Date apptDateDisplayDate, int calendarItemIndex,
            int numDayCalendarItems, int shadowIndex, Day date,
            boolean isLastRowOfMonth, int monthDay) {

        // A reused row may still hold another item's state, so every part of it is reset or
        // overwritten below.
        boolean isAppointment = appt.isAppointment();
        boolean isTodoList = appt.isTodo();
        boolean isBirthday = appt.isBirthday();
        boolean isAttendee = false;
        String apptDesc = appt.getDescription();
        CalendarItemClickListener calItemClickListener = new CalendarItemClickListener(appt, date);

        // Cleared first, so an item with no location or notes does not keep the previous item's
        // text.
        calendarItemRow.setLocation(null);
        calendarItemRow.setNotes(null);
        LinearLayout iconFrame = (LinearLayout) calendarItemRow.findViewById(R.id.birthday_attendee_icon);
        FrameLayout iconFrameC = (FrameLayout) calendarItemRow.findViewById(R.id.birthday_icon);
        // The birthday icon is shown only when a birthday with details has set it up. Otherwise it
        // is hidden further down.
        boolean iconFrameCVis = false;
        boolean hideRow = false;
        if (isBirthday) {
            BirthdayDetails bd = appt.getBirthdayDetails();
            if (bd != null) {     
                if (iconFrameC != null) {
                    ActivityUtils.setupMemberBirthdayIcon(iconFrameC, mActivity.getHousehold(), mActivity,
                            bd.getBirthdayHouseholdMemberID());
                    iconFrameCVis = true;
                }
                
                String locText = bd.getTurnString(getResources(), false, mActivity.shouldShowCoolDateDiffs());
                if (locText != null) {
                    calendarItemRow.setLocation(locText);
                }
                calendarItemRow.setNotes(bd.getNotes());
                // With a known birth year (above 0) and a negative age, the row is hidden with
                // GONE rather than skipped, so it stays a child and keeps its index in the tag.
                if (bd.getBirthYear() > 0 && bd.getBirthdayAge() < 0) {
                    hideRow = true;
                }
            }
        } else if (isAppointment) {
            AppointmentDetails ad = appt.getAppointmentDetails();
            if (ad != null) {
                // A recurring item that is still saving shows the offline-saved message in place
                // of its location.
                if (ad.isRecurringAndSaving()) {
                    calendarItemRow.setLocation(getResources().getString(R.string.message_saved_offline));
                } else {
                    calendarItemRow.setLocation(ad.getLocation());
                }
                calendarItemRow.setNotes(ad.getNotes());
            }
        } else if (isTodoList) {
            ToDoDetails td = appt.getTodoListItemDetails();
            if (td != null) {
                // For to-do items, the past styling follows completion only and overrides the
                // date-based value passed in.
                isDateInThePast = td.isCompleted();
            }
        }

        if (iconFrame != null) {
            if (isAttendee) {
                iconFrame.setVisibility(View.VISIBLE);
            } else {
                iconFrame.setVisibility(View.GONE);
            }
        }
        if (iconFrameC != null) {
            if (iconFrameCVis) {
                iconFrameC.setVisibility(View.VISIBLE);
            } else {
                iconFrameC.setVisibility(View.GONE);
            }
        }
        calendarItemRow.setSubject(apptDesc, appt.isRoutine());
        Context ctx = getContext();

        // Read on every fill, so a change to the device's 12/24-hour setting shows on the next
        // setDay.
        boolean is24Hr = DateFormat.is24HourFormat(ctx);
        String startTime = appt.getStartTimeDisplay(getResources(), apptDateDisplayDate, is24Hr, false);
        String endTime = appt.getEndTimeDisplay(apptDateDisplayDate, is24Hr, false);
        calendarItemRow.setStartTime(startTime, appt.isRoutine());
        calendarItemRow.setEndTime(endTime);
        calendarItemRow.setIsPast(isDateInThePast);
        calendarItemRow.setActive(mIsActive);

        calendarItemRow.setAttendees(appt.getAttendeeSet(mActivity.getHousehold(), true), false);
        // These parts are set on every fill, so a row looks the same whether it was just inflated
        // or reused.
        calendarItemRow.findViewById(R.id.loading_dots).setVisibility(View.GONE);
        calendarItemRow.findViewById(R.id.no_appts).setVisibility(View.GONE);
        calendarItemRow.findViewById(R.id.appointment_text).setVisibility(View.VISIBLE);
        calendarItemRow.findViewById(R.id.btm_row).setVisibility(View.VISIBLE);
        calendarItemRow.findViewById(R.id.btm_spacer).setVisibility(View.GONE);
        calendarItemRow.findViewById(R.id.start_time_container).setVisibility(View.VISIBLE);

        calendarItemRow.findViewById(R.id.start_time_container).setMinimumWidth(mWeekViewLeftWidth);
        calendarItemRow.findViewById(R.id.end_time_container).setMinimumWidth(mWeekViewLeftWidth);
        calendarItemRow.findViewById(R.id.partial_border_spacer).setMinimumWidth(mWeekViewLeftWidth);

        // The full divider is shown under every row but the last. With 3 items, indexes 0 and 1
        // show it and index 2 does not.
        if (calendarItemIndex == numDayCalendarItems - 1) {
            calendarItemRow.findViewById(R.id.complete_border).setVisibility(View.GONE);
        } else {
            calendarItemRow.findViewById(R.id.complete_border).setVisibility(View.VISIBLE);
        }

        calendarItemRow.findViewById(R.id.partial_border).setVisibility(View.GONE);

        // One listener object serves both the tap and the long press for this item.
        calendarItemRow.setOnClickListener(calItemClickListener);
        calendarItemRow.setOnLongClickListener(calItemClickListener);
        // The tag holds the day's position in its parent and the item's position within the day,
        // as {shadowIndex, calendarItemIndex}.
        calendarItemRow.setTag(new Integer[] { shadowIndex, calendarItemIndex });
        if (hideRow) {
            calendarItemRow.setVisibility(GONE);
        } else {
            calendarItemRow.setVisibility(VISIBLE);
        }

        return calendarItemRow;
    }

    /**
     * Pushes the flag to the existing rows before storing it, and does nothing when the value is
     * unchanged. setDay instead stores the flag and rebuilds the rows.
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
     * Change the active bit on appointments associated with this day.
     * 
     * @param isActive
     *            Is today the active day
     */
    private void setAppointmentsActive(boolean isActive) {
        // Only CalendarItemRow children are touched; the placeholders are skipped.
        for (int j = 0; j < mAppts.getChildCount(); j++) {
            View calendarItemRow = mAppts.getChildAt(j);
            if (calendarItemRow instanceof CalendarItemRow) {
                ((CalendarItemRow) calendarItemRow).setActive(isActive);
            }
        }
    }

    /**
     * Set whether the Date/Day container is visible
     * 
     * @param isVisible
     *            Whether the Date/Day container is visible/invisible
     */
    public void setHeaderVisible(boolean isVisible) {
        mDateDayContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setShadowVisible(boolean isVisible) {
        mShadow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds one item and its Day. A new instance is made on each row fill, so a reused row always
     * points at its current item.
     */
    public class CalendarItemClickListener implements OnClickListener, OnLongClickListener {
        private CalendarItem mCalendarItem;
        private Day mDay;

        public CalendarItemClickListener(CalendarItem item, Day day) {
            mCalendarItem = item;
            mDay = day;
        }

        /**
         * The window is anchored on the pressed row. It always offers view, offers notify only for
         * appointments, and offers edit and delete only when the item is not read-only. Returning
         * true consumes the long press, so no click follows it.
         */
        public boolean onLongClick(View v) {
            final CalendarWeekViewDay holdView = CalendarWeekViewDay.this;
            final QuickActionWindow qa = new QuickActionWindow(holdView.mActivity, v, false);
            qa.addViewItem(new OnClickListener() {
                public void onClick(View v) {
                    holdView.mActivity.viewAppointment(mCalendarItem, mDay);
                    // Each action dismisses the window after a delay in milliseconds: 500, or 200
                    // for delete.
                    qa.delayedDismiss(500);
                }
            });
            if (mCalendarItem.isAppointment()) {
                qa.addNotifyItem(new OnClickListener() {
                    public void onClick(View v) {
                        NotifyFamily.startNotifyFamilyActivity(holdView.mActivity, mCalendarItem, mDay.getDate());
                        qa.delayedDismiss(500);
                    }
                });
            }
            if(!mCalendarItem.isReadOnly()){
                qa.addEditItem(new OnClickListener(){
                    public void onClick(View v){
                        holdView.mActivity.editAppointment(mCalendarItem, mDay);
                        qa.delayedDismiss(500);
                    }
                });
                qa.addDeleteItem(new OnClickListener(){
                  public void onClick(View v){
                      holdView.mActivity.deleteAppointment(mCalendarItem, mDay);
                      qa.delayedDismiss(200);
                  }
              });
            }
            qa.show();
            return true;
        }

        @Override
        public void onClick(View v) {
            // A plain tap skips the menu and opens the item view directly.
            CalendarWeekViewDay.this.mActivity.viewAppointment(mCalendarItem, mDay);
        }
    }

}
