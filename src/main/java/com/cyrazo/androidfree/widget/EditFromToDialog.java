/*
 * Edits a calendar item's start and end day and time, plus its all-day flag, in an expandable
 * editor panel. The working copy lives in the fields (days, times, day span and duration in
 * minutes) and is written to the CalendarItem only by closeEdit(true); closeEdit(false) reloads it
 * from the item. Each from/to button empties the shared picker container and fills it with a
 * MiniCalendar or a time picker, whose callbacks update the fields and then redraw the labels. A
 * new start shifts the end so the duration stays the same, while a new end recomputes the span and
 * the duration. After a commit, registered start-changed listeners are notified;
 * onStartDateTimeChanged goes the other way and pulls the start day from the item.
 */
package com.cyrazo.androidfree.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.activity.CoziBaseActivity;
import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.model.CalendarItem;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.DateUtils;
import com.cyrazo.androidfree.util.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles displaying and editing from/to dates/times.
 */
public class EditFromToDialog extends EditCalendarItemDialog implements
        EditRecurrenceDialog.OnRepeatsCheckedListener, StartDateTimeChangedListener {

    private CheckBox mAllDay;
    private TextView mFromDateButton;
    private TextView mFromTimeButton;
    private TextView mToDateButton;
    private TextView mToTimeButton;
    private ViewGroup mPickerContainer;

    /**
     * Each list pairs the tappable edit button with its counterpart from the display views, so one
     * setText call updates both the editing and the read-only labels.
     */
    private ActivityUtils.TextViewList mFromDate;
    private ActivityUtils.TextViewList mFromTime;
    private ActivityUtils.TextViewList mToDate;
    private ActivityUtils.TextViewList mToTime;
    private ActivityUtils.TextViewList mDuration;

    private Date mStartDay;
    private Date mEndDay;
    private Time mStartTime;
    private Time mEndTime;
    /**
     * Whole days between mEndDay and mStartDay, as computed by DateUtils.subtractDays in
     * updateDateSpan; together with the two times it yields mDurationMinutes, and the all-day
     * toggle moves it up or down by one.
     */
    private int mDateSpan;
    private int mDurationMinutes;
    /**
     * Kept as a field rather than attached once, because displayTimes attaches it to the from-time
     * button only while all-day is unchecked and removes it otherwise.
     */
    private View.OnClickListener mFromTimeListener;

    /**
     * Null until the matching date button is first tapped; setStartDay and setEndDay use them to
     * move the highlighted day after a pick.
     */
    private MiniCalendar mStartDayCal = null;
    private MiniCalendar mEndDayCal = null;

    /**
     * Held so clearPicker and closeEdit can clear focus on any picker created so far, even one no
     * longer attached to the container.
     */
    private CoziTimePicker mStartTimePicker = null;
    private CoziTimePicker mEndTimePicker = null;

    /**
     * Called in closeEdit only when changes are committed, once per registration and in the order
     * they were added.
     */
    private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();

    /**
     * Bundle keys for the working copy, so edits not yet committed survive a save and restore of
     * state.
     */
    private static final String STATE_START_DAY = "startDay";
    private static final String STATE_END_DAY = "endDay";
    private static final String STATE_START_TIME = "startTime";
    private static final String STATE_END_TIME = "endTime";
    private static final String STATE_DATE_SPAN = "dateSpan";
    private static final String STATE_DURATION = "duration";

    public EditFromToDialog(Activity activity, int id, ScrollView scrollView,
            RelativeLayout container, CalendarItem item) {
        super(activity, id, R.layout.edit_calendaritem_from_to, scrollView,
                container, item);

        // initialize data
        initializeData();
    }

    /**
     * Every time the panel is shown it starts with an empty picker area and all four buttons
     * unhighlighted.
     */
    protected void onShow() {
        clearPicker();
    }

    @Override
    protected void setupViews(int id) {
        super.setupViews(id);

        mAllDay = (CheckBox) findViewById(R.id.all_day);

        mFromDateButton = (TextView) findViewById(R.id.from_date_button);
        mFromTimeButton = (TextView) findViewById(R.id.from_time_button);
        mToDateButton = (TextView) findViewById(R.id.to_date_button);
        mToTimeButton = (TextView) findViewById(R.id.to_time_button);

        mFromDate = new ActivityUtils.TextViewList();
        mFromDate.addStyledTextView(mFromDateButton);
        mFromDate.addTextView(findDisplayViewById(R.id.from_date));

        mFromTime = new ActivityUtils.TextViewList();
        mFromTime.addStyledTextView(mFromTimeButton);
        mFromTime.addTextView(findDisplayViewById(R.id.from_time));

        mToDate = new ActivityUtils.TextViewList();
        mToDate.addStyledTextView(mToDateButton);
        mToDate.addTextView(findDisplayViewById(R.id.to_date));

        mToTime = new ActivityUtils.TextViewList();
        mToTime.addStyledTextView(mToTimeButton);
        mToTime.addTextView(findDisplayViewById(R.id.to_time));

        // Container used for date and time pickers
        mPickerContainer = (ViewGroup) findViewById(R.id.picker);
        
        // Both the display view and the edit view with id duration get the same duration text.
        mDuration = new ActivityUtils.TextViewList();
        mDuration.addTextView(findDisplayViewById(R.id.duration));
        mDuration.addTextView(findViewById(R.id.duration));
    }

    /**
     * Clear any pickers currently showing.
     */
    private void clearPicker() {
        // Focus is cleared on both pickers, if they exist, before the container is emptied.
        if (mStartTimePicker != null) {
            mStartTimePicker.clearFocus();
        }
        if (mEndTimePicker != null) {
            mEndTimePicker.clearFocus();
        }

        // Resets the container background and restores the link colour and normal typeface on all
        // four buttons. Every button handler calls this first, so only one picker and one
        // highlighted button show at a time.
        mPickerContainer.setBackgroundResource(0);

        int color = getResources().getColor(R.color.cozi_link_text);

        mFromDateButton.setTextColor(color);
        mFromDateButton.setTypeface(Typeface.DEFAULT);
        mFromTimeButton.setTextColor(color);
        mFromTimeButton.setTypeface(Typeface.DEFAULT);
        mToDateButton.setTextColor(color);
        mToDateButton.setTypeface(Typeface.DEFAULT);
        mToTimeButton.setTextColor(color);
        mToTimeButton.setTypeface(Typeface.DEFAULT);

        mPickerContainer.removeAllViews();
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Dates are stored as epoch milliseconds and times as their storable string, which
        // onRestoreInstanceState reads back through the Time(String) constructor.
        Bundle ret = super.onSaveInstanceState();

        // store dates and times
        ret.putLong(STATE_START_DAY, mStartDay.getTime());
        ret.putLong(STATE_END_DAY, mEndDay.getTime());
        ret.putString(STATE_START_TIME, mStartTime.getStorableString());
        ret.putString(STATE_END_TIME, mEndTime.getStorableString());
        ret.putInt(STATE_DATE_SPAN, mDateSpan);
        ret.putInt(STATE_DURATION, mDurationMinutes);

        return ret;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Mirrors onSaveInstanceState key by key; for any date key that is missing, Bundle.getLong
        // yields 0, which becomes the epoch date.
        mStartDay = new Date(savedState.getLong(STATE_START_DAY));
        mEndDay = new Date(savedState.getLong(STATE_END_DAY));
        mStartTime = new Time(savedState.getString(STATE_START_TIME));
        mEndTime = new Time(savedState.getString(STATE_END_TIME));
        mDateSpan = savedState.getInt(STATE_DATE_SPAN);
        mDurationMinutes = savedState.getInt(STATE_DURATION);

        // update displays
        displayDates();
        // The fields were replaced directly rather than through the setters, so the labels must be
        // redrawn here.
        displayTimes();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // grab style for selected items
        final CobrandProvider cobrandProvider = CobrandProvider
                .getInstance(mActivity);
        // Colour and bold typeface mark the button whose picker is currently open; clearPicker
        // undoes them.
        final int todayColor = cobrandProvider.getTodayTextColor();

        mFromDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPicker();

                final MiniCalendar.MiniCalDatePicker datePicker = 
                    new MiniCalendar.MiniCalDatePicker() {
                    public void setActiveDate(Date date) {
                        // Picks go through setStartDay, which also moves the end to keep the
                        // current duration.
                        setStartDay(date);
                    }

                    public CoziBaseActivity getActivity() {
                        return EditFromToDialog.this.getActivity();
                    }
                };

                mPickerContainer
                        .setBackgroundResource(R.drawable.cozi_btn_normal);

                // The calendar is drawn into the shared container, starting at the current start
                // day, which is also marked active.
                mStartDayCal = new MiniCalendar(datePicker, mPickerContainer,
                        null, mStartDay);
                mStartDayCal.setNextPrevNavigatesActivity(false);
                mStartDayCal.setActiveDay(mStartDay, true);

                mFromDateButton.setTextColor(todayColor);
                mFromDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        // Attached and detached by displayTimes depending on the all-day state, not here.
        mFromTimeListener = new View.OnClickListener() {
            public void onClick(View v) {
                // listen for changes
                TimePicker.OnTimeChangedListener fromTimeSetListener = 
                    new TimePicker.OnTimeChangedListener() {
                    public void onTimeChanged(TimePicker view,
                            int hourOfDay, int minute) {

                        // While all-day is checked, time changes from a picker that is still
                        // showing are ignored.
                        if (!mAllDay.isChecked()) {
                            mStartTime = new Time(hourOfDay, minute);

                            // The end is moved to start plus mDurationMinutes; dates are redrawn
                            // too, because the shifted end can land on another day, for example a
                            // late start pushing the end past midnight.
                            maintainDuration();
                            displayTimes();
                            displayDates();
                        }
                    }
                };

                // create and display time picker
                mStartTimePicker = (CoziTimePicker) getLayoutInflater()
                        .inflate(R.layout.time_picker, null);
                mStartTimePicker.setIs24HourView(DateFormat.is24HourFormat(
                        getContext()));
                mStartTimePicker.setCurrentHour(mStartTime.getHours());
                mStartTimePicker.setCurrentMinute(mStartTime.getMinutes());
                mStartTimePicker.setOnTimeChangedListener(fromTimeSetListener);

                // Called after the new picker is configured but before it is added, so the
                // container holds only this picker and the other buttons lose their highlight.
                clearPicker();

                mPickerContainer.addView(mStartTimePicker);

                mFromTimeButton.setTextColor(todayColor);
                mFromTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        };

        mToDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPicker();

                final MiniCalendar.MiniCalDatePicker datePicker = 
                    new MiniCalendar.MiniCalDatePicker() {
                    public void setActiveDate(Date date) {
                        setEndDay(date);
                    }

                    public CoziBaseActivity getActivity() {
                        return EditFromToDialog.this.getActivity();
                    }
                };

                mPickerContainer
                        .setBackgroundResource(R.drawable.cozi_btn_normal);

                mEndDayCal = new MiniCalendar(datePicker, mPickerContainer,
                        null, mEndDay);
                mEndDayCal.setNextPrevNavigatesActivity(false);
                mEndDayCal.setActiveDay(mEndDay, true);

                mToDateButton.setTextColor(todayColor);
                mToDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mToTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // listen for changes
                TimePicker.OnTimeChangedListener timeSetListener = 
                    new TimePicker.OnTimeChangedListener() {
                    public void onTimeChanged(TimePicker view,
                            int hourOfDay, int minute) {

                        if (!mAllDay.isChecked()) {
                            // The end time is accepted if the end day is later than the start day,
                            // or if the new time is on or after the start time. For example, with
                            // both on the same day and a 10:00 start, choosing 09:30 leaves
                            // mEndTime unchanged.
                            Time tempTime = new Time(hourOfDay, minute);

                            // only accept end times that keep the end after the start
                            if (mEndDay.after(mStartDay) ||
                                    tempTime.onOrAfter(mStartTime)) {
                                mEndTime = tempTime;
                                // Only the duration is recomputed; the day span is left as it is,
                                // since only the time changed.
                                updateDurationMinutes();
                                displayTimes();
                            }
                        }
                    }
                };

                // create and display time picker
                mEndTimePicker = (CoziTimePicker) getLayoutInflater().inflate(
                        R.layout.time_picker, null);
                mEndTimePicker.setIs24HourView(DateFormat
                        .is24HourFormat(getContext()));
                mEndTimePicker.setCurrentHour(mEndTime.getHours());
                mEndTimePicker.setCurrentMinute(mEndTime.getMinutes());
                mEndTimePicker.setOnTimeChangedListener(timeSetListener);

                clearPicker();

                mPickerContainer.addView(mEndTimePicker);

                mToTimeButton.setTextColor(todayColor);
                mToTimeButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mAllDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;

                // grab current date span
                int dateSpan = mDateSpan;
                if (dateSpan < 0) {
                    dateSpan = 0;
                }

                // initialize times if switching to "all day"
                if (cb.isChecked()) {
                    // Checking sets both times to midnight and adds one day to the span, so span 0
                    // becomes 1 (one whole day). Unchecking subtracts one only if the span is
                    // positive, so 1 goes back to 0 and 0 stays 0. mEndDay itself is not changed
                    // here.
                    Time allDay = new Time(0, 0);
                    mStartTime = allDay;
                    mEndTime = allDay;

                    mDateSpan = dateSpan + 1;
                } else {
                    if (dateSpan > 0) {
                        mDateSpan = dateSpan - 1;
                    }
                }

                // Any open time picker is removed, since times cannot be edited while all-day is
                // checked.
                clearPicker();
                updateDurationMinutes();
                displayTimes();
            }
        });
    }

    public void onRepeatsChecked(boolean checked) {
        // A repeating item hides both date rows and left-aligns the time rows; a non-repeating
        // item shows the dates and right-aligns the times.
        int visibility = checked ? View.GONE : View.VISIBLE;

        mFromDate.setVisibility(visibility);
        mToDate.setVisibility(visibility);

        int gravity = checked ? Gravity.LEFT : Gravity.RIGHT;

        // need to change this...toTime anchors to fromTime anyway
        mFromTime.setGravity(gravity);
        mToTime.setGravity(gravity);
    }

    /**
     * Redraws the duration as well, since date changes always come with a new span or duration.
     */
    private void displayDates() {
        mFromDate.setText(DateUtils.formatDateBrief(mActivity, mStartDay));
        mToDate.setText(DateUtils.formatDateBrief(mActivity, mEndDay));
        displayDuration();
    }

    /**
     * In all-day mode the from-time row shows the verbose all-day text in default colour with no
     * click listener, and the to-time row is hidden. Otherwise both times are formatted in the
     * device's 12/24-hour setting and the from-time button becomes tappable again.
     */
    private void displayTimes() {
        // set time
        if (mAllDay.isChecked()) {
            mFromTimeButton.setOnClickListener(null);
            mFromTime.setText(getResources().getString(R.string.message_all_day_verbose), false);
            mFromTime.setStyledTextColor(getResources()
                    .getColor(R.color.text_default));
        } else {
            mFromTimeButton.setOnClickListener(mFromTimeListener);

            // set times
            boolean format24 = DateFormat.is24HourFormat(getContext());
            mFromTime.setText(mStartTime.getDisplayString(format24));
            mToTime.setText(mEndTime.getDisplayString(format24));
            mFromTime.setStyledTextColor(getResources().getColor(
                    R.color.cozi_link_text));
        }
        // display duration
        displayDuration();

        // hide/show end time
        int visibility = mAllDay.isChecked() ? View.INVISIBLE : View.VISIBLE;
        // INVISIBLE rather than GONE keeps the to-time row's space in the layout.
        mToTime.setVisibility(visibility);
    }

    private void displayDuration() {
        mDuration.setText(ActivityUtils.getDurationDisplay(getResources(),
                mDurationMinutes, true));
    }

    /**
     * Adds the kept duration to the current start, splits the result into a day and a time for the
     * end, then recomputes the span from the two days.
     */
    private void maintainDuration() {
        Date tempDate = DateUtils.getEndTime(mStartDay, mStartTime,
                mDurationMinutes);

        // adjust by duration
        mEndDay = DateUtils.truncateToDay(tempDate);
        mEndTime = DateUtils.getTime(tempDate);

        updateDateSpan();
    }

    /**
     * Also used by closeEdit(false) to throw away edits by reloading everything from the item; the
     * final call re-applies the repeat-dependent visibility and alignment.
     */
    private void initializeData() {
        setDateTimeFields();

        // display properly
        displayDates();
        displayTimes();

        // hide/show
        onRepeatsChecked(getCalendarItem().isRecurring());
    }

    /**
     * Responsible for setting up initial date/time fields.
     */
    private void setDateTimeFields() {
        // Copies the item's stored values into the working fields; the duration is not stored on
        // the item and is derived from the times and the span.
        CalendarItem calItem = getCalendarItem();

        mAllDay.setChecked(calItem.isAllDay());

        mStartDay = calItem.getStartDay();
        mEndDay = calItem.getEndDay();
        mStartTime = calItem.getStartTime();
        mEndTime = calItem.getEndTime();
        mDateSpan = calItem.getDateSpan();

        // calculate duration
        updateDurationMinutes();
    }

    private void updateDurationMinutes() {
        // The duration depends on both times and mDateSpan, so it is recalculated whenever any of
        // them changes.
        mDurationMinutes = mEndTime.getDurationMinutes(mStartTime, mDateSpan);
    }

    private void updateDateSpan() {
        // Called after either day changes directly, so the span always matches the two stored
        // days.
        mDateSpan = DateUtils.subtractDays(mEndDay, mStartDay);
    }

    /**
     * On commit, the working fields are copied to the item and the start-changed listeners run. On
     * cancel, the fields are reloaded from the item. Either way the superclass then closes the
     * editor.
     */
    @Override
    protected void closeEdit(boolean updateItem) {
        // clear the time pickers' focus before saving or resetting
        if (mStartTimePicker != null) {
            mStartTimePicker.clearFocus();
        }
        if (mEndTimePicker != null) {
            mEndTimePicker.clearFocus();
        }

        if (updateItem) {
            CalendarItem calItem = getCalendarItem();

            calItem.setStartDay(mStartDay);
            calItem.setEndDay(mEndDay);
            calItem.setStartTime(mStartTime);
            calItem.setEndTime(mEndTime);
            calItem.setDateSpan(mDateSpan);

            // inform listeners of changes
            for (StartDateTimeChangedListener change : mStartChangedListeners) {
                change.onStartDateTimeChanged();
            }
        } else {
            // reset everything
            initializeData();
        }

        // close editor
        super.closeEdit(updateItem);
    }

    /**
     * When opening, gives the display views a bottom margin of 8 pixels and moves that group two
     * positions earlier among its parent's children; nothing is done when closing.
     */
    public void setEditing(boolean open) {
        if (open) {
            ViewGroup group = getDisplayViews();

            // update bottom margin
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) group
                    .getLayoutParams();
            margins.bottomMargin = 8;
            group.setLayoutParams(margins);

            // find current position...and move up
            ViewGroup parent = (ViewGroup) group.getParent();
            int i = parent.indexOfChild(group);
            parent.removeView(group);
            parent.addView(group, i - 2);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // StartDateTimeChangedListener implementation
    public void onStartDateTimeChanged() {
        // ensure start and end dates are in order

        mStartDay = getCalendarItem().getStartDay();
        // Keeps the end day from falling before the new start by pulling it up to the start;
        // times, span and duration are left unchanged here.
        if (mEndDay.before(mStartDay)) {
            mEndDay = mStartDay;
        }

        // Populate date label with new start/end dates
        displayDates();
    }

    // ///////////////////////////////////////////////////////////////////////
    // EditFromToDialog specific
    public void addStartChangedListener(StartDateTimeChangedListener change) {
        // Listeners are kept in a list with no duplicate check, so one added twice is called twice
        // per commit.
        mStartChangedListeners.add(change);
    }

    private void setStartDay(final Date date) {
        // make sure our calendar is updated
        if (mStartDayCal != null) {
            // The open calendar, if any, moves its highlight to the picked day before the fields
            // change.
            mStartDayCal.setActiveDay(date, true);
        }

        // update our data
        mStartDay = date;

        // keep the duration by moving the end
        maintainDuration();

        // Populate date label with new start/end dates
        displayDates();
    }

    /**
     * A pick is accepted only if it is after the start day, or on the start day while the current
     * end time is on or after the start time; any other pick is ignored with no feedback. For
     * example, with a 10:00 start and a 09:00 end time, choosing the start day is rejected.
     */
    private void setEndDay(final Date date) {
        // ensure start and end dates are in order
        if (date.after(mStartDay)
                || (date.equals(mStartDay) && mEndTime.onOrAfter(mStartTime))) {
            // make sure our calendar is updated
            if (mEndDayCal != null) {
                mEndDayCal.setActiveDay(date, true);
            }

            // update our data
            mEndDay = date;

            // if we're all-day, set the end date one day later
            if (mAllDay.isChecked()) {
                // In all-day mode the stored end day is the day after the picked one; for example,
                // picking the start day itself gives an end one day later and a span of 1.
                mEndDay = DateUtils.getDatePlusDays(mEndDay, 1);
            }

            // The span comes from the stored end day, so it includes the extra all-day day, and
            // the duration is then derived from it.
            updateDateSpan();
            updateDurationMinutes();

            // Populate date label with new start/end dates
            displayDates();
        }
    }

}
