/*
 * Renders one day of a week view: a date and weekday header, an optional shadow, and a column of
 * appointment rows or a placeholder. setDay rebuilds the column each time it is called. The
 * CalendarItemRow views it removes go into a LinkedList shared with other day views, and the next
 * rows needed are taken from that list before new ones are inflated. Every row gets a listener
 * that opens the item on a tap and, on a long press, offers view, notify, edit and delete actions
 * through the host activity. setActive restyles the rows already shown without rebuilding them.
 */
package com.cyrazo.androidfree.widget;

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

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.NotifyFamily;
import com.cyrazo.androidfree.activity.ViewCalendarItemList;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.AppointmentDetails;
import com.cyrazo.androidfree.model.BirthdayDetails;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.model.Day;
import com.cyrazo.androidfree.model.ToDoDetails;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.DateUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Must be inflated from XML that has the appointments, day, date, date_day_container and shadow
 * children. The Context must be a ViewCalendarItemList, otherwise the constructor's cast throws
 * ClassCastException.
 */
public class CalendarWeekViewDay extends LinearLayout {
    private TextView mDayView;
    private TextView mDateView;
    private LinearLayout mAppts;
    private FrameLayout mDateDayContainer;
    private View mShadow;

    private LayoutInflater mInflater;
    /**
     * The host activity. It supplies the inflater, the household used for icons and attendees, and
     * the view, edit and delete actions that rows call.
     */
    private ViewCalendarItemList mActivity;
    /**
     * Both placeholders are inflated on first use and then kept. They sit in mAppts only while
     * setDay has added them.
     */
    private View mLoadingDotsView = null;
    private View mNoApptsView = null;

    /**
     * Whether this day is the active one. Each row gets this state, and it picks the background of
     * the no-appointments placeholder when that placeholder is built.
     */
    private boolean mIsActive;

    /**
     * A pool supplied by the owner. setDay puts its old rows in before clearing them and takes
     * rows out before inflating new ones, so rows can move between day views. While the pool is
     * null, no rows are recycled.
     */
    private LinkedList<CalendarItemRow> mReusableAppointments;
    /**
     * A pixel width applied as the minimum width of each row's time and spacer columns, so the
     * columns line up across rows and days.
     */
    private int mWeekViewLeftWidth;

    public CalendarWeekViewDay(Context c, AttributeSet attrs) {
        super(c,attrs);
        mActivity = (ViewCalendarItemList)c;
        mInflater = mActivity.getLayoutInflater();
        mWeekViewLeftWidth = getContext().getResources().getDimensionPixelSize(R.dimen.weekview_left_column_width);
    }

    @Override
    protected void onFinishInflate() {
        // Runs once the XML children are attached. setDay, setHeaderVisible and setShadowVisible
        // use these fields, so they must not be called before inflation finishes.
        mAppts = (LinearLayout)findViewById(R.id.appointments);
        mDayView = (TextView)findViewById(R.id.day);
        mDateView = (TextView)findViewById(R.id.date);
        mDateDayContainer = (FrameLayout)findViewById(R.id.date_day_container);
        mShadow = findViewById(R.id.shadow);
    }

    public void setReusableAppointmentsCache(LinkedList<CalendarItemRow> appointmentsCache) {
        this.mReusableAppointments = appointmentsCache;
    }

    /**
     * mAppts is passed only to supply layout params. With attachToRoot false the caller adds the
     * view itself.
     */
    private View getLoadingDotsView() {
        if (mLoadingDotsView == null) {
            mLoadingDotsView = mInflater.inflate(R.layout.appointment_loading_dots, mAppts, false);
        } 

        return mLoadingDotsView;
    }

    /**
     * The background is built only on first inflation, so its colour follows mIsActive at that
     * moment. Later setActive calls do not rebuild it.
     */
    private View getNoApptsView() {
        if (mNoApptsView == null) {
            mNoApptsView = mInflater.inflate(R.layout.no_appointments, mAppts, false);
            // Set up the background color.  
            CobrandProvider cp = CobrandProvider.getInstance(getContext());
            View text = mNoApptsView.findViewById(R.id.no_appts);
            if (cp.useGrayNavIcons()) {
                int currentDayBackground;
                if (mIsActive) {
                    currentDayBackground = cp.getCurrentDayBackground();
                } else {
                    currentDayBackground = getContext().getResources().getColor(R.color.white);
                }
                StateListDrawable sld = new StateListDrawable();
                // StateListDrawable uses the first entry whose states match. The pressed, selected
                // and focused entries pick the highlight colour, and the empty state set must stay
                // last as the catch-all.
                sld.addState(new int[] {android.R.attr.state_empty}, new ColorDrawable(currentDayBackground));
                sld.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(cp.getHighlightColor()));
                sld.addState(new int[] {}, new ColorDrawable(currentDayBackground));
                text.setBackgroundDrawable(sld);
            }
        }

        return mNoApptsView;
    }

    /**
     * day supplies the items, the past and today flags, the last-day-of-month flag and the day of
     * month. A non-null nextDay only changes the header text and the header's click target. index
     * is the day's position: 0 hides the shadow, and each row stores it in its tag.
     */
    public void setDay(Day day, final Day nextDay, int index, boolean isActive, CalendarAdapter adapter) {
        if (this.mIsActive != isActive) {
            this.mIsActive = isActive;
        }
        Day displayDay = (nextDay != null) ? nextDay : day;

        // Old rows go into the pool before removeAllViews so this same call can reuse them below.
        // The placeholders are not CalendarItemRow, so they are never pooled.
        if (mReusableAppointments!=null) {
            for (int i = 0; i < mAppts.getChildCount(); i++) {
                View child = mAppts.getChildAt(i);
                if (child instanceof CalendarItemRow) {
                    mReusableAppointments.add((CalendarItemRow)child);
                }
            }
        }
        mAppts.removeAllViews();

        Date dayDate = day.getDate();
        boolean dayIsPast = day.isPast();
        boolean dayIsToday = day.isToday();
        // Taken once so every item of the day is compared against the same instant.
        Date now = new Date();

        boolean lastRowOfMonth = DateUtils.isLastDayOfMonth(dayDate);
        int dayOfMonth = DateUtils.getDayOfMonth(dayDate);

        mDateView.setText(displayDay.getDateDisplay(getContext()));
        mDayView.setText(displayDay.getDayDisplay().toUpperCase());
        mDateView.setOnClickListener(new CalendarListViewWeek.DateHeaderListener(mActivity, displayDay.getDate()));
        setHeaderVisible(true);
        if (index == 0) {
            setShadowVisible(false);
        } else {
            setShadowVisible(true);
        }

        List<CalendarItem> calendarItems = day.getCalendarItems();

        View viewToAdd;
        // A null item list means the items are still loading, which shows the dots. An empty list
        // shows the no-appointments placeholder.
        boolean isLoading = (calendarItems == null);
        if (isLoading || calendarItems == null || calendarItems.isEmpty()) {
            if (isLoading) {
                viewToAdd = getLoadingDotsView();
            } else {
                viewToAdd = getNoApptsView();

                // On an empty day, tapping the column or pressing a key on the placeholder text
                // runs the date header action for this day's date, not for nextDay.
                mAppts.setOnClickListener(new CalendarListViewWeek.DateHeaderListener(mActivity, dayDate));
                View text = viewToAdd.findViewById(R.id.no_appts);
                if (text != null) {
                    text.setOnKeyListener(new CalendarListViewWeek.DateHeaderListener(mActivity, dayDate));
                }
            }

            if (viewToAdd != null) {
                mAppts.addView(viewToAdd);
            }
        } else {
            boolean isPast;
            for(int i = 0; i < calendarItems.size(); i++) {
                CalendarItem calendarItem = calendarItems.get(i);
                // Example: today at 15:00, a timed item ending at 14:00 is past, but an all-day
                // item today is not. On any day before today, every item is past.
                isPast = dayIsPast || (dayIsToday && !calendarItem.isAllDay() && now.after(calendarItem.getEndDate()));
                // Rows come off the end of the pool, so the order does not match the old layout.
                // setAppointmentRow overwrites the texts, visibility, borders and listeners it
                // shows, so the order has no effect.
                if (mReusableAppointments != null && !mReusableAppointments.isEmpty()) {
                    viewToAdd = mReusableAppointments.removeLast();
                } else {
                    viewToAdd = mInflater.inflate(R.layout.calendaritem_row, mAppts, false);
                }

                viewToAdd = setAppointmentRow((CalendarItemRow) viewToAdd, calendarItem, isPast, dayDate,
                        i, calendarItems.size(), index, day, lastRowOfMonth, dayOfMonth);
                mAppts.addView(viewToAdd);
            }
        }
    }

    /**
     * The row may be a recycled one, so every optional part (location, notes, icons, borders,
     * visibility) is set explicitly for each item. Otherwise the previous item's content would
     * stay visible. Returns the same row it was given.
     */
    private View setAppointmentRow(CalendarItemRow row, CalendarItem calendarItem,
            boolean  isPast, Date displayDate, int whichCalItem, int numCalItems, int position, Day day, boolean lastRowOfMonth,
            int dayOfMonth) {

        String myStartTime;
        String myEndTime;

        boolean isRoutine = calendarItem.isRoutine();
        String myDesc = calendarItem.getDescription();
        boolean isBday = calendarItem.isBirthday();
        // Cleared first because only birthdays and appointments set these values. A to-do on a
        // reused row would otherwise show old text.
        row.setLocation(null);
        row.setNotes(null);
        LinearLayout attendeeIconFrame = (LinearLayout)row.findViewById(R.id.birthday_attendee_icon);
        FrameLayout birthdayIconFrame = (FrameLayout)row.findViewById(R.id.birthday_icon);
        boolean attendeeShown=false, birthdayShown=false;
        boolean hideRow = false;
        // A birthday shows the member's icon, the age text as the location, and the notes. The row
        // is hidden when a birth year is known but the computed age is negative.
        if (isBday) {
            BirthdayDetails birthDetails = calendarItem.getBirthdayDetails();
            if (birthDetails != null) {
                if (birthdayIconFrame != null) {
                    ActivityUtils.setupMemberBirthdayIcon(birthdayIconFrame, mActivity.getHousehold(), mActivity, birthDetails.getBirthdayHouseholdMemberID());
                    birthdayShown = true;
                }

                String birthYearDisplay = birthDetails.getTurnString(getResources(), false, mActivity.shouldShowCoolDateDiffs());
                if (birthYearDisplay != null) {
                    row.setLocation(birthYearDisplay);
                }
                row.setNotes(birthDetails.getNotes());
                if (birthDetails.getBirthYear() > 0 && birthDetails.getBirthdayAge() < 0) {
                    // ignore entries for future years
                    hideRow = true;
                }
            }
        }
        else if (calendarItem.isAppointment()) {
            AppointmentDetails aptDetails = calendarItem.getAppointmentDetails();
            if (aptDetails != null) {
                // An appointment that is still being saved as recurring shows the saved-offline
                // message in place of its location.
                if (aptDetails.isRecurringAndSaving()) {
                    row.setLocation(getResources().getString(R.string.message_saved_offline));
                } else {
                    row.setLocation(aptDetails.getLocation());
                }
                row.setNotes(aptDetails.getNotes());
            }
        }
        else if (calendarItem.isTodo()) {
            ToDoDetails todoDetails = calendarItem.getTodoListItemDetails();
            if (todoDetails != null) {
                // For a to-do, the past styling follows completion and replaces the time-based
                // value computed in setDay.
                isPast = todoDetails.isCompleted();
            }
        }

        // The icon frames may be missing from the row layout. Each one found is set to GONE unless
        // shown, so a recycled row does not keep an icon.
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
        // Read for each row from the system 12/24-hour setting, so the start and end times match
        // the user's clock format.
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(getContext());
        myStartTime = calendarItem.getStartTimeDisplay(getResources(), displayDate, is24HourFormat, false);
        myEndTime = calendarItem.getEndTimeDisplay(displayDate, is24HourFormat, false);
        row.setStartTime(myStartTime, isRoutine);
        row.setEndTime(myEndTime);
        row.setIsPast(isPast);
        row.setActive(mIsActive);
        row.setAttendees(calendarItem.getAttendeeSet(mActivity.getHousehold(), true), false);

        // The row layout also holds placeholder parts. These lines force it into appointment form
        // whatever state it was left in.
        row.findViewById(R.id.loading_dots).setVisibility(View.GONE);
        row.findViewById(R.id.no_appts).setVisibility(View.GONE); 
        row.findViewById(R.id.appointment_text).setVisibility(View.VISIBLE);
        row.findViewById(R.id.btm_row).setVisibility(View.VISIBLE);
        row.findViewById(R.id.btm_spacer).setVisibility(View.GONE); 
        row.findViewById(R.id.start_time_container).setVisibility(View.VISIBLE);

        // Make sure the appointment rows all have the appropriate column layout.
        row.findViewById(R.id.start_time_container).setMinimumWidth(mWeekViewLeftWidth);
        row.findViewById(R.id.end_time_container).setMinimumWidth(mWeekViewLeftWidth);
        row.findViewById(R.id.partial_border_spacer).setMinimumWidth(mWeekViewLeftWidth);

        // Only the last item of the day drops the full bottom border. With 3 items, rows 0 and 1
        // show it and row 2 (3 - 1) hides it.
        if (whichCalItem == numCalItems - 1) {
            row.findViewById(R.id.complete_border).setVisibility(View.GONE);
        } else {
            row.findViewById(R.id.complete_border).setVisibility(View.VISIBLE);
        }

        row.findViewById(R.id.partial_border).setVisibility(View.GONE); 

        //Set the item click listener
        CalendarItemClickListener listener = new CalendarItemClickListener(calendarItem, day);
        // A new listener is set on each bind, so a reused row acts on the current item and day.
        // The tag holds {day position, item index}. For example, the third item of the day at
        // index 1 gets {1, 2}.
        row.setOnClickListener(listener);
        row.setOnLongClickListener(listener);

        //save the day and appt indexes
        row.setTag(new Integer[] {position, whichCalItem});

        // A hidden row stays in mAppts and still counts in numCalItems, so the border check treats
        // it as present.
        if (hideRow) {
            row.setVisibility(View.GONE);
        } else {
            row.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * Acts only when the state changes, and restyles just the rows already in mAppts. A later
     * setDay passes the new state to fresh rows.
     */
    public void setActive(boolean active) {
        if (this.mIsActive != active) {
            setAppointmentsActive(active);
            this.mIsActive = active;
        }
    }

    public boolean getIsActive() {
        return this.mIsActive;
    }

    /**
     * Only CalendarItemRow children are updated; a placeholder keeps its background.
     */
    private void setAppointmentsActive(boolean active) {
        for (int i = 0; i < mAppts.getChildCount(); i++) {
            View calendarItemRow = mAppts.getChildAt(i);
            if (calendarItemRow instanceof CalendarItemRow) {
                ((CalendarItemRow)calendarItemRow).setActive(active);
            }
        }
    }

    public void setHeaderVisible(boolean visible) {
        this.mDateDayContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setShadowVisible(boolean visible) {
        this.mShadow.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A tap opens the item. A long press builds a QuickActionWindow with a view action, a notify
     * action for appointments only, and edit and delete actions unless the item is read-only.
     */
    public class CalendarItemClickListener implements OnClickListener, OnLongClickListener {
        private CalendarItem mCalendarItem;
        private Day mDay;

        public CalendarItemClickListener(CalendarItem item, Day day) {
            mCalendarItem = item;
            mDay = day;
        }

        @Override
        public boolean onLongClick(View v) {
            // Each action calls the activity first and then dismisses the window after the given
            // delay.
            final QuickActionWindow qa = new QuickActionWindow(mActivity, v, false);
            qa.addViewItem(new OnClickListener() { 
                @Override
                public void onClick(View v) {
                    mActivity.viewAppointment(mCalendarItem, mDay);
                    qa.delayedDismiss(500);                        
                }
            });
            if (mCalendarItem.isAppointment()) {
                qa.addNotifyItem(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotifyFamily.startNotifyFamilyActivity(mActivity, mCalendarItem, mDay.getDate());
                        qa.delayedDismiss(500);                        
                    }
                });
            }
            if (!mCalendarItem.isReadOnly()) {
                qa.addEditItem(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.editAppointment(mCalendarItem, mDay);
                        qa.delayedDismiss(500);                        
                    }
                });
                qa.addDeleteItem(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.deleteAppointment(mCalendarItem, mDay);
                        qa.delayedDismiss(200);
                    }
                });
            }

            qa.show();
            // Returning true consumes the long press, so Android does not also send a click that
            // would open the item.
            return true;
        }

        @Override
        public void onClick(View v) {
            mActivity.viewAppointment(mCalendarItem, mDay);
        }
    }
}
