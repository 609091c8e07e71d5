/*
 * Edits the start and end of a calendar item through a working copy of start day, end day, start
 * time, end time, date span and duration in minutes. The copy is loaded from the item and changed
 * through one shared picker area. It is written back only when the edit closes with save, and a
 * cancel reloads it from the item. Tapping a date or time button empties the picker area, fills it
 * with a month calendar or a time picker, and highlights that button; each pick updates the copy
 * and redraws the labels at once. Changing the start keeps the duration fixed by moving the end,
 * while changing the end recomputes the duration. On save, every registered start listener is told
 * the start has changed.
 */
package com.cyrazo.androidsony.widget;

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

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.activity.CoziBaseActivity;
import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.model.CalendarItem;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.DateUtils;
import com.cyrazo.androidsony.util.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Besides editing, it listens to the recurrence editor to hide the date rows of repeating items,
 * and to another editor's start changes so it can pull in the item's new start day.
 */
public class EditFromToDialog extends EditCalendarItemDialog implements EditRecurrenceDialog.OnRepeatsCheckedListener, StartDateTimeChangedListener {

    /**
     * Bundle keys for the working copy: days are stored as epoch milliseconds, times as the string
     * from Time.getStorableString, and span and duration as ints.
     */
    private static final String STATE_START_DAY = "startDay";
    private static final String STATE_END_DAY = "endDay";
    private static final String STATE_START_TIME = "startTime";
    private static final String STATE_END_TIME = "endTime";
    private static final String STATE_DATE_SPAN = "dateSpan";
    private static final String STATE_DURATION = "duration";

    /**
     * Each list pairs a view from the edit layout with its matching label in the display views, so
     * one setText call updates both places; the four button views are added as styled views, whose
     * color setStyledTextColor changes.
     */
    private ActivityUtils.TextViewList mDuration;
    private ActivityUtils.TextViewList mFromDate;
    private ActivityUtils.TextViewList mToDate;
    private ActivityUtils.TextViewList mFromTime;
    private ActivityUtils.TextViewList mToTime;
    private TextView mFromDateButton;
    private TextView mFromTimeButton;
    private TextView mToDateButton;
    private TextView mToTimeButton;
    private CheckBox mAllDay;

    /**
     * Working copy of the item's timing; mDateSpan and mDurationMinutes are kept in step with the
     * days and times by updateDateSpan and updateDurationMinutes.
     */
    private Date mStartDay;
    private Date mEndDay;
    private Time mStartTime;
    private Time mEndTime;
    private int mDateSpan;
    private int mDurationMinutes;
    private ViewGroup mPickerContainer;

    /**
     * Kept in a field rather than set on the button here, because displayTimes attaches it only
     * when the item is not all day and removes it otherwise.
     */
    private View.OnClickListener mFromTimeListener;
    /**
     * The pickers most recently created, null until first opened; they stay referenced after
     * clearPicker removes their views, so the null checks only matter before first use.
     */
    private MiniCalendar mStartDayCal = null;
    private MiniCalendar mEndDayCal = null;
    private CoziTimePicker mStartTimePicker = null;
    private CoziTimePicker mEndTimePicker = null;
    /**
     * Notified in closeEdit, in the order added, only when the edit is saved.
     */
    private List<StartDateTimeChangedListener> mStartChangedListeners = new ArrayList<StartDateTimeChangedListener>();

    public EditFromToDialog(Activity activity, int id, ScrollView layoutScroller, RelativeLayout displayViews, CalendarItem calendarItem) {
        super(activity, id, R.layout.edit_calendaritem_from_to, layoutScroller, displayViews, calendarItem);
        // Fills the working copy from the item and draws it; this uses mAllDay and the text view
        // lists, so the views must already be set up by this point.
        initializeData();
    }

    /**
     * Each showing starts with an empty picker area and no highlighted button.
     */
    protected void onShow() {
        clearPicker();
    }

    @Override
    protected void setupViews(int viewResId) {
        super.setupViews(viewResId);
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

        mPickerContainer = (ViewGroup) findViewById(R.id.picker);

        mDuration = new ActivityUtils.TextViewList();
        mDuration.addTextView(findDisplayViewById(R.id.duration));
        mDuration.addTextView(findViewById(R.id.duration));
    }

    /**
     * Clears focus from both time pickers, then resets the container background and all four
     * buttons to link color and normal weight, and empties the container. Every click handler
     * calls it before adding its own picker, so the container holds at most one picker.
     */
    private void clearPicker() {
        if (mStartTimePicker != null) {
            mStartTimePicker.clearFocus();
        }
        if (mEndTimePicker != null) {
            mEndTimePicker.clearFocus();
        }

        mPickerContainer.setBackgroundResource(0);

        int defaultColor = getResources().getColor(R.color.cozi_link_text);
        mFromDateButton.setTextColor(defaultColor);
        mFromDateButton.setTypeface(Typeface.DEFAULT);
        mFromTimeButton.setTextColor(defaultColor);
        mFromTimeButton.setTypeface(Typeface.DEFAULT);
        mToDateButton.setTextColor(defaultColor);
        mToDateButton.setTypeface(Typeface.DEFAULT);
        mToTimeButton.setTextColor(defaultColor);
        mToTimeButton.setTypeface(Typeface.DEFAULT);

        mPickerContainer.removeAllViews();
    }

    /**
     * Assumes all four day and time fields are non-null, as they are once initializeData has run.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putLong(STATE_START_DAY, mStartDay.getTime());
        bundle.putLong(STATE_END_DAY, mEndDay.getTime());
        bundle.putString(STATE_START_TIME, mStartTime.getStorableString());
        bundle.putString(STATE_END_TIME, mEndTime.getStorableString());
        bundle.putInt(STATE_DATE_SPAN, mDateSpan);
        bundle.putInt(STATE_DURATION, mDurationMinutes);
        return bundle;
    }

    /**
     * Redraws from the restored values rather than reloading from the item, so unsaved edits
     * survive recreation.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mStartDay = new Date(savedInstanceState.getLong(STATE_START_DAY));
        mEndDay = new Date(savedInstanceState.getLong(STATE_END_DAY));
        mStartTime = new Time(savedInstanceState.getString(STATE_START_TIME));
        mEndTime = new Time(savedInstanceState.getString(STATE_END_TIME));
        mDateSpan = savedInstanceState.getInt(STATE_DATE_SPAN);
        mDurationMinutes = savedInstanceState.getInt(STATE_DURATION);
        displayDates();
        displayTimes();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        // The button whose picker is open is drawn in the cobrand's today text color and bold
        // until clearPicker resets it.
        CobrandProvider provider = CobrandProvider.getInstance(mActivity);
        final int highlightColor = provider.getTodayTextColor();

        mFromDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPicker();

                // Each day tapped in the calendar goes straight to setStartDay, so the working
                // start changes with no separate confirm step.
                MiniCalendar.MiniCalDatePicker datePicker = new MiniCalendar.MiniCalDatePicker() {
                    @Override
                    public void setActiveDate(Date date) {
                        setStartDay(date);
                    }

                    @Override
                    public CoziBaseActivity getActivity() {
                        return EditFromToDialog.this.getActivity();
                    }
                };
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                mStartDayCal = new MiniCalendar(datePicker, mPickerContainer, null, mStartDay);
                mStartDayCal.setNextPrevNavigatesActivity(false);
                mStartDayCal.setActiveDay(mStartDay, true);

                mFromDateButton.setTextColor(highlightColor);
                mFromDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        // Stored instead of attached; displayTimes attaches it to the from-time button only for
        // items that are not all day.
        mFromTimeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePicker.OnTimeChangedListener timeSetListener = new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // Time changes are ignored while All day is checked. A new start time
                        // moves the end to keep the duration, which can also change the end day,
                        // so dates are redrawn as well as times.
                        if (!mAllDay.isChecked()) {
                            mStartTime = new Time(hourOfDay, minute);
                            maintainDuration();
                            displayDates();
                            displayTimes();
                        }
                    }
                };
                mStartTimePicker = (CoziTimePicker)getLayoutInflater().inflate(R.layout.time_picker, null);
                mStartTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                mStartTimePicker.setCurrentHour(mStartTime.getHours());
                mStartTimePicker.setCurrentMinute(mStartTime.getMinutes());
                mStartTimePicker.setOnTimeChangedListener(timeSetListener);
                clearPicker();
                mPickerContainer.addView(mStartTimePicker);
                mFromTimeButton.setTextColor(highlightColor);
                mFromTimeButton.setTypeface(Typeface.DEFAULT_BOLD);

            }
        };

        mToDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPicker();
                MiniCalendar.MiniCalDatePicker datePicker = new MiniCalendar.MiniCalDatePicker() {
                    @Override
                    public void setActiveDate(Date date) {
                        setEndDay(date);
                    }

                    @Override
                    public CoziBaseActivity getActivity() {
                        return EditFromToDialog.this.getActivity();
                    }
                };
                mPickerContainer.setBackgroundResource(R.drawable.cozi_btn_normal);
                mEndDayCal = new MiniCalendar(datePicker, mPickerContainer, null, mEndDay);
                mEndDayCal.setNextPrevNavigatesActivity(false);
                mEndDayCal.setActiveDay(mEndDay, true);

                mToDateButton.setTextColor(highlightColor);
                mToDateButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        });

        mToTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePicker.OnTimeChangedListener timeSetListener = new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        if (!mAllDay.isChecked()) {
                            Time newEndTime = new Time(hourOfDay, minute);
                            // The new end time is taken only if the end day is later than the
                            // start day or the time is on or after the start time; for example,
                            // with a 14:00 start on the same day, 13:00 is dropped, but on a later
                            // end day it is accepted. The duration is then recomputed from the
                            // times and the unchanged date span.
                            if (mEndDay.after(mStartDay) || newEndTime.onOrAfter(mStartTime)) {
                                mEndTime = newEndTime;
                                updateDurationMinutes();
                                displayTimes();
                            }
                        }
                    }
                };
                mEndTimePicker = (CoziTimePicker)getLayoutInflater().inflate(R.layout.time_picker, null);
                mEndTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                mEndTimePicker.setCurrentHour(mEndTime.getHours());
                mEndTimePicker.setCurrentMinute(mEndTime.getMinutes());
                mEndTimePicker.setOnTimeChangedListener(timeSetListener);
                clearPicker();
                mPickerContainer.addView(mEndTimePicker);
                mToTimeButton.setTextColor(highlightColor);
                mToTimeButton.setTypeface(Typeface.DEFAULT_BOLD);

            }
        });

        // Checking All day sets both times to midnight and adds one day to the span, so a one-day
        // item with span 0 becomes midnight to midnight with span 1. Unchecking takes that day
        // back off when the span is positive and leaves both times at midnight. A negative span is
        // first treated as 0.
        mAllDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox allDayChkBox = (CheckBox)v;
                int dateSpan = Math.max(0, mDateSpan);
                if (allDayChkBox.isChecked()) {
                    Time allDayTime = new Time(0, 0);
                    mStartTime = allDayTime;
                    mEndTime = allDayTime;
                    mDateSpan = dateSpan + 1;
                } else {
                    if (dateSpan > 0) {
                        mDateSpan = dateSpan - 1;
                    }
                }
                clearPicker();
                updateDurationMinutes();
                displayTimes();
            }
        });
    }

    @Override
    public void onRepeatsChecked(boolean checked) {
        // Repeating items hide both date rows and show only the times, aligned left instead of
        // right.
        int dateVisibility = checked ? View.GONE : View.VISIBLE;
        mFromDate.setVisibility(dateVisibility);
        mToDate.setVisibility(dateVisibility);
        int newGravity = checked ? Gravity.LEFT : Gravity.RIGHT;
        mFromTime.setGravity(newGravity);
        mToTime.setGravity(newGravity);
    }

    private void displayDates() {
        mFromDate.setText(DateUtils.formatDateBrief(mActivity, mStartDay));
        mToDate.setText(DateUtils.formatDateBrief(mActivity, mEndDay));
        displayDuration();
    }

    /**
     * For all-day items the from label shows the all-day text in the default color and is not
     * clickable, and the to label is made invisible, which keeps its space in the layout.
     */
    private void displayTimes() {
        if (mAllDay.isChecked()) {
            mFromTimeButton.setOnClickListener(null);
            mFromTime.setText(getResources().getString(R.string.message_all_day_verbose), false);
            mFromTime.setStyledTextColor(getResources().getColor(R.color.text_default));
        } else {
            mFromTimeButton.setOnClickListener(mFromTimeListener);
            boolean use24HourFormat = DateFormat.is24HourFormat(getContext());
            mFromTime.setText(mStartTime.getDisplayString(use24HourFormat));
            mToTime.setText(mEndTime.getDisplayString(use24HourFormat));
            mFromTime.setStyledTextColor(getResources().getColor(R.color.cozi_link_text));
        }
        displayDuration();
        mToTime.setVisibility(mAllDay.isChecked() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Both displayDates and displayTimes end here, so the duration label follows any change to
     * days or times.
     */
    private void displayDuration() {
        mDuration.setText(ActivityUtils.getDurationDisplay(getResources(), mDurationMinutes, true));
    }

    /**
     * Keeps the duration and moves the end: a start of 23:00 on day D with a 90-minute duration
     * gives an end of 00:30 on day D+1, which sets mEndDay to D+1, mEndTime to 00:30 and
     * recomputes the span from the two days.
     */
    private void maintainDuration() {
        Date newEndDateTime = DateUtils.getEndTime(mStartDay, mStartTime, mDurationMinutes);
        mEndDay = DateUtils.truncateToDay(newEndDateTime);
        mEndTime = DateUtils.getTime(newEndDateTime);
        updateDateSpan();
    }

    /**
     * Also used by closeEdit to discard unsaved edits. The fields are filled first because the
     * display methods and recurrence visibility read them.
     */
    private void initializeData() {
        setDateTimeFields();
        displayDates();
        displayTimes();
        onRepeatsChecked(getCalendarItem().isRecurring());
    }

    /**
     * The checkbox is set from the item before any redraw, because displayTimes and the time
     * listeners branch on it.
     */
    private void setDateTimeFields() {
        CalendarItem calItem = getCalendarItem();
        mAllDay.setChecked(calItem.isAllDay());
        mStartDay = calItem.getStartDay();
        mEndDay = calItem.getEndDay();
        mStartTime = calItem.getStartTime();
        mEndTime = calItem.getEndTime();
        mDateSpan = calItem.getDateSpan();
        updateDurationMinutes();
    }

    /**
     * The duration comes from the two times together with mDateSpan, so mDateSpan must be current
     * before this runs.
     */
    private void updateDurationMinutes() {
        mDurationMinutes = mEndTime.getDurationMinutes(mStartTime, mDateSpan);
    }

    /**
     * The span is derived from the two days only; the all-day handler is the one place that
     * changes it without going through this method.
     */
    private void updateDateSpan() {
        mDateSpan = DateUtils.subtractDays(mEndDay, mStartDay);
    }

    /**
     * Both pickers lose focus before anything is read or reset. Saving writes days, times and span
     * to the item (the duration is not stored) and then notifies the start listeners; cancelling
     * reloads the copy from the item.
     */
    @Override
    protected void closeEdit(boolean save) {
        if (mStartTimePicker != null) {
            mStartTimePicker.clearFocus();
        }
        if (mEndTimePicker != null) {
            mEndTimePicker.clearFocus();
        }
        if (save) {
            CalendarItem calItem = getCalendarItem();
            calItem.setStartDay(mStartDay);
            calItem.setEndDay(mEndDay);
            calItem.setStartTime(mStartTime);
            calItem.setEndTime(mEndTime);
            calItem.setDateSpan(mDateSpan);

            for (StartDateTimeChangedListener listener : mStartChangedListeners) {
                listener.onStartDateTimeChanged();
            }
        } else {
            initializeData();
        }
        super.closeEdit(save);
    }

    /**
     * When editing starts, the display container gets a bottom margin of 8 pixels and is moved two
     * places earlier among its parent's children. Because it is removed before being re-added,
     * index - 2 counts among the remaining children, so a container at index 5 ends up at index 3.
     */
    public void setEditing(boolean editing) {
        if (editing) {
            ViewGroup dialogContainer = getDisplayViews();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)dialogContainer.getLayoutParams();
            params.bottomMargin = 8;
            dialogContainer.setLayoutParams(params);

            ViewGroup parent = (ViewGroup)dialogContainer.getParent();
            int index = parent.indexOfChild(dialogContainer);
            parent.removeView(dialogContainer);
            parent.addView(dialogContainer, index - 2);
        }
    }

    /**
     * Another editor has changed the item's start, so this takes the item's new start day and
     * pulls the end day up to it if the end now falls before it; times, span and duration are left
     * as they were.
     */
    @Override
    public void onStartDateTimeChanged() {
        mStartDay = getCalendarItem().getStartDay();
        if (mEndDay.before(mStartDay)) {
            mEndDay = mStartDay;
        }
        displayDates();
    }

    public void addStartChangedListener(StartDateTimeChangedListener startChangedListener) {
        mStartChangedListeners.add(startChangedListener);
    }

    /**
     * Moves the calendar's highlight, then shifts the end by maintainDuration so the duration
     * stays the same.
     */
    private void setStartDay(Date newStartDate) {
        if (mStartDayCal != null) {
            mStartDayCal.setActiveDay(newStartDate, true);
        }
        mStartDay = newStartDate;
        maintainDuration();
        displayDates();
    }

    /**
     * A picked day is accepted if it is after the start day, or equal to it while the end time is
     * not before the start time. For all-day items the stored end day is the day after the picked
     * one, so picking D+2 for an item starting on D stores D+3. The span and duration are then
     * recomputed from the accepted days.
     */
    private void setEndDay(Date newEndDay) {
        if (newEndDay.after(mStartDay) || (newEndDay.equals(mStartDay) && mEndTime.onOrAfter(mStartTime))) {
            if (mEndDayCal != null) {
                mEndDayCal.setActiveDay(newEndDay, true);
            }
            mEndDay = newEndDay;
            if (mAllDay.isChecked()) {
                mEndDay = DateUtils.getDatePlusDays(mEndDay, 1);
            }
            updateDateSpan();
            updateDurationMinutes();
            displayDates();
        }
    }
}
